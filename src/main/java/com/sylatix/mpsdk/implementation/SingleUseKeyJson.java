/*
 * Holds a transaction credential as strings and an int so that it can be written to and read from
 * JSON. The byte-array constructor hex-encodes each byte field through toHex, while the
 * no-argument constructor leaves every field for the deserializer to fill. The getters return the
 * stored strings without decoding them. toHex is package-visible and TransactionLogJson reuses it.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.utils.Utils;

/**
 * Stored JSON form of a transaction credential. Byte values are hex; a null one is left out.
 */
public class SingleUseKeyJson {

    /**
     * The fields are public and mutable and the getters return them unchanged, so a caller reading
     * a credential back gets hex strings and must decode them itself.
     */
    public String id;
    public String sukInfo;
    public String sukContactlessUmd;
    public String sukRemotePaymentUmd;
    public String sessionKeyContactlessMd;
    public String sessionKeyRemotePaymentMd;
    public String sessionKeyContactlessUmd;
    public String sessionKeyRemotePaymentUmd;
    public String idn;
    public int atc;
    public String hash;

    /**
     * Used by the JSON deserializer.
     */
    public SingleUseKeyJson() {
    }

    /**
     * id and atc are stored as given; every other argument is a byte array and passes through
     * toHex.
     */
    public SingleUseKeyJson(String id, byte[] sukInfo, byte[] sukContactlessUmd, byte[] sukRemotePaymentUmd,
                            byte[] sessionKeyContactlessMd, byte[] sessionKeyRemotePaymentMd,
                            byte[] sessionKeyContactlessUmd, byte[] sessionKeyRemotePaymentUmd, byte[] idn, int atc,
                            byte[] hash) {
        this.id = id;
        this.sukInfo = toHex(sukInfo);
        this.sukContactlessUmd = toHex(sukContactlessUmd);
        this.sukRemotePaymentUmd = toHex(sukRemotePaymentUmd);
        this.sessionKeyContactlessMd = toHex(sessionKeyContactlessMd);
        this.sessionKeyRemotePaymentMd = toHex(sessionKeyRemotePaymentMd);
        this.sessionKeyContactlessUmd = toHex(sessionKeyContactlessUmd);
        this.sessionKeyRemotePaymentUmd = toHex(sessionKeyRemotePaymentUmd);
        this.idn = toHex(idn);
        this.atc = atc;
        this.hash = toHex(hash);
    }

    /**
     * Returns null for a null array instead of calling the converter, so an absent value stays
     * absent rather than causing a failure; any non-null array, empty ones included, goes to
     * Utils.fromByteArrayToHexString.
     */
    static String toHex(byte[] bytes) {
        return bytes == null ? null : Utils.fromByteArrayToHexString(bytes);
    }

    public String getId() {
        return id;
    }

    public String getSukInfo() {
        return sukInfo;
    }

    public String getSukContactlessUmd() {
        return sukContactlessUmd;
    }

    public String getSukRemotePaymentUmd() {
        return sukRemotePaymentUmd;
    }

    public String getSessionKeyContactlessMd() {
        return sessionKeyContactlessMd;
    }

    public String getSessionKeyRemotePaymentMd() {
        return sessionKeyRemotePaymentMd;
    }

    public String getSessionKeyContactlessUmd() {
        return sessionKeyContactlessUmd;
    }

    public String getSessionKeyRemotePaymentUmd() {
        return sessionKeyRemotePaymentUmd;
    }

    public String getIdn() {
        return idn;
    }

    public int getAtc() {
        return atc;
    }

    public String getHash() {
        return hash;
    }
}
