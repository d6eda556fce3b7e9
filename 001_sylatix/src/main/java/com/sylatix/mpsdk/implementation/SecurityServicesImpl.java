/*
 * Hands out the crypto API objects of the injected McbpCryptoServices and re-encrypts stored key
 * material when one of four key families is rolled over. Each rollover method follows the same
 * sequence: it tells the rollover listener that transactions are suspended, reads the current key
 * slot, starts the rollover to get a new slot, and re-encrypts each affected payload from the old
 * slot to the new one. It then persists or hands back the results and marks the rollover complete.
 * Any exception abandons the rollover and is logged and swallowed, and the finally block always
 * tells the listener that transactions have resumed.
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
 * Class that represents the security services implementation layer
 */

public class SecurityServicesImpl implements SecurityServices {

    private LogUtils logger = LogUtils.getInstance("SDK | " + SecurityServicesImpl.class.getName());

    // The local database instance
    private McbpDataBase dataBase;

    // The rollover listener we notify when we do a key rollover
    private KeyRolloverEventListener rolloverListener;

    // The crypto services
    private McbpCryptoServices cryptoServices;

    /**
     * Source of the wallet-DEK-encrypted device fingerprint. It is read at the start of a wallet
     * DEK rollover and given the re-encrypted value through onKeyRollover at the end.
     */
    private WalletIdentificationDataProvider walletIdentificationDataProvider;
    /**
     * May be null. rolloverWalletDataEncryptionKey then skips the PIN step and only re-encrypts
     * the device fingerprint.
     */
    private PinDataProvider pinDataProvider;

    /**
     * constructor
     *
     * @param dataBase database interface implementation
     * @param rolloverListener the rollover listener
     */
    public SecurityServicesImpl(McbpDataBase dataBase,
                                KeyRolloverEventListener rolloverListener,
                                McbpCryptoServices cryptoServices,
                                WalletIdentificationDataProvider walletIdentificationDataProvider,
                                PinDataProvider pinDataProvider) {

        this.dataBase = dataBase;
        this.rolloverListener = rolloverListener;
        this.cryptoServices = cryptoServices;
        this.walletIdentificationDataProvider = walletIdentificationDataProvider;
        this.pinDataProvider = pinDataProvider;
    }

    /**
     * Each crypto API getter asks cryptoServices on every call and keeps nothing here, so the
     * caller gets whatever instance cryptoServices returns at that moment.
     */
    @Override
    public WalletDataCrypto getWalletCryptoApi() {

        return cryptoServices.getWalletDataCrypto();
    }

    @Override
    public DatabaseCrypto getDatabaseCryptoApi() {

        return cryptoServices.getDatabaseCrypto();
    }

    @Override
    public TransactionCrypto getTransactionCryptoApi() {

        return cryptoServices.getTransactionCrypto();
    }

    @Override
    public RemoteManagementCrypto getRemoteManagementCryptoApi() {

        return cryptoServices.getRemoteManagementCrypto();
    }

    /**
     * Passes on the success flag reported by cryptoServices. McbpImpl.resetToUninitializedState
     * calls wipeCryptoParameters on its SecurityServices after wiping the database and discards
     * this flag.
     */
    @Override
    public boolean wipeCryptoParameters() {
        return cryptoServices.wipeCryptoParameters();
    }


    /**
     * Rolls the database storage encryption key and the database storage MAC key as one unit. Both
     * rollovers are started, then the database re-encrypts with both managers and slot pairs, then
     * both are completed. A failure at any step abandons both.
     */
    @Override
    public void rolloverDatabaseStorageKeys() {

        // Suspend all transactions
        rolloverListener.onTransactionsSuspended();

        // Retrieve key managers for each key
        KeyLifeCycleManager databaseStorageKeyManager = cryptoServices.getDatabaseStorageKeyManager();
        // Both managers are fetched before the try block so that the catch block can reach them
        // and abandon each one.
        KeyLifeCycleManager databaseStorageMacKeyManager = cryptoServices.getDatabaseStorageMacKeyManager();
        try {

            // The current slot id is captured before startRollover is called. The pair (old slot,
            // slot returned by startRollover) then tells the database where data comes from and
            // where it goes.
            byte[] dstDekOldKeySlot = databaseStorageKeyManager.getCurrentKeyId();
            byte[] dstDekNewKeySlot = databaseStorageKeyManager.startRollover();

            byte[] dstMacOldKeySlot = databaseStorageMacKeyManager.getCurrentKeyId();
            byte[] dstMacNewKeySlot = databaseStorageMacKeyManager.startRollover();

            // The re-encryption of stored records is delegated to the database. It receives both
            // key managers plus the old and new slot ids for each key.
            dataBase.rolloverData(
                    databaseStorageKeyManager,
                    databaseStorageMacKeyManager,
                    dstDekOldKeySlot,
                    dstDekNewKeySlot,
                    dstMacOldKeySlot,
                    dstMacNewKeySlot
            );
            // Completion is reached only if rolloverData returned without throwing. An exception
            // from either rolloverComplete call still sends control to the catch block, which
            // abandons both managers.
            databaseStorageKeyManager.rolloverComplete();
            databaseStorageMacKeyManager.rolloverComplete();

        } catch (Exception e) {

            // The exception is logged by its message only and is not rethrown, so a caller cannot
            // learn from this method whether the rollover succeeded.
            logger.errorLog("DST_DEK and DST_MAC Rollover failed: " + e.getMessage());

            // Abandon roll over for all keys
            databaseStorageKeyManager.abandonRollover();
            databaseStorageMacKeyManager.abandonRollover();

        } finally {

            // Resume transactions
            rolloverListener.onTransactionsResumed();
        }

    }

