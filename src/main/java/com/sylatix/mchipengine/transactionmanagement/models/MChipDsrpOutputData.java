/*
 * Immutable container for the result of a DSRP transaction. The constructor takes eight values in
 * a fixed positional order, and each getter returns its field unchanged. Seven parameters are byte
 * arrays, so swapping two of them still compiles; the cryptogram data type is the only one the
 * compiler can tell apart.
 */
package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData;

/**
 * Output of a DSRP transaction.
 */
public class MChipDsrpOutputData implements DsrpOutputData {

    private final byte[] mTransactionCryptogramData;
    private final byte[] mPan;
    private final byte[] mPanSequenceNumber;
    /**
     * Tells a reader whether mTransactionCryptogramData is DE55 or UCAF data; nothing here checks
     * that the two agree.
     */
    private final CryptogramDataType mCryptogramDataType;
    private final byte[] mTrack2EquivalentData;
    private final byte[] mPar;
    private final byte[] mExpirationDate;
    private final byte[] mTransactionId;

    /**
     * Arrays are kept by reference, and none is checked for null or length.
     */
    public MChipDsrpOutputData(byte[] transactionCryptogramData, byte[] pan, byte[] panSequenceNumber,
                               CryptogramDataType cryptogramDataType, byte[] track2EquivalentData, byte[] par,
                               byte[] expirationDate, byte[] transactionId) {
        mTransactionCryptogramData = transactionCryptogramData;
        mPan = pan;
        mPanSequenceNumber = panSequenceNumber;
        mCryptogramDataType = cryptogramDataType;
        mTrack2EquivalentData = track2EquivalentData;
        mPar = par;
        mExpirationDate = expirationDate;
        mTransactionId = transactionId;
    }

    @Override
    public byte[] getTransactionCryptogramData() {
        return mTransactionCryptogramData;
    }

    @Override
    public byte[] getPan() {
        return mPan;
    }

    @Override
    public byte[] getPanSequenceNumber() {
        return mPanSequenceNumber;
    }

    @Override
    public CryptogramDataType getCryptogramDataType() {
        return mCryptogramDataType;
    }

    @Override
    public byte[] getTrack2EquivalentData() {
        return mTrack2EquivalentData;
    }

    @Override
    public byte[] getPar() {
        return mPar;
    }

    @Override
    public byte[] getExpirationDate() {
        return mExpirationDate;
    }

    @Override
    public byte[] getTransactionId() {
        return mTransactionId;
    }
}
