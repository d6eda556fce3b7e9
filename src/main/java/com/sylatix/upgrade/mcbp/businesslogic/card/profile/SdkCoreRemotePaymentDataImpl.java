/*
 * Copies the eight byte-array values of a RemotePaymentData source into a serializable object of
 * this package and hands them back unchanged through the same interface.
 */
package com.sylatix.upgrade.mcbp.businesslogic.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.RemotePaymentData;

import java.io.Serializable;

/**
 * Class holding the remote payment (DSRP) data of the card.
 */
public class SdkCoreRemotePaymentDataImpl implements RemotePaymentData, Serializable {

    /**
     * Stored data records this value, so changing it makes earlier serialized instances fail to
     * read.
     */
    private static final long serialVersionUID = 1L;

    private byte[] pan;
    private byte[] panSequenceNumber;
    private byte[] applicationExpiryDate;
    private byte[] aip;
    private byte[] ciacDecline;
    private byte[] cvrMaskAnd;
    private byte[] issuerApplicationData;
    private byte[] track2Equivalent;

    /**
     * Create a SdkCoreRemotePaymentDataImpl object from interface.
     * @param remotePaymentData RemotePaymentData
     */
    public SdkCoreRemotePaymentDataImpl(RemotePaymentData remotePaymentData) {
        // A null source throws NullPointerException here. Every array keeps the reference the
        // source returns, null included, so a later write into one of them shows through this
        // object too. Each field must read its getter of the same name, since all eight share one
        // type and a swapped pair compiles.
        this.pan = remotePaymentData.getPan();
        this.panSequenceNumber = remotePaymentData.getPanSequenceNumber();
        this.applicationExpiryDate = remotePaymentData.getApplicationExpiryDate();
        this.aip = remotePaymentData.getAip();
        this.ciacDecline = remotePaymentData.getCiacDecline();
        this.cvrMaskAnd = remotePaymentData.getCvrMaskAnd();
        this.issuerApplicationData = remotePaymentData.getIssuerApplicationData();
        this.track2Equivalent = remotePaymentData.getTrack2Equivalent();
    }

    @Override
    public byte[] getPan() {
        return pan;
    }

    @Override
    public byte[] getPanSequenceNumber() {
        return panSequenceNumber;
    }

    @Override
    public byte[] getApplicationExpiryDate() {
        return applicationExpiryDate;
    }

    @Override
    public byte[] getAip() {
        return aip;
    }

    @Override
    public byte[] getCiacDecline() {
        return ciacDecline;
    }

    @Override
    public byte[] getCvrMaskAnd() {
        return cvrMaskAnd;
    }

    @Override
    public byte[] getIssuerApplicationData() {
        return issuerApplicationData;
    }

    @Override
    public byte[] getTrack2Equivalent() {
        return track2Equivalent;
    }
}
