/*
 * Holds the remote payment fields of a 1.0.x card profile as public ByteArray fields with getters,
 * set from hexadecimal JSON strings. MppLiteModule.getRemotePaymentData may return null for a
 * profile without it.
 */
package com.sylatix.upgrade.profile;

import com.sylatix.mpsdk.utils.bytes.ByteArray;

/**
 * Remote payment (DSRP) data of a 1.0.x card profile.
 */
public class RemotePaymentData {

    public ByteArray pan;
    public ByteArray panSequenceNumber;
    public ByteArray applicationExpiryDate;
    public ByteArray aip;
    /**
     * Uses the same names as the contactless data's decline and CVR mask fields, but these hold
     * the remote payment values.
     */
    public ByteArray ciacDecline;
    public ByteArray cvrMaskAnd;
    public ByteArray issuerApplicationData;
    public ByteArray track2EquivalentData;

    public ByteArray getPan() {
        return pan;
    }

    public ByteArray getPanSequenceNumber() {
        return panSequenceNumber;
    }

    public ByteArray getApplicationExpiryDate() {
        return applicationExpiryDate;
    }

    public ByteArray getAip() {
        return aip;
    }

    public ByteArray getCiacDecline() {
        return ciacDecline;
    }

    public ByteArray getCvrMaskAnd() {
        return cvrMaskAnd;
    }

    public ByteArray getIssuerApplicationData() {
        return issuerApplicationData;
    }

    public ByteArray getTrack2EquivalentData() {
        return track2EquivalentData;
    }
}
