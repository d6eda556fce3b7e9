/*
 * Wraps one digitized payment card: it answers card queries from the digitized profile and keeps
 * card state, transaction credentials, wallet data and transaction logs in the database under this
 * card's id. It also drives an MChip engine for contactless APDUs and DSRP transactions. The
 * constructor wires the profile adapter, crypto provider, credentials manager and wallet callbacks
 * into that engine; if the engine rejects the profile it stays null, and contactless and DSRP then
 * report as unsupported. Single-use keys come from the database or from a class-wide cache, which
 * finishTransaction fills on a background thread and onCredentialsConsumed empties, with LOCK
 * guarding both. Replenishment goes to the remote communication manager, either directly or after
 * a DSRP cryptogram when the card manager's policy asks for it.
 */
package com.sylatix.mpsdk.implementation;

import android.os.HandlerThread;
import android.os.Process;

import com.sylatix.mchipengine.MChipEngine;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData;
import com.sylatix.mchipengine.walletinterface.walletexceptions.InvalidProfileException;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;
import com.sylatix.mpsdk.componentinterface.CardAccountType;
import com.sylatix.mpsdk.componentinterface.CardCvmModel;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.CardProductType;
import com.sylatix.mpsdk.componentinterface.CardUmdConfig;
import com.sylatix.mpsdk.componentinterface.CardholderValidator;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentNotSupportedException;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionContext;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionOutcome;
import com.sylatix.mpsdk.componentinterface.PaymentContext;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.RemoteCryptogramType;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.utils.TimeUtils;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Implementation of the SDK interface Card
 * 
 */

class McbpCardImpl implements InternalCard {
    
    /**
     * Static, so one monitor is shared by every card instance: it serializes the key cache reads
     * and writes and the credential status updates across all cards.
     */
    private static final Object LOCK = new Object();

    LogUtils logUtils = LogUtils.getInstance("SDK | " + McbpCardImpl.class.getName());
    /**
     * Stays null when the engine constructor throws InvalidProfileException; isEngineReady checks
     * this, and through it contactless and DSRP support do too.
     */
    private MChipEngine mChipEngine = null;

    private final DigitizedCard digitizedCard;
    private final CardManager cardManager;
    private final McbpDataBase mcbpDataBase;
    private final String cardId;
    private final RemoteCommunicationManager remoteCommunicationManager;
    /**
     * When true, changePin and setPin refuse with IllegalStateException instead of calling the
     * remote manager.
     */
    private final boolean walletLevelPinMode;
    private final TransactionEventListener transactionEventListener;
    /**
     * Only read for V1 profiles, to map the CDCVM model, account type and product type.
     */
    private final McbpV1ToMcbpV2ProfileMappingDefaults mappingDefaults;


