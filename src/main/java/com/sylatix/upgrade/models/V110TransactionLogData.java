/*
 * Holds a read-only set of per-transaction values. It has a subset of the fields of
 * V106TransactionLogWithApplicationCryptogram and lacks the date, ATC, timestamp and cryptogram.
 * Values are assigned once in the constructor and returned unchanged, and the arrays are shared
 * with the caller, not copied.
 */
package com.sylatix.upgrade.models;

public class V110TransactionLogData {

    private final String mDigitizedCardId;
    private final byte[] mUnpredictableNumber;
    private final byte[] mAmount;
    private final byte[] mCurrencyCode;
    private final byte mCryptogramFormat;
    private final boolean mHostingMeJailBroken;
    private final boolean mRecentAttack;

    /**
     * Null is accepted for any object argument. The three byte[] parameters are adjacent, so
     * swapping them still compiles.
     */
    public V110TransactionLogData(final String digitizedCardId,
                                                final byte[] unpredictableNumber,
                                                final byte[] amount,
                                                final byte[] currencyCode,
                                                final byte cryptogramFormat,
                                                final boolean hostingMeJailBroken,
                                                final boolean recentAttack){
        mDigitizedCardId = digitizedCardId;
        mUnpredictableNumber = unpredictableNumber;
        mAmount = amount;
        mCurrencyCode = currencyCode;
        // Unlike V106TransactionLogWithApplicationCryptogram, this class stores the format without
        // any check, and nothing here depends on its value.
        mCryptogramFormat = cryptogramFormat;
        mHostingMeJailBroken = hostingMeJailBroken;
        mRecentAttack = recentAttack;
    }

    public String getDigitizedCardId() {
        return mDigitizedCardId;
    }

    /**
     * This getter returns the stored array itself, as do getAmount and getCurrencyCode.
     */
    public byte[] getUnpredictableNumber() {
        return mUnpredictableNumber;
    }

    public byte[] getAmount() {
        return mAmount;
    }

    public byte[] getCurrencyCode() {
        return mCurrencyCode;
    }

    public byte getCryptogramFormat() {
        return mCryptogramFormat;
    }

    public boolean isHostingMeJailBroken() {
        return mHostingMeJailBroken;
    }

    public boolean isRecentAttack() {
        return mRecentAttack;
    }
}
