/*
 * Adapts a DsrpTransactionContext into the engine's DsrpInputData, turning the context's numeric
 * fields into the byte arrays and types the engine asks for. The constructor converts the optional
 * date into an MChipDate and maps the context's cryptogram type onto CryptogramDataType once. The
 * remaining getters read the context on each call, render numbers as hexadecimal strings handed to
 * ByteArray.of, and return null where an optional field is absent.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionContext;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.Calendar;

public class MPSdkDsrpInputData implements DsrpInputData {

    /**
     * Read by every getter except getCryptogramType and getTransactionDate, which use the values
     * fixed in the constructor.
     */
    private DsrpTransactionContext mRemoteTransactionContext;

    /**
     * Null when the context's type is neither DE55 nor UCAF.
     */
    private final CryptogramDataType mCryptogramType;

    /**
     * Null when the context carries no date.
     */
    private final MChipDate mTransactionDate;

    /**
     * LogUtils for logging.
     */
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkDsrpInputData.class.getName());

    public MPSdkDsrpInputData(DsrpTransactionContext transactionContext) {
        this.mRemoteTransactionContext = transactionContext;

        if (mRemoteTransactionContext.getOptionalTransactionDate() != null) {
            // Calendar.getInstance uses the device's default time zone, so the year, month and day
            // are read in that zone.
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTime(mRemoteTransactionContext.getOptionalTransactionDate());
            // Calendar.MONTH is zero-based, hence the +1: a date in March yields 2 from the
            // calendar and is passed to MChipDate as 3.
            mTransactionDate =
                    new MChipDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DAY_OF_MONTH));
        }
        else {
            mTransactionDate = null;
        }

        // Translates between two distinct enums by constant name; any other constant falls to the
        // default and yields null instead of an error.
        switch (transactionContext.getCryptogramType()) {
            case DE55:
                mCryptogramType = CryptogramDataType.DE55;
                break;
            case UCAF:
                mCryptogramType = CryptogramDataType.UCAF;
                break;
            default:
                mCryptogramType = null;
                break;
        }
    }

    @Override
    public byte[] getAmount() {
        mLogUtils.beginLog("getAmount");
        // The amount is written as a lowercase hex string without padding, for example 1000
        // becomes "3e8", before ByteArray.of turns it into bytes.
        final byte[] amount =
                ByteArray.of(Long.toHexString(mRemoteTransactionContext.getTransactionAmount()))
                        .getBytes();
        mLogUtils.debugLog("Amount= " + Utils.fromByteArrayToHexString(amount));
        mLogUtils.endLog("getAmount");
        return amount;
    }

    @Override
    public byte[] getCountryCode() {
        mLogUtils.beginLog("getCountryCode");
        if (mRemoteTransactionContext.getOptionalCountryCode() != null) {
            // The country code is converted to base 16 the same way, for example 840 becomes
            // "348".
            final byte[] countryCode =
                    ByteArray.of(
                            Integer.toString(mRemoteTransactionContext.getOptionalCountryCode(),
                                    0x10)).getBytes();
            mLogUtils.debugLog("countryCode= " + Utils.fromByteArrayToHexString(countryCode));
            mLogUtils.endLog("getCountryCode");
            return countryCode;
        }
        mLogUtils.debugLog("countryCode= null");
        mLogUtils.endLog("getCountryCode");
        return null;
    }

    @Override
    public CryptogramDataType getCryptogramType() {
        mLogUtils.beginLog("getCryptogramType");
        mLogUtils.debugLog("CryptogramType= " + mCryptogramType);
        mLogUtils.endLog("getCryptogramType");
        return mCryptogramType;
    }

    @Override
    public byte[] getCurrencyCode() {
        mLogUtils.beginLog("getCurrencyCode");
        // Same base-16 conversion as the country code, applied without a null check.
        final byte[] currencyCode =
                ByteArray.of(Integer.toString(mRemoteTransactionContext.getCurrencyCode(), 0x10))
                        .getBytes();
        mLogUtils.debugLog("CurrencyCode= " + Utils.fromByteArrayToHexString(currencyCode));
        mLogUtils.endLog("getCurrencyCode");
        return currencyCode;
    }

    @Override
    public byte[] getTransactionDate() {
        mLogUtils.beginLog("getTransactionDate");
        if (mTransactionDate != null) {
            // The MChipDate fixed at construction is rendered as a hex string and converted on
            // every call.
            final byte[] transactionDate = ByteArray.of(mTransactionDate.toHexString()).getBytes();
            mLogUtils.debugLog("transactionDate= " + Utils.fromByteArrayToHexString(transactionDate));
            mLogUtils.endLog("getTransactionDate");
            return transactionDate;
        }
        mLogUtils.debugLog("transactionDate= null");
        mLogUtils.endLog("getTransactionDate");
        return null;
    }

    @Override
    public Byte getTransactionType() {
        mLogUtils.beginLog("getTransactionType");
        if (mRemoteTransactionContext.getOptionalTransactionType() != null) {
            // The string form of the value is parsed as base 16, so a value printed as "20"
            // becomes the byte 0x20.
            final Byte transactionType =
                    Byte.valueOf(String.valueOf(mRemoteTransactionContext.getOptionalTransactionType()), 0x10);
            mLogUtils.debugLog("transactionType= " + Utils.fromByteArrayToHexString(new byte[] { transactionType }));
            mLogUtils.endLog("getTransactionType");
            return transactionType;
        }
        mLogUtils.debugLog("transactionType= null");
        mLogUtils.endLog("getTransactionType");
        return null;
    }

    @Override
    public byte[] getUnpredictableNumber() {
        mLogUtils.beginLog("getUnpredictableNumber");
        // Formatted with Long.toString in base 16; for example 255 becomes "ff".
        final byte[] unpredictableNumber =
                ByteArray.of(Long.toString(mRemoteTransactionContext.getUnpredictableNumber(), 0x10))
                        .getBytes();
        mLogUtils.debugLog("UnpredictableNumber= " + Utils.fromByteArrayToHexString(unpredictableNumber));
        mLogUtils.endLog("getUnpredictableNumber");
        return unpredictableNumber;
    }
}
