/*
 * Stores card profiles, transaction credentials, transaction logs, mobile keys, wallet data and
 * the remote management URL in SQLite by passing each call to one per-table helper. Callers first
 * set the crypto, log limit, upgrade helper and incident service through the fluent setters, then
 * call initialize. initialize registers this object as the DatabaseHelper's event listener and
 * builds every helper around one shared DatabaseContext. onCreate lays out the six tables and
 * onUpdate hands version changes to DatabaseUpgradeManager. Every data method is synchronized on
 * this instance, so calls through it run one at a time, and key rollover and full wipes fan out
 * across the helpers in a fixed order.
 */
package com.sylatix.mpsdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyDataRollover;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.database.TransactionCredentialInfo;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.database.helper.CardProfileDataHelper;
import com.sylatix.mpsdk.database.helper.DatabaseHelper;
import com.sylatix.mpsdk.database.helper.EnvironmentDataHelper;
import com.sylatix.mpsdk.database.helper.MobileKeysHelper;
import com.sylatix.mpsdk.database.helper.TransactionCredentialsHelper;
import com.sylatix.mpsdk.database.helper.TransactionLogsHelper;
import com.sylatix.mpsdk.database.helper.WalletDataHelper;
import com.sylatix.mpsdk.database.models.DatabaseContext;
import com.sylatix.mpsdk.database.models.RolloverData;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.upgrade.DatabaseUpgradeManager;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;

/**
 * The basic persistent layer implementation for storing MCBP related data.
 */
public class AndroidBasicMcbpDataBase implements McbpDataBase, DatabaseEventListener {

	/**
	 * The logging object.
	 */
	private final LogUtils mLogUtils = LogUtils.getInstance("DATABASE");
	/**
	 * Set by initialize and later passed to DatabaseUpgradeManager in onUpdate; it is null until
	 * initialize runs.
	 */
	private Context mContext;
	/**
	 * These helper fields stay null until initialize creates them, so a data method called before
	 * initialize ends in a NullPointerException.
	 */
	private CardProfileDataHelper mCardProfileDataHelper;
	/**
	 * Read only when initialize constructs TransactionLogsHelper. The int is copied then, so a
	 * later withMaxTransactionLogsCount call leaves the live helper unchanged, and the value is 0
	 * if never set.
	 */
	private int mMaxLogsCount;
	/**
	 * Captured into the DatabaseContext during initialize and read again by onUpdate, so it has to
	 * be set before initialize for the table helpers to see it.
	 */
	private DatabaseCrypto mDatabaseCrypto;
	/**
	 * Optional; onUpdate reads it when the version changes, not during initialize, and when it is
	 * null no migration runs.
	 */
	private DatabaseUpgradeHelper mDatabaseUpgradeHelper;
	/**
	 * Optional; it is handed to the shared DatabaseContext, and initialize only logs a note when
	 * it is absent.
	 */
	private SecurityIncidentService mSecurityIncidentService;
	private TransactionCredentialsHelper mTransactionCredentialsHelper;
	private MobileKeysHelper mMobileKeysHelper;
	private WalletDataHelper mWalletDataHelper;
	private TransactionLogsHelper mTransactionLogsHelper;
	private EnvironmentDataHelper mEnvironmentDataHelper;

	/**
	 * Reassigning after initialize changes only this field: the DatabaseContext already built
	 * keeps the earlier reference, while onUpdate would use the new one.
	 */
	@Override
	public AndroidBasicMcbpDataBase withDatabaseCrypto(DatabaseCrypto databaseCrypto) {
		mDatabaseCrypto = databaseCrypto;
		return this;
	}

	/**
	 * Returns the interface type rather than this class, so a chain continuing after this call
	 * only reaches McbpDataBase methods.
	 */
	@Override
	public McbpDataBase withMaxTransactionLogsCount(int maxTransactionLogsCount) {
		mMaxLogsCount = maxTransactionLogsCount;
		return this;
	}

	@Override
	public AndroidBasicMcbpDataBase usingOptionalDatabaseUpgradeHelper(DatabaseUpgradeHelper databaseUpgradeHelper) {
		mDatabaseUpgradeHelper = databaseUpgradeHelper;
		return this;
	}

	@Override
	public AndroidBasicMcbpDataBase usingOptionalSecurityIncidentService(
			SecurityIncidentService securityIncidentService) {
		mSecurityIncidentService = securityIncidentService;
		return this;
	}

