/*
 * Gives the SDK access to the four crypto APIs held by an McbpCryptoServices object, and runs key
 * rollovers that re-encrypt stored data from the current key to a new one. Each rollover method
 * follows the same order: it suspends transactions through the KeyRolloverEventListener, takes the
 * current key id and a new id from startRollover on a KeyLifeCycleManager, and re-encrypts data
 * with rolloverData. It then writes the results back through the McbpDataBase or the providers,
 * and calls rolloverComplete, or abandonRollover if an exception is caught. Transactions are
 * resumed in a finally block, and caught exceptions are logged rather than rethrown, so callers
 * see no failure. The remote management rollover reads its key set through
 * getRemoteManagementKeysForMobileKeySetId, and the local DEK rollover rebuilds card profiles
 * through updateIccPrivateKeyComponentAndBuildCard.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.card.profile.sdk.DigitizedCardJson;
import com.sylatix.mpsdk.componentinterface.AlternateContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.CardCvmModel;
import com.sylatix.mpsdk.componentinterface.CardUmdConfig;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.DsrpData;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.TrackConstructionData;
import com.sylatix.mpsdk.componentinterface.WalletData;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyLifeCycleManager;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletDataCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.interfaces.KeyRolloverEventListener;
import com.sylatix.mpsdk.interfaces.SecurityServices;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;

/**
 * Implementation class implementing SecurityServices<br/>
 *
 * <ul>The service includes the following:
 * <li>Access to the wallet, database, transaction and remote management crypto APIs</li>
 * <li>Database storage, remote management, local data and wallet data key rollover</li>
 * <li>Remote Management Encrypted Keys access</li>
 * </ul>
 */

public class MPSdkSecurityServices implements SecurityServices {

    // Crypto services and data providers
    private McbpCryptoServices mCryptoServices;
    /**
     * Source and sink of the W_DEK-encrypted device fingerprint during the wallet key rollover;
     * that method uses it without a null check, so it must be set before the rollover runs.
     */
    private WalletIdentificationDataProvider mWalletIdentificationDataProvider;
    /**
     * May be null: the wallet key rollover checks it and skips the mobile PIN step entirely when
     * it is absent.
     */
    private PinDataProvider mPinDataProvider;
    // database
    private McbpDataBase mMcbpDatabase;
    // Key Rollover security service
    private KeyRolloverEventListener mKeyRolloverEventListener;