    /**
     * Re-wraps the DEK, transport key and MAC key of the stored mobile key set under a new RM KEK
     * slot and writes all three back to the database together.
     */
    @Override
    public void rolloverRemoteManagementKeyEncryptionKey() {

        // Suspend all transactions
        rolloverListener.onTransactionsSuspended();
        KeyLifeCycleManager rm_kek = cryptoServices.getRemoteManagementKeyEncryptionKeyManager();

        try {
            final byte[] oldRMKekKeySlot = rm_kek.getCurrentKeyId();
            final byte[] newRMKekKeySlot = rm_kek.startRollover();

            String mobileKeySetId = dataBase.getMobileKeySetId();
            // If the mobile key set id is null or empty, no key is re-encrypted and nothing is
            // written, yet the RM KEK rollover is still marked complete below.
            if (mobileKeySetId != null && !mobileKeySetId.isEmpty()) {

                // Loads the three encrypted keys by the names DEK_KEY, TRANSPORT_KEY and MAC_KEY.
                // Each one is then passed through rm_kek.rolloverData with the same old and new
                // slot pair.
                RMKekEncryptedMobileKeys rmKekEncryptedMobileKeys =
                        getRemoteManagementKeysForMobileKeySetId(mobileKeySetId);

                // process all 3 keys and re-encrypt payloads
                RMKekEncryptedData newRmKekEncryptedDekKey = new RMKekEncryptedData(
                        rm_kek.rolloverData(
                                oldRMKekKeySlot,
                                newRMKekKeySlot,
                                rmKekEncryptedMobileKeys.getEncryptedDek().getEncryptedData()
                        ));

                RMKekEncryptedData newRmKekEncryptedTransportKey = new RMKekEncryptedData(
                        rm_kek.rolloverData(
                                oldRMKekKeySlot,
                                newRMKekKeySlot,
                                rmKekEncryptedMobileKeys.getEncryptedTransportKey().getEncryptedData()
                        ));

                RMKekEncryptedData newRmKekEncryptedMacKey = new RMKekEncryptedData(
                        rm_kek.rolloverData(
                                oldRMKekKeySlot,
                                newRMKekKeySlot,
                                rmKekEncryptedMobileKeys.getEncryptedMacKey().getEncryptedData()
                        ));

                // prepare key map for storage
                final HashMap<String, RMKekEncryptedData> newKeysMap = new HashMap<String, RMKekEncryptedData>();
                // These names must match those that getRemoteManagementKeysForMobileKeySetId
                // reads, or a later load would not find the re-encrypted keys.
                newKeysMap.put("DEK_KEY", newRmKekEncryptedDekKey);
                newKeysMap.put("TRANSPORT_KEY", newRmKekEncryptedTransportKey);
                newKeysMap.put("MAC_KEY", newRmKekEncryptedMacKey);

                // All three keys are stored in one call, and only after all three rolloverData
                // calls succeed. A failure on any key therefore reaches the catch block before
                // anything is written.
                dataBase.rolloverMobileKeys(mobileKeySetId, newKeysMap);
            }

            // Reached both when the keys were re-encrypted and stored and when there was no key
            // set to process.
            rm_kek.rolloverComplete();

        } catch (Exception e) {

            // Abandoning here covers a failure in startRollover, in any of the three rolloverData
            // calls, in the database write, or in rolloverComplete itself.
            rm_kek.abandonRollover();

            logger.errorLog("RM_KEK Rollover failed: " + e.getMessage());

        } finally {
            // resume transactions
            rolloverListener.onTransactionsResumed();
        }

    }