	/**
	 * Synchronized like the data methods, so no read or write through this object runs while the
	 * tables are created. Each statement executes separately, and an exception from one execSQL
	 * leaves the tables after it uncreated.
	 */
	@Override
	public synchronized void onCreate(SQLiteDatabase db) {
		mLogUtils.beginLog("onCreate");

		// card_id is the primary key, so each card, and the fixed WALLET_DATA_ID row used by
		// saveWalletData, maps to at most one wallet entry.
		String sqlStm = "CREATE TABLE wallet_data_container (card_id TEXT PRIMARY KEY NOT NULL, wallet_data_version TEXT NOT NULL, wallet_data BLOB NOT NULL, checksum BLOB); ";
		db.execSQL(sqlStm);

		// Has no key column, so the schema itself places no limit on the number of rows.
		sqlStm = "CREATE TABLE environment_data_container (remote_url BLOB, checksum BLOB); ";
		db.execSQL(sqlStm);

		sqlStm = "CREATE TABLE card_profiles_lists (card_id TEXT PRIMARY KEY NOT NULL, card_state INTEGER NOT NULL, profile_data BLOB NOT NULL, profile_data_version TEXT NOT NULL, checksum BLOB); ";
		db.execSQL(sqlStm);

		// The composite key (card_id, atc) rejects a second credential for the same card with an
		// equal atc; credential_id is not part of the key.
		sqlStm = "CREATE TABLE transaction_credentials_list (card_id TEXT NOT NULL, credential_id TEXT NOT NULL, credential_status INTEGER NOT NULL, atc INTEGER, time_stamp TEXT NOT NULL, credential BLOB NOT NULL, credential_data_version TEXT, checksum BLOB, PRIMARY KEY (card_id,atc)); ";
		db.execSQL(sqlStm);

		// transaction_log_id is an AUTOINCREMENT integer key, so under SQLite rules an id freed by
		// a deleted log is not handed out again.
		sqlStm = "CREATE TABLE transaction_logs (transaction_log_id INTEGER PRIMARY KEY AUTOINCREMENT, time_stamp INTEGER NOT NULL, transaction_id TEXT, card_id TEXT NOT NULL, log_version TEXT NOT NULL, checksum BLOB, transaction_data BLOB NOT NULL );";
		db.execSQL(sqlStm);

		// The key (mobile_keyset_id, mobile_key_type) allows one value of each key type per
		// keyset.
		sqlStm = "CREATE TABLE mobile_keys (mobile_keyset_id TEXT, mobile_key_type TEXT NOT NULL, mobile_key_value BLOB NOT NULL, checksum BLOB, PRIMARY KEY (mobile_keyset_id,mobile_key_type)); ";
		db.execSQL(sqlStm);

		mLogUtils.endLog("onCreate");
	}

	@Override
	public void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {
		mLogUtils.beginLog("onUpdate");

		// Without an upgrade helper the method returns here and no migration step runs between
		// oldVersion and newVersion.
		if (mDatabaseUpgradeHelper == null) {
			mLogUtils.debugLog("SDK is not configured to support database upgrade");
			return;
		}

		// A fresh manager is built per call. It receives the context captured by initialize and
		// the current crypto, so both must already be set when a version change is reported.
		DatabaseUpgradeManager databaseUpgradeManager = new DatabaseUpgradeManager();
		databaseUpgradeManager.initialize(db, mContext, mDatabaseCrypto, mDatabaseUpgradeHelper);
		databaseUpgradeManager.startUpgradeProcess(oldVersion, newVersion);

		mLogUtils.endLog("onUpdate");
	}

	/**
	 * Must run after the fluent setters and before any data method, because it copies the current
	 * configuration into the helpers.
	 */
	@Override
	public AndroidBasicMcbpDataBase initialize(Context context) {
		mLogUtils.beginLog("Initialize");

		// Assigned before initializeTableHelper because getDatabaseContext reads mContext.
		mContext = context;
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
		// Registering this object routes the DatabaseEventListener callbacks to onCreate and
		// onUpdate above.
		databaseHelper.setDatabaseEventListener(this);

		initializeTableHelper(databaseHelper);

		// A missing incident service is not treated as an error; it is only logged.
		if (mSecurityIncidentService == null) {
			mLogUtils.infoLog("AndroidBasicMcbpDatabase | Security incident service is disabled");
		}

		mLogUtils.endLog("Initialize");
		return this;
	}

