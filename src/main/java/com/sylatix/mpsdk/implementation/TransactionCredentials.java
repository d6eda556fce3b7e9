/*
 * Holds a transaction's atc and its encrypted idn, md and umd values as byte arrays, each passed
 * through ByteArrayUtils.arrayCopy at construction. The getters return the stored arrays
 * themselves and log them in hex at debug level. wipe passes all four arrays to
 * ByteArrayUtils.clearByteArray.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class TransactionCredentials {

    private byte[] mAtc;
    private byte[] mEncryptedIdn;
    private byte[] mEncryptedMd;
    private byte[] mEncryptedUmd;

    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + TransactionCredentials.class.getName());

    public TransactionCredentials(byte[] atc, byte[] encryptedIdn, byte[] encryptedMd, byte[] encryptedUmd) {
        mAtc = ByteArrayUtils.arrayCopy(atc);
        mEncryptedIdn = ByteArrayUtils.arrayCopy(encryptedIdn);
        mEncryptedMd = ByteArrayUtils.arrayCopy(encryptedMd);
        mEncryptedUmd = ByteArrayUtils.arrayCopy(encryptedUmd);
    }

    /**
     * Converts the atc bytes to a long and narrows it to int, which keeps only the low 32 bits, so
     * 0x100000002 becomes 2. On an IllegalArgumentException the error is logged and -1 is
     * returned, yet a long whose low 32 bits are all ones also yields -1.
     */
    public int getAtc() {
        try {
            return (int) ByteArrayUtils.longFromByteArray(mAtc);
        } catch (IllegalArgumentException e) {
            mLogUtils.errorLog(e, "Error in get atc value");
            return -1;
        }
    }

    /**
     * Returns the stored atc array itself, the same one that getAtc reads and wipe clears.
     */
    public byte[] getRawAtc() {
        mLogUtils.beginLog("getRawAtc");
        mLogUtils.debugLog("atc= " + Utils.fromByteArrayToHexString(mAtc));
        mLogUtils.endLog("getRawAtc");

        return mAtc;
    }

    public byte[] getEncryptedIdn() {
        mLogUtils.beginLog("getEncryptedIdn");
        mLogUtils.debugLog("EncryptedIdn= " + Utils.fromByteArrayToHexString(mEncryptedIdn));
        mLogUtils.endLog("getEncryptedIdn");

        return mEncryptedIdn;
    }

    public byte[] getEncryptedMd() {
        mLogUtils.beginLog("getEncryptedMd");
        mLogUtils.debugLog("EncryptedMd= " + Utils.fromByteArrayToHexString(mEncryptedMd));
        mLogUtils.endLog("getEncryptedMd");

        return mEncryptedMd;
    }

    public byte[] getEncryptedUmd() {
        mLogUtils.beginLog("getEncryptedUmd");
        mLogUtils.debugLog("EncryptedUmd= " + Utils.fromByteArrayToHexString(mEncryptedUmd));
        mLogUtils.endLog("getEncryptedUmd");

        return mEncryptedUmd;
    }

    /**
     * All four arrays are cleared, the atc included, so getAtc and getRawAtc read the cleared
     * contents afterwards.
     */
    public void wipe() {
        mLogUtils.beginLog("wipe");

        ByteArrayUtils.clearByteArray(mAtc);
        ByteArrayUtils.clearByteArray(mEncryptedIdn);
        ByteArrayUtils.clearByteArray(mEncryptedMd);
        ByteArrayUtils.clearByteArray(mEncryptedUmd);

        mLogUtils.endLog("wipe");
    }
}
