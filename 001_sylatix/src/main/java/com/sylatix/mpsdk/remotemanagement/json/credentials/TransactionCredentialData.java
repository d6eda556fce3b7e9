/*
 * Holds one set of transaction credentials decoded from JSON by valueOf: an int atc, an idn array
 * and six key arrays named for contactless and DSRP use. During decoding, each byte-array field
 * goes through its own NativeByteArrayObjectFactory, while atc is read as a plain number. The
 * getters and setters hand arrays over by reference, so a caller that edits a returned array edits
 * the stored value too.
 */
package com.sylatix.mpsdk.remotemanagement.json.credentials;

import com.sylatix.mpsdk.utils.json.NativeByteArrayObjectFactory;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Model for transaction credential data and its session keys
 */
public class TransactionCredentialData {
    /**
     * Each annotation's name equals its field name, so the JSON keys and the path strings
     * registered in valueOf read the same.
     */
    @JSON(name = "atc")
    private int atc;
    @JSON(name = "idn")
    private byte[] idn;
    @JSON(name = "contactlessMdSessionKey")
    private byte[] contactlessMdSessionKey;
    @JSON(name = "contactlessUmdSingleUseKey")
    private byte[] contactlessUmdSingleUseKey;
    @JSON(name = "dsrpMdSessionKey")
    private byte[] dsrpMdSessionKey;
    @JSON(name = "dsrpUmdSingleUseKey")
    private byte[] dsrpUmdSingleUseKey;
    @JSON(name = "contactlessUmdSessionKey")
    private byte[] contactlessUmdSessionKey;
    @JSON(name = "dsrpUmdSessionKey")
    private byte[] dsrpUmdSessionKey;

    public int getAtc() {
        return atc;
    }

    public void setAtc(final int value) {
        atc = value;
    }
    
    /**
     * Returns the stored array itself, not a copy. The same holds for every byte-array getter
     * below, and each setter keeps the caller's array as given.
     */
    public byte[] getIdn() {
        return idn;
    }

    public void setIdn(final byte[] value) {
        idn = value;
    }
    
    public byte[] getContactlessMdSessionKey() {
        return contactlessMdSessionKey;
    }

    public void setContactlessMdSessionKey(final byte[] value) {
        contactlessMdSessionKey = value;
    }
    
    public byte[] getContactlessUmdSingleUseKey() {
        return contactlessUmdSingleUseKey;
    }

    public void setContactlessUmdSingleUseKey(final byte[] value) {
        contactlessUmdSingleUseKey = value;
    }
    
    public byte[] getDsrpMdSessionKey() {
        return dsrpMdSessionKey;
    }

    public void setDsrpMdSessionKey(final byte[] value) {
        dsrpMdSessionKey = value;
    }
    
    public byte[] getDsrpUmdSingleUseKey() {
        return dsrpUmdSingleUseKey;
    }

    public void setDsrpUmdSingleUseKey(final byte[] value) {
        dsrpUmdSingleUseKey = value;
    }

    public byte[] getContactlessUmdSessionKey() {
        return contactlessUmdSessionKey;
    }

    public void setContactlessUmdSessionKey(final byte[] value) {
        contactlessUmdSessionKey = value;
    }

    public byte[] getDsrpUmdSessionKey() {
        return dsrpUmdSessionKey;
    }

    public void setDsrpUmdSessionKey(byte[] value) {
        dsrpUmdSessionKey = value;
    }

    /**
     * Decodes a JSON string into a new instance. The text is turned into bytes and wrapped in a
     * reader, and a separate NativeByteArrayObjectFactory is registered for each of the seven
     * byte-array paths. atc has no factory and takes flexjson's default int handling. A byte-array
     * field added later needs its own use(...) entry here, or it is left to the library's default
     * conversion. A null argument fails at getBytes with a NullPointerException.
     */
    public static TransactionCredentialData valueOf(final String json) {

        final InputStreamReader reader =
                new InputStreamReader(
                        new ByteArrayInputStream(
                                json.getBytes()));

        return new JSONDeserializer<TransactionCredentialData>()
                .use(new NativeByteArrayObjectFactory(),
                        new String[]{"idn"})
                .use(new NativeByteArrayObjectFactory(),
                        new String[]{"contactlessMdSessionKey"})
                .use(new NativeByteArrayObjectFactory(),
                        new String[]{"contactlessUmdSingleUseKey"})
                .use(new NativeByteArrayObjectFactory(),
                        new String[]{"dsrpMdSessionKey"})
                .use(new NativeByteArrayObjectFactory(),
                        new String[]{"dsrpUmdSingleUseKey"})
                .use(new NativeByteArrayObjectFactory(),
                        new String[]{"dsrpUmdSessionKey"})
                .use(new NativeByteArrayObjectFactory(),
                        new String[]{"contactlessUmdSessionKey"})
                .deserialize(reader, TransactionCredentialData.class);
    }

    @Override
    public String toString() {
        LogUtils.getInstance("REMOTE MANAGEMENT");

        final StringBuilder sb = new StringBuilder("TransactionCredentialData{");
        sb.append("atc=").append(atc);
        sb.append(", idn=").append(Arrays.toString(idn));
        sb.append(", contactlessMdSessionKey=").append(Arrays.toString(contactlessMdSessionKey));
        sb.append(", contactlessUmdSingleUseKey=").append(Arrays.toString(contactlessUmdSingleUseKey));
        sb.append(", dsrpMdSessionKey=").append(Arrays.toString(dsrpMdSessionKey));
        sb.append(", dsrpUmdSingleUseKey=").append(Arrays.toString(dsrpUmdSingleUseKey));
        sb.append('}');

        // Only the class name is returned so that key material is never exposed
        return TransactionCredentialData.class.getSimpleName();
    }
}
