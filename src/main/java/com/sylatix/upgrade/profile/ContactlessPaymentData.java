/*
 * Holds the contactless part of a 1.0.x card profile, reached through MppLiteModule, as public
 * fields with matching getters. DigitizedCardProfile.valueOf fills it from the stored JSON, where
 * each ByteArray comes from a hexadecimal string. The class has no setters, so the deserializer
 * sets the public fields directly. A value missing from the JSON leaves its field at the Java
 * default: null for objects and arrays, 0 for cdol1RelatedDataLength.
 */
package com.sylatix.upgrade.profile;

import com.sylatix.mpsdk.utils.bytes.ByteArray;

/**
 * Contactless payment data of a 1.0.x card profile; alternate contactless data is optional.
 */
public class ContactlessPaymentData {

    public ByteArray aid;
    public ByteArray ppseFci;
    public ByteArray paymentFci;
    public ByteArray gpoResponse;
    /**
     * Length in bytes of the data the terminal sends for CDOL1. It is a plain int here, not a byte
     * string like the other values.
     */
    public int cdol1RelatedDataLength;
    public ByteArray ciacDecline;
    public ByteArray cvrMaskAnd;
    public ByteArray issuerApplicationData;
    /**
     * The ICC private key in CRT form, kept in its own object with one field per component.
     */
    public IccPrivateKeyCrtComponents iccPrivateKeyCrtComponents;
    public ByteArray pinIvCvc3Track2;
    public ByteArray ciacDeclineOnPpms;
    /**
     * Null when the profile has no alternate contactless data, so callers must check before using
     * it.
     */
    public AlternateContactlessPaymentData alternateContactlessPaymentData;
    /**
     * Card records, each addressed by its SFI and record number.
     */
    public Record[] records;

    public ByteArray getAid() {
        return aid;
    }

    public ByteArray getPpseFci() {
        return ppseFci;
    }

    public ByteArray getPaymentFci() {
        return paymentFci;
    }

    public ByteArray getGpoResponse() {
        return gpoResponse;
    }

    public int getCdol1RelatedDataLength() {
        return cdol1RelatedDataLength;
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

    public IccPrivateKeyCrtComponents getIccPrivateKeyCrtComponents() {
        return iccPrivateKeyCrtComponents;
    }

    public ByteArray getPinIvCvc3Track2() {
        return pinIvCvc3Track2;
    }

    public ByteArray getCiacDeclineOnPpms() {
        return ciacDeclineOnPpms;
    }

    public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
        return alternateContactlessPaymentData;
    }

    public Record[] getRecords() {
        return records;
    }
}
