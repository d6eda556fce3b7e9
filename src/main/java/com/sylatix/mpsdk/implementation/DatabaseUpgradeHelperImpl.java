/*
 * Repacks raw credential and transaction log values into serialized byte form. Each serialize
 * method builds a SingleUseKeyImpl or TransactionLogImpl from its arguments and returns the bytes
 * from that class's static serialize method. The constructor stores a DatabaseUpgradeCrypto and an
 * MPA key; the helper never uses them itself and only exposes them through getters to whoever
 * drives the process.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class DatabaseUpgradeHelperImpl implements DatabaseUpgradeHelper {

    private final DatabaseUpgradeCrypto mDatabaseUpgradeCrypto;
    private final byte[] mMpaKey;
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + DatabaseUpgradeHelperImpl.class.getName());

    public DatabaseUpgradeHelperImpl(DatabaseUpgradeCrypto databaseUpgradeCrypto, byte[] mpaKey) {
        mDatabaseUpgradeCrypto = databaseUpgradeCrypto;
        mMpaKey = mpaKey;
    }

    @Override
    public byte[] serializeTransactionCredential(String id
            , byte[] sukInfo
            , byte[] sukContactlessUmd
            , byte[] sukRemotePaymentUmd
            , byte[] sessionKeyContactlessMd
            , byte[] sessionKeyRemotePaymentMd
            , byte[] sessionKeyContactlessUmd
            , byte[] sessionKeyRemotePaymentUmd
            , byte[] idn
            , int atc
            , byte[] hash) {

        // Only the id, SUK info, IDN, ATC and hash are logged; the four session key arrays and the
        // two SUK UMD arrays never reach the debug log.
        mLogUtils.beginLog("serializeTransactionCredential");
        mLogUtils.debugLog("id= " + id);
        mLogUtils.debugLog("sukInfo= " + Utils.fromByteArrayToHexString(sukInfo));
        mLogUtils.debugLog("idn= " + Utils.fromByteArrayToHexString(idn));
        mLogUtils.debugLog("atc= " + atc);
        mLogUtils.debugLog("hash= " + Utils.fromByteArrayToHexString(hash));

        // Arguments are passed by position, so their order must match the SingleUseKeyImpl
        // constructor exactly. Two swapped byte arrays would still compile.
        SingleUseKeyImpl transactionCredential = new SingleUseKeyImpl(
                id,
                sukInfo,
                sukContactlessUmd,
                sukRemotePaymentUmd,
                sessionKeyContactlessMd,
                sessionKeyRemotePaymentMd,
                sessionKeyContactlessUmd,
                sessionKeyRemotePaymentUmd,
                idn,
                atc,
                hash);

        byte[] data = SingleUseKeyImpl.serialize(transactionCredential);

        mLogUtils.endLog("serializeTransactionCredential");

        return data;
    }

    @Override
    public byte[] serializeTransactionLog(String tokenUniqueReference
            , byte[] unpredictableNumber
            , long date
            , long amount
            , int currencyCode
            , byte cryptogramFormat
            , byte[] transactionId) {

        mLogUtils.beginLog("serializeTransactionLog");
        mLogUtils.debugLog("tokenUniqueReference= " + tokenUniqueReference);
        mLogUtils.debugLog("unpredictableNumber= " + Utils.fromByteArrayToHexString(unpredictableNumber));
        mLogUtils.debugLog("date= " + date);
        mLogUtils.debugLog("amount= " + amount);
        mLogUtils.debugLog("currencyCode= " + currencyCode);
        // The single byte is wrapped in a one-element array so the same hex helper used for the
        // other fields can format it.
        mLogUtils.debugLog("cryptogramFormat= " + Utils.fromByteArrayToHexString(new byte[]{cryptogramFormat}));
        mLogUtils.debugLog("transactionId= " + Utils.fromByteArrayToHexString(transactionId));

        TransactionLogImpl transactionLog = new TransactionLogImpl(
                tokenUniqueReference,
                unpredictableNumber,
                date,
                amount,
                currencyCode,
                cryptogramFormat,
                transactionId);

        byte[] data = TransactionLogImpl.serialize(transactionLog);

        // Unlike the credential path, this path writes the serialized bytes themselves to the
        // debug log.
        mLogUtils.debugLog("serializeTransactionLog data= " + Utils.fromByteArrayToHexString(data));
        mLogUtils.endLog("serializeTransactionLog");

        return data;
    }

    @Override
    public DatabaseUpgradeCrypto getDatabaseUpgradeCrypto() {
        // Returned without any logging, unlike the other getters in this class.
        return mDatabaseUpgradeCrypto;
    }

    @Override
    public byte[] getMpaKey() {

        mLogUtils.beginLog("getMpaKey");
        mLogUtils.debugLog("MpaKey= " + mMpaKey);
        mLogUtils.endLog("getMpaKey");

        return mMpaKey;
    }
}