    /**
     * All parameters are given at the time of the card creation.
     * 
     * @param cardId                 the card ID
     * @param mcbpDataBase           the database implementation - see the
     *                                 component interface
     * @param digitizedCard          the digitized card
     * @param transactionCrypto      the transaction crypto implementation - see
     *                                 the component interface
     * @param remoteMgmntService      the Remote Management Service implementation
     *                                 - see the component interface
     * @param walletLevelPinMode     whether the wallet level pin mode is used
     * @param transactionEventListener the Transaction Event Listener implementation - see
     *                                 the SDK interface
     * @param cdCvmStatusProvider    the callback for acquiring SCA was successful
     *                                 or not
     * @param walletAdviceManager    the callback for determining transaction type
     * @param consentManager         the callback for getting user consent
     * @param cdolEntries            a list of cdol1 entries
     * @param cdol2Entries           a list of cdol2 entries
     * @param pinDataProvider        a class for setting and changing the contactless Pin
     * @param mappingDefaults        the hard coded mcbpV1 mappings.
     */
    McbpCardImpl(String cardId,
	    CardManager cardManager,
	    McbpDataBase mcbpDataBase,
	    DigitizedCard digitizedCard,
	    TransactionCrypto transactionCrypto,
	    RemoteCommunicationManager remoteMgmntService,
	    boolean walletLevelPinMode,
	    TransactionEventListener transactionEventListener,
	    CdCvmStatusProvider cdCvmStatusProvider,
	    WalletAdviceManager walletAdviceManager,
	    WalletConsentManager consentManager,
	    List<DolEntry> cdolEntries,
	    List<DolEntry> cdol2Entries,
	    PinDataProvider pinDataProvider,
	    McbpV1ToMcbpV2ProfileMappingDefaults mappingDefaults,
	    SecurityCheck secCheck,
	boolean populate){
	// Fields are assigned before the collaborators are built, because the credentials manager,
	// listener and CDCVM adapter each receive this instance and may call back into it.
	this.cardId = cardId;
	this.digitizedCard = digitizedCard;
	this.mcbpDataBase = mcbpDataBase;
	this.cardManager = cardManager;
	this.remoteCommunicationManager = remoteMgmntService;
	this.walletLevelPinMode = walletLevelPinMode;
	this.transactionEventListener = transactionEventListener;
	this.mappingDefaults = mappingDefaults;

	// This one credentials manager is passed both to the crypto provider and to the engine, so
	// both work on the same credential source.
	TransactionCredentialsManager transactionCredentialsManager = new TransactionCredentialsManager(this, transactionCrypto, pinDataProvider,secCheck);
	ProfileAdapter profileAdapter = new ProfileAdapter(digitizedCard, mappingDefaults, populate);

        LocalDekEncryptedData iccPrivateKeyEncryptedData = null;
	// Without contactless payment data, no ICC private key is handed to the crypto provider and it
	// receives null.
	if(digitizedCard.getContactlessPaymentData() != null){
            iccPrivateKeyEncryptedData = digitizedCard.getContactlessPaymentData()
                    .getIccPrivateKeyCrtComponents();

    }
        McbpCryptoProvider cryptoProvider = new McbpCryptoProvider(transactionCrypto, transactionCredentialsManager, iccPrivateKeyEncryptedData);
        ContactlessTransactionListenerImpl contactlessTransactionListener = new ContactlessTransactionListenerImpl(this,
	    this.transactionEventListener);
	CdCvmAdapter cdCvmAdapter = new CdCvmAdapter(cdCvmStatusProvider, this);

	// The engine validates the profile here; a rejected profile is swallowed, so construction
	// always completes and the failure only shows as isContactlessSupported and isDsrpSupported
	// returning false.
	try{
            this.mChipEngine = new MChipEngine(profileAdapter, cryptoProvider,
                    transactionCredentialsManager,
                    consentManager, cdCvmAdapter,
                    contactlessTransactionListener,
                    walletAdviceManager, cdolEntries,
                    cdol2Entries);
	} catch (InvalidProfileException e) {
	    this.mChipEngine = null;
	}
    }
    

    @Override
    public CardState getCardState() {
   	// The state is read from the database on every call, so a change written there is seen at
   	// once; the stored integer is mapped through CardState.fromValue.
   	int cardStateFromDb = mcbpDataBase.getCardStateByCardId(getCardId());
	CardState cardState = CardState.fromValue(cardStateFromDb);
	new StringBuilder("cardState= ").append(cardState);
	return cardState;
    }

    @Override
    public String getCardId() {
	new StringBuilder("CardId= ").append(this.cardId);
	return this.cardId;
    }

    @Override
    public String changePin(PinDataProvider pinDataProvider) {
        // Returns whatever identifier or result the remote manager produces for the request;
        // nothing is changed locally.
        if (!walletLevelPinMode) {
            return remoteCommunicationManager.requestChangePin(getCardId(), pinDataProvider);
        }
        throw new IllegalStateException("Cannot change card pin whilst in Wallet Level Pin Mode");
    }

    @Override
    public String setPin(PinDataProvider pinDataProvider) {
        // Same rule as changePin: the request goes remote only outside wallet level pin mode.
        if (!walletLevelPinMode) {
            return remoteCommunicationManager.requestSetPin(getCardId(), pinDataProvider);
        }
        throw new IllegalStateException("Cannot set card pin whilst in Wallet Level Pin Mode");
    }

    @Override
    public String getDisplayablePanDigits() {
        // Keeps the last four characters of the device PAN, e.g. a PAN ending in 1234 gives
        // "1234"; a PAN shorter than four characters makes substring throw
        // StringIndexOutOfBoundsException.
        String devicePan = Utils.retrieveDevicePanFromDigitizedCardId(getDigitizedCardId());
        return devicePan.substring(devicePan.length() - 4);
    }
      
      
    @Override
    public Iterator<TransactionLog> getTransactionLog() {
	List<TransactionLog> transactionList = new ArrayList<>();
	// Takes one database read for the id list and one more for each id, then deserializes each
	// entry; the returned iterator walks an in-memory copy, so later saves do not show in it.
	List<Integer> ids = mcbpDataBase.getTransactionLogIdsForCardId(getCardId());
	
	for(int id : ids){
	    byte[] serialized = mcbpDataBase.getTransactionLogByIdForCardId(getCardId(), id);
	    TransactionLogImpl transactionLogImpl = TransactionLogImpl.fromValue(serialized);
	    transactionList.add(transactionLogImpl);
	}
	return transactionList.iterator();
    }
    

