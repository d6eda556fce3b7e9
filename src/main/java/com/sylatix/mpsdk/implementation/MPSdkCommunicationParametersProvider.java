/*
 * Persists and reads back the remote-management communication parameters: three encrypted mobile
 * keys grouped under one key set id, and the remote management server URL, all held in the
 * McbpDataBase given to the constructor. setCommunicationParameters writes each key under a fixed
 * tag and normalises the URL before saving it, while getEncryptedMobileKeys reads the same tags
 * back for the database's current key set id and wraps them in an anonymous
 * RMKekEncryptedMobileKeys. hasCommunicationParameters builds on that getter, so the tags used for
 * writing and for reading must stay identical.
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
import java.util.regex.Pattern;

/**
 * Component of Mastercard Mobile Payments SDK - Android, used for storing and retrieving
 * communication parameters.
 */
public class MPSdkCommunicationParametersProvider implements CommunicationParametersProvider {

    /**
     * LogUtils for logging.
     */
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkCommunicationParametersProvider.class.getName());

    /**
     * McbpDataBase for a local reference.
     */
    private McbpDataBase mMcbpDatabase;
    public static final String URL_SCHEME_REGEX = "(\\W*((?i)https?(?-i))\\W*:\\/\\/?).*$";
    public static final String DEFAULT_URL_SCHEME = "https://";

    /**
     * Creates a new instance.
     * 
     * @param mdesDatabase
     *            The McbpDataBase instance used internally to store the data.
     */
    public MPSdkCommunicationParametersProvider(McbpDataBase mdesDatabase) {
        // The database is the only store; every getter queries it on each call, so results reflect
        // the database at that moment.
        this.mMcbpDatabase = mdesDatabase;
    }

    /**
     * Stores the encrypted mobile keys and the remote management server url.
     * 
     * @param url
     *            The remote management server url.
     */
    @Override
    public void setCommunicationParameters(RMKekEncryptedMobileKeys rmkekEncryptedMobileKeys,
            String url) throws GeneralSecurityException {
        mLogUtils.beginLog("setCommunicationParameters");
        mLogUtils.debugLog("KeySetId= " + rmkekEncryptedMobileKeys.getKeySetId());
        mLogUtils.debugLog("EncryptedDek= "
                + Utils.fromByteArrayToHexString(rmkekEncryptedMobileKeys.getEncryptedDek()
                        .getEncryptedData()));
        mLogUtils.debugLog("EncryptedMacKey= "
                + Utils.fromByteArrayToHexString(rmkekEncryptedMobileKeys.getEncryptedMacKey()
                        .getEncryptedData()));
        mLogUtils.debugLog("EncryptedTransportKey= "
                + Utils.fromByteArrayToHexString(rmkekEncryptedMobileKeys.getEncryptedTransportKey()
                        .getEncryptedData()));
        // All three keys share the caller's key set id and are told apart only by the tags
        // DEK_KEY, MAC_KEY and TRANSPORT_KEY, which getEncryptedMobileKeys uses to read them back.
        mMcbpDatabase.saveEncryptedMobileKey(rmkekEncryptedMobileKeys.getKeySetId(),
                "DEK_KEY", rmkekEncryptedMobileKeys.getEncryptedDek());
        mMcbpDatabase.saveEncryptedMobileKey(rmkekEncryptedMobileKeys.getKeySetId(),
                "MAC_KEY", rmkekEncryptedMobileKeys.getEncryptedMacKey());
        mMcbpDatabase.saveEncryptedMobileKey(rmkekEncryptedMobileKeys.getKeySetId(),
                "TRANSPORT_KEY",
                rmkekEncryptedMobileKeys.getEncryptedTransportKey());
        // If a scheme is present, leave as is, else add default scheme
        if (!Pattern.matches(URL_SCHEME_REGEX, url)) {
            url = DEFAULT_URL_SCHEME + url;
        }
        // The URL is saved after the keys, so an exception while saving a key leaves the
        // previously stored URL untouched.
        mMcbpDatabase.saveRemoteManagementUrl(url);
        mLogUtils.debugLog("remoteManagementUrl= " + url);
        mLogUtils.endLog("setCommunicationParameters");
    }

    /**
     * Returns the mobile keys encrypted with the wallet key encryption key.
     * 
     * @return The mobile keys or null if no mobile keys were provisioned.
     */
    @Override
    public RMKekEncryptedMobileKeys getEncryptedMobileKeys() throws GeneralSecurityException {
        mLogUtils.beginLog("getEncryptedMobileKeys");
        // A null or empty key set id means nothing was provisioned, and the method returns null
        // without reading any keys.
        final String keysetId = mMcbpDatabase.getMobileKeySetId();
        if (!TextUtils.isEmpty(keysetId)) {
            mLogUtils.debugLog("KeySetId= " + keysetId);
            final RMKekEncryptedData encryptedDekKey =
                    mMcbpDatabase.getEncryptedMobileKey(keysetId, "DEK_KEY");
            mLogUtils.debugLog("encryptedDekKey= "
                    + Utils.fromByteArrayToHexString(encryptedDekKey.getEncryptedData()));
            final RMKekEncryptedData encryptedMacKey =
                    mMcbpDatabase.getEncryptedMobileKey(keysetId, "MAC_KEY");
            mLogUtils.debugLog("encryptedMacKey= "
                    + Utils.fromByteArrayToHexString(encryptedMacKey.getEncryptedData()));
            final RMKekEncryptedData encryptedTransportKey =
                    mMcbpDatabase.getEncryptedMobileKey(keysetId, "TRANSPORT_KEY");
            mLogUtils.debugLog("encryptedTransportKey= "
                    + Utils.fromByteArrayToHexString(encryptedTransportKey.getEncryptedData()));
            // The anonymous implementation returns the key set id and the three references read
            // above, so later database writes are not reflected through the returned object.
            final RMKekEncryptedMobileKeys rmKekEncryptedMobileKeys =
                    new RMKekEncryptedMobileKeys() {

                        @Override
                        public String getKeySetId() {
                            return keysetId;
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
            mLogUtils.endLog("getEncryptedMobileKeys");
            return rmKekEncryptedMobileKeys;
        }
        mLogUtils.debugLog("getEncryptedMobileKeys= null");
        mLogUtils.endLog("getEncryptedMobileKeys");
        return null;
    }

    /**
     * Returns the remote management server url.
     * 
     * @return The url or null if no url is present.
     */
    @Override
    public String getRemoteManagementServiceUrl() {
        mLogUtils.beginLog("getRemoteManagementServiceUrl");
        final String remoteManagementUrl = mMcbpDatabase.getRemoteManagementUrl();
        mLogUtils.debugLog("remoteManagementUrl= " + remoteManagementUrl);
        mLogUtils.endLog("getRemoteManagementServiceUrl");
        return remoteManagementUrl;
    }

    /**
     * Returns true if communication parameters have been previously saved.
     */
    @Override
    public boolean hasCommunicationParameters() {
        mLogUtils.beginLog("hasCommunicationParameters");
        try {
            // Reusing getEncryptedMobileKeys means this check uses the same key set id and tags as
            // the getter.
            RMKekEncryptedMobileKeys mobileKeys = getEncryptedMobileKeys();
            if (mobileKeys == null) {
                mLogUtils.debugLog("mobileKeys = null, returning false");
                return false;
            }
            // True only when the key set id is non-empty and all three keys came back non-null;
            // the stored URL is not checked.
            final boolean bRes =
                    (!TextUtils.isEmpty(mobileKeys.getKeySetId()) && (null != mobileKeys.getEncryptedMacKey())
                            && (null != mobileKeys.getEncryptedTransportKey()) && (null != mobileKeys.getEncryptedDek()));
            mLogUtils.debugLog("hasCommunicationParameters= " + bRes);
            return bRes;
        }
        catch (GeneralSecurityException e) {
            // This method declares no checked exception, so a security failure while reading keys
            // is reported as false instead of being propagated.
            mLogUtils.errorLog(e, "error in hasCommunicationParameters returning false");
            return false;
        }
        finally {
            // The finally block closes the log on each of the three return paths.
            mLogUtils.endLog("hasCommunicationParameters");
        }
    }
}
