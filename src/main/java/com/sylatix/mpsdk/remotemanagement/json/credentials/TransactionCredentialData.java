/*
 * Holds one transaction credential read from JSON: an ATC, an idn value and six byte-array keys
 * split between the contactless and DSRP paths. valueOf is the entry point. It builds the object
 * through flexjson, with a NativeByteArrayObjectFactory bound to each byte[] field path so those
 * JSON values become arrays. Plain getters and setters then expose the fields, and toString sends
 * a masked summary to the debug log rather than returning it.
 */
package com.sylatix.mpsdk.remotemanagement.json.credentials;

import com.sylatix.mpsdk.utils.json.NativeByteArrayObjectFactory;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;

/**
 * Transaction Credential Data.
 */
public class TransactionCredentialData {

    // Application Transaction Counter (ATC)
    @JSON(name = "atc")
    private int atc;

    /**
     * Like every byte[] field here, this is read through NativeByteArrayObjectFactory, but unlike
     * the keys it is printed in full by toString.
     */
    @JSON(name = "idn")
    private byte[] idn;

    // Contactless Mobile Session Unique Derivation Key
    @JSON(name = "contactlessMdSessionKey")
    private byte[] contactlessMdSessionKey;

    // Contactless UMD Single-Use Derivation Key (UDK)
    @JSON(name = "contactlessUmdSingleUseKey")
    private byte[] contactlessUmdSingleUseKey;

    // DSRP Mobile Session Unique Derivation Key
    @JSON(name = "dsrpMdSessionKey")
    private byte[] dsrpMdSessionKey;

    // DSRP UMD Single-Use Derivation Key (UDK)
    @JSON(name = "dsrpUmdSingleUseKey")
    private byte[] dsrpUmdSingleUseKey;

    // UMD Session Keys
    @JSON(name = "contactlessUmdSessionKey")
    private byte[] contactlessUmdSessionKey;

    /**
     * Together with contactlessUmdSessionKey, this is one of the two keys that toString leaves out
     * of its log line entirely instead of masking.
     */
    @JSON(name = "dsrpUmdSessionKey")
    private byte[] dsrpUmdSessionKey;

    public int getAtc() {
        return atc;
    }

    public void setAtc(int atc) {
        this.atc = atc;
    }

    /**
     * Getters and setters hand over the array reference itself, so writing into a returned array
     * changes this object's state.
     */
    public byte[] getIdn() {
        return idn;
    }

    public void setIdn(byte[] idn) {
        this.idn = idn;
    }

    public byte[] getContactlessMdSessionKey() {
        return contactlessMdSessionKey;
    }

    public void setContactlessMdSessionKey(byte[] contactlessMdSessionKey) {
        this.contactlessMdSessionKey = contactlessMdSessionKey;
    }

    public byte[] getContactlessUmdSingleUseKey() {
        return contactlessUmdSingleUseKey;
    }

    public void setContactlessUmdSingleUseKey(byte[] contactlessUmdSingleUseKey) {
        this.contactlessUmdSingleUseKey = contactlessUmdSingleUseKey;
    }

    public byte[] getDsrpMdSessionKey() {
        return dsrpMdSessionKey;
    }

    public void setDsrpMdSessionKey(byte[] dsrpMdSessionKey) {
        this.dsrpMdSessionKey = dsrpMdSessionKey;
    }

    public byte[] getDsrpUmdSingleUseKey() {
        return dsrpUmdSingleUseKey;
    }

    public void setDsrpUmdSingleUseKey(byte[] dsrpUmdSingleUseKey) {
        this.dsrpUmdSingleUseKey = dsrpUmdSingleUseKey;
    }

    public byte[] getContactlessUmdSessionKey() {
        return contactlessUmdSessionKey;
    }

    public void setContactlessUmdSessionKey(byte[] contactlessUmdSessionKey) {
        this.contactlessUmdSessionKey = contactlessUmdSessionKey;
    }

    public byte[] getDsrpUmdSessionKey() {
        return dsrpUmdSessionKey;
    }

    public void setDsrpUmdSessionKey(byte[] dsrpUmdSessionKey) {
        this.dsrpUmdSessionKey = dsrpUmdSessionKey;
    }


    /**
     * The string is encoded with the platform default charset and decoded by an InputStreamReader
     * using that same default, so the two steps agree. Each use call binds one field path to its
     * own factory, so a byte[] field added later needs its own line here. A null jsonContent
     * throws NullPointerException at getBytes.
     */
    public static TransactionCredentialData valueOf(String jsonContent) {
        Reader bfReader = new InputStreamReader(new ByteArrayInputStream(jsonContent.getBytes()));

        return (TransactionCredentialData) new JSONDeserializer<>()
                .use(new NativeByteArrayObjectFactory(), new String[] {"idn"})
                .use(new NativeByteArrayObjectFactory(), new String[] {"contactlessMdSessionKey"})
                .use(new NativeByteArrayObjectFactory(), new String[] {"contactlessUmdSingleUseKey"})
                .use(new NativeByteArrayObjectFactory(), new String[] {"dsrpMdSessionKey"})
                .use(new NativeByteArrayObjectFactory(), new String[] {"dsrpUmdSingleUseKey"})
                .use(new NativeByteArrayObjectFactory(), new String[] {"dsrpUmdSessionKey"})
                .use(new NativeByteArrayObjectFactory(), new String[] {"contactlessUmdSessionKey"})
                .deserialize(bfReader, TransactionCredentialData.class);
    }

    @Override
    public String toString() {
        // Logging is a side effect: string concatenation or a debugger calling toString writes the
        // summary to the REMOTE MANAGEMENT debug log, while the caller only gets the bare class
        // name back.
        LogUtils logUtils = LogUtils.getInstance("REMOTE MANAGEMENT");
        // Key material is not written to the log
        logUtils.debugLog(
                "TransactionCredentialData{atc=" + atc + ", idn=" + Arrays.toString(idn)
                        + ", contactlessMdSessionKey=<hidden>"
                        + ", contactlessUmdSingleUseKey=<hidden>"
                        + ", dsrpMdSessionKey=<hidden>"
                        + ", dsrpUmdSingleUseKey=<hidden>" + '}');
        return TransactionCredentialData.class.getSimpleName();
    }
}