    @Override
    public Iterator<String> getSupportedAids() {
	List<String> supportedAids = new ArrayList<>();
	// Yields zero, one or two AIDs as hex strings: the primary contactless AID first, then the
	// alternate AID if alternate data exists.
	if (this.digitizedCard.getContactlessPaymentData() != null) {
	    ContactlessPaymentData contactlessPaymentData = digitizedCard.getContactlessPaymentData();
	    supportedAids.add(ByteArray.of(contactlessPaymentData.getAid()).toHexString());
	    if (contactlessPaymentData.getAlternateContactlessPaymentData() != null) {
		supportedAids.add(ByteArray.of(contactlessPaymentData.getAlternateContactlessPaymentData().getAid()).toHexString());
	    }
	}
	Iterator<String> supportedAidsIterator = supportedAids.iterator();
	new StringBuilder("SupportedAids= ").append(supportedAidsIterator);
	return supportedAidsIterator;
    }
    
    
    @Override
    public WalletData getWalletDataForCard() {
	// May return null when nothing is stored; the version string is only derived to describe that
	// case.
	WalletData walletDataForCardId = this.mcbpDataBase.getWalletDataForCardId(getCardId());
	
	String walletDataVersion = "No wallet data";
	if(walletDataForCardId != null) {
	  walletDataVersion = walletDataForCardId.getVersion();
	}
	
	new StringBuilder("WalletData version= ").append(walletDataVersion);

	return walletDataForCardId;
    }
    
    
    @Override
    public void saveWalletDataForCard(WalletData walletData) {
	new StringBuilder("WalletData version= ").append(walletData.getVersion());
	// walletData must be non-null, since its version is read before saving.
	this.mcbpDataBase.saveWalletDataForCardId(getCardId(), walletData);
    }


    @Override
    public int getNumberOfAvailableCredentials() {
	int count = 0;
        // Counts only credentials whose stored status maps to UNUSED_ACTIVE; for example statuses
        // active, used and active give 2.
        for (String credentialId : mcbpDataBase.getTransactionCredentialIdsForCardId(getCardId())) {
            if (SingleUseKeyStatus.Status.fromValue(mcbpDataBase.getTransactionCredentialStatusForCardId(getCardId(), credentialId)) == SingleUseKeyStatus.Status.UNUSED_ACTIVE) {
                count++;
            }
        }
        return count;
    }


    @Override
    public boolean isContactlessSupported() {
        // A card whose profile the engine rejected reports false even when contactless data
        // exists.
        return isEngineReady() && (digitizedCard.getContactlessPaymentData() != null);
    }

    @Override
    public boolean isDsrpSupported() {
        return isEngineReady() && (digitizedCard.getDsrpData() != null);
    }


