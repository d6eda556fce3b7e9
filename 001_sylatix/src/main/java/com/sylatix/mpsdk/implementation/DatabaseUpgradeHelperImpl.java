package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 *
 * Helper class for the database upgrade.
 *
 * <p>This class helps in database upgrade and provides methods to:</p>
 * <li> Serialize transaction credentials </li>
 * <li> Serialize transaction logs </li>
 * <li> Return reference to the implementation of the cryptographic operations
 *  required to upgrade the data.</li>
 */
public class DatabaseUpgradeHelperImpl implements DatabaseUpgradeHelper {

    /**
     * Both values are kept exactly as passed in. Neither is null-checked, and mpaKey is handed
     * back as the same array.
     */
    private final DatabaseUpgradeCrypto databaseUpgradeCrypto;
    private final byte[] mpaKey;
    private LogUtils logger = LogUtils.getInstance("SDK | " +
            DatabaseUpgradeHelperImpl.class.getName());

    public DatabaseUpgradeHelperImpl(final DatabaseUpgradeCrypto crypto, final byte[] mpaKey) {
        this.databaseUpgradeCrypto = crypto;
        this.mpaKey = mpaKey;
    }

    /**
     * Serializes a Transaction Credential.
     *
     * @param cardId                     pan
     * @param sukInfo                    SUK info data
     * @param sukContactlessUmd          SUK of the UMD
     * @param sukRemotePaymentUmd        SUK remote payment UMD
     * @param sessionKeyContactlessMd    Session key contactless MD
     * @param sessionKeyRemotePaymentMd  Session key remote payment MD
     * @param sessionKeyContactlessUmd   Session key contactless UMD
     * @param sessionKeyRemotePaymentUmd Session key remote payment UMD
     * @param idn                        IDN
     * @param lukCounter                 LUK counter
     * @param defaultDdol                Default DDOL
     * @return The serialized transaction credential
     */
    @Override
    public byte[] serializeTransactionCredential(final String cardId, final byte[] sukInfo, final byte[] sukContactlessUmd,
                                                 final byte[] sukRemotePaymentUmd, final byte[] sessionKeyContactlessMd,
                                                 final byte[] sessionKeyRemotePaymentMd, final byte[] sessionKeyContactlessUmd,
                                                 final byte[] sessionKeyRemotePaymentUmd, final byte[] idn, final int lukCounter,
                                                 final byte[] defaultDdol) {
        new StringBuilder("sukInfo= ").append(Utils.fromByteArrayToHexString(sukInfo));
        new StringBuilder("sukContactlessUmd= ").append(Utils.fromByteArrayToHexString(sukContactlessUmd));
        new StringBuilder("sukRemotePaymentUmd= ").append(Utils.fromByteArrayToHexString(sukRemotePaymentUmd));
        new StringBuilder("sessionKeyContactlessMd= ").append(Utils.fromByteArrayToHexString(sessionKeyContactlessMd));
        new StringBuilder("sessionKeyRemotePaymentMd= ").append(Utils.fromByteArrayToHexString(sessionKeyRemotePaymentMd));
        new StringBuilder("sessionKeyContactlessUmd= ").append(Utils.fromByteArrayToHexString(sessionKeyContactlessUmd));
        new StringBuilder("sessionKeyRemotePaymentUmd= ").append(Utils.fromByteArrayToHexString(sessionKeyRemotePaymentUmd));
        new StringBuilder("idn= ").append(Utils.fromByteArrayToHexString(idn));
        new StringBuilder("hash= ").append(Utils.fromByteArrayToHexString(defaultDdol));

        // Argument order must match the SingleUseKeyFactory constructor. Swapping two byte[] keys
        // still compiles but serializes the wrong values under each field.
        byte[] data = SingleUseKeyFactory.serialize(
                new SingleUseKeyFactory(cardId, sukInfo, sukContactlessUmd, sukRemotePaymentUmd, sessionKeyContactlessMd,
                        sessionKeyRemotePaymentMd, sessionKeyContactlessUmd, sessionKeyRemotePaymentUmd, idn, lukCounter,
                        defaultDdol));

        new StringBuilder("serializeTransactionCredential  data= ").append(Utils.fromByteArrayToHexString(data));
        return data;
    }

    /**
     * Serializes a Transaction Log.
     *
     * @param cardId               pan
     * @param unpredictableNumber  Unpredictable number data
     * @param timeStamp            Timestamp of the transaction log
     * @param amount               Amount
     * @param transactionCurrencyCode Currency code of the transaction
     * @param cryptogramFormat     Cryptogram format of the transaction
     * @param arqc                 ARQC of the transaction
     * @return The serialized transaction log
     */
    @Override
    public byte[] serializeTransactionLog(final String cardId, final byte[] unpredictableNumber, final long timeStamp,
                                          final long amount, final int transactionCurrencyCode, final byte cryptogramFormat,
                                          final byte[] arqc) {
        new StringBuilder("unpredictableNumber= ").append(Utils.fromByteArrayToHexString(unpredictableNumber));
        new StringBuilder("cryptogramFormat= ").append(Utils.fromByteArrayToHexString(new byte[]{cryptogramFormat}));
        new StringBuilder("transactionId= ").append(Utils.fromByteArrayToHexString(arqc));

        // The format is defined by TransactionLogImpl.serialize. cryptogramFormat is kept as a
        // single byte.
        TransactionLogImpl transactionLog =
                new TransactionLogImpl(cardId, unpredictableNumber, timeStamp, amount, transactionCurrencyCode,
                        cryptogramFormat, arqc);

        byte[] data = TransactionLogImpl.serialize(transactionLog);
        new StringBuilder("serializeTransactionLog data= ").append(Utils.fromByteArrayToHexString(data));

        return data;
    }

    /**
     * @return The databaseUpgradeCrypto
     */
    @Override
    public DatabaseUpgradeCrypto getDatabaseUpgradeCrypto() {
        // This is the instance given at construction and may be null if it was built that way.
        return this.databaseUpgradeCrypto;
    }

    /**
     * @return The mpaKey
     */
    @Override
    public byte[] getMpaKey() {
        new StringBuilder("MpaKey= ").append(this.mpaKey);
        // This is the same array passed to the constructor, not a copy. Writing to it changes what
        // later calls return.
        return this.mpaKey;
    }
}