    // Default logging class instance
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkSecurityServices.class.getName());

    /**
     * Creates a security service instance to secure service access to the SDK.
     * It is used internally by the SDK itself
     *
     * @param database McbpDataBase implementation  instance
     * @param keyRolloverEventListener KeyRolloverEventListener implementation instance
     * @param cryptoServices McbpCryptoServices implementation instance
     */
    public MPSdkSecurityServices(
            McbpDataBase database,
            KeyRolloverEventListener keyRolloverEventListener,
            McbpCryptoServices cryptoServices,
            WalletIdentificationDataProvider walletIdentificationDataProvider,
            PinDataProvider pinDataProvider) {
        // References are stored as given with no null checks, so a missing database, listener or
        // crypto services object only fails later, when a method first uses it.
        mMcbpDatabase = database;
        mKeyRolloverEventListener = keyRolloverEventListener;
        mCryptoServices = cryptoServices;
        mWalletIdentificationDataProvider = walletIdentificationDataProvider;
        mPinDataProvider = pinDataProvider;
    }

    /**
     * This getter and the three below it ask mCryptoServices on every call instead of keeping a
     * copy, so callers always get whatever object the crypto services currently return.
     */
    @Override
    public WalletDataCrypto getWalletCryptoApi() {
        return this.mCryptoServices.getWalletDataCrypto();
    }

    @Override
    public DatabaseCrypto getDatabaseCryptoApi() {
        return this.mCryptoServices.getDatabaseCrypto();
    }

    @Override
    public TransactionCrypto getTransactionCryptoApi() {
        return this.mCryptoServices.getTransactionCrypto();
    }

    @Override
    public RemoteManagementCrypto getRemoteManagementCryptoApi() {
        return this.mCryptoServices.getRemoteManagementCrypto();
    }


    @Override
    public boolean wipeCryptoParameters() {
        // The end log is written before the wipe runs, so the log marks the method as finished
        // before mCryptoServices has done any work.
        mLogUtils.beginLog("wipeCryptoParameters");

        mLogUtils.endLog("wipeCryptoParameters");

        // The boolean from the crypto services is passed through unchanged; this method adds no
        // checks of its own.
        return mCryptoServices.wipeCryptoParameters();
    }

    /**
     * Rolls the database storage data key and its MAC key together, leaving the re-encryption of
     * the stored records to the database.
     */
    @Override
    public void rolloverDatabaseStorageKeys() {
        mLogUtils.beginLog("rolloverDatabaseStorageKeys");

        // Transactions stay suspended from this point until the finally block below, so no payment
        // can use the storage keys while they are changing.
        mKeyRolloverEventListener.onTransactionsSuspended();

        KeyLifeCycleManager databaseStorageKeyManager =
                mCryptoServices.getDatabaseStorageKeyManager();
        KeyLifeCycleManager databaseStorageMacKeyManager =
                mCryptoServices.getDatabaseStorageMacKeyManager();

        try {
            // The current ids must be read before startRollover, since they identify the keys the
            // stored data is encrypted under now; the ids returned by startRollover name the keys
            // it moves to.
            byte[] currentDataStorageKeyId = databaseStorageKeyManager.getCurrentKeyId();
            byte[] alternateDataStorageKeyId = databaseStorageKeyManager.startRollover();
            byte[] currentDataStorageMacKeyId = databaseStorageMacKeyManager.getCurrentKeyId();
            byte[] alternateDataStorageMacKeyId = databaseStorageMacKeyManager.startRollover();



            // All four ids and both managers go to the database, which does the actual
            // re-encryption of each stored record, presumably calling the managers' rolloverData
            // as the other rollover methods here do directly.
            mMcbpDatabase.rolloverData(databaseStorageKeyManager,
                    databaseStorageMacKeyManager,
                    currentDataStorageKeyId,
                    alternateDataStorageKeyId,
                    currentDataStorageMacKeyId,
                    alternateDataStorageMacKeyId);
            // Both managers are told the rollover is complete only after the database has
            // finished, so a database failure never reaches this point.
            databaseStorageKeyManager.rolloverComplete();
            databaseStorageMacKeyManager.rolloverComplete();
        } catch (Exception e) {
            // Unlike the other rollover methods, this one logs the exception itself as well as its
            // message.
            mLogUtils.errorLog(e, "Error in rollover database storage keys");
            mLogUtils.errorLog("DST_DEK and DST_MAC Rollover failed: " + e.getMessage());
            // Both managers are abandoned even if only the data key had started its rollover, for
            // example when startRollover on the MAC key manager throws.
            databaseStorageKeyManager.abandonRollover();
            databaseStorageMacKeyManager.abandonRollover();
        } finally {
            // Runs on both success and failure, so every suspension from the start of this method
            // is paired with a resume.
            mKeyRolloverEventListener.onTransactionsResumed();
            mLogUtils.endLog("rolloverDatabaseStorageKeys");
        }


    }

    /**
     * Roll the remote KEK for mobile keys (rollover DEK, MAC, Transport)
     */

    @Override
    public void rolloverRemoteManagementKeyEncryptionKey() {
        // Re-encrypts the stored DEK, transport and MAC keys of the mobile key set from the old
        // remote management KEK to the new one.
        mLogUtils.beginLog("rolloverRemoteManagementKeyEncryptionKey");

        // we signal that security event must be handled by the implementation and no further
        // transactions can be processed until complete
        mKeyRolloverEventListener.onTransactionsSuspended();

        // The manager is taken before the try block, so its abandonRollover is reachable from the
        // catch below.
        KeyLifeCycleManager remoteManagementKeyEncryptionKeyManager =
                mCryptoServices.getRemoteManagementKeyEncryptionKeyManager();

        try {

            // The old id is read before startRollover because rolloverData needs both ids to
            // decrypt with the old key and encrypt with the new one.
            byte[] oldRemoteManagementKeyEncryptionKeyId =
                    remoteManagementKeyEncryptionKeyManager.getCurrentKeyId();

            byte[] newRemoteManagementKeyEncryptionKeyId =
                    remoteManagementKeyEncryptionKeyManager.startRollover();

            // A null or empty key set id means no mobile keys are stored; the if below is then
            // skipped, yet rolloverComplete is still called, so the new KEK becomes current with
            // nothing re-encrypted.
            String mobileKeysetId = mMcbpDatabase.getMobileKeySetId();
            if (mobileKeysetId != null && !mobileKeysetId.isEmpty()) {
                // Reads the three keys from the database by the names DEK_KEY, TRANSPORT_KEY and
                // MAC_KEY through the public method at the end of this class.
                RMKekEncryptedMobileKeys remoteManagementKeySet
                        = this.getRemoteManagementKeysForMobileKeySetId(mobileKeysetId);

                // rollover all encrypted keys needing it

                // data encryption key
                RMKekEncryptedData newKeyEncryptedDataEncryptedKey =
                        new RMKekEncryptedData(remoteManagementKeyEncryptionKeyManager.rolloverData(
                                oldRemoteManagementKeyEncryptionKeyId,
                                newRemoteManagementKeyEncryptionKeyId,
                                remoteManagementKeySet.getEncryptedDek().getEncryptedData()));
                // transport key
                RMKekEncryptedData newKeyEncryptedTransportKey =
                        new RMKekEncryptedData(remoteManagementKeyEncryptionKeyManager.rolloverData(
                                oldRemoteManagementKeyEncryptionKeyId,
                                newRemoteManagementKeyEncryptionKeyId,
                                remoteManagementKeySet.getEncryptedTransportKey().getEncryptedData()));

                // mac key
                RMKekEncryptedData newKeyEncryptedMacKey =
                        new RMKekEncryptedData(remoteManagementKeyEncryptionKeyManager.rolloverData(
                                oldRemoteManagementKeyEncryptionKeyId,
                                newRemoteManagementKeyEncryptionKeyId,
                                remoteManagementKeySet.getEncryptedMacKey().getEncryptedData()));

                // The map keys are the same names used when reading the keys, so the database
                // replaces exactly the entries that were read.
                HashMap<String, RMKekEncryptedData> dataToRollover =
                        new HashMap<String, RMKekEncryptedData>();

                dataToRollover.put("DEK_KEY", newKeyEncryptedDataEncryptedKey);
                dataToRollover.put("TRANSPORT_KEY", newKeyEncryptedTransportKey);
                dataToRollover.put("MAC_KEY", newKeyEncryptedMacKey);

                // The database is written once, after all three keys are re-encrypted, so a
                // failure in any rolloverData call leaves the stored keys as they were.
                mMcbpDatabase.rolloverMobileKeys(mobileKeysetId, dataToRollover);
            }
            // signal rollover completed so that the provider can take appropriate actions
            remoteManagementKeyEncryptionKeyManager.rolloverComplete();
        } catch (Exception e) {
            // in case of error, make sure to rollback the key rollover action on the crypto provider
            remoteManagementKeyEncryptionKeyManager.abandonRollover();
            // Only the exception message is logged here, not the exception object.
            mLogUtils.errorLog("RM_KEK Rollover failed: " + e.getMessage());
        } finally {
            // in any case, we signal that the transactions can be resumed
            mKeyRolloverEventListener.onTransactionsResumed();
            mLogUtils.endLog("rolloverRemoteManagementKeyEncryptionKey");
        }


    }

    /**
     * Roll the local DEK which is used for encrypting iccPrK, Single Use Keys
     */
    @Override
    public void rolloverLocalDataEncryptionKey() {
        // Re-encrypts every card's single use keys and the ICC private key CRT components in its
        // profile from the old local DEK to the new one.
        mLogUtils.beginLog("rolloverLocalDataEncryptionKey");

        // we signal that security event must be handled by the implementation and no further
        // transactions can be processed until complete
        mKeyRolloverEventListener.onTransactionsSuspended();

        // Taken outside the try so the catch block can call abandonRollover on it.
        KeyLifeCycleManager localDataEncryptionKeyManager =
                mCryptoServices.getLocalDataEncryptionKeyManager();

        try {
            // let the provider know that we are about to roll the L_DEK

            byte[] oldLocalDataEncryptionKeyId =
                    localDataEncryptionKeyManager.getCurrentKeyId();

            // The old id read just above and this new id are passed to every rolloverData call in
            // the loops below.
            byte[] newLocalDataEncryptionKeyId =
                    localDataEncryptionKeyManager.startRollover();

            // With no cards the loop does nothing, and empty maps are still written to the
            // database before the rollover is completed.
            List<String> cardIds = mMcbpDatabase.getAllCardIds();

            // Maps card id to a map of transaction credential id to the serialized, re-encrypted
            // single use key.
            HashMap<String, HashMap<String, byte[]> > transactionCredentialsToRollover =
                    new HashMap<String, HashMap<String, byte[]>>();

            // Maps card id to the serialized profile JSON holding the re-encrypted ICC private key
            // components.
            HashMap<String, byte[]> cardProfilesToRollover =
                    new HashMap<String, byte[]>();

            // for all cards, get the associated transaction credential ids, rollover all associated keys
            for (String cardId : cardIds) {
                // Every credential stored for the card is rolled, so none is left under the old
                // key once the rollover completes.
                List<String> transactionCredentialIds =
                        mMcbpDatabase.getTransactionCredentialIdsForCardId(cardId);

                // A fresh map for each card keeps the credentials of different cards apart in the
                // outer map.
                HashMap<String, byte[]> newCardTransactionCredentials = new HashMap<String, byte[]>();

                for (String transactionCredentialId : transactionCredentialIds) {

                    // Parses the stored credential back into an object so that each encrypted
                    // field can be re-encrypted separately.
                    SingleUseKey singleUseKey = SingleUseKeyImpl.fromValue(mMcbpDatabase.getTransactionCredentialForCardId(cardId, transactionCredentialId));

                    // create a new SUK object containing all rolled over data (info, ATC and hash are re-used as is)
                    SingleUseKey rolledOverSingleUseKey = new SingleUseKeyImpl(transactionCredentialId,
                            singleUseKey.getInfo(),
                            localDataEncryptionKeyManager.rolloverData(oldLocalDataEncryptionKeyId, newLocalDataEncryptionKeyId, singleUseKey.getSukContactlessUmd()),
                            localDataEncryptionKeyManager.rolloverData(oldLocalDataEncryptionKeyId, newLocalDataEncryptionKeyId, singleUseKey.getSukRemotePaymentUmd()),
                            localDataEncryptionKeyManager.rolloverData(oldLocalDataEncryptionKeyId, newLocalDataEncryptionKeyId, singleUseKey.getSessionKeyContactlessMd()),
                            localDataEncryptionKeyManager.rolloverData(oldLocalDataEncryptionKeyId, newLocalDataEncryptionKeyId, singleUseKey.getSessionKeyRemotePaymentMd()),
                            localDataEncryptionKeyManager.rolloverData(oldLocalDataEncryptionKeyId, newLocalDataEncryptionKeyId, singleUseKey.getSessionKeyContactlessUmd()),
                            localDataEncryptionKeyManager.rolloverData(oldLocalDataEncryptionKeyId, newLocalDataEncryptionKeyId, singleUseKey.getSessionKeyRemotePaymentUmd()),
                            localDataEncryptionKeyManager.rolloverData(oldLocalDataEncryptionKeyId, newLocalDataEncryptionKeyId, singleUseKey.getIdn()),
                            singleUseKey.getAtc(),
                            singleUseKey.getHash());

                    // Stored under the same credential id it was read with, so the database can
                    // replace the old entry.
                    newCardTransactionCredentials.put(transactionCredentialId, SingleUseKeyImpl.serialize(rolledOverSingleUseKey));
                }
                transactionCredentialsToRollover.put(cardId, newCardTransactionCredentials);

                // roll local DEK still active for ICCPrK components
                DigitizedCard cardProfile = new DigitizedCardJson().getCard(mMcbpDatabase.getCardProfileByCardId(cardId));
                // Only the encrypted ICC private key CRT components are re-encrypted; this assumes
                // the profile has contactless payment data with those components present.
                byte[] rolledOverIccPrivateKeyCrtComponents = localDataEncryptionKeyManager.rolloverData(oldLocalDataEncryptionKeyId, newLocalDataEncryptionKeyId, cardProfile.getContactlessPaymentData().getIccPrivateKeyCrtComponents().getEncryptedData());

                // Builds a profile that matches the old one except for the re-encrypted ICC
                // private key components.
                DigitizedCard digitizedCard = updateIccPrivateKeyComponentAndBuildCard(cardProfile, new LocalDekEncryptedData(rolledOverIccPrivateKeyCrtComponents));

                // Converted back to JSON content, the form in which profiles are read from the
                // database above.
                cardProfilesToRollover.put(cardId, new DigitizedCardJson().getContent(digitizedCard));
            }
            // All credentials and profiles are written in one database call after the loop, so
            // nothing is stored until every card has been processed without error.
            mMcbpDatabase.rolloverTransactionCredentialsAndCardProfiles(transactionCredentialsToRollover, cardProfilesToRollover);
            // signal rollover completed so that the provider can take appropriate actions
            localDataEncryptionKeyManager.rolloverComplete();

        } catch (Exception e) {
            // in case of error, make sure to rollback the key rollover action on the crypto provider
            localDataEncryptionKeyManager.abandonRollover();
            // As in the other rollovers, the manager is abandoned before the failure is logged,
            // and the exception is not rethrown.
            mLogUtils.errorLog("L_DEK Rollover failed: " + e.getMessage());
        } finally {
            // in any case, we signal that the transactions can be resumed
            mKeyRolloverEventListener.onTransactionsResumed();
            mLogUtils.endLog("rolloverLocalDataEncryptionKey");
        }
    }

    /**
     * Returns a DigitizedCard that forwards every getter to cardProfile at call time, except that
     * its contactless payment data returns the given local DEK encrypted ICC key in place of the
     * original one.
     */
    private DigitizedCard updateIccPrivateKeyComponentAndBuildCard(DigitizedCard cardProfile, final LocalDekEncryptedData localDekEncryptedData) {
        mLogUtils.beginLog("updateIccPrivateKeyComponentAndBuildCard");

        // The wrapper holds no copies: each getter reads cardProfile when called, so the result
        // matches the source profile field for field.
        DigitizedCard digitizedCard = new DigitizedCard() {
            @Override
            public ProfileVersion getVersion() {
                return cardProfile.getVersion();
            }

            @Override
            public byte[] getDigitizedCardId() {
                return cardProfile.getDigitizedCardId();
            }

            @Override
            public byte[] getCardCountryCode() {
                return cardProfile.getCardCountryCode();
            }

            @Override
            public byte[] getPan() {
                return cardProfile.getPan();
            }

            @Override
            public boolean isTransactionIdRequired() {
                return cardProfile.isTransactionIdRequired();
            }

            @Override
            public WalletData getWalletData() {
                return cardProfile.getWalletData();
            }

            @Override
            public ContactlessPaymentData getContactlessPaymentData() {
                // A new ContactlessPaymentData object is built on each call; its getters also read
                // through to the original profile's contactless data.
                return new ContactlessPaymentData() {

                    @Override
                    public byte[] getAid() {
                        return cardProfile.getContactlessPaymentData().getAid();
                    }

                    @Override
                    public byte[] getPpseFci() {
                        return cardProfile.getContactlessPaymentData().getPpseFci();
                    }

                    @Override
                    public byte[] getPaymentFci() {
                        return cardProfile.getContactlessPaymentData().getPaymentFci();
                    }

                    @Override
                    public byte[] getGpoResponse() {
                        return cardProfile.getContactlessPaymentData().getGpoResponse();
                    }

                    @Override
                    public int getCdol1RelatedDataLength() {
                        return cardProfile.getContactlessPaymentData().getCdol1RelatedDataLength();
                    }

                    @Override
                    public byte[] getIssuerApplicationData() {
                        return cardProfile.getContactlessPaymentData().getIssuerApplicationData();
                    }

                    @Override
                    public CardCvmModel getCvmModel() {
                        return cardProfile.getContactlessPaymentData().getCvmModel();
                    }

                    @Override
                    public CardUmdConfig getUmdGeneration() {
                        return cardProfile.getContactlessPaymentData().getUmdGeneration();
                    }

                    @Override
                    public byte[] getPinIvCvc3Track2() {
                        return cardProfile.getContactlessPaymentData().getPinIvCvc3Track2();
                    }

                    @Override
                    public boolean isTransitSupported() {
                        return cardProfile.getContactlessPaymentData().isTransitSupported();
                    }

                    @Override
                    public boolean isUsAipMaskingSupported() {
                        return cardProfile.getContactlessPaymentData().isUsAipMaskingSupported();
                    }

                    // The only member whose value differs from the source profile: the
                    // re-encrypted ICC private key components passed to the enclosing method.
                    @Override
                    public LocalDekEncryptedData getIccPrivateKeyCrtComponents() {
                        return localDekEncryptedData;
                    }

                    @Override
                    public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
                        return cardProfile.getContactlessPaymentData().getAlternateContactlessPaymentData();
                    }

                    @Override
                    public List<Records> getRecords() {
                        return cardProfile.getContactlessPaymentData().getRecords();
                    }

                    @Override
                    public TrackConstructionData getTrack1ConstructionData() {
                        return cardProfile.getContactlessPaymentData().getTrack1ConstructionData();
                    }

                    @Override
                    public TrackConstructionData getTrack2ConstructionData() {
                        return cardProfile.getContactlessPaymentData().getTrack2ConstructionData();
                    }

                    @Override
                    public byte[] getCiacDecline() {
                        return cardProfile.getContactlessPaymentData().getCiacDecline();
                    }

                    @Override
                    public byte[] getCiacDeclineOnPpms() {
                        return cardProfile.getContactlessPaymentData().getCiacDeclineOnPpms();
                    }

                    @Override
                    public byte[] getCvrMaskAnd() {
                        return cardProfile.getContactlessPaymentData().getCvrMaskAnd();
                    }

                };
            }

            @Override
            public DsrpData getDsrpData() {
                return cardProfile.getDsrpData();
            }

        };

        // The wrapper is built without reading any data, so this method does no work that can fail
        // on the profile's contents.
        mLogUtils.endLog("updateIccPrivateKeyComponentAndBuildCard");

        return digitizedCard;
    };

    /**
     * Roll the wallet data encryption key
     */
    @Override
    public void rolloverWalletDataEncryptionKey() {
        // Re-encrypts the device fingerprint and, if one is set, the mobile PIN from the old
        // wallet data encryption key to the new one.
        mLogUtils.beginLog("rolloverWalletDataEncryptionKey");

        // we signal that security event must be handled by the implementation and no further
        // transactions can be processed until complete
        mKeyRolloverEventListener.onTransactionsSuspended();

        // Taken outside the try so the catch block can abandon the rollover on it.
        KeyLifeCycleManager walletDataKeyManager =
                mCryptoServices.getWalletDataEncryptionKeyManager();

        try {

            // let the provider know that we are about to roll the W_DEK
            byte[] oldWalletDataEncryptionKeyId =
                    walletDataKeyManager.getCurrentKeyId();

            // The old id read just above and this new id are passed to every rolloverData call in
            // this method.
            byte[] newWalletDataEncryptionKeyId =
                    walletDataKeyManager.startRollover();

            // roll the device fingerprint
            WalletDekEncryptedData oldKeyEncryptedDeviceFingerPrint =
                    mWalletIdentificationDataProvider.getEncryptedDeviceFingerPrint();
            // The fingerprint is re-encrypted now but handed to the identification provider only
            // after the PIN step further down.
            byte[] newKeyEncryptedDeviceFingerPrint =
                    walletDataKeyManager.rolloverData(oldWalletDataEncryptionKeyId,
                            newWalletDataEncryptionKeyId,
                            oldKeyEncryptedDeviceFingerPrint.getEncryptedData());

            // Do the rollover of the current mobile pin provided it was previously set

            if (mPinDataProvider != null) {

                // The provider's PIN object is used without a null check; only its encrypted bytes
                // are tested below.
                WalletDekEncryptedData oldKeyEncryptedMobilePin =
                        mPinDataProvider.getEncryptedCurrentPin();

                // Null or zero-length encrypted data means no PIN has been set yet, so nothing is
                // rolled and the provider is not notified.
                if (oldKeyEncryptedMobilePin.getEncryptedData() != null && oldKeyEncryptedMobilePin.getEncryptedData().length > 0) {
                    // roll the mobile Pin

                    WalletDekEncryptedData newKeyEncryptedMobilePin =
                            new WalletDekEncryptedData(walletDataKeyManager.rolloverData(oldWalletDataEncryptionKeyId,
                                    newWalletDataEncryptionKeyId,
                                    oldKeyEncryptedMobilePin.getEncryptedData()));

                    // The PIN provider receives its re-encrypted PIN before the fingerprint
                    // provider is updated.
                    mPinDataProvider.onKeyRollover(newKeyEncryptedMobilePin);
                }
            }
            // The identification provider is updated after the PIN step, just before
            // rolloverComplete is signalled.
            mWalletIdentificationDataProvider.onKeyRollover(new WalletDekEncryptedData(newKeyEncryptedDeviceFingerPrint));
            // signal rollover completed so that the provider can take appropriate actions
            walletDataKeyManager.rolloverComplete();
        } catch (Exception e) {
            // in case of error, make sure to rollback the key rollover action on the crypto provider
            walletDataKeyManager.abandonRollover();
            // Only the message is logged, and the exception is not rethrown to the caller.
            mLogUtils.errorLog("W_DEK Rollover failed: " + e.getMessage());
        } finally {
            // in any case, we signal that the transactions can be resumed
            mKeyRolloverEventListener.onTransactionsResumed();
            mLogUtils.endLog("rolloverWalletDataEncryptionKey");
        }


    }

    /**
     * Reads the three stored keys for the key set once and returns them in an object that holds
     * those values; later database changes do not show in it.
     */
    @Override
    public RMKekEncryptedMobileKeys getRemoteManagementKeysForMobileKeySetId(String mobileKeySetId) throws GeneralSecurityException {
        mLogUtils.beginLog("getRemoteManagementKeysForMobileKeySetId");
        // Logs the key set id in debug output.
        mLogUtils.debugLog("mobileKeySetId= " + mobileKeySetId);

        // The names DEK_KEY, TRANSPORT_KEY and MAC_KEY must match the keys the remote management
        // rollover writes back to the database.
        final RMKekEncryptedData encryptedDataEncryptedKey = mMcbpDatabase.getEncryptedMobileKey(mobileKeySetId, "DEK_KEY");
        final RMKekEncryptedData encryptedTransportKey = mMcbpDatabase.getEncryptedMobileKey(mobileKeySetId, "TRANSPORT_KEY");
        final RMKekEncryptedData encryptedMacKey = mMcbpDatabase.getEncryptedMobileKey(mobileKeySetId, "MAC_KEY");


        // The anonymous object captures the id and the three values read above, so each getter
        // returns the same object every time.
        RMKekEncryptedMobileKeys rmKekEncryptedMobileKeys =  new RMKekEncryptedMobileKeys() {

            @Override
            public String getKeySetId() {
                return mobileKeySetId;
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
                return encryptedDataEncryptedKey;
            }
        };

        // The end log is only written if all three database reads succeed; the declared exception
        // propagates to the caller.
        mLogUtils.endLog("getRemoteManagementKeysForMobileKeySetId");

        return rmKekEncryptedMobileKeys;

    }


}