	/**
	 * Declares the GeneralSecurityException from the helper's save path, whereas updateCardProfile
	 * below declares none.
	 */
	@Override
	public synchronized void saveCardProfile(String cardId, byte[] profile, String profileVersion)
			throws GeneralSecurityException {
		mLogUtils.beginLog("SaveCardProfile");

		mCardProfileDataHelper.saveCardProfile(cardId, profile, profileVersion);

		mLogUtils.endLog("SaveCardProfile");
	}

	@Override
	public synchronized void updateCardProfile(String cardId, byte[] profile, String profileVersion) {
		mLogUtils.beginLog("updateCardProfile");

		mCardProfileDataHelper.updateCardProfile(cardId, profile, profileVersion);

		mLogUtils.endLog("updateCardProfile");

	}

	/**
	 * Removal of the card's related rows is done entirely by the helper; this method adds only
	 * locking and logging.
	 */
	@Override
	public synchronized void wipeCardProfileAndRelatedData(String cardId) {

		mLogUtils.beginLog("wipeCardProfileAndRelatedData");

		mCardProfileDataHelper.wipeCardProfileAndRelatedData(cardId);

		mLogUtils.endLog("wipeCardProfileAndRelatedData");
	}

	@Override
	public synchronized void saveWalletDataForCardId(String cardId, WalletData walletData) {
		mLogUtils.beginLog("saveWalletDataForCardId");
		mWalletDataHelper.saveWalletDataForCardId(cardId, walletData);
		mLogUtils.endLog("saveWalletDataForCardId");
	}

	@Override
	public synchronized WalletData getWalletDataForCardId(String cardId) {
		mLogUtils.beginLog("getWalletDataForCardId");
		WalletData walletData = mWalletDataHelper.getWalletDataForCardId(cardId);
		mLogUtils.endLog("getWalletDataForCardId");
		return walletData;
	}

	/**
	 * Wallet-wide data is stored as an ordinary row keyed by the fixed string WALLET_DATA_ID. The
	 * nested synchronized call cannot block, because Java monitors are reentrant. A card whose id
	 * equals that string would address the same row.
	 */
	@Override
	public synchronized void saveWalletData(WalletData walletData) {
		mLogUtils.beginLog("saveWalletData");
		saveWalletDataForCardId("WALLET_DATA_ID", walletData);
		mLogUtils.endLog("saveWalletData");
	}

	/**
	 * Reads back the row written by saveWalletData under the same fixed key.
	 */
	@Override
	public synchronized WalletData getWalletData() {
		mLogUtils.beginLog("getWalletData");
		WalletData walletData = getWalletDataForCardId("WALLET_DATA_ID");
		mLogUtils.endLog("getWalletData");
		return walletData;
	}

	@Override
	public synchronized byte[] getCardProfileByCardId(String cardId) {
		mLogUtils.beginLog("getCardProfileByCardId");

		byte[] result = mCardProfileDataHelper.getCardProfileByCardId(cardId);

		mLogUtils.endLog("getCardProfileByCardId");
		return result;
	}

	@Override
	public synchronized String getCardProfileVersionByCardId(String cardId) {
		mLogUtils.beginLog("getCardProfileVersionByCardId");

		String result = mCardProfileDataHelper.getCardProfileVersionByCardId(cardId);

		mLogUtils.endLog("getCardProfileVersionByCardId");
		return result;
	}

	@Override
	public synchronized List<String> getAllCardIds() {
		mLogUtils.beginLog("getAllCardIds");

		List<String> result = mCardProfileDataHelper.getAllCardIds();

		mLogUtils.endLog("getAllCardIds");
		return result;
	}

	@Override
	public synchronized void saveCardStateByCardId(String cardId, int state) {
		mLogUtils.beginLog("saveCardStateByCardId");

		mCardProfileDataHelper.saveCardStateByCardId(cardId, state);

		mLogUtils.endLog("saveCardStateByCardId");
	}

	@Override
	public synchronized int getCardStateByCardId(String cardId) {
		mLogUtils.beginLog("getCardStateByCardId");

		int result = mCardProfileDataHelper.getCardStateByCardId(cardId);

		mLogUtils.endLog("getCardStateByCardId");
		return result;
	}