    @Override
    public DsrpTransactionOutcome processDsrpTransaction(DsrpTransactionContext context) {

        new StringBuilder("CountryCode= ").append(context.getCountryCode());
        new StringBuilder("CurrencyCode= ").append(context.getCurrencyCode());
        new StringBuilder("TransactionAmount= ").append(context.getTransactionAmount());
        new StringBuilder("OptionalUnpredictableNumber= ").append(context.getOptionalUnpredictableNumber());
        new StringBuilder("TransactionDate= ").append(context.getTransactionDate());
        byte transacType = context.getTransactionType();
        new StringBuilder("TransactionType= ").append(Utils.fromByteArrayToHexString(new byte[]{transacType}));
        new StringBuilder("CryptogramType= ").append(context.getCryptogramType());

        // Card state is checked before profile support, so an inactive card always gets
        // ERROR_WRONG_STATE, even if it also lacks DSRP data.
        if (getCardState() != CardState.ACTIVATED) {
            return buildErrorOutcome(DsrpTransactionOutcome.Result.ERROR_WRONG_STATE);
        }

        if (!isDsrpSupported()) {
            return buildErrorOutcome(DsrpTransactionOutcome.Result.ERROR_INCOMPATIBLE_PROFILE);
        }

        // The input data is kept final because the outcome's getters read amount, currency and
        // unpredictable number back from it when they are called.
        final MPSdkDsrpInputData dsrpInputData = new MPSdkDsrpInputData(context);

        try {
            // An engine failure skips replenishment, the outcome and the log; the catch clauses
            // below map it to a result.
            DsrpOutputData dsrpOutputData = mChipEngine.processDsrp(dsrpInputData);
            // Replenishment may be triggered here, after the cryptogram is built but before the
            // outcome is returned. Any exception it throws is ignored, so the outcome and the
            // transaction log are still produced.
            try {
                clearCachedState();
            } catch (Exception e) {
                new StringBuilder("Replenishment request failed= ").append(e);
            }

            // Only a cryptogram that the engine built without throwing reaches the OK result.
            final DsrpTransactionOutcome.Result result = DsrpTransactionOutcome.Result.OK;
            final DsrpOutputData data = dsrpOutputData;


            new StringBuilder("Track2EquivalentData= ").append(Utils.fromByteArrayToHexString(data.getTrack2EquivalentData()));
            new StringBuilder("TransactionCryptogramData= ").append(Utils.fromByteArrayToHexString(data.getTransactionCryptogramData()));
            new StringBuilder("Cryptogram= ").append(Utils.fromByteArrayToHexString(data.getCryptogram()));
            new StringBuilder("ExpirationDate= ").append(Utils.fromByteArrayToHexString(data.getExpirationDate()));
            new StringBuilder("Pan= ").append(Utils.fromByteArrayToHexString(data.getPan()));
            new StringBuilder("PanSequenceNumber= ").append(Utils.fromByteArrayToHexString(data.getPanSequenceNumber()));
            new StringBuilder("Par= ").append(Utils.fromByteArrayToHexString(data.getPar()));
            new StringBuilder("TransactionId= ").append(Utils.fromByteArrayToHexString(data.getTransactionId()));
            new StringBuilder("CryptogramDataType= ").append(data.getCryptogramDataType());
            new StringBuilder("DsrpTransactionOutcome.Result= ").append(result);

            // The outcome reads lazily: every getDsrpOutputData call returns a new wrapper whose
            // getters convert engine and input bytes at call time.
            DsrpTransactionOutcome outcome = new DsrpTransactionOutcome() {

                @Override
                public Result getResult() {
                    return result;
                }

                @Override
                public com.sylatix.mpsdk.componentinterface.DsrpOutputData getDsrpOutputData() {
                    return new com.sylatix.mpsdk.componentinterface.DsrpOutputData() {
                        @Override
                        public byte[] getCryptogram() {
                            return data.getCryptogram();
                        }

                        @Override
                        public byte[] getTransactionCryptogramData() {
                            return data.getTransactionCryptogramData();
                        }

                        @Override
                        public String getPan() {
                            // Builds the string from the raw PAN bytes with the platform default
                            // charset; the same holds for the track 2 data below.
                            return new String(data.getPan());
                        }

                        @Override
                        public int getPanSequenceNumber() {
                            return (int) ByteArrayUtils.longFromByteArray(data.getPanSequenceNumber());
                        }

                        @Override
                        public long getTransactionAmount() {
                            // The amount bytes are written out as hex and that text is parsed in
                            // base 16, e.g. bytes 00 00 00 00 12 34 give "000000001234", which
                            // parses to 4660.
                            Long transactionAmount = Long.valueOf(ByteArray.of(dsrpInputData.getAmount()).toHexString(),16);
                            new StringBuilder("TransactionAmount lon value= ").append(transactionAmount);
                            return transactionAmount;
                        }

                        @Override
                        public int getCurrencyCode() {
                            // Same hex-text conversion as the amount, e.g. currency bytes 09 78
                            // give "0978", which parses to 2424.
                            Integer currencyCode = Integer.valueOf(ByteArray.of(dsrpInputData.getCurrencyCode()).toHexString(),16);
                            new StringBuilder("CurrencyCode long value= ").append(currencyCode);
                            return currencyCode;
                        }

                        @Override
                        public long getUnpredictableNumber() {
                            // Parsed into a long, so the hex text must fit in 63 bits or
                            // Long.valueOf throws NumberFormatException.
                            Long unpredictableNumber = Long.valueOf(ByteArray.of(dsrpInputData.getUnpredictableNumber()).toHexString(),16);
                            new StringBuilder("UnpredictableNumber long value= ").append(unpredictableNumber);
                            return unpredictableNumber;
                        }

                        @Override
                        public RemoteCryptogramType getCryptogramType() {
                            // DE55 maps to DE55; every other cryptogram data type from the engine
                            // is reported as UCAF.
                            switch (data.getCryptogramDataType()) {
                                case DE55:
                                    return RemoteCryptogramType.DE55;
                                default:
                                    return RemoteCryptogramType.UCAF;
                            }                        }

                        @Override
                        public String getTrack2Data() {
                            return new String(data.getTrack2EquivalentData());
                        }

                    };
                }
            };
            // The log is stored after the replenishment attempt and before the outcome is
            // returned, keyed by the engine's transaction id.
            TransactionLogImpl transactionLog = new TransactionLogImpl(this.getCardId(), dsrpInputData, dsrpOutputData.getTransactionId());
	    storeTransactionLog(transactionLog);

            new StringBuilder("Result= ").append(outcome.getResult());
            return outcome;

        } catch (IllegalArgumentException e) {
            // The specific catches come before the general Exception catch; reordering them would
            // send every failure to INTERNAL_ERROR.
            return buildErrorOutcome(DsrpTransactionOutcome.Result.ERROR_INVALID_INPUT);
        } catch (TransactionDeclinedException e) {
            return buildErrorOutcome(DsrpTransactionOutcome.Result.DECLINED);
        } catch (InvalidProfileException e) {
            return buildErrorOutcome(DsrpTransactionOutcome.Result.ERROR_INCOMPATIBLE_PROFILE);
        } catch (Exception e) {
            // Any other failure, including one thrown while storing the log, becomes
            // INTERNAL_ERROR.
            return buildErrorOutcome(DsrpTransactionOutcome.Result.INTERNAL_ERROR);
        }
    }

