/*
 * Wraps one digitized card profile and its stored data so a wallet can pay with it by contactless
 * APDUs, remote DSRP cryptograms and QR codes, and can manage the card's single-use credentials.
 * The constructor wires the profile, crypto, credentials manager and listeners into an
 * MChipEngine. Each payment entry point checks card state and profile support, clears the
 * credential cache, runs the engine, applies the replenishment policy and writes a transaction log
 * row. Credential reads and status writes go through McbpDataBase and share a process-wide lock
 * and a one-entry prefetch cache, which a background HandlerThread fills. PIN changes and
 * replenishment are passed to RemoteCommunicationManager, and V1 profiles get fixed defaults in
 * place of several V2 profile fields.
 */
package com.sylatix.mpsdk.implementation;

import android.os.HandlerThread;

import com.sylatix.mchipengine.MChipEngine;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcOutputData;
import com.sylatix.mchipengine.walletinterface.walletexceptions.InvalidProfileException;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;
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
import com.sylatix.mpsdk.componentinterface.QrcOutput;
import com.sylatix.mpsdk.componentinterface.QrcTransactionContext;
import com.sylatix.mpsdk.componentinterface.QrcTransactionOutcome;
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
import com.sylatix.mpsdk.interfaces.CredentialsAccessibilityPolicy;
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
 * In-memory representation of a digitized card, backed by the MChip engine and the SDK database.
 */
class CardImpl implements CardInternal {

