/*
 * Snapshot of a wallet-supplied DsrpInputData. The constructor calls each of the seven getters
 * once and keeps the results, and later reads return those stored values rather than asking the
 * wallet's object again.
 */
package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;

/**
 * The engine's copy of the input of a DSRP transaction, read once from the wallet's object.
 */
public class MChipDsrpInputData implements DsrpInputData {

    private final byte[] mAmount;
    private final byte[] mCountryCode;
    private final CryptogramDataType mCryptogramType;
    private final byte[] mCurrencyCode;
    private final byte[] mTransactionDate;
    /**
     * Boxed Byte, so a null transaction type from the input stays null here.
     */
    private final Byte mTransactionType;
    private final byte[] mUnpredictableNumber;

    /**
     * The input must not be null. Its arrays are kept by reference, not cloned, so the snapshot
     * fixes which arrays are held but not their contents.
     */
    public MChipDsrpInputData(DsrpInputData input) {
        mAmount = input.getAmount();
        mCountryCode = input.getCountryCode();
        mCryptogramType = input.getCryptogramType();
        mCurrencyCode = input.getCurrencyCode();
        mTransactionDate = input.getTransactionDate();
        mTransactionType = input.getTransactionType();
        mUnpredictableNumber = input.getUnpredictableNumber();
    }

    @Override
    public byte[] getAmount() {
        return mAmount;
    }

    @Override
    public byte[] getCountryCode() {
        return mCountryCode;
    }

    @Override
    public CryptogramDataType getCryptogramType() {
        return mCryptogramType;
    }

    @Override
    public byte[] getCurrencyCode() {
        return mCurrencyCode;
    }

    @Override
    public byte[] getTransactionDate() {
        return mTransactionDate;
    }

    @Override
    public Byte getTransactionType() {
        return mTransactionType;
    }

    @Override
    public byte[] getUnpredictableNumber() {
        return mUnpredictableNumber;
    }
}
