/*
 * Persists remote-management communication parameters through the McbpDataBase it is given and
 * reads them back; these are three encrypted mobile keys and a service URL.
 * setCommunicationParameters writes the keys under one key set ID with fixed type labels.
 * getEncryptedMobileKeys finds the stored key set ID and fetches the keys with the same labels, so
 * the labels in both methods must stay identical. hasCommunicationParameters builds on
 * getEncryptedMobileKeys to report whether a complete set is present.
 */
package com.sylatix.mpsdk.implementation;

import android.text.TextUtils;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;

/**
 *
 * Stores the communication parameters in the database.
 *
 */
public class CommunicationParametersProviderImpl implements CommunicationParametersProvider {

    private McbpDataBase database;
    private LogUtils logger = LogUtils.getInstance("SDK | " +
            CommunicationParametersProviderImpl.class.getName());

    public CommunicationParametersProviderImpl(McbpDataBase database) {
        this.database = database;
    }

    /**
     * Stores the received communication parameters.
     *
     * @param keys Encrypted mobile keys
     * @throws GeneralSecurityException
     */
    @Override
    public void setCommunicationParameters(RMKekEncryptedMobileKeys keys, final String remoteManagementServiceUrl)
            throws GeneralSecurityException {
        // The hex conversions dereference keys and each of its three encrypted keys. A null
        // argument or a null key therefore throws NullPointerException before anything is written.
        new StringBuilder("KeySetId= ").append(keys.getKeySetId());
        new StringBuilder("EncryptedDek= ").append(Utils.fromByteArrayToHexString(keys.getEncryptedDek().getEncryptedData()));
        new StringBuilder("EncryptedMacKey= ").append(Utils.fromByteArrayToHexString(keys.getEncryptedMacKey().getEncryptedData()));
        new StringBuilder("EncryptedTransportKey= ")
                .append(Utils.fromByteArrayToHexString(keys.getEncryptedTransportKey().getEncryptedData()));

        // Save the parameters on the database
        // Save Mobile Keys
        database.saveEncryptedMobileKey(keys.getKeySetId(), "DEK_KEY",
                keys.getEncryptedDek());
        // All three keys are saved under keys.getKeySetId(), which lets the getter retrieve them
        // as a group through getMobileKeySetId.
        database.saveEncryptedMobileKey(keys.getKeySetId(), "MAC_KEY",
                keys.getEncryptedMacKey());
        database.saveEncryptedMobileKey(keys.getKeySetId(), "TRANSPORT_KEY",
                keys.getEncryptedTransportKey());
        database.saveRemoteManagementUrl(remoteManagementServiceUrl);
    }

    /**
     * Provides the MPA these parameters.
     *
     * @return The stored parameters
     * @throws GeneralSecurityException
     */
    @Override
    public RMKekEncryptedMobileKeys getEncryptedMobileKeys() throws GeneralSecurityException {
        // A null or empty key set ID means nothing is stored, and the method returns null at the
        // end; TextUtils.isEmpty covers both cases.
        String keySetId = database.getMobileKeySetId();

        if (!TextUtils.isEmpty(keySetId)) {
            // Retrieve keys
            final RMKekEncryptedData encryptedDekKey = database.getEncryptedMobileKey(keySetId, "DEK_KEY");
            // Each fetched key is dereferenced straight away for its hex text. A key missing from
            // the database therefore raises NullPointerException here instead of producing a null
            // field in the result.
            new StringBuilder("encryptedDekKey= ").append(Utils.fromByteArrayToHexString(encryptedDekKey.getEncryptedData()));
            final RMKekEncryptedData encryptedMacKey = database.getEncryptedMobileKey(keySetId, "MAC_KEY");
            new StringBuilder("encryptedMacKey= ").append(Utils.fromByteArrayToHexString(encryptedMacKey.getEncryptedData()));
            final RMKekEncryptedData encryptedTransportKey = database.getEncryptedMobileKey(keySetId, "TRANSPORT_KEY");
            new StringBuilder("encryptedTransportKey= ").append(Utils.fromByteArrayToHexString(encryptedTransportKey.getEncryptedData()));


            // The returned object only holds the references fetched above; later calls on it do
            // not go back to the database.
            return new RMKekEncryptedMobileKeys() {
                @Override
                public String getKeySetId() {
                    return keySetId;
                }

                @Override
                public RMKekEncryptedData getEncryptedMacKey() {
                    return encryptedMacKey;
                }

                @Override
                public RMKekEncryptedData getEncryptedTransportKey() {
                    return encryptedTransportKey;
                }

                @Override
                public RMKekEncryptedData getEncryptedDek() {
                    return encryptedDekKey;
                }
            };
        }
        return null;
    }

    /**
     * Provides the remote management service URL.
     *
     * @return The stored URL
     */
    @Override
    public String getRemoteManagementServiceUrl() {
        return database.getRemoteManagementUrl();
    }

    @Override
    public boolean hasCommunicationParameters() {

        // Returns false in three cases: no key set ID is stored, the ID or any of the three keys
        // is missing, or reading raises GeneralSecurityException. Other exceptions are not caught
        // and reach the caller.
        boolean result = true;

        try {
            RMKekEncryptedMobileKeys mobileKeys = getEncryptedMobileKeys();

            if (mobileKeys == null) {
                result = false;
                return result;
            }

            result = !(TextUtils.isEmpty(mobileKeys.getKeySetId()) ||
                    mobileKeys.getEncryptedMacKey() == null ||
                    mobileKeys.getEncryptedTransportKey() == null ||
                    mobileKeys.getEncryptedDek() == null);
        } catch (GeneralSecurityException e) {
            result = false;
        }
        return result;
    }
}