	@Override
	public synchronized void updateTransactionCredentialStatusForCardId(String cardId, int atc,
			int status, String atcTimestamp) {
		mLogUtils.beginLog("updateTransactionCredentialStatusForCardId");

		mTransactionCredentialsHelper.updateTransactionCredentialStatusForCardId(cardId, atc,
				status, atcTimestamp);

		mLogUtils.endLog("updateTransactionCredentialStatusForCardId");
	}

	@Override
	public synchronized List<String> getTransactionCredentialIdsForCardId(String cardId) {
		mLogUtils.beginLog("getTransactionCredentialIdsForCardId");

		List<String> tcId = mTransactionCredentialsHelper.getTransactionCredentialIdsForCardId(cardId);

		mLogUtils.endLog("getTransactionCredentialIdsForCardId");
		return tcId;
	}

	@Override
	public synchronized String getFirstTransactionCredentialIdForCardIdWithStatus(
			String cardId, int status) {
		mLogUtils.beginLog("getFirstTransactionCredentialIdForCardIdWithStatus");

		String tcId = mTransactionCredentialsHelper
				.getFirstTransactionCredentialIdForCardIdWithStatus(cardId, status);

		mLogUtils.endLog("getFirstTransactionCredentialIdForCardIdWithStatus");
		return tcId;
	}

	@Override
	public synchronized byte[] getTransactionCredentialForCardId(String cardId, String tcId) {
		mLogUtils.beginLog("getTransactionCredentialForCardId");

		byte[] result = mTransactionCredentialsHelper.getTransactionCredentialForCardId(cardId, tcId);

		mLogUtils.endLog("getTransactionCredentialForCardId");
		return result;
	}

	@Override
	public synchronized int getTransactionCredentialStatusForCardId(String cardId, String tcId) {
		mLogUtils.beginLog("getTransactionCredentialStatusForCardId");

		int result = mTransactionCredentialsHelper.getTransactionCredentialStatusForCardId(cardId, tcId);

		mLogUtils.endLog("getTransactionCredentialStatusForCardId");
		return result;
	}

	@Override
	public synchronized String getTransactionCredentialTimeStampForCardId(String cardId, String tcId) {
		mLogUtils.beginLog("getTransactionCredentialTimeStampForCardId");

		String result = mTransactionCredentialsHelper.getTransactionCredentialTimeStampForCardId(cardId, tcId);

		mLogUtils.endLog("getTransactionCredentialTimeStampForCardId");
		return result;
	}

	/**
	 * Removal of oldTcIds and storage of tcInfoList are both delegated in one helper call, tagged
	 * with a single dataVersion.
	 */
	@Override
	public synchronized void wipeOldAndSaveNewTransactionCredentialsForCardId(
			String cardId,
			List<String> oldTcIds, String dataVersion,
			List<TransactionCredentialInfo> tcInfoList) {
		mLogUtils.beginLog("wipeOldAndSaveNewTransactionCredentialsForCardId");

		mTransactionCredentialsHelper.wipeOldAndSaveNewTransactionCredentialsForCardId(cardId,
				oldTcIds, dataVersion, tcInfoList);

		mLogUtils.endLog("wipeOldAndSaveNewTransactionCredentialsForCardId");
	}

	@Override
	public synchronized void wipeTransactionCredentialsForCardId(String cardId) {
		mLogUtils.beginLog("wipeTransactionCredentialsForCardId");

		mTransactionCredentialsHelper.wipeTransactionCredentialsForCardId(cardId);

		mLogUtils.endLog("wipeTransactionCredentialsForCardId");
	}

	@Override
	public synchronized void saveTransactionLogForCardId(String cardId, String transactionId,
			String logVersion,
			String timeStamp, byte[] transactionLog) {
		mLogUtils.beginLog("saveTransactionLogForCardId");

		mTransactionLogsHelper.saveTransactionLogForCardId(cardId, transactionId, logVersion, timeStamp, transactionLog);

		mLogUtils.endLog("saveTransactionLogForCardId");
	}

	@Override
	public synchronized List<Integer> getTransactionLogIdsForCardId(String cardId) {
		mLogUtils.beginLog("getTransactionLogIdsForCardId");

		List<Integer> result = mTransactionLogsHelper.getTransactionLogIdsForCardId(cardId);

		mLogUtils.endLog("getTransactionLogIdsForCardId");
		return result;
	}