    private DsrpTransactionOutcome buildErrorOutcome(final DsrpTransactionOutcome.Result result) {
        // Error outcomes carry no output data, so callers must check getResult before reading
        // getDsrpOutputData.
        DsrpTransactionOutcome outcome = new DsrpTransactionOutcome() {
            @Override
            public Result getResult() {
                return result;
            }

            @Override
            public com.sylatix.mpsdk.componentinterface.DsrpOutputData getDsrpOutputData() {
                return null;
            }
        };

        new StringBuilder("result= ").append(outcome.getResult());
        return outcome;
    }

    /**
     * Gathers the SingleUseKeys states and requests that the middleware
     * sends the new credentials
     * 
     * @return the value returned by the remote communication manager
     */
    @Override
    public String replenishCredentials() {
    	
	// Every stored credential is reported, whatever its status; with none stored, an empty array
	// is sent.
	List<String> credentialIds = mcbpDataBase.getTransactionCredentialIdsForCardId(getCardId());
	
        List<SingleUseKeyStatus> statusCards = new ArrayList<>();
        for (final String credentialId : credentialIds) {
            final byte[] keyData = mcbpDataBase.getTransactionCredentialForCardId(getCardId(), credentialId);
            final String timestamp = mcbpDataBase.getTransactionCredentialTimeStampForCardId(getCardId(), credentialId);

	    // Only the ATC is taken from the parsed key; the status is read live from the database
	    // each time getStatus is called.
	    final SingleUseKey key = SingleUseKeyFactory.create(keyData);
	    SingleUseKeyStatus statusCard = new SingleUseKeyStatus() {

		@Override
		public int getAtc() {
		    return key.getAtc();
		}

		@Override
		public String getStatus() {
		    return Status.fromValue(mcbpDataBase.getTransactionCredentialStatusForCardId(getCardId(), credentialId))
			    .toString();
		}

		@Override
		public String getTimestamp() {
		    // An active key, or one with no stored timestamp, reports the current time; any other
		    // key reports the timestamp read when the list was built.
		    if (getStatus().equals(Status.UNUSED_ACTIVE.toString()) || timestamp == null) {
			String date = TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));
			return date;
		    } else {
			return timestamp;
		    }
		}
		
	    };
	    statusCards.add(statusCard);
	}

	// The list becomes an array sized to its contents, and the remote manager's return value is
	// passed back unchanged.
	return remoteCommunicationManager.requestReplenish(getCardId(),
		statusCards.toArray(new SingleUseKeyStatus[statusCards.size()]));
    }

    /*
     * Marks all unused active transaction credentials that are locally stored
     * as discarded
     */
    @Override
    public void deleteTransactionCredentials(){

	String cardIdForLogging = getCardId();
	List<String> credentialIds = mcbpDataBase.getTransactionCredentialIdsForCardId(cardIdForLogging);
	for (String credentialId : credentialIds) {
	    SingleUseKeyStatus.Status status = SingleUseKeyStatus.Status.fromValue(mcbpDataBase
		    .getTransactionCredentialStatusForCardId(cardIdForLogging, credentialId));

	    // The key bytes are loaded for every credential, but they are parsed only for active ones.
	    byte[] keyData = mcbpDataBase.getTransactionCredentialForCardId(cardIdForLogging, credentialId);
	    
	    if (status == SingleUseKeyStatus.Status.UNUSED_ACTIVE) {
		SingleUseKey key = SingleUseKeyFactory.create(keyData);
		String date = TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));
		// The update is addressed by the key's ATC rather than by the credential id, and is
		// stamped with the current formatted date.
		mcbpDataBase.updateTransactionCredentialStatusForCardId(cardIdForLogging, key.getAtc(), SingleUseKeyStatus.Status.UNUSED_DISCARDED.getValue(), date);
	    }
	}
	// Empties the shared key cache, so a key just discarded here is not still served by
	// getSingleUseKey.
	onCredentialsConsumed();
    }


    @Override
    public final SingleUseKey getSingleUseKey() {
        synchronized (LOCK) {
            // A key cached for this card wins over the database. It is returned as is, without
            // checking its status again. Only onCredentialsConsumed empties the cache.
            if (cachedSingleUseKey != null && getCardId().equals(cachedCardId)) {
                return cachedSingleUseKey;
            }
            // On a cache miss the first UNUSED_ACTIVE credential in the database is used; this
            // path does not fill the cache, which only KeyLoaderThread does.
            String credentialid = mcbpDataBase.getFirstTransactionCredentialIdForCardIdWithStatus(getCardId(), SingleUseKeyStatus.Status.UNUSED_ACTIVE.getValue());
            // With no active credential left the card has no key to give, and callers get null.
            if (credentialid == null) {
                return null;
            }
            byte[] serializedKey = mcbpDataBase.getTransactionCredentialForCardId(getCardId(), credentialid);
            SingleUseKey key = SingleUseKeyFactory.create(serializedKey);
            new StringBuilder("atc= ").append(key.getAtc());
            return key;
        }
    }


    @Override
    public final void setSingleUseKeyStatus(int atc, SingleUseKeyStatus.Status status) {
        new StringBuilder("status= ").append(status);
	// The date is formatted outside the lock so the locked section holds only the database write.
	String date = TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));
        synchronized (LOCK) {
            // Holding LOCK orders this write against cache loads, so a loader thread does not read
            // a credential in the middle of a status change.
            mcbpDataBase.updateTransactionCredentialStatusForCardId(getCardId(), atc, status.getValue(), date);
        }
    }
      
    @Override
    public final void storeTransactionLog(TransactionLog log) throws InvalidInput {
	// A log for another card is refused before anything is written.
	if (!getCardId().equals(log.getCardId()))
	    throw new InvalidInput("Card Id does not match Card Id of TransactionLog");

	ByteArray transactionId = ByteArray.of(log.getTransactionId());

	// Every log is saved with profile version "2.0", whatever the card's actual profile version
	// is.
	String profileVersion = "2.0";
	        
	// The save time is stored as decimal milliseconds since the epoch, not as the log's own date.
	String timeStamp = Long.toString(System.currentTimeMillis());

	mcbpDataBase.saveTransactionLogForCardId(getCardId(), transactionId != null?transactionId.toHexString():null,
		profileVersion, timeStamp, TransactionLogImpl.serialize(log));
    }
    
    @Override
    public boolean isOnDeviceCvmSupported() {
            
        // No contactless support also covers a null engine, so the GPO response is only read when
        // contactless data exists.
        if(!isContactlessSupported()){
            return false;
        }
    
        byte[] gpoResponse = digitizedCard.getContactlessPaymentData().getGpoResponse();
        byte[] aipBytes = new byte[2];
        // Reads the two bytes at offsets 4 and 5 of the GPO response; a response shorter than six
        // bytes makes arraycopy throw ArrayIndexOutOfBoundsException.
        System.arraycopy(gpoResponse, 4, aipBytes, 0, 2);
    
        // Only mask 2 of the first copied byte decides the result, e.g. 0x1A & 2 = 2 gives true
        // and 0x18 gives false.
        if ((aipBytes[0] & 2) == 2) {
            return true;
        }
        return false;
    }

    @Override
    public String getDigitizedCardId() {
        // The raw digitized card id bytes are rendered as hex text.
        return ByteArray.of(digitizedCard.getDigitizedCardId()).toHexString();
    }

    /**
     * Passes a C-APDU to the MChip engine and returns its R-APDU
     */
    @Override
    public final byte[] processCommand(byte[] apduCommand) throws ContactlessPaymentNotSupportedException {

        // Each refusal notifies the listener with CARD_ERROR before throwing, so the wallet hears
        // of the abort even if the caller swallows the exception.
        if (getCardState() != CardState.ACTIVATED) {
            ContactlessPaymentNotSupportedException except = new ContactlessPaymentNotSupportedException("Card not active");
            this.transactionEventListener.onContactlessPaymentAborted(this, AbortReason.CARD_ERROR, except);
            throw except;
        }

        // Getting past this check also guarantees mChipEngine is non-null for the call below.
        if (!isContactlessSupported()) {
            ContactlessPaymentNotSupportedException except = new ContactlessPaymentNotSupportedException("Card not active");
            this.transactionEventListener.onContactlessPaymentAborted(this, AbortReason.CARD_ERROR, except);
            throw except;
        }

        new StringBuilder("C-APDU to MchipEngine= ").append(Utils.fromByteArrayToHexString(apduCommand));

        // The engine owns the transaction flow; this method only gates and relays the command and
        // its response.
        byte[] responseCommand = mChipEngine.processApdu(apduCommand);

        new StringBuilder("R-APDU from MchipEngine= ").append(Utils.fromByteArrayToHexString(responseCommand));

        return responseCommand;
    }

    /**
     * Stop the contactless transaction
     */
    @Override
    public void stopContactlessTransaction() {
        // The listener is told the transaction stopped even when there is no engine to stop.
        if (isEngineReady()) {
            mChipEngine.stopContactlessTransaction();
        }
        this.transactionEventListener.onTransactionStopped();
    }

    
    /**
     * Requests new credentials if the replenishment policy asks for them
     */
    @Override
    public final void clearCachedState() {
	// This method does not touch the key cache; it only asks the card manager's replenishment
	// policy and, if it agrees, sends a replenishment request.
	if (cardManager.getCredentialsReplenishmentPolicy().shouldRequestNewCredentials(this)) {
	    replenishCredentials();
	}
    }


    /**
     * Returns the CDCVM model of the card for the given payment context.
     */
    @Override
    public CardCvmModel getCdCvmModel(PaymentContext context) {
        // For V1 profiles the model comes from the fixed mapping defaults and ignores both the
        // context and engine readiness.
        if (digitizedCard.getVersion() == ProfileVersion.V1){
            switch (mappingDefaults.getCdCvmModel()){
                case CDCVM_ALWAYS:
                    return CardCvmModel.CDCVM_ALWAYS;
                case CARD_LIKE:
                    return CardCvmModel.CARD_LIKE;
                case FLEXIBLE_CDCVM:
                    return CardCvmModel.FLEXIBLE_CDCVM;
                default:
                    return CardCvmModel.UNKNOWN;
            }
        } else if (context == PaymentContext.CONTACTLESS && isContactlessSupported()){
            // The CVM model comes from the profile data of the context being paid in, and only if
            // the engine accepted the profile and that data exists.
            CardCvmModel cvmModel = digitizedCard.getContactlessPaymentData().getCvmModel();
            cvmModel.toString();
            return cvmModel;
        } else if (context == PaymentContext.DSRP && isDsrpSupported()){
            CardCvmModel cvmModel = digitizedCard.getDsrpData().getCvmModel();
            cvmModel.toString();
            return cvmModel;
        }

        // Reached for a V2 card when the context is unsupported, e.g. a DSRP context with no DSRP
        // data.
        return CardCvmModel.UNKNOWN;
    }


    /**
     * Returns the host UMD configuration for the given payment context.
     */
    @Override
    public CardUmdConfig getHostUmdConfig(PaymentContext context) {
        if (digitizedCard.getVersion() == ProfileVersion.V1){
            // V1 profiles always report ALWAYS_VALIDATED, whatever the context.
            return CardUmdConfig.ALWAYS_VALIDATED;
        } else if (context == PaymentContext.CONTACTLESS && isContactlessSupported()){
            CardUmdConfig umdGeneration = digitizedCard.getContactlessPaymentData().getUmdGeneration();
            umdGeneration.toString();
            return umdGeneration;
        } else if (context == PaymentContext.DSRP && isDsrpSupported()){
            CardUmdConfig umdGeneration = digitizedCard.getDsrpData().getUmdGeneration();
            umdGeneration.toString();
            return umdGeneration;
        }

        // Same fallback as getCdCvmModel: an unsupported context gives UNKNOWN.
        return CardUmdConfig.UNKNOWN;
    }

    @Override
    public CardholderValidator getCardholderValidator() {
        // Reads straight from the profile's wallet data, with no version check.
        CardholderValidator cardholderValidator = digitizedCard.getWalletData().getCardholderValidator();
        new StringBuilder("cardholderValidator= ").append(cardholderValidator);
        return cardholderValidator;
    }

    @Override
    public ProfileVersion getVersion() {
        ProfileVersion version = digitizedCard.getVersion();
        new StringBuilder("version= ").append(version);
        return version;
    }

    @Override
    public int getCvmResetTimeout() {
        // Like the dual tap timeout below, it reads the profile's wallet data directly for every
        // profile version.
        return digitizedCard.getWalletData().getCvmResetTimeout();
    }

    @Override
    public int getDualTapResetTimeout() {
        return digitizedCard.getWalletData().getDualTapResetTimeout();
    }

    @Override
    public CardAccountType getAccountType() {
        // V1 maps CREDIT and DEBIT from the defaults and anything else to UNKNOWN; later versions
        // read the value from the wallet data.
        if (digitizedCard.getVersion() == ProfileVersion.V1){
            switch (mappingDefaults.getAccountType()){
                case CREDIT:
                    return CardAccountType.CREDIT;
                case DEBIT:
                    return CardAccountType.DEBIT;
                default:
                    return CardAccountType.UNKNOWN;
            }
        } else {
            CardAccountType accountType = digitizedCard.getWalletData().getAccountType();
            accountType.toString();
            return accountType;
        }
    }

    @Override
    public CardProductType getProductType() {
        // V1 maps four product types from the defaults and anything else to UNKNOWN; later
        // versions read the value from the wallet data.
        if (digitizedCard.getVersion() == ProfileVersion.V1) {
            switch (mappingDefaults.getProductType()) {
                case CREDIT:
                    return CardProductType.CREDIT;
                case DEBIT:
                    return CardProductType.DEBIT;
                case COMMERCIAL:
                    return CardProductType.COMMERCIAL;
                case PREPAID:
                    return CardProductType.PREPAID;
                default:
                    return CardProductType.UNKNOWN;
            }
        } else {
            CardProductType productType = digitizedCard.getWalletData().getProductType();
            productType.toString();
            return productType;
        }
    }

    /**
     * False only when the engine constructor rejected the profile.
     */
    private boolean isEngineReady() {
        return mChipEngine != null;
    }

    @Override
    public final void finishTransaction() {
        // Each call starts a new short-lived thread that preloads the next key into the cache, so
        // the caller does not wait on the database.
        new KeyLoaderThread().start();
    }

    @Override
    public final void onCredentialsConsumed() {
        // The key is wiped before its reference is dropped, so its material is cleared even if
        // another reference to the object exists.
        synchronized (LOCK) {
            if (cachedSingleUseKey != null) {
                cachedSingleUseKey.wipe();
            }
            cachedSingleUseKey = null;
        }
    }

    /**
     * Inner class, so its getSingleUseKey and getCardId calls act on the card that started it.
     */
    private class KeyLoaderThread extends HandlerThread {

        KeyLoaderThread() {
            // Runs at background priority so preloading does not compete with the payment's
            // foreground work.
            super(KeyLoaderThread.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        }


        /**
         * Called once the looper is ready; the whole load runs on this thread and quitSafely then
         * ends the looper, which lets the thread finish.
         */
        public void onLooperPrepared() {
            Thread.yield();
            // LOCK is reentrant for this thread, so the nested getSingleUseKey takes it again
            // without blocking; if the cache already holds this card's key, that same key is
            // stored back.
            synchronized (LOCK) {
                cachedSingleUseKey = getSingleUseKey();
                cachedCardId = getCardId();
            }
            quitSafely();
        }
    }

    /**
     * Shared by every card instance because it is static. The id of the card it was loaded for is
     * kept with it, and getSingleUseKey of another card ignores it. Reads, writes and clears go
     * through LOCK.
     */
    private static SingleUseKey cachedSingleUseKey;
    /**
     * onCredentialsConsumed leaves this id in place; with the key set to null the cache check in
     * getSingleUseKey fails anyway.
     */
    private static String cachedCardId;

}
