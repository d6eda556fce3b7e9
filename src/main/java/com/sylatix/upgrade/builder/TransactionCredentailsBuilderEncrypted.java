/*
 * Converts a list of upgrade-format transaction credentials into SingleUseKey objects for the
 * database, encrypting the four single-use and session key fields and the IDN with the local DEK
 * through the supplied crypto engine. exchangeTransactionCredentialEncryption walks the list in
 * order and builds one anonymous SingleUseKey per entry. getFormattedIdn first reduces the IDN to
 * 8 bytes, and only then is it encrypted. Each key returns values fixed once, when it is built.
 */
package com.sylatix.upgrade.builder;

import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.upgrade.models.V110TransactionCredential;
import com.sylatix.mpsdk.database.utils.DatabaseUtils;

import java.security.GeneralSecurityException;
import java.util.List;

/**
 * Builds Transaction Credentials required for the database upgrade.
 *
 */
public class TransactionCredentailsBuilderEncrypted {

    /**
     * Re-encrypts the given transaction credentials with the local DEK key and wraps them as
     * single use keys.
     *
     * @param transactionCredentialDataList to migrate
     * @param cryptoEngine                  crypto helper engine
     * @return SingleUseKey (s) to write to database
     * @throws GeneralSecurityException general exception
     */
    public static SingleUseKey[] exchangeTransactionCredentialEncryption(List<V110TransactionCredential> transactionCredentialDataList, DatabaseUpgradeCrypto cryptoEngine) throws GeneralSecurityException {


        // The output array has the same length as the input list, so an empty list yields an empty
        // array.
        SingleUseKey[] transactionCredentialArray = new SingleUseKey[transactionCredentialDataList.size()];
        for (int i = 0; i < transactionCredentialDataList.size(); i++) {
            // Each key field is encrypted separately. A GeneralSecurityException from these four
            // calls propagates to the caller, unlike the IDN case below.
            byte[] encryptedContactlessMdSessionKey = cryptoEngine.encryptDataUsingLocalDekKey((transactionCredentialDataList.get(i).getSukClMd())).getEncryptedData();
            byte[] encryptedContactlessUmdSingleUseKey = cryptoEngine.encryptDataUsingLocalDekKey((transactionCredentialDataList.get(i).getSukClUmd())).getEncryptedData();
            byte[] encryptedDsrpMdSessionKey = cryptoEngine.encryptDataUsingLocalDekKey((transactionCredentialDataList.get(i).getSukRpMd())).getEncryptedData();
            byte[] encryptedDsrpUmdSingleUseKey = cryptoEngine.encryptDataUsingLocalDekKey((transactionCredentialDataList.get(i).getSukRpUmd())).getEncryptedData();

            // The ATC bytes are turned into hex text and parsed in base 16, so {0x00, 0x2A} gives
            // "002A" and then 42. Values above Integer.MAX_VALUE, such as "FFFFFFFF", make
            // parseInt throw NumberFormatException.
            int atc = Integer.parseInt(DatabaseUtils.byteArrayToHexString(transactionCredentialDataList.get(i).getAtc()), 16);
            String id = transactionCredentialDataList.get(i).getCardId();
            byte[] sukInfo = transactionCredentialDataList.get(i).getSukInfo();
            byte[] hash = transactionCredentialDataList.get(i).getHash();

            byte[] encryptedIdn;
            // An encryption failure on the IDN is rethrown as IllegalArgumentException. A wrong
            // IDN length from getFormattedIdn is already unchecked, so it passes through this
            // catch unchanged.
            try {
                byte[] idnFormatted = getFormattedIdn(transactionCredentialDataList.get(i).getIdn());
                encryptedIdn = cryptoEngine.encryptDataUsingLocalDekKey(idnFormatted).getEncryptedData();
            } catch (GeneralSecurityException e) {
                throw new IllegalArgumentException("Invalid IDN");
            }

            // The anonymous implementation captures the effectively final locals above.
            // getTimestamp and the two UMD session-key getters return null, and wipe and setStatus
            // do nothing.
            SingleUseKey singleUseKey = new SingleUseKey() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public byte[] getInfo() {
                    return sukInfo;
                }

                @Override
                public String getTimestamp() {
                    return null;
                }

                @Override
                public byte[] getSukContactlessUmd() {

                    return encryptedContactlessUmdSingleUseKey;
                }

                @Override
                public byte[] getSukRemotePaymentUmd() {

                    return encryptedDsrpUmdSingleUseKey;
                }

                @Override
                public byte[] getSessionKeyContactlessMd() {

                    return encryptedContactlessMdSessionKey;
                }

                @Override
                public byte[] getSessionKeyRemotePaymentMd() {

                    return encryptedDsrpMdSessionKey;
                }

                @Override
                public byte[] getSessionKeyContactlessUmd() {

                    return null;
                }

                @Override
                public byte[] getSessionKeyRemotePaymentUmd() {

                    return null;
                }

                @Override
                public byte[] getIdn() {

                    return encryptedIdn;
                }

                @Override
                public int getAtc() {

                    return atc;
                }

                @Override
                public byte[] getHash() {

                    return hash;
                }


                @Override
                public void wipe() {

                }

                @Override
                public void setStatus(int status) {

                }
            };
            // Storing at index i keeps each output key aligned with its source credential.
            transactionCredentialArray[i] = singleUseKey;
        }

        return transactionCredentialArray;
    }

    /**
     * Returns an 8-byte IDN. A 16-byte input keeps only its last 8 bytes, and an 8-byte input is
     * returned as the same array.
     */
    private static byte[] getFormattedIdn(byte[] idn) {
        byte[] formattedIdn;
        // && binds tighter than ||, so this rejects null and every length other than 16 or 8, for
        // example a 12-byte IDN.
        if (idn == null || idn.length != 16 && idn.length != 8) {
            throw new IllegalArgumentException("Invalid IDN");
        } else if (idn.length == 16) {
            formattedIdn = new byte[8];
            System.arraycopy(idn, 8, formattedIdn, 0, 8);
        } else
            formattedIdn = idn;
        return formattedIdn;
    }
}