	@Override
	public synchronized byte[] getTransactionLogByIdForCardId(String cardId, int logId) {
		mLogUtils.beginLog("getTransactionLogByIdForCardId");

		byte[] result = mTransactionLogsHelper.getTransactionLogByIdForCardId(cardId, logId);

		mLogUtils.endLog("getTransactionLogByIdForCardId");
		return result;
	}

	/**
	 * The log id arrives as a String while getTransactionLogIdsForCardId returns Integer ids, so
	 * callers convert, for example 42 becomes "42".
	 */
	@Override
	public synchronized void wipeTransactionLogByIdForCardId(String cardId, String transactionLogId) {
		mLogUtils.beginLog("wipeTransactionLogByIdForCardId");

		mTransactionLogsHelper.wipeTransactionLogByIdForCardId(cardId, transactionLogId);

		mLogUtils.endLog("wipeTransactionLogByIdForCardId");
	}

	@Override
	public synchronized void wipeTransactionLogsForCardId(String cardId) {
		mLogUtils.beginLog("wipeTransactionLogsForCardId");

		mTransactionLogsHelper.wipeAllTransactionLogsForCardId(cardId);

		mLogUtils.endLog("wipeTransactionLogsForCardId");
	}

	/**
	 * Clears mobile keys, then profiles, credentials, logs, wallet data and finally the
	 * environment row. An exception from one helper skips every store after it.
	 */
	@Override
	public synchronized void wipeAllData() {
		mLogUtils.beginLog("wipeAllData");

		mMobileKeysHelper.wipeAllMobileKeys();
		mCardProfileDataHelper.wipeAllCardProfiles();
		mTransactionCredentialsHelper.wipeAllTransactionCredential();
		mTransactionLogsHelper.wipeAllTransactionLogs();
		mWalletDataHelper.wipeAllWalletData();
		mEnvironmentDataHelper.wipeEnvironmentContainer();

		mLogUtils.endLog("wipeAllData");
	}

	@Override
	public synchronized void saveRemoteManagementUrl(String url) {
		mLogUtils.beginLog("saveRemoteManagementUrl");
		mEnvironmentDataHelper.saveRemoteManagementUrl(url);
		mLogUtils.endLog("saveRemoteManagementUrl");
	}

	@Override
	public synchronized String getRemoteManagementUrl() {
		mLogUtils.beginLog("getRemoteManagementUrl");
		String url = mEnvironmentDataHelper.getRemoteManagementUrl();
		mLogUtils.endLog("getRemoteManagementUrl");
		return url;
	}

	@Override
	public synchronized void saveEncryptedMobileKey(String keySetId, String mobileKeyType,
							   RMKekEncryptedData encryptedData) {
		mLogUtils.beginLog("saveEncryptedMobileKey");

		mMobileKeysHelper.saveEncryptedMobileKey(keySetId, mobileKeyType, encryptedData);

		mLogUtils.endLog("saveEncryptedMobileKey");
	}

	/**
	 * Overload taking an old keyset id and a map of encrypted keys; rolloverData uses the separate
	 * RolloverData overload of the same helper method.
	 */
	@Override
	public synchronized void rolloverMobileKeys(String oldMobileKeySetId,
											 HashMap<String, RMKekEncryptedData> encKeyInfo) throws GeneralSecurityException {
		mLogUtils.beginLog("rolloverMobileKeys");

		mMobileKeysHelper.rolloverMobileKeys(oldMobileKeySetId, encKeyInfo);

		mLogUtils.endLog("rolloverMobileKeys");
	}

	@Override
	public synchronized RMKekEncryptedData getEncryptedMobileKey(String keySetId, String mobileKeyType) {
		mLogUtils.beginLog("getEncryptedMobileKey");

		RMKekEncryptedData encryptData = mMobileKeysHelper.getEncryptedMobileKey(keySetId, mobileKeyType);

		mLogUtils.endLog("getEncryptedMobileKey");
		return encryptData;
	}

	@Override
	public synchronized String getMobileKeySetId() {
		mLogUtils.beginLog("getMobileKeySetId");

		String keySetId = mMobileKeysHelper.getMobileKeySetId();

		mLogUtils.endLog("getMobileKeySetId");
		return keySetId;
	}

