package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcInputData;

/**
 * This class represents QRC Input Data.
 */
public class MchipQrcInputData implements QrcInputData {

    /**
     * The amount intended for the transaction (binary).
     */
    private byte[] mAmount;

    /**
     * The transaction currency code.
     */
    private byte[] mCurrencyCode;

    /**
     * The country code.
     */
    private byte[] mCountryCode;

    /**
     * The transaction date.
     */
    private byte[] mTransactionDate;

    /**
     * The transaction time in seconds since the epoch.
     */
    private Long mEpochTimeInSeconds;

    /**
     * Default constructor.
     */
    public MchipQrcInputData() {
        //Default constructor.
    }

    /**
     * Constructs a new MchipQrcInputData instance with specified QRC input data parameters.
     *
     * @param amount                The amount.
     * @param currencyCode          The currency code.
     * @param countryCode           The country code.
     * @param transactionDate       The transaction date.
     * @param epochTimeInSeconds    The transaction time in seconds since the epoch.
     */
    public MchipQrcInputData(byte[] amount, byte[] currencyCode, byte[] countryCode, byte[] transactionDate,
                             Long epochTimeInSeconds) {
        // The arrays are stored as given, not copied, so later changes by the caller show through
        // the getters.
        mAmount = amount;
        mCurrencyCode = currencyCode;
        mCountryCode = countryCode;
        mTransactionDate = transactionDate;
        mEpochTimeInSeconds = epochTimeInSeconds;
    }

    /**
     * Gets the amount.
     *
     * @return The amount.
     */
    @Override
    public byte[] getAmount() {
        // Returns the stored array itself, so changes to it also change this object.
        return mAmount;
    }

    /**Gets the currency code.
     *
     * @return The currency code.
     */
    @Override
    public byte[] getCurrencyCode() {
        return mCurrencyCode;
    }

    /**
     * Gets the country code.
     *
     * @return The country code.
     */
    @Override
    public byte[] getCountryCode() {
        return mCountryCode;
    }

    /**
     * Gets the transaction date.
     *
     * @return The transaction date.
     */
    @Override
    public byte[] getTransactionDate() {
        return mTransactionDate;
    }

    /**
     * Gets the transaction time in seconds since the epoch.
     *
     * @return The transaction time in seconds since the epoch.
     */
    @Override
    public Long getEpochTimeInSeconds() {
        return mEpochTimeInSeconds;
    }

    /**
     * Logs the object's fields and returns a fixed name.
     *
     * @return The fixed name of this object.
     */
    @Override
    public String toString() {
        // Fields are written to the debug log one line each instead of being put in the returned
        // string.
        MChipLogger MChipLogger = MChipLoggerInstance.getInstance();
        MChipLogger.d("MChipQrcInputData=");

        // A null field is logged as null rather than causing an exception.
        MChipLogger.d(
                "[mTransactionAmount=%s",
                mAmount != null ? MChipByteArray.of(mAmount).toHexString() : null);
        MChipLogger.d(
                "mCurrencyCode= %s",
                mCurrencyCode != null ? MChipByteArray.of(mCurrencyCode).toHexString() : null);
        MChipLogger.d(
                "mCountryCode=%s",
                mCountryCode != null ? MChipByteArray.of(mCountryCode).toHexString() : null);
        // The date is formatted through MChipDate, unlike the other byte fields, which use
        // MChipByteArray.
        MChipLogger.d(
                "mTransactionDate=%s",
                mTransactionDate != null ? new MChipDate(mTransactionDate).toHexString() : null);
        MChipLogger.d(
                "mEpochTimeInSeconds=%s",
                mEpochTimeInSeconds);
        MChipLogger.d("]");

        // The same name is always returned, whatever the field values are.
        return "QrcInputData";
    }
}
