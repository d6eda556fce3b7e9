/*
 * Holds one transaction log entry and its application cryptogram as a read-only object. Every
 * value is set once in the constructor and read back through getters. The byte arrays are kept by
 * reference, not copied, and nothing checks their lengths or whether they are null. The only
 * decision the class makes is whether the passed cryptogram is kept, based on the format byte.
 */
package com.sylatix.upgrade.models;

/**
 * This model holds the data of a transaction log entry together with its
 * application cryptogram.
 */
public class V106TransactionLogWithApplicationCryptogram {

    /**
     * These are the two format values that make the constructor keep the caller's cryptogram. The
     * test compares the raw byte, so any other value, for example 2, takes the zero-filled branch.
     */
    public final static byte FORMAT_MCHIP = 1;
    public final static byte FORMAT_PPMC_DSRP = 3;
    /**
     * This is the size of the replacement array built for other formats. The caller's cryptogram
     * is never checked against it or trimmed to it.
     */
    private final static int CRYPTOGRAM_LENGTH = 8;

    /**
     * The timestamp is held as the caller's string next to the byte-array date. Nothing here
     * parses either one or checks that they agree.
     */
    private final String timestamp;

    /**
     * Cryptogram format, e.g. {@value #FORMAT_MCHIP} or {@value #FORMAT_PPMC_DSRP}
     */
    private final byte mCryptogramFormat;
    private final byte[] mDate;
    private final byte[] mAmount;
    private final byte[] mCurrencyCode;
    private final String mDigitizedCardId;
    private final byte[] mAtc;
    private final byte[] mUnpredictableNumber;
    /**
     * Both flags are stored exactly as passed, and no behaviour in this class depends on them.
     */
    private final boolean mHostingMeJailbroken;
    private final boolean mRecentAttack;

    /**
     * Note: only taken from the caller for formats equal to {@value #FORMAT_MCHIP}
     * and {@value #FORMAT_PPMC_DSRP} (a zero-filled array otherwise)
     */
    private final byte[] mApplicationCryptogram;

    /**
     * The arrays are stored by reference, so later changes the caller makes to them show through
     * the getters. Null is accepted for any object argument.
     */
    public V106TransactionLogWithApplicationCryptogram(final String digitizedCardId,
                                                   final byte[] unpredictableNumber,
                                                   final byte[] atc,
                                                   final byte cryptogramFormat,
                                                   final byte[] applicationCryptogram,
                                                   final boolean hostingMeJailbroken,
                                                   final boolean recentAttack,
                                                   final byte[] date,
                                                   final byte[] amount,
                                                   final byte[] currencyCode,
                                                   final String timestamp) {

        mDigitizedCardId = digitizedCardId;
        mUnpredictableNumber = unpredictableNumber;
        mAtc = atc;
        mCryptogramFormat = cryptogramFormat;
        // For example, format 1 keeps the passed array as it is, even if it is null or not 8 bytes
        // long. Format 0 ignores the argument and stores a new all-zero array of CRYPTOGRAM_LENGTH
        // bytes.
        if ((cryptogramFormat == FORMAT_MCHIP) || (cryptogramFormat == FORMAT_PPMC_DSRP)) {
            mApplicationCryptogram = applicationCryptogram;
        }
        else {
            mApplicationCryptogram = new byte[CRYPTOGRAM_LENGTH];
        }
        mHostingMeJailbroken = hostingMeJailbroken;
        mRecentAttack = recentAttack;
        mDate = date;
        mAmount = amount;
        mCurrencyCode = currencyCode;
        this.timestamp = timestamp;
    }


    public String getTimestamp() {
        return timestamp;
    }

    public byte getCryptogramFormat() {
        return mCryptogramFormat;
    }

    /**
     * This and the other array getters return the stored array itself, not a copy, so writing into
     * the result changes this entry.
     */
    public byte[] getDate() {
        return mDate;
    }

    public byte[] getAmount() {
        return mAmount;
    }

    public byte[] getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getDigitizedCardId() {
        return mDigitizedCardId;
    }

    public byte[] getAtc() {
        return mAtc;
    }

    public byte[] getUnpredictableNumber() {
        return mUnpredictableNumber;
    }

    public boolean isHostingMeJailbroken() {
        return mHostingMeJailbroken;
    }

    public boolean isRecentAttack() {
        return mRecentAttack;
    }
}