	/**
	 * Key for every database lookup and remote request; it is also compared with a transaction
	 * log's card id and with the cached credential's card id.
	 */
	private final String mCardId;
	/**
	 * Source of the replenishment policy, which is consulted after each successful DSRP or QRC
	 * transaction.
	 */
	private final CardManager mCardManager;
	private final McbpDataBase mMcbpDataBase;
	/**
	 * Supplies AIDs, the GPO response, CVM and UMD settings, the version and wallet data; each
	 * getter below reads it again on every call.
	 */
	private final DigitizedCard mCardProfile;
	private final RemoteCommunicationManager mRemoteCommunicationManager;
	/**
	 * When true, changePin and setPin throw IllegalStateException instead of reaching the remote
	 * manager.
	 */
	private final boolean mWalletLevelPin;
	/**
	 * Gives account and product types for V1 profiles; the same object is also passed to the
	 * engine profile wrapper.
	 */
	private final McbpV1ToMcbpV2ProfileMappingDefaults mMcbpV1ToMcbpV2ProfileMappingDefaults;
	/**
	 * Stays null when the engine rejects the profile; every support check and every engine call in
	 * this class is gated on it being non-null.
	 */
	private MChipEngine mMchipEngine = null;
	/**
	 * Receives the abort notices from processApdu and the stop notice from
	 * stopContactlessTransaction; it is also handed to the engine's contactless listener.
	 */
	private final TransactionEventListener mTransactionEventListener;
	private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + CardImpl.class.getName());

	/**
	 * Version string stored with every row that addTransactionLog saves.
	 */
	private static final String TRANSACTION_LOG_VERSION = "2.0";
	/**
	 * This tag is added to the UDOL for V1 profiles; the two tags below go into the PDOL.
	 */
	private static final String TERMINAL_CAPABILITIES = "9F33";
	private static final String TERMINAL_RISK_MANAGEMENT_DATA = "9F1D";
	private static final String MOBILE_SUPPORT_INDICATOR = "9F7E";

	/**
	 * These fields are static, so one lock and one prefetched credential are shared by every
	 * CardImpl in the process. The id of the card the credential was loaded for is kept with it.
	 * The lock guards the cache and the credential status writes.
	 */
	private static final Object sObjectForCredentialsSyncLock = new Object();
	/**
	 * Holds at most one credential fetched ahead of a transaction. While it is set,
	 * getNextAvailableSingleUseKey of the card it was loaded for returns it without reading the
	 * database. clearTransactionCache wipes it before setting it back to null.
	 */
	private static SingleUseKey sCachedCredential;
	/**
	 * Card id the cached credential was fetched for. clearTransactionCache leaves it set, but a
	 * lookup only uses it once the credential has passed the null check.
	 */
	private static String sCachedCredentialCardId;

	/**
	 * All fields are assigned before the engine is built, because buildAdditionalPdolList and
	 * buildAdditionalUdolList run during engine construction and read the profile version through
	 * mCardProfile. The credentials manager and the contactless listener both receive this card as
	 * a reference.
	 */
	CardImpl(String cardId, CardManager cardManager, McbpDataBase mcbpDataBase, DigitizedCard digitizedCard,
			TransactionCrypto transactionCrypto,
			RemoteCommunicationManager remoteCommunicationManager, boolean shouldManageWalletPin,
			TransactionEventListener transactionEventListener, CdCvmStatusProvider cdCvmStatusProvider,
			WalletAdviceManager walletAdviceManager, WalletConsentManager walletConsentManager,
			List<DolEntry> additionalPdolList, List<DolEntry> additionalUdolList, PinDataProvider pinDataProvider,
			McbpV1ToMcbpV2ProfileMappingDefaults mcbpV1ToMcbpV2ProfileMappingDefaults,
			CredentialsAccessibilityPolicy credentialsAccessibilityPolicy, boolean isEmvOnlyModeEnabled) {
		mCardId = cardId;
		mCardProfile = digitizedCard;
		mMcbpDataBase = mcbpDataBase;
		mCardManager = cardManager;
		mRemoteCommunicationManager = remoteCommunicationManager;
		mWalletLevelPin = shouldManageWalletPin;
		mTransactionEventListener = transactionEventListener;
		mMcbpV1ToMcbpV2ProfileMappingDefaults = mcbpV1ToMcbpV2ProfileMappingDefaults;

		// One credentials manager instance is shared by the crypto wrapper and the engine.
		TransactionCredentialsManager transactionCredentialsManager = new TransactionCredentialsManager(this,
				transactionCrypto, pinDataProvider, credentialsAccessibilityPolicy);

		MChipEngineProfile mchipProfileWrapper = new MPSdkMChipEngineProfile(digitizedCard,
				mMcbpV1ToMcbpV2ProfileMappingDefaults, isEmvOnlyModeEnabled);
		// A profile without contactless data passes a null key container to the crypto wrapper and
		// does not fail here.
		LocalDekEncryptedData iccPrivateKeyCrtComponents =
				digitizedCard.getContactlessPaymentData() == null ? null : digitizedCard.getContactlessPaymentData()
						.getIccPrivateKeyCrtComponents();
		MPSdkMChipCrypto mChipCryptoWrapper = new MPSdkMChipCrypto(transactionCrypto, transactionCredentialsManager,
				iccPrivateKeyCrtComponents);
		MPSdkContactlessTransactionListener transactionListener =
				new MPSdkContactlessTransactionListener(this, mTransactionEventListener);
		try {
			// Only InvalidProfileException is caught; any other exception from the engine
			// constructor propagates out of this constructor.
			mMchipEngine = new MChipEngine(
					mchipProfileWrapper,
					mChipCryptoWrapper,
					transactionCredentialsManager,
					walletConsentManager,
					new MPSdkMchipWalletCdCvmManager(cdCvmStatusProvider, this),
					transactionListener,
					walletAdviceManager,
					buildAdditionalPdolList(additionalPdolList),
					buildAdditionalUdolList(additionalUdolList),
					new TransactionLogger());
		} catch (InvalidProfileException e) {
			// Without an engine the card reports no payment support.
			mMchipEngine = null;
		}

	}

	/**
	 * Builds the additional UDOL list if it is required, basically when profile version is V1.
	 *
	 * @param udolList UDOL entries provided by the wallet
	 *
	 * @return A list with the new required tags plus the provided list if not empty.
	 */
	private List<DolEntry> buildAdditionalUdolList(List<DolEntry> udolList) {

		// For V2 the wallet list is returned unchanged, even when it is null. For V1 the result is
		// the TERMINAL_CAPABILITIES entry followed by every wallet entry in order; the default
		// entry is dropped when the wallet list already holds an equal one. With a null or empty
		// wallet list, only the default entry is returned.
		mLogUtils.beginLog("buildAdditionalUdolList");

		// the new UDOL list should only be added for V1 profiles.
		if (getVersion() == ProfileVersion.V2) {
			mLogUtils.endLog("Profile version is V2. Returning default udol list provided by wallet.");
			return udolList;
		}

		mLogUtils.debugLog("Profile version is V1. Adding udol list for backward compatibility.");

		// A new list is built on each call, so the wallet's own list is never modified here.
		List<DolEntry> additionalUdolList = new ArrayList<DolEntry>();
		//add the new fields according to current needs
		additionalUdolList.add(new DolEntry(MChipByteArray.of(TERMINAL_CAPABILITIES).getBytes(), (byte) 3));

		//if the list provided by the wallet is not empty we should remove all that already exists in the new list
		//to avoid possible discrepancies.
		if (udolList != null && !udolList.isEmpty()) {
			// Removes any default that the wallet list already contains, as judged by DolEntry
			// equality, so an equal entry appears only once and in the wallet's position.
			Iterator<DolEntry> iterator = additionalUdolList.iterator();
			while (iterator.hasNext()) {
				if (udolList.contains(iterator.next())) {
					iterator.remove();
				}
			}
			// Example: wallet list [A, T], where T equals the default entry, gives [A, T]; wallet
			// list [A] gives [default, A].
			additionalUdolList.addAll(udolList);
		}
		mLogUtils.endLog("buildAdditionalUdolList");
		return additionalUdolList;
	}

	/**
	 * Builds the additional PDOL list if it is required, basically when profile version is V1.
	 *
	 * @param pdolList PDOL entries provided by the wallet
	 *
	 * @return A list with the new required tags plus the provided list if not empty.
	 */
	private List<DolEntry> buildAdditionalPdolList(List<DolEntry> pdolList) {

		// Follows the same rules as the UDOL builder but has two defaults:
		// TERMINAL_RISK_MANAGEMENT_DATA with the byte 8, then MOBILE_SUPPORT_INDICATOR with the
		// byte 1.
		mLogUtils.beginLog("buildAdditionalPdolList");

		// the new PDOL list should only be added for V1 profiles.
		if (getVersion() == ProfileVersion.V2) {
			mLogUtils.endLog("Profile version is V2. Returning default pdol list provided by wallet.");
			return pdolList;
		}

		mLogUtils.debugLog("Profile version is V1. Adding pdol list for backward compatibility.");

		List<DolEntry> additionalPdolList = new ArrayList<DolEntry>();
		//add the new fields according to current needs
		additionalPdolList.add(new DolEntry(MChipByteArray.of(TERMINAL_RISK_MANAGEMENT_DATA).getBytes(), (byte) 8));
		additionalPdolList.add(new DolEntry(MChipByteArray.of(MOBILE_SUPPORT_INDICATOR).getBytes(), (byte) 1));

		//if the list provided by the wallet is not empty we should remove all that already exists in the new list
		//to avoid possible discrepancies.
		if (pdolList != null && !pdolList.isEmpty()) {
			Iterator<DolEntry> iterator = additionalPdolList.iterator();
			while (iterator.hasNext()) {
				if (pdolList.contains(iterator.next())) {
					iterator.remove();
				}
			}
			// Example: a wallet list [M], where M equals the MOBILE_SUPPORT_INDICATOR default,
			// gives [risk management default, M].
			additionalPdolList.addAll(pdolList);
		}
		mLogUtils.endLog("buildAdditionalPdolList");
		return additionalPdolList;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CardState getCardState() {

		mLogUtils.beginLog("getCardState");

		// The stored state is read on every call, so a state change in the database is seen by the
		// next transaction without rebuilding the card.
		CardState cardState = CardState.fromValue(mMcbpDataBase.getCardStateByCardId(getCardId()));

		mLogUtils.debugLog("cardState= " + cardState);
		mLogUtils.endLog("getCardState");

		return cardState;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCardId() {

		mLogUtils.beginLog("getCardId");

		mLogUtils.debugLog("CardId= " + mCardId);
		mLogUtils.endLog("getCardId");

		return mCardId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String changePin(PinDataProvider pinDataProvider) {

		mLogUtils.beginLog("changePin");

		// The check runs before any remote call, so nothing is sent in wallet-level PIN mode;
		// otherwise the remote manager's string is returned unchanged.
		if (mWalletLevelPin) {

			mLogUtils.errorLog("error in changePin");
			throw new IllegalStateException("Cannot change card pin whilst in Wallet Level Pin Mode");
		}
		mLogUtils.endLog("changePin");

		return mRemoteCommunicationManager.requestChangePin(getCardId(), pinDataProvider);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String setPin(PinDataProvider pinDataProvider) {

		mLogUtils.beginLog("setPin");

		// Same guard as changePin, so card-level set and change are both refused in wallet-level
		// PIN mode.
		if (mWalletLevelPin) {

			mLogUtils.errorLog("error in setPin");
			throw new IllegalStateException("Cannot set card pin whilst in Wallet Level Pin Mode");
		}
		mLogUtils.endLog("setPin");

		return mRemoteCommunicationManager.requestSetPin(getCardId(), pinDataProvider);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDisplayablePanDigits() {

		mLogUtils.beginLog("getDisplayablePanDigits");

		// The PAN comes from the hex digitized card id, and its last four characters are returned.
		// For example, 0000111122223333 gives 3333. A PAN shorter than four characters makes
		// substring throw.
		String pan = Utils.retrieveDevicePanFromDigitizedCardId(getDigitizedCardId());

		//return last 4 digits of PAN
		String displayablePanDigits = pan.substring(pan.length() - 4);
		mLogUtils.debugLog("DisplayablePanDigits= " + displayablePanDigits);

		mLogUtils.endLog("getDisplayablePanDigits");

		return displayablePanDigits;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String replenishCredentials() {

		mLogUtils.beginLog("replenishCredentials");

		// Builds a status report of the stored credentials for the replenish request. A credential
		// is left out when its status lookup throws or is UNKNOWN, when its bytes are missing, or
		// when SingleUseKeyImpl cannot parse it.
		List<String> transactionCredentialIds = mMcbpDataBase.getTransactionCredentialIdsForCardId(getCardId());
		List<SingleUseKeyStatus> listTransactionCredentialsStatus = new ArrayList<SingleUseKeyStatus>();
		for (final String transactionCredentialId : transactionCredentialIds) {
			final String timeStamp =
					mMcbpDataBase.getTransactionCredentialTimeStampForCardId(getCardId(), transactionCredentialId);
			// Declared final so that the anonymous status object below can capture it.
			final int transactionCredentialStatusForCardId;
			try {
				transactionCredentialStatusForCardId = mMcbpDataBase
						.getTransactionCredentialStatusForCardId(getCardId(), transactionCredentialId);
			} catch (IllegalArgumentException e) {
				mLogUtils.debugLog("Unable to get TransactionCredentialStatus.");
				continue;
			}
			if (transactionCredentialStatusForCardId == SingleUseKeyStatus.Status.UNKNOWN.getValue()) {
				mLogUtils.debugLog("Unable to get TransactionCredentialStatus.");
				continue;
			}
			byte[] transactionCredentials =
					mMcbpDataBase.getTransactionCredentialForCardId(getCardId(), transactionCredentialId);
			if (transactionCredentials == null) {
				mLogUtils.debugLog("Unable to get TransactionCredentialForCardId.");
				continue;
			}
			final SingleUseKey singleUseKey = SingleUseKeyImpl.fromValue(transactionCredentials);
			if (singleUseKey != null) {
				// Each entry captures the status, the key and the stored timestamp during the
				// loop; only getTimestamp can give a different answer later.
				listTransactionCredentialsStatus.add(new SingleUseKeyStatus() {

					@Override
					public String getStatus() {
						return SingleUseKeyStatus.Status.fromValue(transactionCredentialStatusForCardId).toString();
					}

					@Override
					public int getAtc() {
						return singleUseKey.getAtc();
					}

					@Override
					public String getTimestamp() {
						// UNUSED_ACTIVE credentials and credentials with no stored timestamp
						// report the current time, taken each time getTimestamp is called rather
						// than when the report was built. All others report the stored timestamp.
						return getStatus().equals(SingleUseKeyStatus.Status.UNUSED_ACTIVE.toString()) ||
								timeStamp == null ?
								TimeUtils.getFormattedDate(new Date(System.currentTimeMillis())) : timeStamp;
					}
				});
			}
		}

		// The array is sized to the collected entries so toArray fills it directly. A request is
		// still sent with an empty array when no credential qualifies.
		SingleUseKeyStatus[] credentialStatus = new SingleUseKeyStatus[listTransactionCredentialsStatus.size()];
		mLogUtils.endLog("replenishCredentials");
		return mRemoteCommunicationManager.requestReplenish(getCardId(), listTransactionCredentialsStatus
				.toArray(credentialStatus));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteTransactionCredentials() {

		mLogUtils.beginLog("deleteTransactionCredentials");

		// No rows are removed: every UNUSED_ACTIVE credential of this card is re-marked
		// UNUSED_DISCARDED.
		updateTransactionCredentialsStatusUnusedDiscardedForCardId(getCardId());

		mLogUtils.endLog("deleteTransactionCredentials");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<TransactionLog> getTransactionLog() {

		mLogUtils.beginLog("getTransactionLog");

		List<TransactionLog> transactionLogList = new ArrayList<TransactionLog>();
		// Each log id causes a separate database read. The returned iterator walks a list built
		// now, so it does not show logs written later.
		List<Integer> transactionLogIdsForCardId = mMcbpDataBase.getTransactionLogIdsForCardId(getCardId());
		for (Integer transactionLogId : transactionLogIdsForCardId) {
			transactionLogList.add(TransactionLogImpl.fromValue(mMcbpDataBase
					.getTransactionLogByIdForCardId(getCardId(), transactionLogId.intValue())));
		}

		mLogUtils.endLog("getTransactionLog");

		return transactionLogList.iterator();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<String> getSupportedAids() {

		mLogUtils.beginLog("getSupportedAids");

		// The main AID comes first, then the alternate AID when present. A profile without
		// contactless data gives an empty iterator.
		List<String> aids = new ArrayList<String>();
		if (mCardProfile.getContactlessPaymentData() != null) {
			ContactlessPaymentData contactlessPaymentData = mCardProfile.getContactlessPaymentData();

			//main AID
			aids.add(ByteArray.of(contactlessPaymentData.getAid()).toHexString());

			//secondary AID
			if (contactlessPaymentData.getAlternateContactlessPaymentData() != null) {
				aids.add(ByteArray.of(contactlessPaymentData
						.getAlternateContactlessPaymentData().getAid()).toHexString());
			}
		}

		Iterator<String> supportedAids = aids.iterator();
		mLogUtils.debugLog("SupportedAids= " + supportedAids);
		mLogUtils.endLog("getSupportedAids");

		return supportedAids;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public WalletData getWalletDataForCard() {

		mLogUtils.beginLog("getWalletDataForCard");

		// May be null when nothing is stored for this card; the log line below allows for that.
		WalletData walletData = mMcbpDataBase.getWalletDataForCardId(getCardId());
		mLogUtils.debugLog("WalletData version= " + (walletData != null ? walletData.getVersion() : "No wallet data"));

		mLogUtils.endLog("getWalletDataForCard");

		return walletData;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveWalletDataForCard(WalletData walletData) {

		mLogUtils.beginLog("saveWalletDataForCard");
		// walletData must not be null, because its version is read before the save.
		mLogUtils.debugLog("WalletData version= " + walletData.getVersion());
		mLogUtils.endLog("saveWalletDataForCard");

		mMcbpDataBase.saveWalletDataForCardId(getCardId(), walletData);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNumberOfAvailableCredentials() {

		mLogUtils.beginLog("getNumberOfAvailableCredentials");

		// Counts only UNUSED_ACTIVE credentials and skips ids whose status lookup throws
		// IllegalArgumentException. A credential held in the prefetch cache still counts while its
		// stored status is UNUSED_ACTIVE.
		int numberOfAvailableCredentials = 0;
		List<String> transactionCredentialIds = mMcbpDataBase.getTransactionCredentialIdsForCardId(getCardId());
		for (final String transactionCredentialId : transactionCredentialIds) {
			SingleUseKeyStatus.Status transactionCredentialStatus;
			try {
				transactionCredentialStatus = SingleUseKeyStatus.Status.fromValue(mMcbpDataBase
						.getTransactionCredentialStatusForCardId(getCardId(), transactionCredentialId));
			} catch (IllegalArgumentException e) {
				mLogUtils.debugLog("Unable to get TransactionCredentialStatus.");
				continue;
			}
			if (transactionCredentialStatus == SingleUseKeyStatus.Status.UNUSED_ACTIVE) {
				numberOfAvailableCredentials++;
			}
		}

		mLogUtils.debugLog("numberOfAvailableCredentials= " + numberOfAvailableCredentials);
		mLogUtils.endLog("getNumberOfAvailableCredentials");
		return numberOfAvailableCredentials;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isContactlessSupported() {

		mLogUtils.beginLog("isContactlessSupported");

		// Needs both an engine and contactless data; isQrcPaymentSupported uses the same
		// condition.
		boolean contactlessSupported =
				isMchipEngineInitialized() && mCardProfile.getContactlessPaymentData() != null;

		mLogUtils.debugLog("ContactlessSupported= " + contactlessSupported);
		mLogUtils.endLog("isContactlessSupported");

		return contactlessSupported;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDsrpSupported() {

		mLogUtils.beginLog("isDsrpSupported");

		// DSRP support needs the engine and the profile's DSRP data; contactless data is not
		// required.
		boolean isDsrpSupported = isMchipEngineInitialized() && mCardProfile.getDsrpData() != null;

		mLogUtils.debugLog("isDsrpSupported= " + isDsrpSupported);
		mLogUtils.endLog("isDsrpSupported");

		return isDsrpSupported;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isQrcPaymentSupported() {

		mLogUtils.beginLog("isQrcSupported");

		// Uses the same test as isContactlessSupported, so a card supports QRC exactly when it
		// supports contactless.
		boolean isQrcSupported = isMchipEngineInitialized() && mCardProfile.getContactlessPaymentData() != null;

		mLogUtils.debugLog("isQrcSupported= " + isQrcSupported);
		mLogUtils.endLog("isQrcSupported");

		return isQrcSupported;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized DsrpTransactionOutcome processDsrpTransaction(
			final DsrpTransactionContext dsrpTransactionContext) {

		// The method is synchronized on this card, so DSRP and QRC transactions of one card never
		// overlap; different cards share only the static credential lock.
		mLogUtils.beginLog("processDsrpTransaction");

		mLogUtils.debugLog("CountryCode= " + dsrpTransactionContext.getOptionalCountryCode());
		mLogUtils.debugLog("CurrencyCode= " + dsrpTransactionContext.getCurrencyCode());
		mLogUtils.debugLog("TransactionAmount= " + dsrpTransactionContext.getTransactionAmount());
		mLogUtils.debugLog("OptionalUnpredictableNumber= " + dsrpTransactionContext.getUnpredictableNumber());
		mLogUtils.debugLog("TransactionDate= " + dsrpTransactionContext.getOptionalTransactionDate());
		mLogUtils.debugLog("TransactionType= %s", dsrpTransactionContext.getOptionalTransactionType() != null ?
				ByteArray.of(dsrpTransactionContext.getOptionalTransactionType().byteValue()).toHexString() : null);
		mLogUtils.debugLog("CryptogramType= " + dsrpTransactionContext.getCryptogramType());

		// The state check comes first, so an inactive card reports ERROR_WRONG_STATE even when its
		// profile lacks DSRP data.
		if (getCardState() != CardState.ACTIVATED) {
			return prepareFailedDsrpTransactionOutcome(DsrpTransactionOutcome.Result.ERROR_WRONG_STATE);
		}

		if (!isDsrpSupported()) {
			return prepareFailedDsrpTransactionOutcome(DsrpTransactionOutcome.Result.ERROR_INCOMPATIBLE_PROFILE);
		}

		// Drops any prefetched credential before the engine runs, so a
		// getNextAvailableSingleUseKey call during this transaction reads the database.
		clearTransactionCache();

		DsrpInputData dsrpInputData = new MPSdkDsrpInputData(dsrpTransactionContext);
		// The steps after processDsrp also run inside this try. A failure in the replenishment
		// policy or in saving the log is mapped to a failure result, even though the engine has
		// already produced output.
		try {
			// Get the results from MchipEngine
			DsrpOutputData dsrpOutputData = mMchipEngine.processDsrp(dsrpInputData);
			// Runs after the engine returns, so the policy judges the credential store as this
			// transaction left it.
			enforceCredentialReplenishmentPolicy();
			DsrpTransactionOutcome dsrpOutcome = prepareDsrpTransactionOutcome(dsrpOutputData,
					DsrpTransactionOutcome.Result.OK);
			// The log pairs the wallet's input with the engine's transaction id, and
			// addTransactionLog requires the log's card id to match this card.
			TransactionLogImpl transactionLog = new TransactionLogImpl(getCardId(), dsrpInputData,
					dsrpOutputData.getTransactionId());
			addTransactionLog(transactionLog);

			mLogUtils.debugLog("Result= " + dsrpOutcome.getResult());
			mLogUtils.endLog("processDsrpTransaction");

			return dsrpOutcome;
		} catch (IllegalArgumentException e) {
			// Catches all the possible cases where the
			// incoming parameters are not allowed (>required length in bytes, > max length in bytes etc.)
			mLogUtils.errorLog(e, "error in processDsrpTransaction");
			return prepareFailedDsrpTransactionOutcome(DsrpTransactionOutcome.Result.ERROR_INVALID_INPUT);
		} catch (TransactionDeclinedException e) {
			mLogUtils.errorLog(e, "error in processDsrpTransaction");
			return prepareFailedDsrpTransactionOutcome(DsrpTransactionOutcome.Result.DECLINED);
		} catch (InvalidProfileException e) {
			mLogUtils.errorLog(e, "error in processDsrpTransaction");
			return prepareFailedDsrpTransactionOutcome(DsrpTransactionOutcome.Result.ERROR_INCOMPATIBLE_PROFILE);
		} catch (Exception e) {
			// The catches are tried in order, so this one only sees exceptions that are not of the
			// three types above.
			mLogUtils.errorLog(e, "error in processDsrpTransaction");
			return prepareFailedDsrpTransactionOutcome(DsrpTransactionOutcome.Result.INTERNAL_ERROR);
		} finally {
			mLogUtils.endLog("processDsrpTransaction");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized QrcTransactionOutcome processQrcTransaction(
			final QrcTransactionContext qrcTransactionContext) {

		// A null context is accepted: the log lines print "null", and a null input is passed on to
		// the engine.
		mLogUtils.beginLog("processQrcTransaction");

		mLogUtils.debugLog("CountryCode= ", qrcTransactionContext != null ? qrcTransactionContext
				.getOptionalCountryCode() : "null");
		mLogUtils.debugLog("CurrencyCode= ", qrcTransactionContext != null ? qrcTransactionContext
				.getOptionalCurrencyCode() : "null");
		mLogUtils.debugLog("TransactionAmount= ",
				qrcTransactionContext != null ? qrcTransactionContext.getOptionalAmount() : "null");
		mLogUtils.debugLog("TransactionDate= ",
				qrcTransactionContext != null ? qrcTransactionContext.getOptionalTransactionDate() : "null");
		mLogUtils.debugLog("EpochTimeInSeconds= ",
				qrcTransactionContext != null ? qrcTransactionContext.getOptionalEpochTimeInSeconds() : "null");

		if (getCardState() != CardState.ACTIVATED) {
			return prepareFailedQrcTransactionOutcome(QrcTransactionOutcome.Result.ERROR_WRONG_STATE);
		}

		if (!isQrcPaymentSupported()) {
			return prepareFailedQrcTransactionOutcome(QrcTransactionOutcome.Result.ERROR_INCOMPATIBLE_PROFILE);
		}

		clearTransactionCache();

		// With a null context, both the engine and the transaction log receive a null input
		// object.
		MPSdkQrcInputData qrcInputData = qrcTransactionContext != null ? new MPSdkQrcInputData(qrcTransactionContext)
				: null;
		try {
			// Get the results from MchipEngine
			QrcOutputData qrcOutputData = mMchipEngine.processQrcTransaction(qrcInputData);
			// As in the DSRP path, a failure in replenishment or logging after this point becomes
			// a failed outcome.
			enforceCredentialReplenishmentPolicy();
			QrcTransactionOutcome qrcOutcome = prepareQrcTransactionOutcome(qrcOutputData,
					QrcTransactionOutcome.Result.OK);
			TransactionLogImpl transactionLog = new TransactionLogImpl(getCardId(), qrcInputData,
					qrcOutputData.getTransactionId());
			addTransactionLog(transactionLog);

			mLogUtils.debugLog("Result= " + qrcOutcome.getResult());

			return qrcOutcome;
		} catch (IllegalArgumentException e) {
			// Catches all the possible cases where the
			// incoming parameters are not allowed (>required length in bytes, > max length in bytes etc.)
			mLogUtils.errorLog(e, "error in processQrcTransaction");
			return prepareFailedQrcTransactionOutcome(QrcTransactionOutcome.Result.ERROR_INVALID_INPUT);
		} catch (TransactionDeclinedException e) {
			mLogUtils.errorLog(e, "error in processQrcTransaction");
			return prepareFailedQrcTransactionOutcome(QrcTransactionOutcome.Result.DECLINED);
		} catch (InvalidProfileException e) {
			mLogUtils.errorLog(e, "error in processQrcTransaction");
			return prepareFailedQrcTransactionOutcome(QrcTransactionOutcome.Result.ERROR_INCOMPATIBLE_PROFILE);
		} catch (Exception e) {
			mLogUtils.errorLog(e, "error in processQrcTransaction");
			return prepareFailedQrcTransactionOutcome(QrcTransactionOutcome.Result.INTERNAL_ERROR);
		} finally {
			mLogUtils.endLog("processQrcTransaction");
		}
	}

	/**
	 * Prepare a DsrpTransactionOutcome based on values retrieved from the received DsrpOutputData.
	 * DsrpOutputData is the result of calling on MChipEngine the processDsrp method.
	 */
	private DsrpTransactionOutcome prepareDsrpTransactionOutcome(final DsrpOutputData dsrpOutput,
			final DsrpTransactionOutcome.Result result) {

		// The getters below read dsrpOutput each time they are called, and each getDsrpOutputData
		// call builds a new wrapper around the same engine output object.
		mLogUtils.beginLog("prepareDsrpTransactionOutcome");
		logPrepareDsrpTransactionOutcomeInputParams(dsrpOutput, result);

		DsrpTransactionOutcome dsrpTransactionOutcome = new DsrpTransactionOutcome() {

			@Override
			public Result getResult() {
				return result;
			}

			@Override
			public com.sylatix.mpsdk.componentinterface.DsrpOutputData getDsrpOutputData() {

				return new com.sylatix.mpsdk.componentinterface.DsrpOutputData() {

					@Override
					public byte[] getTransactionCryptogramData() {
						return dsrpOutput.getTransactionCryptogramData();
					}

					@Override
					public String getPan() {
						// The bytes are turned into text with the platform default charset, as
						// String(byte[]) does.
						return new String(dsrpOutput.getPan());
					}

					@Override
					public int getPanSequenceNumber() {
						// The long from ByteArrayUtils is cast to int, which keeps only its low 32
						// bits.
						return (int) ByteArrayUtils.longFromByteArray(dsrpOutput.getPanSequenceNumber());
					}

					@Override
					public RemoteCryptogramType getCryptogramType() {
						// Only DE55 maps to DE55; UCAF and any other engine value map to UCAF.
						switch (dsrpOutput.getCryptogramDataType()) {
							case DE55:
								return RemoteCryptogramType.DE55;
							case UCAF:
							default:
								return RemoteCryptogramType.UCAF;
						}
					}

					@Override
					public String getTrack2Data() {
						return new String(dsrpOutput.getTrack2EquivalentData());
					}

					@Override
					public byte[] getPar() {
						return dsrpOutput.getPar();
					}

					@Override
					public String getExpirationDate() {
						// The expiry bytes are returned as ByteArray's hex text and are not parsed
						// into a date.
						return ByteArray.of(dsrpOutput.getExpirationDate()).toHexString();
					}

					@Override
					public byte[] getTransactionId() {
						return dsrpOutput.getTransactionId();
					}
				};
			}
		};

		mLogUtils.endLog("prepareDsrpTransactionOutcome");

		return dsrpTransactionOutcome;
	}

	/**
	 * Prepare a DsrpTransactionOutcome based on provided result.
	 */
	private DsrpTransactionOutcome prepareFailedDsrpTransactionOutcome(final DsrpTransactionOutcome.Result result) {

		mLogUtils.beginLog("prepareFailedDsrpTransactionOutcome");

		// A failed outcome carries only the result, and getDsrpOutputData returns null, so callers
		// must check the result before reading output.
		DsrpTransactionOutcome dsrpTransactionOutcome = new DsrpTransactionOutcome() {

			@Override
			public Result getResult() {
				return result;
			}

			@Override
			public com.sylatix.mpsdk.componentinterface.DsrpOutputData getDsrpOutputData() {
				return null;
			}
		};

		mLogUtils.debugLog("result= " + dsrpTransactionOutcome.getResult());
		mLogUtils.endLog("prepareFailedDsrpTransactionOutcome");

		return dsrpTransactionOutcome;
	}

	/**
	 * Prepare a QrcTransactionOutcome based on values retrieved from the received QrcOutputData.
	 * QrcOutputData is the result of calling on MChipEngine the processQrcTransaction method.
	 */
	private QrcTransactionOutcome prepareQrcTransactionOutcome(final QrcOutputData qrcOutput,
			final QrcTransactionOutcome.Result result) {

		mLogUtils.beginLog("prepareQrcTransactionOutcome");
		logPrepareQrcTransactionOutcomeInputParams(qrcOutput, result);

		// Like the DSRP outcome, this wrapper reads qrcOutput on each getter call and exposes only
		// the buffer and the transaction id.
		QrcTransactionOutcome dsrpTransactionOutcome = new QrcTransactionOutcome() {

			@Override
			public Result getResult() {
				return result;
			}

			@Override
			public QrcOutput getQrcOutputData() {

				return new QrcOutput() {

					@Override
					public byte[] getQrcBuffer() {
						return qrcOutput.getQrcBuffer();
					}

					@Override
					public byte[] getTransactionId() {
						return qrcOutput.getTransactionId();
					}
				};
			}
		};

		mLogUtils.endLog("prepareQrcTransactionOutcome");

		return dsrpTransactionOutcome;
	}

	/**
	 * Prepare a QrcTransactionOutcome based on provided result.
	 */
	private QrcTransactionOutcome prepareFailedQrcTransactionOutcome(final QrcTransactionOutcome.Result result) {

		mLogUtils.beginLog("prepareFailedQrcTransactionOutcome");

		// getQrcOutputData returns null for every failed result.
		QrcTransactionOutcome qrcTransactionOutcome = new QrcTransactionOutcome() {

			@Override
			public Result getResult() {
				return result;
			}

			@Override
			public QrcOutput getQrcOutputData() {
				return null;
			}
		};

		mLogUtils.debugLog("result= " + qrcTransactionOutcome.getResult());
		mLogUtils.endLog("prepareFailedQrcTransactionOutcome");

		return qrcTransactionOutcome;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SingleUseKey getNextAvailableSingleUseKey() {

		// The whole lookup runs under the static lock, so it cannot interleave with a status write
		// or with a cache fill or clear from any card. It only reads: the chosen credential keeps
		// its UNUSED_ACTIVE status until updateTransactionCredentialStatus changes it.
		mLogUtils.beginLog("getNextAvailableSingleUseKey");
		synchronized (sObjectForCredentialsSyncLock) {
			// A credential cached for this card is returned as is and stays cached, so repeated
			// calls return the same key until clearTransactionCache runs.
			if (sCachedCredential != null && getCardId().equals(sCachedCredentialCardId)) {
				SingleUseKey credential = sCachedCredential;
				return credential;
			}

			// The database picks which UNUSED_ACTIVE credential comes first; this code does not
			// order them.
			String nextSingleUseKeyId = mMcbpDataBase.getFirstTransactionCredentialIdForCardIdWithStatus(
					getCardId(), SingleUseKeyStatus.Status.UNUSED_ACTIVE.getValue());

			// Null means the card has no UNUSED_ACTIVE credential left.
			if (nextSingleUseKeyId == null) {
				return null;
			}

			SingleUseKey singleUseKey = SingleUseKeyImpl
					.fromValue(mMcbpDataBase.getTransactionCredentialForCardId(getCardId(), nextSingleUseKeyId));

			mLogUtils.debugLog("atc= " + singleUseKey.getAtc());
			mLogUtils.endLog("getNextAvailableSingleUseKey");

			return singleUseKey;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateTransactionCredentialStatus(int atc, SingleUseKeyStatus.Status status) {

		// The credential is found by its ATC, not by its database id, and the new status is
		// stamped with the current formatted time.
		mLogUtils.beginLog("updateTransactionCredentialStatus");

		mLogUtils.debugLog("atc= " + atc);
		mLogUtils.debugLog("status= " + status);

		// The timestamp is computed before the lock is taken; only the database write is
		// serialized with credential reads.
		String timeStamp = TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));

		mLogUtils.debugLog("timeStamp= " + timeStamp);

		// Sharing the static lock keeps this write from landing in the middle of a
		// getNextAvailableSingleUseKey call or a cache fill.
		synchronized (sObjectForCredentialsSyncLock) {
			mMcbpDataBase.updateTransactionCredentialStatusForCardId(getCardId(), atc, status.getValue(),
					timeStamp);
		}
		mLogUtils.endLog("updateTransactionCredentialStatus");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addTransactionLog(final TransactionLog log) throws InvalidInput {

		mLogUtils.beginLog("updateTransactionCredentialStatus");

		// A log for another card is rejected with InvalidInput before anything is written.
		if (!getCardId().equals(log.getCardId())) {

			mLogUtils.errorLog("error in updateTransactionCredentialStatus");
			throw new InvalidInput("Card Id does not match Card Id of TransactionLog");
		}
		ByteArray transactionId = ByteArray.of(log.getTransactionId());
		// This timestamp is epoch milliseconds as decimal text, unlike the formatted dates used
		// for credential statuses.
		String timestamp = Long.toString(System.currentTimeMillis());

		// The transaction id is stored as hex text, or null, next to the version tag and the
		// serialized log.
		mMcbpDataBase.saveTransactionLogForCardId(getCardId(), transactionId !=
				null ? transactionId
				.toHexString() : null, TRANSACTION_LOG_VERSION, timestamp, TransactionLogImpl.serialize(log));
		mLogUtils.endLog("updateTransactionCredentialStatus");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOnDeviceCvmSupported() {

		// Returns false without reading the GPO response when contactless is unsupported, and that
		// also covers a card without an engine.
		mLogUtils.beginLog("isOnDeviceCvmSupported");

		//if contactless is not supported, OnDeviceCvm is not either
		if (!isContactlessSupported()) {
			return false;
		}

		// Bytes 4 and 5 of the stored GPO response are taken as the AIP, so the response must hold
		// at least six bytes or arraycopy throws.
		final byte GPO_AIP_OFFSET = 4;
		final byte GPO_AIP_LENGTH = 2;
		byte[] gpoResponse = mCardProfile.getContactlessPaymentData().getGpoResponse();
		byte[] aip = new byte[GPO_AIP_LENGTH];
		System.arraycopy(gpoResponse, GPO_AIP_OFFSET, aip, 0, GPO_AIP_LENGTH);
		// Check bit b2 of the first AIP byte
		if ((aip[0] & 0x02) == (byte) 0x02) {
			// Example: a first AIP byte of 0x03 gives 0x03 & 0x02 = 0x02, so the result is true;
			// 0x01 gives 0, so the result is false.
			mLogUtils.debugLog("returning true");
			mLogUtils.endLog("isOnDeviceCvmSupported");
			return true;
		}

		mLogUtils.debugLog("returning false");
		mLogUtils.endLog("isOnDeviceCvmSupported");
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDigitizedCardId() {

		mLogUtils.beginLog("getDigitizedCardId");

		// Converts the profile's raw id bytes to hex text; getDisplayablePanDigits derives the PAN
		// from this text.
		String digitizedCardId = ByteArray.of(mCardProfile.getDigitizedCardId()).toHexString();

		mLogUtils.beginLog("DigitizedCardId= " + digitizedCardId);
		mLogUtils.endLog("getDigitizedCardId");

		return digitizedCardId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] processApdu(final byte[] apdu) throws ContactlessPaymentNotSupportedException {

		// Unlike the DSRP and QRC paths, this method is not synchronized and does not clear the
		// credential cache, so a credential prefetched by cacheCredentialsForTransaction stays in
		// place.
		mLogUtils.beginLog("processApdu");

		// Each refusal first notifies the listener with AbortReason.CARD_ERROR and then throws, so
		// the caller gets both the event and the exception.
		if (getCardState() != CardState.ACTIVATED) {

			ContactlessPaymentNotSupportedException ex = new ContactlessPaymentNotSupportedException("Card not active");
			mTransactionEventListener.onContactlessPaymentAborted(this, AbortReason.CARD_ERROR, ex);
			mLogUtils.errorLog(ex, "error in processApdu");
			throw ex;
		}

		if (!isContactlessSupported()) {
			ContactlessPaymentNotSupportedException ex = new ContactlessPaymentNotSupportedException("Card not active");
			mTransactionEventListener.onContactlessPaymentAborted(this, AbortReason.CARD_ERROR, ex);
			mLogUtils.errorLog(ex, "error in processApdu");
			throw ex;
		}

		mLogUtils.debugLog("C-APDU to MchipEngine= " + Utils.fromByteArrayToHexString(apdu));
		// The response bytes come straight from the engine; this method adds nothing to them.
		final byte[] rapdu = mMchipEngine.processApdu(apdu);
		mLogUtils.debugLog("R-APDU from MchipEngine= " + Utils.fromByteArrayToHexString(rapdu));
		mLogUtils.endLog("processApdu");

		return rapdu;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stopContactlessTransaction() {

		mLogUtils.beginLog("stopContactlessTransaction");

		// Also works for a card without an engine: the engine step is skipped, but the listener is
		// still notified and the cache is still cleared.
		if (isMchipEngineInitialized()) {
			mMchipEngine.stopContactlessTransaction();
		}
		mTransactionEventListener.onTransactionStopped();
		// Discards any prefetched credential, so the next lookup reads the database.
		clearTransactionCache();

		mLogUtils.endLog("stopContactlessTransaction");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void enforceCredentialReplenishmentPolicy() {

		mLogUtils.beginLog("enforceCredentialReplenishmentPolicy");

		// The policy receives this card and decides; the string returned by replenishCredentials
		// is not used here.
		if (mCardManager.getCredentialsReplenishmentPolicy().shouldRequestNewCredentials(this)) {
			replenishCredentials();
		}
		mLogUtils.endLog("enforceCredentialReplenishmentPolicy");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CardCvmModel getCdCvmModel(PaymentContext paymentContext) {

		// The context and its support are tested together, so a V2 card asked about DSRP without
		// DSRP data gets UNKNOWN rather than the contactless model.
		mLogUtils.beginLog("getCdCvmModel");

		//V1 profiles always use the most restrictive model.
		if (mCardProfile.getVersion() == ProfileVersion.V1) {
			mLogUtils.debugLog("Profile version is V1. Forced CDCVM_ALWAYS.");
			mLogUtils.endLog("getCdCvmModel");
			return CardCvmModel.CDCVM_ALWAYS;
		}

		if (paymentContext == PaymentContext.CONTACTLESS && isContactlessSupported()) {
			CardCvmModel cvmModel = mCardProfile.getContactlessPaymentData().getCvmModel();
			mLogUtils.debugLog(cvmModel.toString());
			mLogUtils.endLog("getCdCvmModel");
			return cvmModel;
		} else if (paymentContext == PaymentContext.DSRP && isDsrpSupported()) {
			CardCvmModel cvmModel = mCardProfile.getDsrpData().getCvmModel();
			mLogUtils.debugLog(cvmModel.toString());
			mLogUtils.endLog("getCdCvmModel");
			return cvmModel;
		} else if (paymentContext == PaymentContext.QRC && isQrcPaymentSupported()) {
			//QRC payments always require CDCVM.
			CardCvmModel cvmModel = CardCvmModel.CDCVM_ALWAYS;
			mLogUtils.debugLog(cvmModel.toString());
			mLogUtils.endLog("getCdCvmModel");
			return cvmModel;
		}

		// Reached for a null context or for any context the profile does not support.
		mLogUtils.debugLog("UNKNOWN");
		mLogUtils.endLog("getCdCvmModel");
		return CardCvmModel.UNKNOWN;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CardUmdConfig getHostUmdConfig(PaymentContext paymentContext) {

		// Unlike getCdCvmModel, an unsupported context here falls back to
		// GENERATE_VALID_UMD_ON_CDCVM instead of an unknown value.
		mLogUtils.beginLog("getHostUmdConfig");

		//V1 profiles always use the most restrictive configuration.
		if (mCardProfile.getVersion() == ProfileVersion.V1) {
			mLogUtils.debugLog("ALWAYS_GENERATE_VALID_UMD");
			mLogUtils.endLog("getHostUmdConfig");
			return CardUmdConfig.ALWAYS_GENERATE_VALID_UMD;
		}

		// QRC shares the contactless branch because QRC support already requires contactless data,
		// so getContactlessPaymentData is non-null in this branch.
		if (paymentContext == PaymentContext.CONTACTLESS && isContactlessSupported()
				|| paymentContext == PaymentContext.QRC && isQrcPaymentSupported()) {

			CardUmdConfig umdGeneration = mCardProfile.getContactlessPaymentData().getUmdGeneration();
			mLogUtils.debugLog(umdGeneration.toString());
			mLogUtils.endLog("getHostUmdConfig");
			return umdGeneration;
		} else if (paymentContext == PaymentContext.DSRP && isDsrpSupported()) {
			CardUmdConfig umdGeneration = mCardProfile.getDsrpData().getUmdGeneration();
			mLogUtils.debugLog(umdGeneration.toString());
			mLogUtils.endLog("getHostUmdConfig");
			return umdGeneration;
		}

		mLogUtils.debugLog("Host UMD config not found. Returning default value GENERATE_VALID_UMD_ON_CDCVM.");
		mLogUtils.endLog("getHostUmdConfig");

		return CardUmdConfig.GENERATE_VALID_UMD_ON_CDCVM;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CardholderValidator getCardholderValidator() {

		mLogUtils.beginLog("getCardholderValidator");

		// Read from the profile's wallet data, not from the database WalletData that
		// getWalletDataForCard returns.
		CardholderValidator cardholderValidator = mCardProfile.getWalletData().getCardholderValidator();
		mLogUtils.debugLog("cardholderValidator= " + cardholderValidator);

		mLogUtils.endLog("getCardholderValidator");

		return cardholderValidator;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProfileVersion getVersion() {

		mLogUtils.beginLog("getVersion");

		ProfileVersion version = mCardProfile.getVersion();
		mLogUtils.debugLog("version= " + version);

		mLogUtils.endLog("getVersion");

		return version;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCvmResetTimeout() {

		mLogUtils.beginLog("getCvmResetTimeout");

		// Also read from the profile's wallet data and returned as stored.
		int cvmResetTimeout = mCardProfile.getWalletData().getCvmResetTimeout();
		mLogUtils.debugLog("cvmResetTimeout= " + cvmResetTimeout);

		mLogUtils.endLog("getCvmResetTimeout");

		return cvmResetTimeout;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getDualTapResetTimeout() {

		mLogUtils.beginLog("getDualTapResetTimeout");

		int dualTapResetTimeout = mCardProfile.getWalletData().getDualTapResetTimeout();
		mLogUtils.debugLog("dualTapResetTimeout= " + dualTapResetTimeout);

		mLogUtils.endLog("dualTapResetTimeout");

		return dualTapResetTimeout;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearTransactionCache() {

		// Wipes the key material before dropping the reference, under the lock the reader and the
		// loader also use, so no reader sees a wiped key still in the cache. Because the cache is
		// static, calling this on any card clears a credential cached for another card.
		mLogUtils.beginLog("clearTransactionCache");
		synchronized (sObjectForCredentialsSyncLock) {
			if (sCachedCredential != null) {
				sCachedCredential.wipe();
			}
			sCachedCredential = null;
		}
		mLogUtils.endLog("clearTransactionCache");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CardAccountType getAccountType() {

		mLogUtils.beginLog("getAccountType");

		//V1 profiles take the value from the mapping defaults
		if (mCardProfile.getVersion() == ProfileVersion.V1) {

			// Maps the defaults' account type by constant name; any value without a match becomes
			// UNKNOWN.
			switch (mMcbpV1ToMcbpV2ProfileMappingDefaults.getAccountType()) {
				case CREDIT:
					mLogUtils.debugLog("CREDIT");
					mLogUtils.endLog("getAccountType");
					return CardAccountType.CREDIT;
				case DEBIT:
					mLogUtils.debugLog("DEBIT");
					mLogUtils.endLog("getAccountType");
					return CardAccountType.DEBIT;
				default:
					mLogUtils.debugLog("UNKNOWN");
					mLogUtils.endLog("getAccountType");
					return CardAccountType.UNKNOWN;
			}
		}
		// V2 profiles return the account type stored in the profile's wallet data.
		CardAccountType accountType = mCardProfile.getWalletData().getAccountType();
		mLogUtils.debugLog(accountType.toString());
		mLogUtils.endLog("getAccountType");
		return accountType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CardProductType getProductType() {

		mLogUtils.beginLog("getProductType");

		//V1 profiles take the value from the mapping defaults
		if (mCardProfile.getVersion() == ProfileVersion.V1) {

			// Maps the defaults' product type by constant name; any value without a match becomes
			// UNKNOWN.
			switch (mMcbpV1ToMcbpV2ProfileMappingDefaults.getProductType()) {
				case COMMERCIAL:
					mLogUtils.debugLog("COMMERCIAL");
					mLogUtils.endLog("getProductType");
					return CardProductType.COMMERCIAL;
				case CREDIT:
					mLogUtils.debugLog("CREDIT");
					mLogUtils.endLog("getProductType");
					return CardProductType.CREDIT;
				case DEBIT:
					mLogUtils.debugLog("DEBIT");
					mLogUtils.endLog("getProductType");
					return CardProductType.DEBIT;
				case PREPAID:
					mLogUtils.debugLog("PREPAID");
					mLogUtils.endLog("getProductType");
					return CardProductType.PREPAID;
				default:
					mLogUtils.debugLog("UNKNOWN");
					mLogUtils.endLog("getProductType");
					return CardProductType.UNKNOWN;
			}
		}
		CardProductType productType = mCardProfile.getWalletData().getProductType();
		mLogUtils.debugLog(productType.toString());
		mLogUtils.endLog("getProductType");
		return productType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cacheCredentialsForTransaction() {

		// Returns at once, and each call starts a new thread. The cache is filled only when that
		// thread runs, so a lookup made before then reads the database.
		new AsyncTransactionCredentialsLoader().start();
	}

	/**
	 * HandlerThread which is used to load the transaction credentials asynchronously.
	 */
	private class AsyncTransactionCredentialsLoader extends HandlerThread {

		/**
		 * Default constructor.
		 * A tag for the name of this Handler thread is provided and the thread runs with background priority.
		 */
		AsyncTransactionCredentialsLoader() {

			super(AsyncTransactionCredentialsLoader.class.getSimpleName(), 10);
		}

		/**
		 * The <code>Looper</code> will call this only once, when it is about to start processing the queue.
		 *
		 * <p>This method calls <code>Thread#yield()</code> to give up the CPU, then pre-fetches the next
		 * credential into a static cache and quits the looper.
		 */
		@Override
		public void onLooperPrepared() {

			// Yielding lets other runnable threads run first but gives no ordering guarantee.
			Thread.yield();
			// Stores whatever getNextAvailableSingleUseKey returns: the key already cached for this
			// card, a key from the database, or null when none is UNUSED_ACTIVE.
			synchronized (sObjectForCredentialsSyncLock) {
				// getNextAvailableSingleUseKey takes the same lock again; Java monitors are
				// reentrant, so this nesting does not deadlock.
				sCachedCredential = getNextAvailableSingleUseKey();
				// The card id is written with the credential in one lock hold, so a reader never
				// pairs a credential with another card's id. A null result still records this
				// card's id.
				sCachedCredentialCardId = getCardId();
			}
			// quitSafely ends the looper after this single fetch, so the thread exits.
			quitSafely();
		}
	}

	/**
	 * False when the engine rejected the profile in the constructor.
	 */
	private boolean isMchipEngineInitialized() {

		return mMchipEngine != null;
	}

	/**
	 * Reads each credential's status and bytes, then re-marks only UNUSED_ACTIVE credentials that
	 * parse as UNUSED_DISCARDED, keyed by ATC and stamped with the current time.
	 */
	private void updateTransactionCredentialsStatusUnusedDiscardedForCardId(String cardId) {

		mLogUtils.beginLog("updateTransactionCredentialsStatusUnusedDiscardedForCardId");

		mLogUtils.debugLog("CardId= " + cardId);

		List<String> transactionCredentialIds =
				mMcbpDataBase.getTransactionCredentialIdsForCardId(cardId);

		for (String transactionCredentialId : transactionCredentialIds) {
			SingleUseKeyStatus.Status singleUseKeyStatus;
			try {
				singleUseKeyStatus = SingleUseKeyStatus.Status.fromValue(mMcbpDataBase
						.getTransactionCredentialStatusForCardId(cardId, transactionCredentialId));
			} catch (IllegalArgumentException e) {
				mLogUtils.debugLog("Unable to get TransactionCredentialStatus.");
				continue;
			}
			byte[] transactionCredential = mMcbpDataBase
					.getTransactionCredentialForCardId(cardId, transactionCredentialId);
			if (singleUseKeyStatus == SingleUseKeyStatus.Status.UNUSED_ACTIVE) {
				SingleUseKey singleUseKey = SingleUseKeyImpl.fromValue(transactionCredential);
				if (singleUseKey != null) {
					String timeStamp = TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));
					// Example: two parseable UNUSED_ACTIVE credentials plus one with another
					// status lead to exactly two status updates.
					mMcbpDataBase.updateTransactionCredentialStatusForCardId(cardId,
							singleUseKey.getAtc(),
							SingleUseKeyStatus.Status.UNUSED_DISCARDED.getValue(), timeStamp);
				}
			}
		}
		mLogUtils.endLog("updateTransactionCredentialsStatusUnusedDiscardedForCardId");
	}

	// [Start] Debug methods
	private void logPrepareDsrpTransactionOutcomeInputParams(DsrpOutputData dsrpOutput,
			DsrpTransactionOutcome.Result result) {

		// These debug helpers log the engine output as hex text before it is wrapped, and they
		// change no state.
		mLogUtils.debugLog("TransactionCryptogramData= " +
				Utils.fromByteArrayToHexString(dsrpOutput.getTransactionCryptogramData()));
		mLogUtils.debugLog("ExpirationDate= " +
				Utils.fromByteArrayToHexString(dsrpOutput.getExpirationDate()));
		mLogUtils.debugLog("PanSequenceNumber= " +
				Utils.fromByteArrayToHexString(dsrpOutput.getPanSequenceNumber()));
		mLogUtils.debugLog("Par= " + Utils.fromByteArrayToHexString(dsrpOutput.getPar()));
		mLogUtils.debugLog("TransactionId= " +
				Utils.fromByteArrayToHexString(dsrpOutput.getTransactionId()));
		mLogUtils.debugLog("CryptogramDataType= " + dsrpOutput.getCryptogramDataType());
		mLogUtils.debugLog("DsrpTransactionOutcome.Result= " + result);
	}

	private void logPrepareQrcTransactionOutcomeInputParams(QrcOutputData qrcOutput,
			QrcTransactionOutcome.Result result) {

		mLogUtils.debugLog("QrcBuffer= " + qrcOutput.getQrcBuffer());
		mLogUtils.debugLog("TransactionId= " + Utils.fromByteArrayToHexString(qrcOutput.getTransactionId()));
		mLogUtils.debugLog("QrcTransactionOutcome.Result= " + result);
	}
	// [End] Debug methods
}
