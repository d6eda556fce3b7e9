/*
 * Adapts a DsrpTransactionContext to the engine's DsrpInputData. The constructor converts the
 * context's date and cryptogram type once. The getters turn amount, currency, country and
 * unpredictable number into hex-digit strings wrapped by ByteArray. The context is kept and read
 * again on every getter call.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionContext;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Model for DSRP input data.
 */
public class MPSdkDsrpInputData implements DsrpInputData {

    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkDsrpInputData.class.getName());

    private final CryptogramDataType mCryptogramType;
    private final MChipDate mTransactionDate;
    private DsrpTransactionContext mRemoteTransactionContext;

    /**
     * Creates a new MPSdkDsrpInputData.
     *
     * @param remoteTransactionContext Remote Transaction Context.
     */
    public MPSdkDsrpInputData(DsrpTransactionContext remoteTransactionContext) {
        mRemoteTransactionContext = remoteTransactionContext;

        if (mRemoteTransactionContext.getTransactionDate() != null) {
            // The year gets 1900 added and the month gets 1 added, matching a date object that
            // counts years from 1900 and months from zero; the day of month is taken as is.
            mTransactionDate = new MChipDate(mRemoteTransactionContext.getTransactionDate().getYear() + 1900,
                    mRemoteTransactionContext.getTransactionDate().getMonth() + 1,
                    mRemoteTransactionContext.getTransactionDate().getDate());
        } else {
            mTransactionDate = null;
        }

        switch (remoteTransactionContext.getCryptogramType()) {
            case UCAF:
                mCryptogramType = CryptogramDataType.UCAF;
                break;
            case DE55:
                mCryptogramType = CryptogramDataType.DE55;
                break;
            // Any cryptogram type other than UCAF or DE55 leaves the type null, which
            // getCryptogramType then returns.
            default:
                mCryptogramType = null;
                break;
        }
    }

    @Override
    public byte[] getAmount() {
        // The amount is cast to int and written as lowercase hex without padding before being
        // wrapped, so 1000 becomes "3e8".
        byte[] retVal = ByteArray.of(Integer.toHexString((int) mRemoteTransactionContext.getTransactionAmount())).getBytes();
        return retVal;
    }

    public CryptogramDataType getCryptogramType() {
        return mCryptogramType;
    }

    @Override
    public byte[] getCurrencyCode() {
        byte[] retVal = ByteArray.of(Integer.toString(mRemoteTransactionContext.getCurrencyCode(), 16)).getBytes();
        return retVal;
    }

    public byte[] getCountryCode() {
        byte[] retVal =  ByteArray.of(Integer.toString(mRemoteTransactionContext.getCountryCode(), 16)).getBytes();
        return retVal;
    }

    public byte[] getTransactionDate() {
        if (mTransactionDate != null) {
            byte[] retVal = (ByteArray.of(mTransactionDate.toHexString())).getBytes();

            return retVal;
        } else {
            return null;
        }
    }

    @Override
    public byte[] getUnpredictableNumber() {
        byte[] retVal = ByteArray.of(Integer.toString(mRemoteTransactionContext.getOptionalUnpredictableNumber(), 16)).getBytes();
        return retVal;
    }

    public byte getTransactionType() {
        // The transaction type's string form is read as a hex byte, so "20" gives 0x20 (32). A
        // string above "7f", or one that is not hex, makes Byte.valueOf throw
        // NumberFormatException.
        byte retVal = Byte.valueOf(String.valueOf(mRemoteTransactionContext.getTransactionType()), 16);
        return retVal;
    }
}