	@Override
	public synchronized List<String> getMobileKeyTypesInKeySet(String keySetId) {
		mLogUtils.beginLog("getMobileKeyTypesInKeySet");

		List<String> mobileKeyTypes = mMobileKeysHelper.getMobileKeyTypesInKeySet(keySetId);

		mLogUtils.endLog("getMobileKeyTypesInKeySet");
		return mobileKeyTypes;
	}

	@Override
	public synchronized void wipeMobileKeysForKeySetId(String keysetId) {
		mLogUtils.beginLog("wipeMobileKeysForKeySetId");

		mMobileKeysHelper.wipeMobileKeysForKeySetId(keysetId);

		mLogUtils.endLog("wipeMobileKeysForKeySetId");
	}

	/**
	 * Re-protects every table with new storage keys. A GeneralSecurityException from one helper
	 * propagates at once, leaving the helpers after it in the sequence unprocessed.
	 */
	@Override
	public synchronized void rolloverData(
			KeyDataRollover dataStorageKeyDataRollover, KeyDataRollover dataStorageMacDataRollover,
			byte[] currentDataStorageEncryptionKeyId, byte[] alternateDataStorageEncryptionKeyId,
			byte[] currentDataStorageMacKeyId, byte[] alternateDataStorageMacKeyId)
			throws GeneralSecurityException {
		mLogUtils.beginLog("rolloverData");

		// One RolloverData bundles both KeyDataRollover objects with the current and alternate
		// encryption and MAC key ids. The same object is passed to all six helpers, so each sees
		// identical ids.
		RolloverData rolloverData = new RolloverData(
				dataStorageKeyDataRollover, dataStorageMacDataRollover, currentDataStorageEncryptionKeyId,
						alternateDataStorageEncryptionKeyId, currentDataStorageMacKeyId, alternateDataStorageMacKeyId);

		mCardProfileDataHelper.rolloverCardProfiles(rolloverData);
		mTransactionCredentialsHelper.rolloverTransactionCredentials(rolloverData);
		mMobileKeysHelper.rolloverMobileKeys(rolloverData);
		mWalletDataHelper.rolloverWalletData(rolloverData);
		mEnvironmentDataHelper.rolloverEnvironmentData(rolloverData);
		mTransactionLogsHelper.rolloverTransactionLogs(rolloverData);

		mLogUtils.endLog("rolloverData");
	}

	/**
	 * Unlike rolloverData, this receives data the caller has already rolled over. It only hands
	 * the profile map and the nested credential map to their helpers, profiles first, and declares
	 * no checked exception.
	 */
	@Override
	public synchronized void rolloverTransactionCredentialsAndCardProfiles(
			HashMap<String, HashMap<String, byte[]>> rolledTcs,
			HashMap<String, byte[]> rolledProfiles) {
		mLogUtils.beginLog("rolloverTransactionCredentialsAndCardProfiles");

		mCardProfileDataHelper.rolloverCardProfiles(rolledProfiles);
		mTransactionCredentialsHelper.rolloverTransactionCredentials(rolledTcs);

		mLogUtils.endLog("rolloverTransactionCredentialsAndCardProfiles");
	}

	/**
	 * Creates the table helpers, all sharing one database context.
	 */
	private void initializeTableHelper(DatabaseHelper helper) {
		// A single DatabaseContext is created and shared, so every helper uses the same crypto,
		// DatabaseHelper and incident service.
		DatabaseContext dbContext = getDatabaseContext(helper);
		mCardProfileDataHelper = new CardProfileDataHelper(dbContext);
		mTransactionCredentialsHelper = new TransactionCredentialsHelper(dbContext);
		mMobileKeysHelper = new MobileKeysHelper(dbContext);
		mWalletDataHelper = new WalletDataHelper(dbContext);
		// Only the log helper also receives the configured maximum log count.
		mTransactionLogsHelper = new TransactionLogsHelper(dbContext, mMaxLogsCount);
		mEnvironmentDataHelper = new EnvironmentDataHelper(dbContext);
	}

	/**
	 * Initialize the database context object and return it
	 */
	private DatabaseContext getDatabaseContext(DatabaseHelper databaseHelper) {
		// Reads the fields at call time; its only caller is initializeTableHelper, which runs
		// after mContext has been set.
		return new DatabaseContext(mContext, mDatabaseCrypto, databaseHelper,
				mSecurityIncidentService);
	}
}
