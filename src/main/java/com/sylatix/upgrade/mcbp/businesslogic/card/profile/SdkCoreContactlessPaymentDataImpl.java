/*
 * Copies a ContactlessPaymentData source into an object of this package that answers the same
 * interface and can be serialized with the rest of the card profile. The constructor keeps the ten
 * byte-array values as returned and always rewraps the ICC private key components in a new object.
 * It rewraps the alternate data only when present and rebuilds the record list element by element.
 * Each getter returns its field directly.
 */
package com.sylatix.upgrade.mcbp.businesslogic.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.AlternateContactlessPaymentData;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.ContactlessPaymentData;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.IccPrivateKeyCrtComponents;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.Records;

import java.io.Serializable;

/**
 * Class holding the contactless payment data of the card. Alternate contactless data is optional
 * and stays null when the source has none.
 */
public class SdkCoreContactlessPaymentDataImpl implements ContactlessPaymentData, Serializable {

    private static final long serialVersionUID = 1L;

    private byte[] aid;
    private byte[] ppseFci;
    private byte[] paymentFci;
    private byte[] gpoResponse;
    private byte[] cdol1RelatedDataLength;
    private byte[] ciacDecline;
    private byte[] cvrMaskAnd;
    private byte[] issuerApplicationData;
    private IccPrivateKeyCrtComponents iccPrivateKeyCrtComponents;
    private byte[] pinIvCvc3Track2;
    private byte[] ciacDeclineOnPpms;
    private AlternateContactlessPaymentData alternateContactlessPaymentData;
    /**
     * Declared with the concrete element type, so the runtime array type is SdkCoreRecordsImpl[]
     * even though getRecords exposes it as Records[].
     */
    private SdkCoreRecordsImpl[] records;

    /**
     * Create a SdkCoreContactlessPaymentDataImpl object from interface.
     * @param contactlessPaymentData ContactlessPaymentData
     */
    public SdkCoreContactlessPaymentDataImpl(ContactlessPaymentData contactlessPaymentData) {
        // A null source throws NullPointerException here. The ten byte arrays keep the source's
        // references, so they may be null and stay shared with the source.
        this.aid = contactlessPaymentData.getAid();
        this.ppseFci = contactlessPaymentData.getPpseFci();
        this.paymentFci = contactlessPaymentData.getPaymentFci();
        this.gpoResponse = contactlessPaymentData.getGpoResponse();
        this.cdol1RelatedDataLength = contactlessPaymentData.getCdol1RelatedDataLength();
        this.ciacDecline = contactlessPaymentData.getCiacDecline();
        this.cvrMaskAnd = contactlessPaymentData.getCvrMaskAnd();
        this.issuerApplicationData = contactlessPaymentData.getIssuerApplicationData();
        // Unlike the alternate data, the key components are wrapped with no null check, so
        // whatever the source returns, null included, goes straight to the
        // SdkCoreIccPrivateKeyCrtComponentsImpl constructor.
        this.iccPrivateKeyCrtComponents =
                new SdkCoreIccPrivateKeyCrtComponentsImpl(contactlessPaymentData.getIccPrivateKeyCrtComponents());
        this.pinIvCvc3Track2 = contactlessPaymentData.getPinIvCvc3Track2();
        this.ciacDeclineOnPpms = contactlessPaymentData.getCiacDeclineOnPpms();
        if (contactlessPaymentData.getAlternateContactlessPaymentData() != null) {
            this.alternateContactlessPaymentData = new SdkCoreAlternateContactlessPaymentDataImpl(
                    contactlessPaymentData.getAlternateContactlessPaymentData());
        }
        // Records are required: a null array throws NullPointerException at length, while an empty
        // array yields an empty records array, not null.
        Records[] sourceRecords = contactlessPaymentData.getRecords();
        this.records = new SdkCoreRecordsImpl[sourceRecords.length];
        // Order and indexes are kept. For example, three source records give three new
        // SdkCoreRecordsImpl objects at indexes 0, 1 and 2, each built from the record at the same
        // index.
        for (int i = 0; i < sourceRecords.length; i++) {
            this.records[i] = new SdkCoreRecordsImpl(sourceRecords[i]);
        }
    }

    @Override
    public byte[] getAid() {
        return aid;
    }

    @Override
    public byte[] getPpseFci() {
        return ppseFci;
    }

    @Override
    public byte[] getPaymentFci() {
        return paymentFci;
    }

    @Override
    public byte[] getGpoResponse() {
        return gpoResponse;
    }

    @Override
    public byte[] getCdol1RelatedDataLength() {
        return cdol1RelatedDataLength;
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
    public IccPrivateKeyCrtComponents getIccPrivateKeyCrtComponents() {
        return iccPrivateKeyCrtComponents;
    }

    @Override
    public byte[] getPinIvCvc3Track2() {
        return pinIvCvc3Track2;
    }

    @Override
    public byte[] getCiacDeclineOnPpms() {
        return ciacDeclineOnPpms;
    }

    @Override
    public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
        return alternateContactlessPaymentData;
    }

    /**
     * Returns the stored array itself, so element writes by a caller change this object. Storing a
     * Records of another class into it throws ArrayStoreException.
     */
    @Override
    public Records[] getRecords() {
        return records;
    }
}