    /**
     * Re-encrypts everything kept under the local DEK: seven fields of every transaction
     * credential of every card, and the ICC private key CRT components inside every card profile.
     * The results are collected in memory and written to the database in a single call once all
     * cards are done.
     */
    @Override
    public void rolloverLocalDataEncryptionKey() {

        // Suspend all transactions
        rolloverListener.onTransactionsSuspended();
        KeyLifeCycleManager l_dek = cryptoServices.getLocalDataEncryptionKeyManager();

        try {
            final byte[] oldLDekKeySlot = l_dek.getCurrentKeyId();
            final byte[] newLDekKeySlot = l_dek.startRollover();

            // Retrieve card IDs
            final List<String> cardIds = dataBase.getAllCardIds();
            // Maps card id to a map from credential id to re-encrypted credential. For example,
            // two cards with three and zero credentials give two entries, the second holding an
            // empty map, and 3 × 7 = 21 rolloverData calls for the credentials.
            final HashMap<String, HashMap<String, TransactionCredential>> allNewTransactionCredentials =
                    new HashMap<String, HashMap<String, TransactionCredential>>();
            // Maps card id to the re-serialized card profile JSON, with one entry per card id
            // returned by the database.
            final HashMap<String, String> allNewCardProfiles =
                    new HashMap<String, String>();

            // Iterate cards
            for (String cardId : cardIds) {
                List<String> transactionCredentialIds = dataBase.getTransactionCredentialIdsForCardId(cardId);
                // Despite its name, this map collects the new, re-encrypted credentials of the
                // current card. It is stored under the card id once the inner loop ends.
                HashMap<String, TransactionCredential> oldTransactionCredentials = new HashMap<String, TransactionCredential>();
                // Iterate transaction credentials
                for (String transactionCredentialId : transactionCredentialIds) {

                    // The credential is turned into a SingleUseKey to read its fields, then
                    // rebuilt through SingleUseKeyFactory. Seven fields are re-encrypted, while
                    // the info, ATC and hash are copied unchanged and the credential id is kept.
                    TransactionCredential tC =
                            dataBase.getTransactionCredentialForCardId(cardId, transactionCredentialId);

                    // Create single use key object
                    SingleUseKey suk = SingleUseKeyFactory.toSingleUseKey(tC);

                    // Create new Transaction Credential
                    TransactionCredential newTC = SingleUseKeyFactory.toTransactionCredential(
                            new SingleUseKeyFactory(
                                    transactionCredentialId,
                                    suk.getInfo(),
                                    l_dek.rolloverData(
                                            oldLDekKeySlot,
                                            newLDekKeySlot,
                                            suk.getSukContactlessUmd()),
                                    l_dek.rolloverData(
                                            oldLDekKeySlot,
                                            newLDekKeySlot,
                                            suk.getSukRemotePaymentUmd()),
                                    l_dek.rolloverData(
                                            oldLDekKeySlot,
                                            newLDekKeySlot,
                                            suk.getSessionKeyContactlessMd()),
                                    l_dek.rolloverData(
                                            oldLDekKeySlot,
                                            newLDekKeySlot,
                                            suk.getSessionKeyRemotePaymentMd()),
                                    l_dek.rolloverData(
                                            oldLDekKeySlot,
                                            newLDekKeySlot,
                                            suk.getSessionKeyContactlessUmd()),
                                    l_dek.rolloverData(
                                            oldLDekKeySlot,
                                            newLDekKeySlot,
                                            suk.getSessionKeyRemotePaymentUmd()),
                                    l_dek.rolloverData(
                                            oldLDekKeySlot,
                                            newLDekKeySlot,
                                            suk.getIdn()),
                                    suk.getAtc(),
                                    suk.getHash()
                            )
                    );

                    oldTransactionCredentials.put(transactionCredentialId, newTC);
                }

                allNewTransactionCredentials.put(cardId, oldTransactionCredentials);

                // Process card profile
                final DigitizedCard digitizedCard = new DigitizedCardJson().getCard(dataBase.getCardProfileByCardId(cardId));
                // The stored profile JSON is parsed, and only its encrypted ICC private key CRT
                // components are re-encrypted. Every other profile value is carried over as read.
                final byte[] contactlessPaymentDataIccPrivateKeyCrtComponents = l_dek.rolloverData(
                        oldLDekKeySlot,
                        newLDekKeySlot,
                        digitizedCard.getContactlessPaymentData().getIccPrivateKeyCrtComponents().getEncryptedData());
                final LocalDekEncryptedData localDekEncryptedData =
                        new LocalDekEncryptedData(contactlessPaymentDataIccPrivateKeyCrtComponents);

                // Anonymous DigitizedCard that delegates every getter to the parsed card. The only
                // difference is that its contactless payment data supplies the re-encrypted CRT
                // components.
                DigitizedCard newCrd = new DigitizedCard() {

                    @Override
                    public ProfileVersion getVersion() {
                        return digitizedCard.getVersion();
                    }

                    @Override
                    public byte[] getDigitizedCardId() {
                        return digitizedCard.getDigitizedCardId();
                    }

                    @Override
                    public byte[] getCardCountryCode() {
                        return digitizedCard.getCardCountryCode();
                    }

                    @Override
                    public byte[] getPan() {
                        return digitizedCard.getPan();
                    }

                    @Override
                    public boolean isTransactionIdRequired() {
                        return digitizedCard.isTransactionIdRequired();
                    }

                    @Override
                    public WalletData getWalletData() {
                        return digitizedCard.getWalletData();
                    }

                    @Override
                    public ContactlessPaymentData getContactlessPaymentData() {

                        // A new wrapper is built on each call. Every getter except
                        // getIccPrivateKeyCrtComponents reads through to the parsed card's
                        // contactless payment data, calling
                        // digitizedCard.getContactlessPaymentData() again each time.
                        return new ContactlessPaymentData() {

                            @Override
                            public byte[] getAid() {
                                return digitizedCard.getContactlessPaymentData().getAid();
                            }

                            @Override
                            public byte[] getPpseFci() {
                                return digitizedCard.getContactlessPaymentData().getPpseFci();
                            }

                            @Override
                            public byte[] getPaymentFci() {
                                return digitizedCard.getContactlessPaymentData().getPaymentFci();
                            }

                            @Override
                            public byte[] getGpoResponse() {
                                return digitizedCard.getContactlessPaymentData().getGpoResponse();
                            }

                            @Override
                            public int getCdol1RelatedDataLength() {
                                return digitizedCard.getContactlessPaymentData().getCdol1RelatedDataLength();
                            }

                            @Override
                            public byte[] getIssuerApplicationData() {
                                return digitizedCard.getContactlessPaymentData().getIssuerApplicationData();
                            }

                            @Override
                            public CardCvmModel getCvmModel() {
                                return digitizedCard.getContactlessPaymentData().getCvmModel();
                            }

                            @Override
                            public CardUmdConfig getUmdGeneration() {
                                return digitizedCard.getContactlessPaymentData().getUmdGeneration();
                            }

                            @Override
                            public byte[] getPinIvCvc3Track2() {
                                return digitizedCard.getContactlessPaymentData().getPinIvCvc3Track2();
                            }

                            @Override
                            public boolean isTransitSupported() {
                                return digitizedCard.getContactlessPaymentData().isTransitSupported();
                            }

                            @Override
                            public boolean isUsAipMaskingSupported() {
                                return digitizedCard.getContactlessPaymentData().isUsAipMaskingSupported();
                            }

                            // The only replaced value: the CRT components re-encrypted from the
                            // old local DEK slot to the new one, computed once per card before the
                            // wrapper was built.
                            @Override
                            public LocalDekEncryptedData getIccPrivateKeyCrtComponents() {
                                return localDekEncryptedData;
                            }

                            @Override
                            public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
                                return digitizedCard.getContactlessPaymentData().getAlternateContactlessPaymentData();
                            }

                            @Override
                            public List<Records> getRecords() {
                                return digitizedCard.getContactlessPaymentData().getRecords();
                            }

                            @Override
                            public TrackConstructionData getTrack1ConstructionData() {
                                return digitizedCard.getContactlessPaymentData().getTrack1ConstructionData();
                            }

                            @Override
                            public TrackConstructionData getTrack2ConstructionData() {
                                return digitizedCard.getContactlessPaymentData().getTrack2ConstructionData();
                            }

                            @Override
                            public byte[] getCiacDecline() {
                                return digitizedCard.getContactlessPaymentData().getCiacDecline();
                            }

                            @Override
                            public byte[] getCiacDeclineOnPpms() {
                                return digitizedCard.getContactlessPaymentData().getCiacDeclineOnPpms();
                            }

                            @Override
                            public byte[] getCvrMaskAnd() {
                                return digitizedCard.getContactlessPaymentData().getCvrMaskAnd();
                            }
                        };
                    }

                    @Override
                    public DsrpData getDsrpData() {
                        return digitizedCard.getDsrpData();
                    }
                };

                // Serializing the wrapper back to JSON gives the profile string that is stored for
                // this card.
                allNewCardProfiles.put(cardId, new DigitizedCardJson().getContent(newCrd));
            }

            // Nothing is written until every credential and profile of every card has been
            // re-encrypted. An exception anywhere in the loop therefore jumps to the catch block
            // before this write happens.
            dataBase.rolloverTransactionCredentialsAndCardProfiles(
                    allNewTransactionCredentials,
                    allNewCardProfiles
            );

            l_dek.rolloverComplete();
        } catch (Exception e) {
            // A failure on any single card or credential abandons the rollover for all cards, not
            // only that card.
            l_dek.abandonRollover();
            logger.errorLog("L_DEK Rollover failed: " + e.getMessage());
        } finally {
            // resume transactions
            rolloverListener.onTransactionsResumed();
        }
    }

    /**
     * Re-encrypts the device fingerprint under a new wallet DEK slot, then the current PIN. The
     * fingerprint provider is told of its new value after the PIN is processed. Any exception
     * abandons the rollover and is not passed on to the caller.
     */
    @Override
    public void rolloverWalletDataEncryptionKey() {

        // Suspend all transactions
        rolloverListener.onTransactionsSuspended();

        // The manager is fetched before the try block so that the catch block can abandon its
        // rollover.
        KeyLifeCycleManager w_dek = cryptoServices.getWalletDataEncryptionKeyManager();
        try {
            byte[] oldWDekKeySlot = w_dek.getCurrentKeyId();
            byte[] newWDekKeySlot = w_dek.startRollover();

            // Rollover device fingerprint
            byte[] rolloverDeviceFingererPrint = w_dek.rolloverData(
                    oldWDekKeySlot,
                    newWDekKeySlot,
                    walletIdentificationDataProvider.getEncryptedDeviceFingerPrint().getEncryptedData());

            // The fingerprint is re-encrypted first but handed to its provider only at the end. If
            // an exception occurs while the PIN is being processed, the fingerprint provider keeps
            // its old value.
            WalletDekEncryptedData walletDekEncryptedDataFingerPrint = new WalletDekEncryptedData(rolloverDeviceFingererPrint);

            if (pinDataProvider != null) {
                // Get Pin and rollover
                WalletDekEncryptedData walletDekEncryptedDataPin = pinDataProvider.getEncryptedCurrentPin();
                // A PIN with null or zero-length encrypted data is skipped, and the rollover
                // continues with the fingerprint only.
                if (walletDekEncryptedDataPin.getEncryptedData() != null && walletDekEncryptedDataPin.getEncryptedData().length > 0) {

                    byte[] rolloverPin = w_dek.rolloverData(
                            oldWDekKeySlot,
                            newWDekKeySlot,
                            walletDekEncryptedDataPin.getEncryptedData());
                    WalletDekEncryptedData newPin = new WalletDekEncryptedData(rolloverPin);
                    pinDataProvider.onKeyRollover(newPin);
                }
            }
            // This runs whether or not a PIN was processed, and always before rolloverComplete.
            walletIdentificationDataProvider.onKeyRollover(walletDekEncryptedDataFingerPrint);
            w_dek.rolloverComplete();

        } catch (Exception e) {
            w_dek.abandonRollover();
            logger.errorLog("W_DEK Rollover failed: " + e.getMessage());

        } finally {

            // Resume transactions
            rolloverListener.onTransactionsResumed();

        }

    }

    /**
     * Builds a holder for the three RM-KEK-encrypted mobile keys of the given key set, reading
     * each key from the database by its fixed name. All three reads happen once, here. The
     * returned object only hands back those captured values and the key set id, and never reads
     * the database again.
     */
    @Override
    public RMKekEncryptedMobileKeys getRemoteManagementKeysForMobileKeySetId(final String keySetId) throws GeneralSecurityException {

        final RMKekEncryptedData encryptedDek =
                dataBase.getEncryptedMobileKey(keySetId, "DEK_KEY");
        final RMKekEncryptedData encryptedTransportKey =
                dataBase.getEncryptedMobileKey(keySetId, "TRANSPORT_KEY");
        final RMKekEncryptedData encryptedMacKey =
                dataBase.getEncryptedMobileKey(keySetId, "MAC_KEY");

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
                return encryptedDek;
            }
        };
    }
}
