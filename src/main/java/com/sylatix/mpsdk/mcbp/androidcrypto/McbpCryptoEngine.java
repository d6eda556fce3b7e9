/*
 * Provides one object that implements the database, upgrade, wallet, remote-management and
 * transaction crypto interfaces. Long-lived keys sit in the Android KeyStore under fixed aliases,
 * and their generated ids are kept in a private SharedPreferences file. Subclasses supply the
 * keystore-backed encrypt, decrypt, MAC and key-generation primitives. Public operations unwrap
 * stored keys through Futures on a fixed thread pool, do software AES, DES/3DES, HMAC, SHA and RSA
 * work on the clear bytes, zero the temporary copies, and re-wrap or return the results.
 * initialize() is expected to run after construction and before the other operations: it creates
 * key ids and keys, runs warmUp, and builds the five KeyLifeCycleManager fields, which stay null
 * until then. The RSA cipher and its key length are static, so the key installed by warmUp or
 * initIccKey is shared by every instance and used by buildSignedDynamicApplicationData.
 */
package com.sylatix.mpsdk.mcbp.androidcrypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyLifeCycleManager;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletDataCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.CmsDPublicKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.IccKekEncryptedKey;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.TransportKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * The five interface getters further down return this, so callers that ask for any of the six
 * interfaces get this same object. Concrete subclasses implement the seven keystore primitives
 * declared abstract below, plus wipeSpecificCryptoParameters.
 */
public abstract class McbpCryptoEngine implements
		DatabaseCrypto,
		DatabaseUpgradeCrypto,
		McbpCryptoServices,
		RemoteManagementCrypto,
		TransactionCrypto,
		WalletDataCrypto {

	// Logger Section
	private static LogUtils sLogUtils = LogUtils.getInstance("ANDROID_CRYPTO | " + McbpCryptoEngine.class.getName());

	/**
	 * Direction flag for the software cipher helpers (aes, des, desCbc, des3, aesCtrNoPadding).
	 * Those helpers test only for ENCRYPT, so any other value runs the cipher in decrypt mode.
	 */
	enum Mode {
		ENCRYPT, DECRYPT
	}

	/**
	 * Size of the fixed pool that runs the keystore Callables. When a method submits two unwrap
	 * jobs before waiting on either, up to this many jobs can run at the same time.
	 */
	private final int DEFAULT_NUM_THREADS = 10;
	private final ExecutorService mExecutorService;

	private final int DEFAULT_BLOCK_SIZE = 16;

	// Map used to keep in memory the keys to be used for encryption
	protected Map<String, SecretKey> mKeys;

	// Map used to keep in memory the ciphers to be used for encryption.
	protected Map<String, McbpCryptoEngineCipher> mCiphers;

	// We have at the moment a single cipher available
	private static Cipher rsaCipher = null;
	/**
	 * Modulus length in bytes (bitLength / 8) of the key currently installed in the static
	 * rsaCipher. buildSignedDynamicApplicationData sizes its data range from this value, so it is
	 * meaningful only after initRsaKey has run. It is static, so one instance installing a key
	 * changes it for all instances.
	 */
	private static int rsaCipherKeyLength = 0;

	/**
	 * Name of the private SharedPreferences file. It maps each CUR_ and ALT_ preference key to a
	 * generated key id, so key ids survive process restarts and initialize can find existing keys
	 * again.
	 */
	static final String PREFERENCES_FILE = "SymmetricCryptoKeyIds";

	/**
	 * Provider name for KeyStore.getInstance. With this provider, loading with a null parameter in
	 * the constructor opens the device keystore without a stream or password.
	 */
	protected final String KEYSTORE_PROVIDER = "AndroidKeyStore";

	/**
	 * Opened once in the constructor. generateUniqueKeyId checks candidate ids against its aliases
	 * so that a new id does not clash with an existing entry.
	 */
	protected final KeyStore mKeyStore;

	/**
	 * The same preferences object is passed to every KeyLifeCycleManagerImpl, so the managers and
	 * this engine read and write the same key-id entries.
	 */
	protected final SharedPreferences mSharedPreferences;

	// Key Names
	private final String CUR_DST_DEK_KEY_ID = "CUR_DST_DEK_KEY_ID";
	/**
	 * Like the other CUR_ entries, this is the preference key under which a key id is stored, not
	 * the id itself. The remote KEK helpers resolve it with getKeyId inside each Callable, so
	 * whatever id is stored at execution time is the one used.
	 */
	private final String CUR_RM_KEK_KEY_ID = "CUR_RM_KEK_KEY_ID";
	private final String CUR_L_DEK_KEY_ID = "CUR_L_DEK_KEY_ID";
	private final String CUR_W_DEK_KEY_ID = "CUR_W_DEK_KEY_ID";
	/**
	 * Holds the current storage MAC key id. The one-argument generateMac, and therefore
	 * isMacValid, reads it, while generateMac(byte[], byte[]) takes the id from the caller.
	 */
	private final String CUR_DST_MAC_KEY_ID = "CUR_DST_MAC_KEY_ID";
	// key ids for keys in data storage in case of rollover
	private final String ALT_DST_MAC_KEY_ID = "ALT_DST_MAC_KEY_ID";
	/**
	 * The ALT_ preference keys are only passed to the KeyLifeCycleManagerImpl constructors in
	 * initialize; the shown methods of this class do not read them directly.
	 */
	private final String ALT_DST_DEK_KEY_ID = "ALT_DST_DEK_KEY_ID";
	private final String ALT_RM_KEK_KEY_ID = "ALT_RM_KEK_KEY_ID";
	private final String ALT_L_DEK_KEY_ID = "ALT_L_DEK_KEY_ID";
	private final String ALT_W_DEK_KEY_ID = "ALT_W_DEK_KEY_ID";

	// Key aliases
	protected final String CRYPTO_DST_DEK_KEK = "CRYPTO_DST_DEK_KEK";
	/**
	 * These aliases are the first argument of every abstract primitive and are always paired with
	 * a key id. They are protected, so subclasses see the same names when they map alias and id
	 * onto keystore entries.
	 */
	protected final String CRYPTO_RM_KEK_KEK = "CRYPTO_RM_KEK_KEK";
	protected final String CRYPTO_L_DEK_KEK = "CRYPTO_L_DEK_KEK";
	protected final String CRYPTO_W_DEK_KEK = "CRYPTO_W_DEK_KEK";
	/**
	 * The MAC alias is used with generateMacKey and macData, unlike the four cipher aliases, which
	 * go through generateKey, encryptData and unencryptData.
	 */
	protected final String CRYPTO_DST_MAC_KEK = "CRYPTO_DST_MAC_KEK";

	/**
	 * All five managers are assigned at the end of initialize and stay null before that.
	 * wipeCryptoParameters calls wipeKey on each of them, so it throws NullPointerException if it
	 * runs before initialize has completed.
	 */
	private KeyLifeCycleManager mDatabaseStorageKeyManager;
	private KeyLifeCycleManager mLocalDataEncryptionKeyManager;
	private KeyLifeCycleManager mRemoteManagementKeyEncryptionKeyManager;
	private KeyLifeCycleManager mWalletDataEncryptionKeyManager;

	/**
	 * This is the only manager built with macRolloverHelper, so a rollover of the storage MAC key
	 * creates its new key through generateMacKey instead of generateKey.
	 */
	private KeyLifeCycleManager mDatabaseStorageMacKeyManager;

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public McbpCryptoEngine(Context context) throws GeneralSecurityException, IOException {

		// MODE_PRIVATE limits the file to this app. Because the ids persist, a later initialize
		// can see that the DST DEK id and its key already exist and skip generating new ids.
		mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

		// With the AndroidKeyStore provider, load(null) is the required step to open the store
		// before containsAlias or any key lookup can be used.
		mKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
		mKeyStore.load(null);

		// In-memory caches for subclasses to fill. wipeCryptoParameters replaces mKeys with an
		// empty map; mCiphers is not reset by any method shown here.
		mKeys = new HashMap<String, SecretKey>();
		mCiphers = new HashMap<String, McbpCryptoEngineCipher>();

		// Started here, so encrypt and decrypt jobs can be submitted as soon as the object exists.
		// The keys those jobs need are created only by initialize.
		mExecutorService = Executors.newFixedThreadPool(DEFAULT_NUM_THREADS);


	} // McbpCryptoEngine


	// ...................................................................
	// ...................................................................
	// ...................................................................

	protected void initialize() throws GeneralSecurityException {

		sLogUtils.beginLog("initialize");

		// The DST DEK id acts as the marker for all five keys. If its preference is missing, or
		// getKey finds no key under it, generateKeyIds writes new ids for all five keys at once,
		// including keys that may still exist. The || short-circuits, so getKey is never called
		// with a null id.
		try {
			// generate new key ids if needed before the key generation
			if ((getKeyId(CUR_DST_DEK_KEY_ID) == null) || (getKey(CRYPTO_DST_DEK_KEK, getKeyId(CUR_DST_DEK_KEY_ID)) == null)) {
				// Runs before the generateKey calls below, so each of those calls receives a
				// freshly saved id rather than a null lookup result.
				generateKeyIds();
			}

			// generate the keys
			sLogUtils.debugLog("generating " + CRYPTO_DST_DEK_KEK);
			// generateKey is called on every initialize, whether or not new ids were just written.
			// Whether an existing key under that alias and id is kept or replaced depends on the
			// subclass implementation.
			generateKey(CRYPTO_DST_DEK_KEK, getKeyId(CUR_DST_DEK_KEY_ID));
			sLogUtils.debugLog("generating " + CRYPTO_DST_MAC_KEK);
			// The MAC key goes through generateMacKey, so the subclass can create a key of a
			// different type from the four cipher keys.
			generateMacKey(CRYPTO_DST_MAC_KEK, getKeyId(CUR_DST_MAC_KEY_ID));
			sLogUtils.debugLog("generating " + CRYPTO_RM_KEK_KEK);
			generateKey(CRYPTO_RM_KEK_KEK, getKeyId(CUR_RM_KEK_KEY_ID));
			sLogUtils.debugLog("generating " + CRYPTO_L_DEK_KEK);
			generateKey(CRYPTO_L_DEK_KEK, getKeyId(CUR_L_DEK_KEY_ID));
			sLogUtils.debugLog("generating " + CRYPTO_W_DEK_KEK);
			generateKey(CRYPTO_W_DEK_KEK, getKeyId(CUR_W_DEK_KEY_ID));

			// Warm-up encryption/decryption/mac
			warmUp();

			// warmUp, just above, runs only after all five keys exist because it encrypts and MACs
			// with each of them. If it throws, initialize exits before any manager field is
			// assigned. This adapter gives each KeyLifeCycleManagerImpl access to the private id
			// generator and the abstract primitives without exposing them publicly.
			RolloverHelper rolloverHelper = new RolloverHelper() {

				@Override
				public String createUniqueKeyId() {
					// generateUniqueKeyId returns null when the keystore raises KeyStoreException,
					// so a manager creating a key during rollover can receive a null id.
					return generateUniqueKeyId();
				}

				@Override
				public void createKey(String keystoreAlias, String keyId) throws GeneralSecurityException {
					generateKey(keystoreAlias, keyId);
				}

				@Override
				public byte[] encryptData(String keystoreAlias, String keyIdPreferenceKey, byte[] dataToEncrypt) throws GeneralSecurityException {
					// The call is qualified with McbpCryptoEngine.this because this anonymous
					// class declares its own encryptData; an unqualified call would call itself
					// recursively instead of the engine's abstract primitive.
					return McbpCryptoEngine.this.encryptData(keystoreAlias, keyIdPreferenceKey, dataToEncrypt);
				}

				@Override
				public byte[] decryptData(String keystoreAlias, String keyIdPreferenceKey, byte[] encryptedData) throws GeneralSecurityException {
					// decryptData maps onto unencryptData with the alias and id supplied by the
					// manager, so a manager can decrypt under the previous key and re-encrypt
					// under a new one.
					return unencryptData(keystoreAlias, keyIdPreferenceKey, encryptedData);
				}

				@Override
				public void removeKey(String keyId) throws KeyStoreException {
					// removeKey receives only a key id, with no alias, and passes it straight to
					// deleteKey.
					deleteKey(keyId);
				}
			};

			// Differs from rolloverHelper only in createKey. Its encrypt and decrypt methods still
			// go to the cipher primitives encryptData and unencryptData.
			RolloverHelper macRolloverHelper = new RolloverHelper() {

				@Override
				public String createUniqueKeyId() {
					return generateUniqueKeyId();
				}

				@Override
				public void createKey(String keystoreAlias, String keyId) throws GeneralSecurityException {
					// This is the single difference from rolloverHelper: new MAC keys are created
					// through generateMacKey.
					generateMacKey(keystoreAlias, keyId);
				}

				@Override
				public byte[] encryptData(String keystoreAlias, String keyIdPreferenceKey, byte[] dataToEncrypt) throws GeneralSecurityException {
					return McbpCryptoEngine.this.encryptData(keystoreAlias, keyIdPreferenceKey, dataToEncrypt);
				}

				@Override
				public byte[] decryptData(String keystoreAlias, String keyIdPreferenceKey, byte[] encryptedData) throws GeneralSecurityException {
					return unencryptData(keystoreAlias, keyIdPreferenceKey, encryptedData);
				}

				@Override
				public void removeKey(String keyId) throws KeyStoreException {
					deleteKey(keyId);
				}
			};

			// Setup specific key managers
			sLogUtils.debugLog("generating " + "DatabaseStorageKeyManager");
			// Each manager receives the shared preferences, a helper, the preference key of its
			// current id, its keystore alias and the preference key of its alternate id. Four
			// managers share rolloverHelper; only the MAC manager uses macRolloverHelper.
			mDatabaseStorageKeyManager = new KeyLifeCycleManagerImpl(mSharedPreferences, rolloverHelper,
					CUR_DST_DEK_KEY_ID, CRYPTO_DST_DEK_KEK, ALT_DST_DEK_KEY_ID);

			sLogUtils.debugLog("generating " + "DatabaseStorageMacKeyManager");
			// Pairs the MAC alias with the MAC id preferences, so the rollover of this key stays
			// separate from the storage DEK manager above, even though both serve stored data.
			mDatabaseStorageMacKeyManager = new KeyLifeCycleManagerImpl(mSharedPreferences, macRolloverHelper,
					CUR_DST_MAC_KEY_ID, CRYPTO_DST_MAC_KEK, ALT_DST_MAC_KEY_ID);

			sLogUtils.debugLog("generating " + "RemoteManagementKeyEncryptionKeyManager");
			mRemoteManagementKeyEncryptionKeyManager = new KeyLifeCycleManagerImpl(mSharedPreferences, rolloverHelper,
					CUR_RM_KEK_KEY_ID, CRYPTO_RM_KEK_KEK, ALT_RM_KEK_KEY_ID);

			sLogUtils.debugLog("generating " + "LocalDataEncryptionKeyManager");
			mLocalDataEncryptionKeyManager = new KeyLifeCycleManagerImpl(mSharedPreferences, rolloverHelper,
					CUR_L_DEK_KEY_ID, CRYPTO_L_DEK_KEK, ALT_L_DEK_KEY_ID);

			sLogUtils.debugLog("generating " + "WalletDataEncryptionKeyManager");
			mWalletDataEncryptionKeyManager = new KeyLifeCycleManagerImpl(mSharedPreferences, rolloverHelper,
					CUR_W_DEK_KEY_ID, CRYPTO_W_DEK_KEK, ALT_W_DEK_KEY_ID);

		} catch (NoSuchAlgorithmException
				| NoSuchPaddingException
				| InvalidKeyException
				| IllegalBlockSizeException
				| BadPaddingException
				| NoSuchProviderException
				| InvalidAlgorithmParameterException
				| UnrecoverableKeyException
				| KeyStoreException e) {
			// Only the listed checked types are wrapped here, and the original is kept as the
			// cause. A plain GeneralSecurityException, such as the one warmUp throws, passes
			// through this catch unchanged.
			throw new GeneralSecurityException(e);
		} finally {
			sLogUtils.endLog("initialize");
		}

	} // initialize

	// ...................................................................
	// ...................................................................
	// ...................................................................

	private void warmUp() throws GeneralSecurityException {

		sLogUtils.beginLog("warmUp");

		try {
			// A fixed input used to push every key through a full encrypt and decrypt cycle, and
			// to drive one MAC computation, while initialize runs. No result derived from it is
			// kept.
			ByteArray TEST_DATA = ByteArray.of("112233445566778899");

			// Drives the keystore MAC key once through macData, using the current MAC id.
			generateMac(TEST_DATA.getBytes());

			byte[] result;
			// Each encryption is awaited with get(), but the matching decryption Futures are only
			// submitted and left to finish on the pool. warmUp does not wait for them.
			result = encryptUsingDataStorageDekKey(TEST_DATA.getBytes()).get();
			unencryptUsingDataStorageDekKey(new DstDekEncryptedData(result));

			result = encryptUsingLocalDekKey(TEST_DATA.getBytes()).get();
			unencryptUsingLocalDekKey(new LocalDekEncryptedData(result));

			result = encryptUsingWalletDekKey(TEST_DATA.getBytes()).get();
			unencryptUsingWalletDekKey(new WalletDekEncryptedData(result));

			result = encryptUsingRemoteKekKey(TEST_DATA.getBytes()).get();
			unencryptUsingRemoteKekKey(new RMKekEncryptedData(result));

			byte[] mac;

			// Exercises the software transaction path with random inputs: a 16-byte two-key 3DES
			// key and an 80-byte stream. mac pads the stream to ceil(81 / 8) * 8 = 88 bytes and
			// returns 8 bytes, and des3 then encrypts those 8 bytes.
			byte[] mobileSessionKey = getRandom(16);
			byte[] macStream = getRandom(10 * 8);
			// Failures in this block and in the next two print a stack trace and return normally,
			// so initialize still succeeds when only the software MAC, the RSA key build or the
			// RSA operation fails.
			try {
				mac = mac(macStream, mobileSessionKey);
				mac = des3(mac, mobileSessionKey, Mode.ENCRYPT);
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
				return;
			}

			// Rsa sign
			int dynamicApplicationDataSize;
			try {

				// Fixed CRT components built into the code. initRsaKey derives n, e and d from
				// them and installs the key in the static rsaCipher. That cipher stays in place,
				// for every instance, until initIccKey installs another key.
				BigInteger P = new BigInteger("CDCF9FDA4FC8BDBE4F641A39CD858BF0C64C80CC2055C041FF32B53E6BD8DC51B3AFB13BF0D5E5DAB7537C63A84D3C19", 16);
				BigInteger Q = new BigInteger("C89EB6CFA22566083268CE3F975850E0F3695FF199791A27394EB8E9137619C6DA65056F4D9BA4D733ACED9108F48443", 16);
				BigInteger Dp = new BigInteger("8935153C35307E7EDF98117BDE5907F5D98855DD6AE3D58154CC78D447E5E83677CA7627F5E3EE91CF8CFD97C588D2BB", 16);
				BigInteger Dq = new BigInteger("85BF248A6C18EEB0219B342A64E58B40A2463FF66650BC1A26347B460CF966849198AE4A33BD188F77C89E60B0A302D7", 16);
				BigInteger U = new BigInteger("BDFF1436301672F1B29C3EC7A4C6C4A5F54058A5925393BEAFB1EAA83050BBF27EC745ACBF2BA0B10FBE89E99B057725", 16);

				// The return value is the modulus length in bytes, which sizes the zero block
				// encrypted below.
				dynamicApplicationDataSize = initRsaKey(U, P, Q, Dp, Dq);

			} catch (GeneralSecurityException e) {
				e.printStackTrace();
				return;
			}

			byte[] bytesToSign;
			try {
				bytesToSign = new byte[dynamicApplicationDataSize];
				// A zero block of exactly modulus length goes through the same raw RSA doFinal
				// call that buildSignedDynamicApplicationData uses. The output has the same
				// length.
				bytesToSign = rsaCipher.doFinal(bytesToSign);
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
				return;
			}

			// Concatenates the 8-byte MAC and the RSA output, then runs SHA-1 over the result,
			// covering the same primitives that transaction signing uses. Printing one digest byte
			// gives the chain a visible output.
			byte[] dynamicAppData = new byte[bytesToSign.length + mac.length];
			System.arraycopy(mac, 0, dynamicAppData, 0, mac.length);
			System.arraycopy(bytesToSign, 0, dynamicAppData, mac.length, bytesToSign.length);

			final byte[] hash = sha1(dynamicAppData);
			System.out.println("Crypto library warmed up: " + hash[0]);

		} catch (Exception ex) {
			// Any other failure, including ExecutionException from a Future, becomes a
			// GeneralSecurityException built from toString() alone, so the original exception is
			// not attached as a cause.
			throw new GeneralSecurityException(ex.toString());
		} finally {
			sLogUtils.endLog("warmUp");
		}

	} // warmUp

	// ...................................................................
	// ...................................................................
	// ...................................................................

	abstract void generateKey(String keystoreAlias, String keyId) throws GeneralSecurityException;

	/**
	 * Creates the MAC key for an alias and id pair. initialize calls it once per run, and the MAC
	 * manager calls it through macRolloverHelper during rollover.
	 */
	abstract void generateMacKey(String keystoreAlias, String keyId) throws GeneralSecurityException;

	/**
	 * initialize treats a null return as "key missing", which triggers generation of new ids for
	 * all five keys.
	 */
	abstract SecretKey getKey(String alias, String keyAlias) throws GeneralSecurityException;

	/**
	 * Receives only the id. Both rollover helpers call it through removeKey.
	 */
	abstract void deleteKey(String keyId) throws KeyStoreException;

	/**
	 * Computes a MAC with the keystore key identified by alias and id. Both generateMac overloads
	 * delegate here with the MAC alias.
	 */
	abstract byte[] macData(String keystoreAlias, String keyId, byte[] dataToMac) throws GeneralSecurityException;

	/**
	 * Every caller in this class passes the resolved key id (the result of getKeyId) or a
	 * caller-supplied id as the second argument, not a CUR_ preference key.
	 */
	abstract byte[] unencryptData(String keystoreAlias, String keyIdPreferenceKey, byte[] encryptedData) throws GeneralSecurityException;

	/**
	 * Output from this method is what the wrapper types hold, and the matching unencryptData call
	 * with the same alias and id is expected to reverse it.
	 */
	abstract byte[] encryptData(String keystoreAlias, String keyIdPreferenceKey, byte[] dataToEncrypt) throws GeneralSecurityException;

	// ...................................................................
	// ...................................................................
	// ...................................................................

	abstract boolean wipeSpecificCryptoParameters();

	// ...................................................................
	// ...................................................................
	// ...................................................................

	private void generateKeyIds() throws NoSuchAlgorithmException {
		// Writes a new id into each of the five CUR_ preferences. ALT_ entries are left untouched,
		// and any previous CUR_ ids are overwritten, so keys created under them can no longer be
		// reached through these preferences.
		sLogUtils.beginLog("generateKeyIds");

		// generate only the current key IDs
		saveKeyId(CUR_DST_DEK_KEY_ID, generateUniqueKeyId());
		saveKeyId(CUR_L_DEK_KEY_ID, generateUniqueKeyId());
		saveKeyId(CUR_RM_KEK_KEY_ID, generateUniqueKeyId());
		saveKeyId(CUR_W_DEK_KEY_ID, generateUniqueKeyId());
		saveKeyId(CUR_DST_MAC_KEY_ID, generateUniqueKeyId());

		sLogUtils.endLog("generateKeyIds");
	}

	/**
	 * Stores a key id under a preference key. It is protected so subclasses can persist ids
	 * through the same preferences file.
	 */
	@SuppressLint("CommitPrefEdits")
	protected void saveKeyId(String keyType, String keyId) {

		sLogUtils.beginLog("saveKeyId");
		sLogUtils.debugLog("keyType= " + keyType);
		sLogUtils.debugLog("keyId= " + keyId);

		// commit() writes synchronously, so the id is on disk before initialize generates the key
		// for it; apply() would write in the background. The boolean that commit returns is
		// ignored.
		mSharedPreferences.edit().putString(keyType, keyId).commit();

		sLogUtils.endLog("saveKeyId");
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	private String getKeyId(String keyId) {
		// The argument is a preference key such as CUR_L_DEK_KEY_ID. The method returns the stored
		// id, or null when nothing is stored, which is how initialize detects a first run.
		return mSharedPreferences.getString(keyId, null);
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	private String generateUniqueKeyId() {
		// Returns null when the keystore throws KeyStoreException, after logging it. Callers such
		// as generateKeyIds then save null as the id.
		sLogUtils.beginLog("generateUniqueKeyId");
		try {
			String possibleAlias;
			do {
				// Each pass draws a fresh random id, so finding an existing alias only causes
				// another draw. In practice the loop ends after the first pass.
				possibleAlias = generateKeyId();
			} while (mKeyStore.containsAlias(possibleAlias));
			sLogUtils.debugLog("generated alias= " + possibleAlias);
			return possibleAlias;
		} catch (KeyStoreException e) {
			sLogUtils.errorLog("KeyStoreException " + e.getMessage());
		} finally {
			sLogUtils.endLog("generateUniqueKeyId");
		}
		return null;
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	protected String generateKeyId() {

		sLogUtils.beginLog("generateKeyId");
		try {
			// A new SHA1PRNG instance draws one int. Its decimal text, for example "-1234", is
			// what gets hashed, so there are at most 2^32 distinct ids.
			String randomNum = Integer.toString(SecureRandom.getInstance("SHA1PRNG").nextInt());
			sLogUtils.debugLog("randomNum= " + randomNum);
			final byte[] hashedRandomNumber = MessageDigest.getInstance("SHA-256").digest(randomNum.getBytes());
			// Hex.encodeHex produces lowercase characters, so every id is the 64-character
			// lowercase hex form of a 32-byte SHA-256 digest.
			String keyId = new String(Hex.encodeHex(hashedRandomNumber));
			sLogUtils.debugLog("generated KeyId= " + keyId);
			return keyId;
		} catch (NoSuchAlgorithmException ex) {
			sLogUtils.errorLog("NoSuchAlgorithmException " + ex.getMessage());
		} finally {
			sLogUtils.endLog("generateKeyId");
		}
		// Reached only when SHA1PRNG or SHA-256 is unavailable. The null id then flows into
		// saveKeyId or containsAlias.
		return null;

	} // generateKeyId

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public KeyLifeCycleManager getDatabaseStorageKeyManager() {
		// This getter and the other three manager getters below return null until initialize has
		// assigned the fields.
		return mDatabaseStorageKeyManager;
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public KeyLifeCycleManager getLocalDataEncryptionKeyManager() {
		return mLocalDataEncryptionKeyManager;
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public KeyLifeCycleManager getRemoteManagementKeyEncryptionKeyManager() {
		return mRemoteManagementKeyEncryptionKeyManager;
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public KeyLifeCycleManager getWalletDataEncryptionKeyManager() {
		return mWalletDataEncryptionKeyManager;
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public DatabaseCrypto getDatabaseCrypto() {
		// The engine implements each interface itself, so this getter and the four like it return
		// the same object.
		return this;
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public DatabaseUpgradeCrypto getDatabaseUpgradeCrypto() {
		return this;
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public WalletDataCrypto getWalletDataCrypto() {
		return this;
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public RemoteManagementCrypto getRemoteManagementCrypto() {
		return this;
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public TransactionCrypto getTransactionCrypto() {
		return this;
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public boolean wipeCryptoParameters() {

		sLogUtils.beginLog("wipeCryptoParameters");

		// Replacing the map drops every cached SecretKey reference held in mKeys. mCiphers is left
		// as it is.
		mKeys = new HashMap<String, SecretKey>();

		// result starts true and each wipe is combined with &=. The &= operator does not
		// short-circuit, so every manager's wipeKey and the subclass hook still run after an
		// earlier one reports false. The method returns true only if all six report true.
		boolean result = true;

		// Generic key wipe
		result &= mDatabaseStorageKeyManager.wipeKey();
		sLogUtils.debugLog("Wipe DatabaseStorageKeyManager= " + result);

		result &= mLocalDataEncryptionKeyManager.wipeKey();
		sLogUtils.debugLog("Wipe LocalDataEncryptionKeyManager= " + result);

		result &= mRemoteManagementKeyEncryptionKeyManager.wipeKey();
		sLogUtils.debugLog("Wipe RemoteManagementKeyEncryptionKeyManager= " + result);
		result &= mWalletDataEncryptionKeyManager.wipeKey();
		sLogUtils.debugLog("Wipe WalletDataEncryptionKeyManager= " + result);
		result &= mDatabaseStorageMacKeyManager.wipeKey();
		sLogUtils.debugLog("Wipe DatabaseStorageMacKeyManager= " + result);


		// specific engine parameters
		result &= wipeSpecificCryptoParameters();
		sLogUtils.debugLog("Wipe specific engine parameters= " + result);

		sLogUtils.endLog("wipeCryptoParameters");

		// True only when all five managers and the subclass hook succeeded.
		return result;

	} // wipeCryptoParameters

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public DstDekEncryptedData encryptDataForStorage(byte[] dataToBeEncrypted) throws GeneralSecurityException {

		sLogUtils.beginLog("encryptDataForStorage");

		try {
			// Blocks on the DST DEK Future. Any failure, including an interrupted wait or a null
			// input reaching the Callable, is rethrown as GeneralSecurityException carrying only
			// its message text.
			byte[] result = encryptUsingDataStorageDekKey(dataToBeEncrypted).get();

			return new DstDekEncryptedData(result);

		} catch (Exception ex) {
			throw new GeneralSecurityException(ex.toString());

		} finally {
			sLogUtils.endLog("encryptDataForStorage");
		}

	} // encryptDataForStorage

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public byte[] unencryptStoredDataForUse(DstDekEncryptedData encryptedData) throws GeneralSecurityException {

		sLogUtils.beginLog("unencryptStoredDataForUse");

		try {
			sLogUtils.debugLog("dataToBeDecrypted= " + Utils.fromByteArrayToHexString(encryptedData.getEncryptedData()));

			// Decrypts with whichever DST DEK id is stored at execution time. A null encryptedData
			// fails on the log line above and is converted by the catch below.
			return unencryptUsingDataStorageDekKey(encryptedData).get();

		} catch (Exception ex) {
			throw new GeneralSecurityException(ex.toString());
		} finally {
			sLogUtils.endLog("unencryptStoredDataForUse");
		}

	} // unencryptStoredDataForUse

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public WalletDekEncryptedData encryptWalletData(byte[] dataToBeEncrypted) {

		sLogUtils.beginLog("encryptWalletData");

		try {
			// Unlike the storage methods, this overload does not throw: any failure is logged and
			// the method returns null, so callers must check the result.
			byte[] result = encryptUsingWalletDekKey(dataToBeEncrypted).get();

			return new WalletDekEncryptedData(result);

		} catch (Exception e) {
			e.printStackTrace();
			sLogUtils.errorLog(e, "crypto error in encryptDataUsingLocalDekKey");
		} finally {
			sLogUtils.endLog("encryptWalletData");
		}

		return null;

	} // encryptWalletData

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public WalletDekEncryptedData encryptWalletData(byte[] walletDataKeyId, byte[] dataToBeEncrypted) {

		sLogUtils.beginLog("encryptWalletData");

		try {
			sLogUtils.debugLog("walletDataKeyId= " + Utils.fromByteArrayToHexString(walletDataKeyId));

			// Bypasses the executor and the CUR_W_DEK preference. The caller's id bytes become a
			// String in the platform default charset and go straight to encryptData under the
			// wallet alias, so data can be encrypted under a key other than the current one.
			// Failures return null.
			byte[] result = encryptData(CRYPTO_W_DEK_KEK, new String(walletDataKeyId), dataToBeEncrypted);
			return new WalletDekEncryptedData(result);

		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			sLogUtils.errorLog(e, "crypto error in encryptDataUsingLocalDekKey");
		} finally {
			sLogUtils.endLog("encryptWalletData");
		}

		return null;

	} // encryptWalletData

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public LocalDekEncryptedData encryptDataUsingLocalDekKey(byte[] dataToBeEncrypted) throws GeneralSecurityException {

		sLogUtils.beginLog("encryptDataUsingLocalDekKey");

		try {
			// Only GeneralSecurityException, InterruptedException and ExecutionException are
			// caught and rewrapped; runtime exceptions thrown on this thread propagate unchanged.
			final byte[] encryptedDataWithLdek = encryptUsingLocalDekKey(dataToBeEncrypted).get();

			return new LocalDekEncryptedData(encryptedDataWithLdek);

		} catch (GeneralSecurityException | InterruptedException | ExecutionException e) {
			sLogUtils.errorLog(e, "crypto error in encryptDataUsingLocalDekKey");
			throw new GeneralSecurityException(e.toString());
		} finally {
			sLogUtils.endLog("encryptDataUsingLocalDekKey");
		}

	} // encryptDataUsingLocalDekKey

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public RMKekEncryptedData encryptDataUsingRemoteKekKey(byte[] dataToBeEncrypted) throws GeneralSecurityException {

		sLogUtils.beginLog("encryptDataUsingRemoteKekKey");

		try {
			// Same pattern as the local DEK method above, with the remote-management KEK.
			final byte[] encryptUsingRemoteKekKey = encryptUsingRemoteKekKey(dataToBeEncrypted).get();

			return new RMKekEncryptedData(encryptUsingRemoteKekKey);

		} catch (GeneralSecurityException | InterruptedException | ExecutionException e) {
			sLogUtils.errorLog(e, "crypto error in encryptDataUsingRemoteKekKey");
			throw new GeneralSecurityException(e.toString());
		} finally {
			sLogUtils.endLog("encryptDataUsingRemoteKekKey");
		}

	} // encryptDataUsingRemoteKekKey

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public RMKekEncryptedData generateEncryptedRgk() throws GeneralSecurityException {

		sLogUtils.beginLog("generateEncryptedRgk");

		// Creates a 16-byte random key and returns it only in wrapped form. The clear copy lives
		// only inside this call.
		try {
			// Create a random generated key
			byte[] unencryptedRGK = getRandomByteArray(16);

			// and crypto encrypt it
			byte[] encryptedRGK = encryptUsingRemoteKekKey(unencryptedRGK).get();
			sLogUtils.debugLog("encryptedRGK= " + Utils.fromByteArrayToHexString(encryptedRGK));

			// The zeroing must come after get(). The Callable holds a reference to this same
			// array, so clearing it before the job ran would encrypt zeros instead of the key.
			clearByteArray(unencryptedRGK);

			return new RMKekEncryptedData(encryptedRGK);

		} catch (Exception ex) {
			throw new GeneralSecurityException(ex.toString());
		} finally {
			sLogUtils.endLog("generateEncryptedRgk");
		}

	} // generateEncryptedRgk

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public CmsDPublicKeyEncryptedData createSignedRgk(RMKekEncryptedData encryptedRgk, byte[] cmsdPublicKey) throws GeneralSecurityException {

		sLogUtils.beginLog("createSignedRgk");

		try {
			sLogUtils.debugLog("cmsdPublicKey= " + Utils.fromByteArrayToHexString(cmsdPublicKey));
			sLogUtils.debugLog("encryptedRgk= " + Utils.fromByteArrayToHexString(encryptedRgk.getEncryptedData()));

			// The stored RGK is unwrapped from the RM KEK. encryptRandomGeneratedKey then encrypts
			// it for the caller's RSA public key, and the clear copy is zeroed only after that
			// call returns.
			final byte[] unencryptedRGK = unencryptUsingRemoteKekKey(encryptedRgk).get();

			// encrypt the random generated key using cmsd public key
			byte[] signedRGK = encryptRandomGeneratedKey(unencryptedRGK, cmsdPublicKey);
			// The encrypted key's length equals the RSA modulus length of the supplied public key.
			sLogUtils.debugLog("signedRGK= " + Utils.fromByteArrayToHexString(signedRGK));

			clearByteArray(unencryptedRGK);

			return new CmsDPublicKeyEncryptedData(signedRGK);

		} catch (Exception e) {
			e.printStackTrace();
			sLogUtils.errorLog(e, "crypto error in createSignedRgk");
			throw new GeneralSecurityException(e.toString());
		} finally {
			sLogUtils.endLog("createSignedRgk");
		}

	} // createSignedRgk

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public RMKekEncryptedData exchangeRgkForRmKek(RMKekEncryptedData encryptedRgk, RgkEncryptedData rgkEncryptedData) throws GeneralSecurityException {

		sLogUtils.beginLog("exchangeRgkForRmKek");

		try {
			final byte[] unencryptedData;

			sLogUtils.debugLog("encryptedRgk= " + Utils.fromByteArrayToHexString(encryptedRgk.getEncryptedData()));

			// The RGK from the RM KEK decrypts the server data with AES-ECB and no padding
			// removal, so that data must be a multiple of 16 bytes. The clear result is then
			// wrapped under the RM KEK.
			final byte[] unencryptedRGK = unencryptUsingRemoteKekKey(encryptedRgk).get();

			// internally decrypt the rgkEncryptedData
			unencryptedData = aesEcb(rgkEncryptedData.getEncryptedData(), unencryptedRGK, Mode.DECRYPT);

			// encrypt and pass the decrypted data
			byte[] rmKekEncryptedData = encryptUsingRemoteKekKey(unencryptedData).get();
			// Both clear arrays are zeroed below, after get() has returned the wrapped result,
			// because the encryption Callable reads unencryptedData by reference.
			sLogUtils.debugLog("rmKekEncryptedData= " + Utils.fromByteArrayToHexString(rmKekEncryptedData));

			clearByteArray(unencryptedRGK);
			clearByteArray(unencryptedData);

			return new RMKekEncryptedData(rmKekEncryptedData);

		} catch (Exception e) {
			e.printStackTrace();
			sLogUtils.errorLog(e, "crypto error in exchangeRgkForRmKek");
			throw new GeneralSecurityException(e.toString());
		} finally {
			sLogUtils.endLog("exchangeRgkForRmKek");
		}

	} // exchangeRgkForRmKek

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public byte[] decryptPushedRemoteData(RMKekEncryptedData encryptedTransportKey,
									   RMKekEncryptedData encryptedMacKey,
									   byte[] encryptedPushedRemoteData) throws GeneralSecurityException {

		sLogUtils.beginLog("decryptPushedRemoteData");

		try {
			sLogUtils.debugLog("encryptedTransportKey= " + Utils.fromByteArrayToHexString(encryptedTransportKey.getEncryptedData()));
			// The log line calls get(), so this thread waits for the transport key to be unwrapped
			// before it submits the MAC-key job.
			Future<byte[]> unencryptedTransportKey = unencryptUsingRemoteKekKey(encryptedTransportKey);
			sLogUtils.debugLog("unencryptedTransportKey length= " + unencryptedTransportKey.get().length);

			sLogUtils.debugLog("encryptedMacKey= " + Utils.fromByteArrayToHexString(encryptedMacKey.getEncryptedData()));
			Future<byte[]> unencryptedMacKey = unencryptUsingRemoteKekKey(encryptedMacKey);
			sLogUtils.debugLog("unencryptedMacKey length= " + unencryptedMacKey.get().length);


			// The message is the ciphertext followed by an 8-byte MAC, and the ciphertext must be
			// longer than 16 bytes. For example, a 40-byte message splits into 32 bytes of
			// ciphertext and an 8-byte MAC, while a 24-byte message is rejected.
			int encryptedDataLength = encryptedPushedRemoteData.length - 8;
			if (encryptedDataLength <= 16) {
				throw new GeneralSecurityException("Invalid responseData message");
			}

			byte[] encryptedData = new byte[encryptedDataLength];
			byte[] receivedMac = new byte[8];
			// Copies the ciphertext and the trailing MAC into separate arrays. The MAC is computed
			// over the ciphertext only.
			System.arraycopy(encryptedPushedRemoteData, 0, encryptedData, 0, encryptedDataLength);
			sLogUtils.debugLog("encryptedPushedRemoteData without mac= " + Utils.fromByteArrayToHexString(encryptedData));
			System.arraycopy(encryptedPushedRemoteData, encryptedDataLength, receivedMac, 0, 8);
			sLogUtils.debugLog("receivedMac= " + Utils.fromByteArrayToHexString(receivedMac));


			// Here the unwrapped MAC key is used directly, unlike the service-response path, which
			// first derives session keys from a session code.
			byte[] calculatedMac = aesCbcMac(encryptedData, unencryptedMacKey.get());
			sLogUtils.debugLog("calculatedMac= " + Utils.fromByteArrayToHexString(calculatedMac));

			// Decryption happens only after the 8-byte MACs match, so a failed MAC check stops
			// processing before any ciphertext is decrypted.
			if (!(Arrays.equals(receivedMac, calculatedMac))) {
				throw new GeneralSecurityException("Calculated MAC does not match the received one");
			}

			// AES-CBC with a zero IV, followed by removal of the ISO 7816 padding. The clear
			// result is returned to the caller, who owns it from then on.
			byte[] unencryptedPushedData = aesCbcWithPadding(encryptedData, unencryptedTransportKey.get(), Mode.DECRYPT);
			sLogUtils.debugLog("unencryptedPushedData length= " + unencryptedPushedData.length);

			clearByteArray(calculatedMac);

			return unencryptedPushedData;
		} catch (Exception ex) {
			throw new GeneralSecurityException(ex.toString());
		} finally {
			sLogUtils.endLog("decryptPushedRemoteData");
		}

	}


	// ...................................................................
	// ...................................................................
	// ...................................................................

	public byte[] calculateAuthenticationCode(SessionData sessionData,
											  byte[] mobileKeySetId,
											  WalletIdentificationDataProvider walletIdentificationDataProvider) throws GeneralSecurityException {

		sLogUtils.beginLog("calculateAuthenticationCode");

		sLogUtils.debugLog("sessionCode= " + Utils.fromByteArrayToHexString(sessionData.getSessionCode()));
		sLogUtils.debugLog("mobileKeySetId= " + Utils.fromByteArrayToHexString(mobileKeySetId));
		sLogUtils.debugLog("paymentAppInstanceId= " + Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getPaymentAppInstanceId()));
		sLogUtils.debugLog("paymentAppProviderId= " + Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getPaymentAppProviderId()));
		sLogUtils.debugLog("encryptedDeviceFingerPrint= " + Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getEncryptedDeviceFingerPrint().getEncryptedData()));
		// The device fingerprint is unwrapped with the current wallet DEK before the three inputs
		// are concatenated.
		try {
			// generating authentication code
			// sha256( { mobileKeySetId || sessionCode || unprotectedDeviceFingerprint } ) -> authenticationCode
			byte[] unencryptedDeviceFingerPrint = unencryptUsingWalletDekKey(walletIdentificationDataProvider.getEncryptedDeviceFingerPrint()).get();
			sLogUtils.debugLog("unencryptedDeviceFingerPrint length= " + unencryptedDeviceFingerPrint.length);

			// Builds mobileKeySetId || sessionCode || fingerprint, with start moving past each
			// part. For example, inputs of 8, 16 and 32 bytes fill a 56-byte buffer at offsets 0,
			// 8 and 24, and SHA-256 turns it into a 32-byte code.
			byte[] dataToHash = new byte[mobileKeySetId.length + sessionData.getSessionCode().length
					+ unencryptedDeviceFingerPrint.length];
			int start = 0;
			System.arraycopy(mobileKeySetId, 0, dataToHash, start, mobileKeySetId.length);
			start += mobileKeySetId.length;
			System.arraycopy(sessionData.getSessionCode(), 0, dataToHash, start, sessionData.getSessionCode().length);
			start += sessionData.getSessionCode().length;
			System.arraycopy(unencryptedDeviceFingerPrint, 0, dataToHash, start, unencryptedDeviceFingerPrint.length);
			byte[] authenticationCode = sha256(dataToHash);
			sLogUtils.debugLog("authenticationCode= " + Utils.fromByteArrayToHexString(authenticationCode));

			// Zeroes the concatenated input and the clear fingerprint. The returned 32-byte code
			// is not cleared.
			clearByteArray(dataToHash);
			clearByteArray(unencryptedDeviceFingerPrint);

			return authenticationCode;

		} catch (Exception ex) {
			throw new GeneralSecurityException(ex.toString());
		} finally {
			sLogUtils.endLog("calculateAuthenticationCode");
		}

	} // calculateAuthenticationCode

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public LocalDekEncryptedData exchangeIccKekForLocalDek(DekEncryptedData dekEncryptedIccKek,
														RMKekEncryptedData remoteManagementKekEncryptedDekKey,
														IccKekEncryptedKey iccKeyEncryptedData) throws GeneralSecurityException {

		sLogUtils.beginLog("exchangeIccKekForLocalDek");

		sLogUtils.debugLog("dekEncryptedIccKek= " + Utils.fromByteArrayToHexString(dekEncryptedIccKek.getEncryptedData()));
		sLogUtils.debugLog("remoteManagementKekEncryptedDekKey= " + Utils.fromByteArrayToHexString(remoteManagementKekEncryptedDekKey.getEncryptedData()));
		sLogUtils.debugLog("iccKeyEncryptedData Dp= " + Utils.fromByteArrayToHexString(iccKeyEncryptedData.getDp().getEncryptedData()));
		sLogUtils.debugLog("iccKeyEncryptedData Dq= " + Utils.fromByteArrayToHexString(iccKeyEncryptedData.getDq().getEncryptedData()));
		sLogUtils.debugLog("iccKeyEncryptedData P= " + Utils.fromByteArrayToHexString(iccKeyEncryptedData.getP().getEncryptedData()));
		sLogUtils.debugLog("iccKeyEncryptedData Q= " + Utils.fromByteArrayToHexString(iccKeyEncryptedData.getQ().getEncryptedData()));
		sLogUtils.debugLog("iccKeyEncryptedData U= " + Utils.fromByteArrayToHexString(iccKeyEncryptedData.getU().getEncryptedData()));
		try {
			// retrieve DEK
			byte[] unencryptedDekKey = unencryptUsingRemoteKekKey(remoteManagementKekEncryptedDekKey).get();

			// Unwrapping is a chain: the RM KEK yields the DEK, the DEK decrypts the ICC KEK with
			// AES-ECB and ISO 7816 padding removal, and the ICC KEK then decrypts each CRT part
			// the same way.
			byte[] unencryptedIccKek = decryptWithPadding(dekEncryptedIccKek.getEncryptedData(), unencryptedDekKey);

			// concatenate the decrypted crt components and encrypt them all using local dek
			// localDek( u || p || q || dp || dq )
			ByteArray concatenatedUnEncryptedData = ByteArray.of(decryptWithPadding(iccKeyEncryptedData.getU().getEncryptedData(), unencryptedIccKek));
			concatenatedUnEncryptedData.append(ByteArray.of(decryptWithPadding(iccKeyEncryptedData.getP().getEncryptedData(), unencryptedIccKek)));
			concatenatedUnEncryptedData.append(ByteArray.of(decryptWithPadding(iccKeyEncryptedData.getQ().getEncryptedData(), unencryptedIccKek)));
			concatenatedUnEncryptedData.append(ByteArray.of(decryptWithPadding(iccKeyEncryptedData.getDp().getEncryptedData(), unencryptedIccKek)));
			concatenatedUnEncryptedData.append(ByteArray.of(decryptWithPadding(iccKeyEncryptedData.getDq().getEncryptedData(), unencryptedIccKek)));

			// The assembled blob is wrapped with the current local DEK. This is the form that
			// initIccKey later takes as input.
			byte[] encryptedData = encryptUsingLocalDekKey(concatenatedUnEncryptedData.getBytes()).get();
			sLogUtils.debugLog("concatenated encrypted Icc kek Using Local Dek = " + Utils.fromByteArrayToHexString(encryptedData));

			clearByteArray(concatenatedUnEncryptedData.getBytes());
			clearByteArray(unencryptedDekKey);
			clearByteArray(unencryptedIccKek);

			return new LocalDekEncryptedData(encryptedData);

		} catch (Exception ex) {
			throw new GeneralSecurityException(ex.toString());
		} finally {
			sLogUtils.endLog("exchangeIccKekForLocalDek");
		}

	} // exchangeIccKekForLocalDek

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public LocalDekEncryptedData exchangeDekForLocalDek(DekEncryptedData dekEncryptedData, RMKekEncryptedData encryptedDekKey) throws GeneralSecurityException {

		sLogUtils.beginLog("exchangeDekForLocalDek");
		sLogUtils.debugLog("dekEncryptedData = " + Utils.fromByteArrayToHexString(dekEncryptedData.getEncryptedData()));
		sLogUtils.debugLog("encryptedDekKey = " + Utils.fromByteArrayToHexString(encryptedDekKey.getEncryptedData()));
		try {
			// The RM KEK unwraps the DEK, and the DEK then decrypts the payload.
			byte[] unencryptedDekKey = unencryptUsingRemoteKekKey(encryptedDekKey).get();

			// No padding is removed here, so the payload must be a multiple of 16 bytes. Any
			// padding it carries stays in the result that gets wrapped under the local DEK.
			byte[] unencryptedData = decryptWithoutPadding(dekEncryptedData.getEncryptedData(), unencryptedDekKey);

			// encrypt the decrypted data using local dek
			byte[] localDekKeyEncryptedData = encryptUsingLocalDekKey(unencryptedData).get();
			sLogUtils.debugLog("localDekKeyEncryptedData = " + Utils.fromByteArrayToHexString(localDekKeyEncryptedData));

			clearByteArray(unencryptedDekKey);
			clearByteArray(unencryptedData);

			return new LocalDekEncryptedData(localDekKeyEncryptedData);

		} catch (Exception ex) {
			throw new GeneralSecurityException(ex.toString());
		} finally {
			sLogUtils.endLog("exchangeDekForLocalDek");
		}
	} // exchangeDekForLocalDek

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public TransportKeyEncryptedData buildRemoteServiceRequest(RMKekEncryptedData encryptedTransportKey,
															RMKekEncryptedData encryptedMacKey,
															byte[] serviceRequestData,
															WalletIdentificationDataProvider walletIdentificationDataProvider,
															SessionData sessionData,
															int counter) throws GeneralSecurityException {
		sLogUtils.beginLog("buildRemoteServiceRequest");
		sLogUtils.debugLog("encryptedTransportKey = " + Utils.fromByteArrayToHexString(encryptedTransportKey.getEncryptedData()));
		sLogUtils.debugLog("encryptedMacKey = " + Utils.fromByteArrayToHexString(encryptedMacKey.getEncryptedData()));

		sLogUtils.debugLog("sessionData = " + Utils.fromByteArrayToHexString(sessionData.getSessionCode()));

		try {
			byte[] unencryptedTransportKey;
			byte[] derivedTransportKey;
			byte[] derivedMacKey;
			// get key and mac key encrypted with rmKek
			Future<byte[]> unencryptedMacKeyFuture = unencryptUsingRemoteKekKey(encryptedMacKey);
			// Calling get() while logging makes this thread wait for the MAC-key unwrap before it
			// submits the transport-key job.
			sLogUtils.debugLog("unencryptedMacKey length= " + unencryptedMacKeyFuture.get().length);

			Future<byte[]> unencryptedTransportKeyFuture = unencryptUsingRemoteKekKey(encryptedTransportKey);
			unencryptedTransportKey = unencryptedTransportKeyFuture.get();
			// The session transport key is the first 16 bytes of HMAC-SHA256 over the session
			// code, keyed with the unwrapped transport key, so each session code gives a different
			// AES-128 key.
			derivedTransportKey = deriveMobileSessionKey(unencryptedTransportKey, sessionData.getSessionCode());


			// encrypt serviceRequest with derivedkey and counter
			byte[] encryptedRequestData = encryptServiceRequest(serviceRequestData, derivedTransportKey, counter);
			sLogUtils.debugLog("encryptedRequestData= " + Utils.fromByteArrayToHexString(encryptedRequestData));

			// The MAC key is derived in the same way from the same session code, which is why the
			// receiver must hold the identical session code to check the MAC.
			derivedMacKey = deriveMobileSessionKey(unencryptedMacKeyFuture.get(), sessionData.getSessionCode());

			// Calculate the AES-CBC-MAC and concatenate it to the service request
			byte[] mac = aesCbcMac(encryptedRequestData, derivedMacKey);
			// The MAC is computed over the ciphertext, so the receiver can check integrity before
			// decrypting.
			sLogUtils.debugLog("mac= " + Utils.fromByteArrayToHexString(mac));

			// The IV is built again only to obtain the counter bytes. buildIvFromCounters never
			// writes iv[1], so the 3-byte header is 00 followed by the counter in big-endian
			// order; for counter 258 it is 00 01 02.
			byte[] counters = buildIvFromCounters(counter, true);
			sLogUtils.debugLog("generated counters= " + Utils.fromByteArrayToHexString(counters));

			// Message layout is header(3) || ciphertext || MAC(8). CTR output has the request's
			// length, so a 20-byte request gives a 31-byte message.
			byte[] serviceRequest = new byte[3 + encryptedRequestData.length + mac.length];

			System.arraycopy(counters, 1, serviceRequest, 0, 3);
			System.arraycopy(encryptedRequestData, 0, serviceRequest, 3, encryptedRequestData.length);
			System.arraycopy(mac, 0, serviceRequest, 3 + encryptedRequestData.length,
                    mac.length);

			sLogUtils.debugLog("encrypted serviceRequest= " + Utils.fromByteArrayToHexString(serviceRequest));

			// Every array zeroed here has already been copied into serviceRequest, so clearing
			// them does not change the returned message.
			clearByteArray(unencryptedTransportKey);
			clearByteArray(derivedTransportKey);
			clearByteArray(encryptedRequestData);
			clearByteArray(derivedMacKey);
			clearByteArray(mac);
			clearByteArray(counters);
			return new TransportKeyEncryptedData(serviceRequest);

		} catch (Exception ex) {
			throw new GeneralSecurityException(ex.toString());
		} finally {
			sLogUtils.endLog("buildRemoteServiceRequest");
		}

	} // buildRemoteServiceRequest

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public byte[] decryptRemoteServiceResponse(RMKekEncryptedData encryptedTransportKey,
										 RMKekEncryptedData encryptedMacKey,
										 TransportKeyEncryptedData encryptedResponseData,
									   SessionData sessionData) throws GeneralSecurityException {

		sLogUtils.beginLog("decryptRemoteServiceResponse");
		sLogUtils.debugLog("encryptedTransportKey= " + Utils.fromByteArrayToHexString(encryptedTransportKey.getEncryptedData()));
		sLogUtils.debugLog("encryptedMacKey= " + Utils.fromByteArrayToHexString(encryptedMacKey.getEncryptedData()));
		sLogUtils.debugLog("encryptedResponseData= " + Utils.fromByteArrayToHexString(encryptedResponseData.getEncryptedData()));
		sLogUtils.debugLog("sessionData= " + Utils.fromByteArrayToHexString(sessionData.getSessionCode()));
		try {
			// Each unwrap is followed by a log line that calls get(), so the two jobs complete one
			// after the other.
			Future<byte[]> unencryptedTransportKey = unencryptUsingRemoteKekKey(encryptedTransportKey);
			sLogUtils.debugLog("unencryptedTransportKey length= " + unencryptedTransportKey.get().length);
			Future<byte[]> unencryptedMacKey = unencryptUsingRemoteKekKey(encryptedMacKey);
			sLogUtils.debugLog("unencryptedMacKey length= " + unencryptedMacKey.get().length);

			// Both session keys come from the same derivation used for requests, so a response is
			// verified with keys tied to this session code.
			byte[] derivedTransportKey = deriveMobileSessionKey(unencryptedTransportKey.get(), sessionData.getSessionCode());

			byte[] derivedMacKey = deriveMobileSessionKey(unencryptedMacKey.get(), sessionData.getSessionCode());

			// Checks the MAC first and then decrypts with the counter carried in the response
			// header.
			byte[] serviceResponse = validateMacAndDecryptServiceResponse(encryptedResponseData.getEncryptedData(), derivedMacKey, derivedTransportKey);

			sLogUtils.debugLog("serviceResponse length= " + serviceResponse.length);

			clearByteArray(derivedTransportKey);
			clearByteArray(derivedMacKey);

			return serviceResponse;

		} catch (Exception ex) {
			throw new GeneralSecurityException(ex.toString());
		} finally {
			sLogUtils.endLog("decryptRemoteServiceResponse");
		}

	} // decryptRemoteServiceResponse

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public KeyLifeCycleManager getDatabaseStorageMacKeyManager() {
		return mDatabaseStorageMacKeyManager;
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public boolean isMacValid(byte[] encryptedData, byte[] mac) throws GeneralSecurityException {

		// Recomputes the MAC with the current MAC key id. Arrays.equals returns false for any byte
		// or length difference, and also when mac is null.
		byte[] calculatedMac = generateMac(encryptedData);

		if (!(Arrays.equals(mac, calculatedMac))) {
			return false;
		}
		return true;
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public byte[] generateMac(byte[] encryptedData) throws GeneralSecurityException {

		byte[] mac = null;
		try {
			// Uses the id stored under CUR_DST_MAC_KEY_ID at call time. The catch only rethrows
			// what it catches, so other GeneralSecurityExceptions also reach the caller unchanged.
			mac = macData(CRYPTO_DST_MAC_KEK, getKeyId(CUR_DST_MAC_KEY_ID), encryptedData);
		} catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException
				| InvalidKeyException e) {
			throw e;
		}
		return mac;
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public byte[] generateMac(byte[] dataStorageMacKeyId, byte[] encryptedData) throws GeneralSecurityException {
		// The caller's id bytes are turned into a String with the platform default charset, so a
		// MAC can be computed under a key other than the current one.
		return macData(CRYPTO_DST_MAC_KEK, new String(dataStorageMacKeyId), encryptedData);
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public int initIccKey(LocalDekEncryptedData encryptedIccKey) throws GeneralSecurityException {
		sLogUtils.beginLog("initIccKey");

		// Rejects a null wrapper, null contents or an empty array before any decryption job is
		// submitted.
		if ((encryptedIccKey == null)
				|| (encryptedIccKey.getEncryptedData() == null)
				|| (encryptedIccKey.getEncryptedData().length == 0)) {
			throw new GeneralSecurityException("Icc key components not present");
		}

		sLogUtils.debugLog("PERF initIccKey\tunencrypt\tb\t%s", new Object[]{System.currentTimeMillis()});
		try {

			// decrypt the stored ICC key components
			ByteArray unencryptedIccKey = ByteArray.of(unencryptUsingLocalDekKey(encryptedIccKey).get());

			// Integer division by five gives each component's length. For example, a 240-byte blob
			// gives 48 bytes per part; for a length not divisible by five, the remainder at the
			// end is dropped.
			int keyCompLength = unencryptedIccKey.getBytes().length / 5;

			// The parts are taken in the order exchangeIccKekForLocalDek wrote them. The first
			// part is passed to initRsaKey as a, which ends up in the CRT coefficient slot of the
			// key spec.
			ByteArray aArray = unencryptedIccKey.copyOfRange(0 * keyCompLength, 1 * keyCompLength);
			ByteArray pArray = unencryptedIccKey.copyOfRange(1 * keyCompLength, 2 * keyCompLength);
			ByteArray qArray = unencryptedIccKey.copyOfRange(2 * keyCompLength, 3 * keyCompLength);
			ByteArray dpArray = unencryptedIccKey.copyOfRange(3 * keyCompLength, 4 * keyCompLength);
			ByteArray dqArray = unencryptedIccKey.copyOfRange(4 * keyCompLength, 5 * keyCompLength);

			// Hex-encoding and then parsing in base 16 reads the bytes as an unsigned big-endian
			// number. For example, bytes 0xFF 0x01 become 65281, never a negative value.
			BigInteger a = new BigInteger(new String(Hex.encodeHex(aArray.getBytes())), 16);
			BigInteger p = new BigInteger(new String(Hex.encodeHex(pArray.getBytes())), 16);
			BigInteger q = new BigInteger(new String(Hex.encodeHex(qArray.getBytes())), 16);
			BigInteger dp = new BigInteger(new String(Hex.encodeHex(dpArray.getBytes())), 16);
			BigInteger dq = new BigInteger(new String(Hex.encodeHex(dqArray.getBytes())), 16);

			sLogUtils.debugLog("PERF initIccKey\tunencrypt\te\t%s", new Object[]{System.currentTimeMillis()});

			// Replaces the static rsaCipher for all instances and returns the modulus length in
			// bytes.
			return initRsaKey(a, p, q, dp, dq);

		} catch (NoSuchAlgorithmException |
				InvalidKeySpecException |
				InterruptedException |
				ExecutionException e) {
			throw new GeneralSecurityException(e.toString());
		} finally {
			sLogUtils.endLog("initIccKey");
		}
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	private int initRsaKey(BigInteger a, BigInteger p, BigInteger q, BigInteger dp, BigInteger dq) throws GeneralSecurityException {
		sLogUtils.beginLog("initRsaKey");

		sLogUtils.debugLog("PERF initIccKey\tcalc n\tb\t%s", new Object[]{System.currentTimeMillis()});
		// The modulus is rebuilt from the two primes, because the stored blob does not carry it.
		BigInteger n = p.multiply(q);
		sLogUtils.debugLog("PERF initIccKey\tcalc n\te\t%s", new Object[]{System.currentTimeMillis()});
		sLogUtils.debugLog("PERF initIccKey\tcalc e\tb\t%s", new Object[]{System.currentTimeMillis()});
		// Because dp = d mod (p-1), the inverse of dp mod (p-1) gives e reduced mod (p-1), which
		// equals e whenever e < p-1. Example: p=5, q=11, d=7 gives dp=3, and the inverse of 3 mod
		// 4 is 3, which is e.
		BigInteger e = dp.modInverse(p.subtract(BigInteger.ONE));
		sLogUtils.debugLog("PERF initIccKey\tcalc e\te\t%s", new Object[]{System.currentTimeMillis()});
		sLogUtils.debugLog("PERF initIccKey\tcalc d\tb\t%s", new Object[]{System.currentTimeMillis()});
		// d is the inverse of e modulo lcm(p-1, q-1), computed as (p-1)(q-1) / gcd(p-1, q-1). With
		// p=5, q=11 that is 40 / 2 = 20, and the inverse of 3 mod 20 is 7.
		BigInteger d = e.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)).divide(p.subtract(BigInteger.ONE).gcd(q.subtract(BigInteger.ONE))));
		sLogUtils.debugLog("PERF initIccKey\tcalc d\tb\t%s", new Object[]{System.currentTimeMillis()});

		sLogUtils.debugLog("PERF initIccKey\tgen rsa\tb\t%s", new Object[]{System.currentTimeMillis()});
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");

		// The spec carries all CRT parts, so the provider can use them for fast private-key
		// operations.
		RSAPrivateCrtKeySpec rsaSpec = new RSAPrivateCrtKeySpec(n, e, d, p, q, dp, dq, a);
		RSAPrivateKey key = (RSAPrivateKey) keyFactory.generatePrivate(rsaSpec);
		sLogUtils.debugLog("PERF initIccKey\tgen rsa\te\t%s", new Object[]{System.currentTimeMillis()});

		sLogUtils.debugLog("PERF initIccKey\tinit rsa priv\tb\t%s", new Object[]{System.currentTimeMillis()});
		// Installs the key in the shared static cipher. The second argument becomes
		// rsaCipherKeyLength.
		initRsaPrivate(key, n.bitLength() / 8);
		sLogUtils.debugLog("PERF initIccKey\tinit rsa priv\te\t%s", new Object[]{System.currentTimeMillis()});

		sLogUtils.debugLog("PERF initIccKey\te\t%s", new Object[]{System.currentTimeMillis()});

		// Integer division rounds down. A 1024-bit modulus gives 128 bytes, and a modulus whose
		// bit length is not a multiple of 8 reports one byte less than its full byte length.
		int size = n.bitLength() / 8;

		sLogUtils.endLog("initRsaKey");
		return size;
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public LocalDekEncryptedData deriveSessionKeyFromSingleUseKey(PinDataProvider pinDataProvider, LocalDekEncryptedData encryptedSingleUseKey) throws GeneralSecurityException {
		sLogUtils.beginLog("deriveSessionKeyFromSingleUseKey");

		sLogUtils.debugLog("PERF deriveSessionKeyFromSingleUseKey\tb\t%s", new Object[]{System.currentTimeMillis()});
		try {
			sLogUtils.debugLog("PERF beginning double decryption\tb\t%s", new Object[]{System.currentTimeMillis()});
			// The single-use key job is submitted first, but the log line calls get(), so the PIN
			// job starts only after it has finished.
			Future<byte[]> unencryptedSingleUseKeyFuture = unencryptUsingLocalDekKey(encryptedSingleUseKey);
			sLogUtils.debugLog("unencryptedSingleUseKeyFuture =" + unencryptedSingleUseKeyFuture.get());
			byte[] unencryptedMobilePin = unencryptUsingWalletDekKey(pinDataProvider.getEncryptedCurrentPin()).get();
			sLogUtils.debugLog("unencryptedMobilePin =" + unencryptedMobilePin);

			/*
			 * Pin-derived value from expanding the PIN by left shifting each byte of the PIN
			 */
			byte[] shiftedPin = new byte[unencryptedMobilePin.length];
			// Each PIN byte is shifted left by one bit, and the byte cast drops the top bit. For
			// example, 0x05 becomes 0x0A and 0x35 becomes 0x6A.
			for (int i = 0; i < shiftedPin.length; i++) {
				shiftedPin[i] = (byte)(unencryptedMobilePin[i] << 1);
			}
			sLogUtils.debugLog("shiftedPin =" + shiftedPin);

			byte[] sessionKey = unencryptedSingleUseKeyFuture.get();
			sLogUtils.debugLog("PERF beginning double decryption\te\t%s", new Object[]{System.currentTimeMillis()});

			// At most eight PIN bytes are used. Each one is XORed into key byte i and key byte
			// i+8, so the session key must be at least 8 + len bytes long.
			int len = (unencryptedMobilePin.length < 8) ? unencryptedMobilePin.length : 8;
			sLogUtils.debugLog("sessionKey %d, len=%d", new Object[]{sessionKey.length, len});
			for (int i = 0; i < len; i++) {
				// Example: a 4-byte PIN 01 02 03 04 shifts to 02 04 06 08, and those four bytes
				// change key bytes 0 to 3 and 8 to 11. The remaining bytes keep their single-use
				// values.
				sessionKey[i] ^= shiftedPin[i];
				sessionKey[i + 8] ^= shiftedPin[i];
			}
			sLogUtils.debugLog("sessionKey =" + sessionKey);

			// The modified key is wrapped under the local DEK, and the clear arrays are zeroed
			// only after get() has returned.
			LocalDekEncryptedData encryptedSessionKey = new LocalDekEncryptedData(encryptUsingLocalDekKey(sessionKey).get());
			sLogUtils.debugLog("encryptedSessionKey =" + encryptedSessionKey);

			clearByteArray(sessionKey);
			clearByteArray(unencryptedMobilePin);
			clearByteArray(shiftedPin);
			clearByteArray(sessionKey);

			sLogUtils.debugLog("PERF deriveSessionKeyFromSingleUseKey\te\t%s", new Object[]{System.currentTimeMillis()});

			return encryptedSessionKey;

		} catch (Exception ex) {
			throw new GeneralSecurityException(ex.toString());
		} finally {
			sLogUtils.endLog("deriveSessionKeyFromSingleUseKey");
		}
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................


	public RgkEncryptedData encryptPinBlockWithRgk(RMKekEncryptedData encryptedRgk,
												   WalletIdentificationDataProvider walletIdentificationDataProvider,
												   WalletDekEncryptedData walletDekEncryptedData) throws GeneralSecurityException {

		sLogUtils.beginLog("encryptPinBlockWithRgk");

		sLogUtils.debugLog("encryptedRgk= " + Utils.fromByteArrayToHexString(encryptedRgk.getEncryptedData()));
		sLogUtils.debugLog("walletDekEncryptedData= " + Utils.fromByteArrayToHexString(walletDekEncryptedData.getEncryptedData()));
		try {
			// Unwraps the RGK and the PIN. The payment app instance id is converted to a String
			// with the default charset and becomes the PAN substitute inside encryptPinBlock.
			Future<byte[]> unencryptedRgk = unencryptUsingRemoteKekKey(encryptedRgk);
			sLogUtils.debugLog("unencryptedRgk length= " + unencryptedRgk.get().length);
			Future<byte[]> unencryptedPinData = unencryptUsingWalletDekKey(walletDekEncryptedData);
			sLogUtils.debugLog("unencryptedPinData length= " + unencryptedPinData.get().length);
			sLogUtils.debugLog("paymentAppInstanceId= " + Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getPaymentAppInstanceId()));

			byte[] unencryptedPaymentInstanceId = walletIdentificationDataProvider.getPaymentAppInstanceId();
			sLogUtils.debugLog("unencryptedPaymentInstanceId= " + Utils.fromByteArrayToHexString(unencryptedPaymentInstanceId));

            // encryptPinBlock returns a 16-byte block encrypted with the RGK, which is then
            // wrapped in the RGK type.
            RgkEncryptedData encryptedPinBlock = new RgkEncryptedData(encryptPinBlock(unencryptedPinData.get(),
                                                                      new String(unencryptedPaymentInstanceId),
                                                                      unencryptedRgk.get()));
			sLogUtils.debugLog("encryptedPinBlock= " + Utils.fromByteArrayToHexString(encryptedPinBlock.getEncryptedData()));

			clearByteArray(unencryptedPaymentInstanceId);

			return encryptedPinBlock;
		} catch (Exception ex) {
			throw new GeneralSecurityException(ex.toString());
		} finally {
			sLogUtils.endLog("encryptPinBlockWithRgk");
		}
	} // encryptPinBlockWithRgk

	// ...................................................................
	// ...................................................................
	// ...................................................................


	public DekEncryptedData encryptPinBlockWithDek(RMKekEncryptedData encryptedDekKey,
										  WalletIdentificationDataProvider walletIdentificationDataProvider,
										  WalletDekEncryptedData walletDekEncryptedData) throws GeneralSecurityException {

		sLogUtils.beginLog("encryptPinBlockWithDek");

		sLogUtils.debugLog("encryptedDekKey= " + Utils.fromByteArrayToHexString(encryptedDekKey.getEncryptedData()));
		sLogUtils.debugLog("walletDekEncryptedData= " + Utils.fromByteArrayToHexString(walletDekEncryptedData.getEncryptedData()));
		try {
			// Same steps as the RGK variant, but the key comes from the DEK that the RM KEK
			// unwraps, and the result has the DEK type.
			Future<byte[]> unencryptedDekKey = unencryptUsingRemoteKekKey(encryptedDekKey);
			sLogUtils.debugLog("unencryptedDekKey length= " + unencryptedDekKey.get().length);
			Future<byte[]> unencryptedPin = unencryptUsingWalletDekKey(walletDekEncryptedData);
			sLogUtils.debugLog("unencryptedPin length= " + unencryptedPin.get().length);
			sLogUtils.debugLog("paymentAppInstanceId= " + Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getPaymentAppInstanceId()));

			byte[] unencryptedPaymentInstanceId = walletIdentificationDataProvider.getPaymentAppInstanceId();
			sLogUtils.debugLog("unencryptedPaymentInstanceId= " + Utils.fromByteArrayToHexString(unencryptedPaymentInstanceId));

			// The PIN block is built and encrypted with the clear DEK. The DEK and PIN arrays from
			// the Futures are not zeroed here.
			DekEncryptedData encryptedData = new DekEncryptedData(encryptPinBlock(unencryptedPin.get(),
                                                                                  new String(unencryptedPaymentInstanceId),
                                                                                  unencryptedDekKey.get()));

			sLogUtils.debugLog("paymentAppInstanceId= " + Utils.fromByteArrayToHexString(encryptedData.getEncryptedData()));

			clearByteArray(unencryptedPaymentInstanceId);

			return encryptedData;

		} catch (Exception ex) {
			throw new GeneralSecurityException(ex.toString());
		} finally {
			sLogUtils.endLog("encryptPinBlockWithDek");
		}
	} // encryptPinBlockWithDek

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public LocalDekEncryptedData encryptSessionKey(byte[] dataToBeEncrypted) {
		sLogUtils.beginLog("encryptSessionKey");

		sLogUtils.debugLog("PERF encryptSessionKey\tb\t%s", new Object[]{System.currentTimeMillis()});

		try {
			// Wraps caller-supplied key bytes under the local DEK. On failure the error is logged
			// and null is returned instead of an exception.
			LocalDekEncryptedData result = new LocalDekEncryptedData(encryptUsingLocalDekKey(dataToBeEncrypted).get());

			sLogUtils.debugLog("LocalDekEncryptedData= " + result.getEncryptedData());

			sLogUtils.debugLog("PERF encryptSessionKey\te\t%s", new Object[]{System.currentTimeMillis()});

			return result;

		} catch (Exception e) {
			e.printStackTrace();
			sLogUtils.errorLog(e, "crypto error in encryptSessionKey");
		} finally {
			sLogUtils.endLog("encryptSessionKey");
		}

		return null;

	} // encryptSessionKey

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public LocalDekEncryptedData getLocalDekEncryptedIdn(RMKekEncryptedData encryptedDekKey, DekEncryptedData encryptedIdn) throws GeneralSecurityException {

		sLogUtils.beginLog("getLocalDekEncryptedIdn");

		sLogUtils.debugLog("encryptedDekKey= " + encryptedDekKey.getEncryptedData());
		sLogUtils.debugLog("encryptedIdn= " + encryptedIdn.getEncryptedData());

		try {
			byte[] unencryptedDekKey = unencryptUsingRemoteKekKey(encryptedDekKey).get();

			// No padding is removed, so the decrypted IDN keeps its raw block length, which the
			// length check below relies on.
			byte[] unencryptedIdn = decryptWithoutPadding(encryptedIdn.getEncryptedData(), unencryptedDekKey);


			byte[] idn;
			// a 16 bytes idn contains 8 random bytes followed by the 8 bytes idn value:
			// only the idn value is kept. An 8 bytes idn is used as it is.
			if ((unencryptedIdn != null) && (unencryptedIdn.length == 16)) {
				idn = new byte[8];
				System.arraycopy(unencryptedIdn, 8, idn, 0, 8);
			} else if ((unencryptedIdn != null) && (unencryptedIdn.length == 8)) {
				idn = unencryptedIdn;
			} else {
				// A null result or any length other than 8 or 16 is rejected. The catch below
				// turns this exception into a GeneralSecurityException.
				throw new IllegalArgumentException("Invalid IDN");
			}

			sLogUtils.debugLog("Idn length= " + idn.length);

			// encrypt the unprotected Idn with Ldek
			LocalDekEncryptedData localDekKeyEncryptedData = new LocalDekEncryptedData(encryptUsingLocalDekKey(idn).get());
			sLogUtils.debugLog("localDekKeyEncryptedData= " + Utils.fromByteArrayToHexString(localDekKeyEncryptedData.getEncryptedData()));

			// In the 8-byte case idn is the same array as unencryptedIdn. It is cleared only after
			// its encryption has completed.
			clearByteArray(unencryptedDekKey);
			clearByteArray(unencryptedIdn);

			return localDekKeyEncryptedData;

		} catch (Exception ex) {
			throw new GeneralSecurityException(ex.toString());
		} finally {
			sLogUtils.endLog("getLocalDekEncryptedIdn");
		}

	} // getLocalDekEncryptedIdn

	// ...................................................................
	// ...................................................................
	// ...................................................................


	Future<byte[]> encryptUsingLocalDekKey(final byte[] dataToEncrypt) throws GeneralSecurityException {

		return mExecutorService.submit(new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception {
				// The key id is read inside call(), on the pool thread, so the id in force when
				// the job runs is used. The data array is captured by reference and must not be
				// changed until get() returns.
				return encryptData(CRYPTO_L_DEK_KEK, getKeyId(CUR_L_DEK_KEY_ID), dataToEncrypt);
			}
		});

	} // encryptUsingLocalDekKey

	// ...................................................................
	// ...................................................................
	// ...................................................................

	Future<byte[]> unencryptUsingLocalDekKey(final LocalDekEncryptedData encryptedData) throws GeneralSecurityException {

		return mExecutorService.submit(new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception {
				// Decrypts with whichever local DEK id is stored when the job runs, so it matches
				// data that was wrapped under that same id.
				return unencryptData(CRYPTO_L_DEK_KEK, getKeyId(CUR_L_DEK_KEY_ID), encryptedData.getEncryptedData());
			}
		});
	} // unencryptUsingLocalDekKey

	// ...................................................................
	// ...................................................................
	// ...................................................................

	Future<byte[]> encryptUsingWalletDekKey(final byte[] dataToEncrypt) throws GeneralSecurityException {

		return mExecutorService.submit(new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception {
				// Wallet DEK counterpart of encryptUsingLocalDekKey: the id is resolved at run
				// time and the input array is read by reference.
				return encryptData(CRYPTO_W_DEK_KEK, getKeyId(CUR_W_DEK_KEY_ID), dataToEncrypt);
			}
		});

	} // encryptUsingWalletDekKey

	// ...................................................................
	// ...................................................................
	// ...................................................................

	Future<byte[]> unencryptUsingWalletDekKey(WalletDekEncryptedData encryptedData) throws GeneralSecurityException {
		return mExecutorService.submit(new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception {
				// The parameter is not declared final but is never reassigned, which lets the
				// anonymous Callable capture it.
				return unencryptData(CRYPTO_W_DEK_KEK, getKeyId(CUR_W_DEK_KEY_ID), encryptedData.getEncryptedData());
			}
		});
	} // unencryptUsingWalletDekKey

	// ...................................................................
	// ...................................................................
	// ...................................................................

	Future<byte[]> encryptUsingDataStorageDekKey(final byte[] dataToEncrypt) throws GeneralSecurityException {

		return mExecutorService.submit(new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception {
				// Storage DEK encryption, used by encryptDataForStorage and by warmUp.
				return encryptData(CRYPTO_DST_DEK_KEK, getKeyId(CUR_DST_DEK_KEY_ID), dataToEncrypt);
			}
		});

	} // encryptUsingDataStorageDekKey

	// ...................................................................
	// ...................................................................
	// ...................................................................

	Future<byte[]> unencryptUsingDataStorageDekKey(DstDekEncryptedData encryptedData) throws GeneralSecurityException {
		return mExecutorService.submit(new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception {
				// Storage DEK decryption, used by unencryptStoredDataForUse.
				return unencryptData(CRYPTO_DST_DEK_KEK, getKeyId(CUR_DST_DEK_KEY_ID), encryptedData.getEncryptedData());
			}
		});
	} // unencryptUsingDataStorageDekKey

	// ...................................................................
	// ...................................................................
	// ...................................................................

	Future<byte[]> encryptUsingRemoteKekKey(final byte[] dataToEncrypt) throws GeneralSecurityException {

		return mExecutorService.submit(new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception {
				// Encryption with the RM KEK, used to wrap RGKs and keys exchanged with the remote
				// side.
				return encryptData(CRYPTO_RM_KEK_KEK, getKeyId(CUR_RM_KEK_KEY_ID), dataToEncrypt);
			}
		});

	} // encryptUsingRemoteKekKey

	// ...................................................................
	// ...................................................................
	// ...................................................................

	Future<byte[]> unencryptUsingRemoteKekKey(RMKekEncryptedData encryptedData) throws GeneralSecurityException {
		return mExecutorService.submit(new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception {
				// Unwrap for every RM KEK blob, including transport, MAC, DEK and RGK keys.
				return unencryptData(CRYPTO_RM_KEK_KEK, getKeyId(CUR_RM_KEK_KEY_ID), encryptedData.getEncryptedData());
			}
		});
	} // unencryptUsingRemoteKekKey

	// ...................................................................
	// ...................................................................
	// ...................................................................

	byte[] decryptWithPadding(byte[] encryptedData, byte[] decryptionKey) throws GeneralSecurityException {
		// AES-ECB decryption followed by ISO 7816 padding removal. The key length, 16, 24 or 32
		// bytes, selects the AES variant.
		return aesEcbWithPadding(encryptedData, decryptionKey, Mode.DECRYPT);
	} // decryptWithPadding

	// ...................................................................
	// ...................................................................
	// ...................................................................

	byte[] decryptWithoutPadding(byte[] encryptedData, byte[] decryptionKey) throws GeneralSecurityException {
		// With no padding step, the input length must be a multiple of 16, or the cipher throws
		// IllegalBlockSizeException.
		return aesEcb(encryptedData, decryptionKey, Mode.DECRYPT);
	} // decryptWithoutPadding

	// ...................................................................
	// ...................................................................
	// ...................................................................

	// Takes care of iso7816 padding if necessary
	final byte[] aesEcbWithPadding(byte[] data, byte[] bKey, Mode mode) throws GeneralSecurityException {
		
		// Encryption always adds padding, so a 16-byte input becomes 32 bytes of ciphertext.
		if (mode == Mode.ENCRYPT) {
			final byte[] dataWithPadding = addIso7816Padding(data);
			return aesEcb(dataWithPadding, bKey, Mode.ENCRYPT);
		} else {
			// Padding is removed from the decrypted block; if no 0x80 marker is found, the data is
			// returned as it is.
			final byte[] decrypted = aesEcb(data, bKey, Mode.DECRYPT);
			return removeIso7816Padding(decrypted);
		}
		
	} // aesEcbWithPadding

	byte[] removeIso7816Padding(byte[] input, int blockSize) throws GeneralSecurityException {

		sLogUtils.beginLog("removeIso7816Padding");
		sLogUtils.debugLog("blockSize= " + blockSize);

		// remove ISO/IEC 7816-4 padding
		int paddingOffSet = 0;
		boolean paddingStringFound = false;

		// Inputs shorter than one block are rejected. A null input is rejected here as well,
		// before any length is read.
		if ((input == null) || (input.length < blockSize)) {
			throw new GeneralSecurityException("Invalid input size");
		}

		// Scans backward through at most the last blockSize bytes. paddingOffSet counts every byte
		// visited, including the 0x80 marker itself.
		int i = input.length - 1;
		while (i >= (input.length - blockSize)) {

			paddingOffSet++;
			if ((input[i] != 0) && (input[i] == (byte) 0x80)) {
				paddingStringFound = true;
				break;
			}
			i--;
		}

		// Example with a 16-byte input ending in 0x80 0x00 0x00: the scan visits three bytes and
		// returns the first 13. If no marker is found in the last block, the input is returned
		// unchanged.
		if (paddingStringFound) {
			byte[] output = new byte[input.length - paddingOffSet];
			System.arraycopy(input, 0, output, 0, output.length);
			return output;
		} else {
			sLogUtils.endLog("removeIso7816Padding");

			return input;
		}
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	final byte[] validateMacAndDecryptServiceResponse(byte[] responseData, byte[] macKey, byte[] transportKey) throws GeneralSecurityException {

		sLogUtils.beginLog("validateMacAndDecryptServiceResponse");
		sLogUtils.debugLog("responseData= " + Utils.fromByteArrayToHexString(responseData));

		// Layout is counter header(3) || ciphertext || MAC(8), so at least 12 bytes are needed. A
		// 31-byte response gives 20 bytes of ciphertext.
		int encryptedDataLength = responseData.length - 3 - 8;
		if (encryptedDataLength <= 0) {
			throw new GeneralSecurityException("Invalid responseData message");
		}

		byte[] counters = new byte[3];
		byte[] encryptedData = new byte[encryptedDataLength];
		byte[] receivedMac = new byte[8];

		System.arraycopy(responseData, 0, counters, 0, 3);
		System.arraycopy(responseData, 3, encryptedData, 0, encryptedDataLength);
		System.arraycopy(responseData, 3 + encryptedDataLength, receivedMac, 0, 8);

		// Extract the counter value
		int counter = ((counters[1] & 0xFF) << 8) + (counters[2] & 0xFF);
		sLogUtils.debugLog("counter= " + counter);

		// Verify the MAC
		byte[] calculatedMac = aesCbcMac(encryptedData, macKey);
		sLogUtils.debugLog("calculatedMac= " + Utils.fromByteArrayToHexString(calculatedMac));
		// if MAC match starts decryption
		if (!(Arrays.equals(receivedMac, calculatedMac))) {
			throw new GeneralSecurityException("Calculated MAC does not match the received one");
		}

		// Decryption uses the response direction flag, so for the same counter the IV differs from
		// the one used for the request.
		byte[] serviceResponse = decryptServiceResponse(encryptedData, transportKey, counter);
		sLogUtils.debugLog("serviceResponse length= " + serviceResponse.length);

		clearByteArray(counters);
		clearByteArray(encryptedData);
		clearByteArray(receivedMac);
		clearByteArray(calculatedMac);

		sLogUtils.endLog("validateMacAndDecryptServiceResponse");

		return serviceResponse;

	} // validateMacAndDecryptServiceResponse

	// ...................................................................
	// ...................................................................
	// ...................................................................

	static byte[] addIso7816Padding(byte[] input) {
		// Pads to the 16-byte AES block, the size used by all AES callers here.
		return addIso7816Padding(input, 16);
	}

	static byte[] addIso7816Padding(byte[] input, int blockSize) {

		sLogUtils.beginLog("addIso7816Padding");
		sLogUtils.debugLog("input length= " + input.length);
		sLogUtils.debugLog("blockSize= " + blockSize);

		// add ISO/IEC 7816-4 padding

		// Find size of data with padding
		int sizeWithPadding = input.length + (blockSize - (input.length % blockSize));

		// Padding is always added, even to aligned input. With a 16-byte block, 13 bytes become
		// 16, 16 bytes become 32 and an empty input becomes 16.
		byte[] dataWithPadding = new byte[sizeWithPadding];// bytes are initialized to 0
		System.arraycopy(input, 0, dataWithPadding, 0, input.length);

		// Because at least one byte is always added, index input.length is always inside the
		// array, and it holds the 0x80 marker.
		dataWithPadding[input.length] = (byte) 0x80;

		sLogUtils.debugLog("dataWithPadding length= " + dataWithPadding.length);
		sLogUtils.endLog("addIso7816Padding");

		return dataWithPadding;

	} // addIso7816Padding

	// ...................................................................
	// ...................................................................
	// ...................................................................

	byte[] buildIvFromCounters(int counters, boolean isMpaToCms) throws GeneralSecurityException {

		sLogUtils.beginLog("buildIvFromCounters");
		sLogUtils.debugLog("counters= " + counters);
		sLogUtils.debugLog("isMpaToCms= " + isMpaToCms);

		// Layout: byte 0 is the direction flag, bytes 2 and 3 hold the counter in big-endian
		// order, and the rest is zero. The whole array is the starting AES-CTR counter block.
		byte[] iv = new byte[16];

		// MPA2CMS Encryption : MSB = 0
		// CMS2MPA Decryption : MSB = 1
		iv[0] = isMpaToCms ? (byte) 0x00 : (byte) 0x01;
		// Example: 200 sets iv[3]=0xC8, while 300 (0x012C) sets iv[2]=0x01 and iv[3]=0x2C. Values
		// above 65535 throw, and a negative counter takes the first branch, which stores only its
		// low byte.
		if (counters <= 255) {
			iv[3] = (byte) counters;
		} else if (counters <= 65535) {
			iv[2] = (byte) ((counters & 0xFF00) >> 8);
			iv[3] = (byte) (counters & 0xFF);
		} else {
			throw new GeneralSecurityException("Invalid M2C");
		}

		sLogUtils.debugLog("iv= " + iv);
		sLogUtils.endLog("buildIvFromCounters");

		return iv;

	} // buildIvFromCounters

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public final TransactionCryptograms buildGenerateAcCryptograms(byte[] cryptogramInput,
                                                                   LocalDekEncryptedData encryptedUmdSessionKey,
																   LocalDekEncryptedData encryptedMdSessionKey) throws GeneralSecurityException {

		sLogUtils.beginLog("buildGenerateAcCryptograms");

		sLogUtils.debugLog("cryptogramInput= " + Utils.fromByteArrayToHexString(cryptogramInput));
		sLogUtils.debugLog("encryptedUmdSessionKey= " + Utils.fromByteArrayToHexString(encryptedUmdSessionKey.getEncryptedData()));
		sLogUtils.debugLog("encryptedMdSessionKey= " + Utils.fromByteArrayToHexString(encryptedMdSessionKey.getEncryptedData()));
		sLogUtils.debugLog("PERF buildGenerateAcCryptograms\tb\t%s", new Object[]{System.currentTimeMillis()});

		try {

			// Both session keys are unwrapped with the local DEK. The log line's get() means the
			// second job is submitted only after the first one finishes.
			Future<byte[]> unencryptedUmdSessionKeyFuture = unencryptUsingLocalDekKey(encryptedUmdSessionKey);
			sLogUtils.debugLog("unencryptedUmdSessionKey length= " + unencryptedUmdSessionKeyFuture.get().length);
			Future<byte[]> unencryptedMdSessionKeyFuture = unencryptUsingLocalDekKey(encryptedMdSessionKey);
			sLogUtils.debugLog("unencryptedMdSessionKey length= " + unencryptedMdSessionKeyFuture.get().length);


			// Both cryptograms come from mac() over the same input with different keys, and each
			// is 8 bytes long.
			final byte[] umdCryptogram = mac(cryptogramInput, unencryptedUmdSessionKeyFuture.get());
			final byte[] mdCryptogram = mac(cryptogramInput, unencryptedMdSessionKeyFuture.get());

			// The result object holds references to the two arrays, not copies.
			TransactionCryptograms transactionCryptogram = new TransactionCryptograms() {

				@Override
				public byte[] getUmdCryptogram() {
					return umdCryptogram;
				}

				@Override
				public byte[] getMdCryptogram() {
					return mdCryptogram;
				}
			};
			sLogUtils.debugLog("PERF buildGenerateAcCryptograms\te\t%s", new Object[]{System.currentTimeMillis()});
			sLogUtils.debugLog("umdCryptogram= " + Utils.fromByteArrayToHexString(umdCryptogram));
			sLogUtils.debugLog("mdCryptogram= " + Utils.fromByteArrayToHexString(mdCryptogram));

			return transactionCryptogram;

		} catch (Exception ex) {
			throw new GeneralSecurityException(ex.toString());
		} finally {
			sLogUtils.endLog("buildGenerateAcCryptograms");
		}

	} // buildGenerateAcCryptograms

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public final TransactionCryptograms buildComputeCcCryptograms(byte[] cryptogramInput,
                                                                  LocalDekEncryptedData encryptedContactlessUmdSessionKey,
																  LocalDekEncryptedData encryptedContactlessMdSessionKey)
			throws GeneralSecurityException {

		sLogUtils.beginLog("buildComputeCcCryptograms");
		sLogUtils.debugLog("cryptogramInput= " + Utils.fromByteArrayToHexString(cryptogramInput));
		sLogUtils.debugLog("encryptedContactlessUmdSessionKey= " + Utils.fromByteArrayToHexString(encryptedContactlessUmdSessionKey.getEncryptedData()));
		sLogUtils.debugLog("encryptedContactlessMdSessionKey= " + Utils.fromByteArrayToHexString(encryptedContactlessMdSessionKey.getEncryptedData()));

		try {
			sLogUtils.debugLog("PERF buildComputeCcCryptograms\tb\t%s", new Object[]{System.currentTimeMillis()});

			Future<byte[]> unencryptedUmdSessionKeyFuture = unencryptUsingLocalDekKey(encryptedContactlessUmdSessionKey);
			sLogUtils.debugLog("unencryptedUmdSessionKey length= " + unencryptedUmdSessionKeyFuture.get().length);
			Future<byte[]> unencryptedMdSessionKeyFuture = unencryptUsingLocalDekKey(encryptedContactlessMdSessionKey);
			sLogUtils.debugLog("unencryptedMdSessionKey length= " + unencryptedMdSessionKeyFuture.get().length);

			// 3DES-CBC with a zero IV and no padding, so cryptogramInput must be a multiple of 8
			// bytes and each key 16 or 24 bytes. Each cryptogram has the input's length.
			final byte[] umdCryptogram = des3(cryptogramInput, unencryptedUmdSessionKeyFuture.get(), Mode.ENCRYPT);
			final byte[] mdCryptogram = des3(cryptogramInput, unencryptedMdSessionKeyFuture.get(), Mode.ENCRYPT);

			TransactionCryptograms transactionCryptogram = new TransactionCryptograms() {

				@Override
				public byte[] getUmdCryptogram() {
					return umdCryptogram;
				}

				@Override
				public byte[] getMdCryptogram() {
					return mdCryptogram;
				}
			};
			sLogUtils.debugLog("PERF buildComputeCcCryptograms\te\t%s", new Object[]{System.currentTimeMillis()});
			sLogUtils.debugLog("umdCryptogram= " + Utils.fromByteArrayToHexString(umdCryptogram));
			sLogUtils.debugLog("mdCryptogram= " + Utils.fromByteArrayToHexString(mdCryptogram));
			return transactionCryptogram;

		} catch (Exception ex) {
			throw new GeneralSecurityException(ex.toString());
		} finally {
			sLogUtils.endLog("buildComputeCcCryptograms");
		}
	} // buildComputeCcCryptograms

	// ...................................................................
	// ...................................................................
	// ...................................................................

	private byte[] prepareIdn(LocalDekEncryptedData encryptedIdnCredentials) throws GeneralSecurityException {

		// retrieve the idn
		try {
			// The IDN is unwrapped with the local DEK, then reduced to 8 bytes.
			byte[] idnCredentials = unencryptUsingLocalDekKey(encryptedIdnCredentials).get();
			// a 16 bytes idn contains 8 random bytes followed by the idn value:
			// discard the random ones
			if (idnCredentials.length == 16) {
				return Arrays.copyOfRange(idnCredentials, 8, 16);
			} else {
				// Arrays.copyOfRange pads with zeros when the source is shorter, so a 5-byte IDN
				// returns its 5 bytes followed by three zero bytes, and an empty one returns eight
				// zeros.
				return Arrays.copyOfRange(idnCredentials, 0, 8);
			}
		} catch (Exception ex) {
			throw new GeneralSecurityException(ex.toString());
		}

	} // prepareIdn

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public byte[] buildSignedDynamicApplicationData(byte[] ddaHeader,
													byte[] ddaTrailer,
													byte[] dadHeader,
													byte[] applicationData,
													LocalDekEncryptedData encryptedIdn)
			throws GeneralSecurityException {

		sLogUtils.beginLog("buildSignedDynamicApplicationData");
		sLogUtils.debugLog("ddaHeader= " + Utils.fromByteArrayToHexString(ddaHeader));
		sLogUtils.debugLog("ddaTrailer= " + Utils.fromByteArrayToHexString(ddaTrailer));
		sLogUtils.debugLog("dadHeader= " + Utils.fromByteArrayToHexString(dadHeader));
		sLogUtils.debugLog("applicationData= " + Utils.fromByteArrayToHexString(applicationData));
		sLogUtils.debugLog("encryptedIdn= " + Utils.fromByteArrayToHexString(encryptedIdn.getEncryptedData()));
		sLogUtils.debugLog("PERF buildSignedDynamicApplicationData\tb\t%s", new Object[]{System.currentTimeMillis()});

		// A failure here surfaces before any hashing or RSA work begins.
		byte[] idnCredentials = prepareIdn(encryptedIdn);

		List<byte[]> contentsToHash = new LinkedList<byte[]>();

		// Dynamic data is dadHeader || one length byte || IDN || applicationData. With an 8-byte
		// IDN, the length byte is 0x08.
		contentsToHash.add(dadHeader);
		contentsToHash.add(new byte[]{(byte) (idnCredentials.length)});
		contentsToHash.add(idnCredentials);
		contentsToHash.add(applicationData);

		byte[] dynamicAppData = concatenateArrays(contentsToHash);

		clearByteArray(idnCredentials);

		// Zeroes every array in the list in place. This includes the caller's dadHeader and
		// applicationData, which concatenateArrays has already copied.
		clearArraysList(contentsToHash);


		// SHA-1 gives 20 bytes. The range size below is the RSA key length minus this 20 and minus
		// 2.
		byte[] dynamicApplicationDataHash = sha1(dynamicAppData);

		// Input data to be used for building cda.
		int dynamicApplicationDataRangeSize = rsaCipherKeyLength - dynamicApplicationDataHash.length - 2;

		List<byte[]> contentsForCda = new LinkedList<byte[]>();

		// Example: with a 128-byte modulus the range is 106 bytes. dynamicAppData must be at least
		// that long, or the arraycopy below throws.
		byte[] dynamicApplicationDataRange = new byte[dynamicApplicationDataRangeSize];

		// Only the first range bytes of the dynamic data are copied in; anything past them is
		// covered only by the hash.
		System.arraycopy(dynamicAppData, 0, dynamicApplicationDataRange, 0, dynamicApplicationDataRangeSize);

		contentsForCda.add(ddaHeader);
		contentsForCda.add(dynamicApplicationDataRange);
		contentsForCda.add(dynamicApplicationDataHash);
		contentsForCda.add(ddaTrailer);

		byte[] inputForCda = concatenateArrays(contentsForCda);

		sLogUtils.debugLog("inputForCda length= " + inputForCda.length);

		try {

			// encrypt using rsa the data prepared for cda
			byte[] signedDynamicApplicationData = rsaCipher.doFinal(inputForCda);
			sLogUtils.debugLog("signedDynamicApplicationData= " + Utils.fromByteArrayToHexString(signedDynamicApplicationData));
			sLogUtils.debugLog("PERF buildSignedDynamicApplicationData\te\t%s", new Object[]{System.currentTimeMillis()});

			return signedDynamicApplicationData;

		} finally {
			// Runs even when RSA fails. clearArraysList also zeroes the caller's ddaHeader and
			// ddaTrailer, which are part of contentsForCda.
			clearByteArray(dynamicAppData);
			clearByteArray(dynamicApplicationDataHash);
			clearByteArray(inputForCda);

			clearArraysList(contentsForCda);

			sLogUtils.endLog("buildSignedDynamicApplicationData");

		}

	} // buildSignedDynamicApplicationData

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public final byte[] getRandomByteArray(int size) {

		// Public entry point for random bytes, used by generateEncryptedRgk for its 16-byte key.
		return getRandom(size);
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	protected final byte[] getRandom(int size) {

		byte[] randomVector = new byte[size];

		try {
			SecureRandom s = SecureRandom.getInstance("SHA1PRNG");
			s.nextBytes(new byte[1]); // Forces reseeding
			s.nextBytes(randomVector);
		} catch (NoSuchAlgorithmException e) {
			// If SHA1PRNG is unavailable, the platform's default SecureRandom fills the array
			// instead.
			new SecureRandom().nextBytes(randomVector);
		}
		return randomVector;
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	// Takes care of iso7816 padding if necessary
	final byte[] aesCbcWithPadding(byte[] data, byte[] bKey, Mode mode) throws GeneralSecurityException {

		// Same padding rules as aesEcbWithPadding, but using CBC with a zero IV.
		if (mode == Mode.ENCRYPT) {
			final byte[] dataWithPadding = addIso7816Padding(data);
			return aesCbc(dataWithPadding, bKey, Mode.ENCRYPT);
		} else {
			final byte[] decrypted = aesCbc(data, bKey, Mode.DECRYPT);
			return removeIso7816Padding(decrypted);
		}

	} // aesCbcWithPadding

	// ...................................................................
	// ...................................................................
	// ...................................................................

	final byte[] aesCbc(byte[] data, byte[] bKey, Mode mode) throws GeneralSecurityException {
		// Passing false to aes selects CBC with a zero IV.
		return aes(data, bKey, mode, false);
	} // aesCbc

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public final byte[] sha256(byte[] data) {
		sLogUtils.beginLog("sha256");
		sLogUtils.debugLog("PERF sha256\tb\t%s", new Object[]{System.currentTimeMillis()});

		// A null input returns null before any digest work is done.
		if (data == null) {
			return null;
		}

		try {
			byte[] result = MessageDigest.getInstance("SHA-256").digest(data);
			sLogUtils.debugLog("PERF sha256\te\t%s", new Object[]{System.currentTimeMillis()});
			sLogUtils.debugLog("sha256= " + Utils.fromByteArrayToHexString(result));

			return result;

		} catch (NoSuchAlgorithmException e) {
			// A missing SHA-256 implementation becomes an unchecked RuntimeException rather than a
			// checked one.
			throw new RuntimeException(e.toString());
		} finally {
			sLogUtils.endLog("sha256");
		}
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	final byte[] encryptServiceRequest(byte[] data, byte[] key, int counter) throws GeneralSecurityException {

		// Request direction flag 0. AES-CTR without padding gives ciphertext of exactly the
		// request's length.
		final byte[] iv = buildIvFromCounters(counter, true);

		return aesCtrNoPadding(data, iv, key, Mode.ENCRYPT);

	} // encryptServiceRequest

	// ...................................................................
	// ...................................................................
	// ...................................................................

	final byte[] encryptRandomGeneratedKey(byte[] data, byte[] key) throws GeneralSecurityException {

		try {
			Cipher cipher;

			// RSA with OAEP padding using SHA-256 and MGF1, so the output length equals the
			// recipient's modulus length.
			cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");

			// The key bytes must be a DER-encoded X.509 SubjectPublicKeyInfo. Anything else fails
			// with InvalidKeySpecException, which is rethrown with only its message.
			X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(key);
			cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(x509EncodedKeySpec));

			return cipher.doFinal(data);

		} catch (NoSuchAlgorithmException
                | InvalidKeySpecException
                | NoSuchPaddingException
                | InvalidKeyException
                | BadPaddingException
                | IllegalBlockSizeException e) {

			throw new GeneralSecurityException(e.getMessage());
		}

	} // encryptRandomGeneratedKey

	// ...................................................................
	// ...................................................................
	// ...................................................................
	final byte[] des3(byte[] data, byte[] bKey, Mode mode) throws GeneralSecurityException {

		// Only 16- and 24-byte keys are accepted; any other length is rejected before a cipher is
		// created.
		if (!((bKey.length == 24) || (bKey.length == 16))) {
			throw new GeneralSecurityException("Invalid 3DES key length: " + bKey.length);
		}

		// A 16-byte key K1||K2 is extended to K1||K2||K1, the two-key form of 3DES; a 24-byte key
		// is copied as it is.
		byte[] extendedKey = new byte[24];
		System.arraycopy(bKey, 0, extendedKey, 0, bKey.length);
		if (bKey.length == 16) {
			System.arraycopy(bKey, 0, extendedKey, 16, 8);
		}

		SecretKey key = new SecretKeySpec(extendedKey, "DESede");

		try {
			// CBC with a zero IV and no padding, so data must be a multiple of 8 bytes. For a
			// single 8-byte block, this equals ECB.
			Cipher cipher = Cipher.getInstance("DESede/CBC/noPadding");
			IvParameterSpec ips = new IvParameterSpec(new byte[8]);

			if (mode == Mode.ENCRYPT) {
				cipher.init(Cipher.ENCRYPT_MODE, key, ips);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, key, ips);
			}
			return cipher.doFinal(data);
		} catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | IllegalBlockSizeException
                | BadPaddingException
                | InvalidAlgorithmParameterException
                | InvalidKeyException e) {
			throw new GeneralSecurityException(e.toString());
		} finally {
			// The extended key copy is zeroed whether the cipher call succeeds or fails.
			clearByteArray(extendedKey);
		}

	} // des3

	// ...................................................................
	// ...................................................................
	// ...................................................................

	byte[] aesCtrNoPadding(byte[] data, byte[] iv, byte[] key, Mode mode) throws GeneralSecurityException {

		// The key length, 16, 24 or 32 bytes, selects the AES variant. The IV is used as the
		// initial counter block.
		SecretKey secretKey = new SecretKeySpec(key, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		try {
			Cipher cipherCtr = Cipher.getInstance("AES/CTR/NoPadding");
			if (mode == Mode.ENCRYPT) {
				cipherCtr.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
			} else {
				cipherCtr.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
			}
			// In CTR mode, encryption and decryption apply the same keystream, and the output has
			// the input's length.
			return cipherCtr.doFinal(data);

		} catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidKeyException
                | InvalidAlgorithmParameterException
                | IllegalBlockSizeException
                | BadPaddingException e) {
			throw new GeneralSecurityException(e.getMessage());
		}

	} // aesCtrNoPadding

	// ...................................................................
	// ...................................................................
	// ...................................................................

	final byte[] decryptServiceResponse(byte[] encryptedResponseData, byte[] transportKey, int counter)
			throws GeneralSecurityException {

		// Direction flag 1, so for counter 5 the response IV starts 01 00 00 05 while the request
		// IV starts 00 00 00 05, and the two keystreams differ.
		final byte[] iv = buildIvFromCounters(counter, false);

		return aesCtrNoPadding(encryptedResponseData, iv, transportKey, Mode.DECRYPT);

	} // decryptServiceResponse

	// ...................................................................
	// ...................................................................
	// ...................................................................

	byte[] removeIso7816Padding(byte[] input) throws GeneralSecurityException {
		// Fixes the block size at 16, matching addIso7816Padding(byte[]).
		return removeIso7816Padding(input, 16);
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	protected final byte[] aesEcb(byte[] data, byte[] bKey, Mode mode) throws GeneralSecurityException {
		// Passing true to aes selects ECB, which uses no IV.
		return aes(data, bKey, mode, true);
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	byte[] aes(byte[] data, byte[] bKey, Mode mode, boolean ecbMode) throws GeneralSecurityException {

		sLogUtils.beginLog("aes");
		sLogUtils.debugLog("Mode= " + mode.toString());

		SecretKey secretKey = new SecretKeySpec(bKey, "AES");

		try {
			// A zero IV, used only in CBC mode.
			final byte[] iV = {
					0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00};

			String blockType = ecbMode ? "ECB" : "CBC";
			// NoPadding requires the data length to be a multiple of 16; callers add or remove ISO
			// 7816 padding themselves.
			Cipher cipher = Cipher.getInstance("AES/" + blockType + "/NoPadding");

			if (mode == Mode.ENCRYPT) {
				if (ecbMode) {
					cipher.init(Cipher.ENCRYPT_MODE, secretKey);
				} else {
					cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iV));
				}
			} else {
				if (ecbMode) {
					cipher.init(Cipher.DECRYPT_MODE, secretKey);
				} else {
					cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iV));
				}
			}

			byte[] result = cipher.doFinal(data);

			return result;

		} catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidKeyException
                | BadPaddingException
                | IllegalBlockSizeException
                | InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			// Failures are printed and then rewrapped with only their toString text.
			throw new GeneralSecurityException(e.toString());
		} finally {
			sLogUtils.endLog("aes");
		}

	} // aes

	// ...................................................................
	// ...................................................................
	// ...................................................................

	final byte[] aesCbcMac(byte[] data, byte[] bKey) throws GeneralSecurityException {

		// Performs AES-CBC-MAC over the ISO/IEC 7816-4 padded data
		// Signature algorithm is AES
		// Mode of operation is CBC
		// Left 64 bits are returned

		byte[] dataWithPadding = addIso7816Padding(data);

		SecretKey secretKey = new SecretKeySpec(bKey, "AES");
		int blockSize = 16;
		byte[] intermediate = new byte[blockSize];
		byte[] xorData = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			// Each doFinal call on this cipher restarts from the zero IV, so every call is a plain
			// AES encryption of one block. That is why the chaining is done by hand in the loop.
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new byte[blockSize]));

			// One pass per 16-byte block. A 20-byte input is padded to 32 bytes and needs two
			// passes; on the first pass intermediate is all zeros, so block 0 is encrypted
			// unchanged.
			for (int i = 0; i < (dataWithPadding.length / blockSize); i++) {
				xorData = doXor(dataWithPadding, i * blockSize, intermediate, 0, blockSize);
				clearByteArray(intermediate);
				intermediate = cipher.doFinal(xorData);
				clearByteArray(xorData);
			}

			// Pick the first 8 bytes
			byte[] macBytes = new byte[8];
			// Only the left 8 bytes of the last block's output are kept.
			System.arraycopy(intermediate, 0, macBytes, 0, macBytes.length);

			return macBytes;

		} catch (InvalidKeyException
                | NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidAlgorithmParameterException
                | IllegalBlockSizeException
                | BadPaddingException e) {
			throw new GeneralSecurityException(e.toString());
		} finally {
			clearByteArray(intermediate);
			clearByteArray(dataWithPadding);
			clearByteArray(xorData);
		}
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	final byte[] mac(byte[] dataToMac, byte[] key) throws GeneralSecurityException {

		// Start with length being the length of dataToMac rounded up to the
		// upper 8byte multiple
		byte[] mac = new byte[(int) Math.ceil(((double) (dataToMac.length + 1) / 8d)) * 8];
		// The 0x80 marker goes right after the data, and the rest stays zero. For example, 7 bytes
		// pad to 8, while 8 bytes pad to 16 because the marker needs a byte of its own.
		System.arraycopy(dataToMac, 0, mac, 0, dataToMac.length);
		mac[dataToMac.length] = (byte) 0x80;

		// A 16-byte key splits into two 8-byte DES keys: the left half for CBC and the final
		// encryption, the right half for the decryption step.
		byte[] keyL = Arrays.copyOfRange(key, 0, key.length / 2);
		byte[] keyR = Arrays.copyOfRange(key, key.length / 2, key.length);

		byte[] desResult = new byte[8];
		// DES-CBC over the padded data; the last 8 bytes of the output are the chained MAC value.
		System.arraycopy(desCbc(mac, keyL, Mode.ENCRYPT), mac.length - 8, desResult, 0, 8);
		// Decrypting with the right key and then encrypting with the left key turns the single-DES
		// CBC result into an 8-byte MAC that depends on both halves.
		byte[] bMac = des(desResult, keyR, Mode.DECRYPT);
		byte[] result = des(bMac, keyL, Mode.ENCRYPT);

		clearByteArray(bMac);
		clearByteArray(mac);
		clearByteArray(keyL);
		clearByteArray(keyR);
		clearByteArray(desResult);

		return result;
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	final byte[] desCbc(byte[] data, byte[] bKey, Mode mode) throws GeneralSecurityException {
		try {
			// DESKeySpec takes the first 8 bytes of bKey and throws if fewer are given.
			javax.crypto.spec.DESKeySpec spec = new javax.crypto.spec.DESKeySpec(bKey);
			SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance("DES");
			SecretKey key = factory.generateSecret(spec);

			// Zero IV and no padding, so mac() must pass data already padded to a multiple of 8.
			Cipher cipher = Cipher.getInstance("DES/CBC/noPadding");
			IvParameterSpec ips = new IvParameterSpec(new byte[8]);

			if (mode == Mode.ENCRYPT) {
				cipher.init(Cipher.ENCRYPT_MODE, key, ips);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, key, ips);
			}
			byte[] result = cipher.doFinal(data);
			return result;
		} catch (InvalidKeySpecException | NoSuchAlgorithmException | InvalidKeyException
				| IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException
				| NoSuchPaddingException e) {
			throw new GeneralSecurityException(e.toString());
		}
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	final byte[] des(byte[] data, byte[] bKey, Mode mode) throws GeneralSecurityException {
		// Single-block DES in ECB mode, used twice in mac() on 8-byte values.
		SecretKey key = new SecretKeySpec(bKey, "DES");

		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/noPadding");
			if (mode == Mode.ENCRYPT) {
				cipher.init(Cipher.ENCRYPT_MODE, key);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, key);
			}

			return cipher.doFinal(data);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
				| BadPaddingException | InvalidKeyException e) {
			throw new GeneralSecurityException(e.toString());
		}
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	void initRsaPrivate(RSAPrivateKey key, int keyLength) throws GeneralSecurityException {
		try {
			// A new Cipher replaces the static one on every call, for all instances. With no
			// padding, each doFinal is a raw private-key operation on a block of modulus length.
			rsaCipher = Cipher.getInstance("RSA/ECB/NOPADDING");
			rsaCipher.init(Cipher.ENCRYPT_MODE, key);
			// The length is set only after init succeeds, so a failed init leaves the previous
			// length in place.
			rsaCipherKeyLength = keyLength;
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
			throw new GeneralSecurityException(e.toString());
		}
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	// Encrypt the pin block
	final byte[] encryptPinBlock(byte[] pinData, String paymentInstanceId, byte[] key) throws GeneralSecurityException {

		// The steps are: PAN substitute from the instance id, plain PIN field, plain PAN field,
		// then A = AES(PIN field), B = A XOR PAN field, and the result is AES(B).
		byte[] panSurrogate = generatePanSubstituteValue(paymentInstanceId);
		byte[] generatePlainTextPinField = generatePlainTextPinField(pinData);
		byte[] generatePlainTextPanField = generatePlainTextPanField(panSurrogate);
		// The PIN field is exactly 16 bytes, so this unpadded ECB call gives one 16-byte block.
		byte[] intermediateBlockA = aesEcb(generatePlainTextPinField, key, Mode.ENCRYPT);
		byte[] byteArrayBlockB = doXor(intermediateBlockA, generatePlainTextPanField, 16);

		// The returned block is 16 bytes, encrypted with the same key as block A.
		return aesEcb(byteArrayBlockB, key, Mode.ENCRYPT);

	} // encryptPinBlock

	// ...................................................................
	// ...................................................................
	// ...................................................................

	byte[] generatePanSubstituteValue(String paymentAppInstanceId) {

		sLogUtils.beginLog("generatePanSubstituteValue");
		sLogUtils.debugLog("paymentAppInstanceId= " + paymentAppInstanceId);

		// Encoded with the platform default charset, so the same id string must be encoded the
		// same way on both sides to give the same substitute.
		byte[] inputBytes = paymentAppInstanceId.getBytes(Charset.defaultCharset());

		// output the 16 rightmost decimal digits of decimal equivalent
		byte[] sha1Output = sha1(inputBytes);

		// The SHA-1 digest is read as an unsigned number and written in decimal, which has at most
		// 49 digits.
		String decimalValue = new BigInteger(new String(Hex.encodeHex(sha1Output)), 16).toString();
		clearByteArray(sha1Output);
		int numberOfDigits = 16;
		StringBuilder builder = new StringBuilder();

		// Short results are left-padded with '0' to 16 digits; otherwise the rightmost 16 digits
		// are kept.
		if (decimalValue.length() < numberOfDigits) {
			for (int i = decimalValue.length(); i < numberOfDigits; i++) {
				builder.append("0");
			}
			builder.append(decimalValue);
		} else {
			builder.append(
					decimalValue.substring(decimalValue.length() - numberOfDigits, decimalValue.length()));
		}
		// The result is 16 ASCII digits. generatePlainTextPanField keeps only each byte's low
		// nibble, so '7' (0x37) becomes 7.
		byte[] bytes = builder.toString().getBytes(Charset.defaultCharset());

		sLogUtils.debugLog("generated PanSubstituteValue= " + Utils.fromByteArrayToHexString(bytes));
		sLogUtils.endLog("generatePanSubstituteValue");

		return bytes;

	} // generatePanSubstituteValue

	// ...................................................................
	// ...................................................................
	// ...................................................................

	byte[] generatePlainTextPanField(byte[] panData) throws GeneralSecurityException {

		sLogUtils.beginLog("generatePlainTextPanField");
		sLogUtils.debugLog("panData= " + Utils.fromByteArrayToHexString(panData));
		// reject if data length is not between 0 and 19 bytes
		if ((null == panData) || (0 == panData.length)) {
			throw new GeneralSecurityException("Input data is null");
		} else if (panData.length > 19) {
			throw new GeneralSecurityException("Invalid length of input data");
		}

		// to store the plain text pan field block
		byte[] plainTextPanBlock = new byte[16];
		// Length checks above admit 1 to 19 bytes; this method receives 16 digits from
		// generatePanSubstituteValue.
		int panDataLength = panData.length;

		// Pad with 0 the first bytes if the PAN data length is less than 12
		byte m_bit = 0;

		byte[] actualPanData = panData;

		// Inputs shorter than 12 bytes are right-aligned in a 12-byte array with leading zero
		// bytes, and the length indicator stays 0.
		if (panDataLength < 12) {
			m_bit = 0;
			actualPanData = new byte[12];
			int offset = 12 - panDataLength;
			System.arraycopy(panData, 0, actualPanData, offset, panDataLength);
			panDataLength = 12;
		} else {
			// For 12 to 19 digits the indicator is length minus 12, from 0 to 7. Sixteen digits
			// give 4.
			m_bit = (byte) (panData.length - 12);
		}

		int numberOfIteration;
		int count = 0;

		boolean isPanEvenLength = (panDataLength % 2 == 0) ? true : false;
		// fill the first 8 bits of plain text pan block
		plainTextPanBlock[count] = m_bit; // m_bit is 0-7
		plainTextPanBlock[count] <<= 4;
		// Byte 0 holds the indicator in its high nibble and the first digit in its low nibble; for
		// 16 digits d0..d15 that is 0x40 | d0.
		plainTextPanBlock[count] |= (byte) ((actualPanData[count]) & 0x0F);
		count++;

		// return the number of iteration depending on the length of the PAN
		if (isPanEvenLength) {
			// With an even length, the last digit is left out of the pair loop and handled by
			// itself after it.
			numberOfIteration = panDataLength - 1;
		} else {
			numberOfIteration = panDataLength;
		}

		int i;

		// loop for a number which depends on the PAN length
		for (i = 1; i < numberOfIteration; i += 2) {
			// Packs digits in pairs into one byte each. For 16 digits, bytes 1 to 7 hold (d1,d2)
			// through (d13,d14).
			plainTextPanBlock[count] = actualPanData[i];
			plainTextPanBlock[count] = (byte) ((plainTextPanBlock[count] << 4) & (0xF0));
			plainTextPanBlock[count] |= (byte) ((actualPanData[i + 1]) & 0x0F);
			count++;
		}

		// fill with 0 the last four bits if the PAN data is even
		if (isPanEvenLength) {
			// The last digit goes into the high nibble of the next byte with a zero low nibble;
			// for 16 digits this is byte 8, and bytes 9 to 15 stay zero.
			plainTextPanBlock[count] = actualPanData[panDataLength - 1];
			plainTextPanBlock[count] = (byte) (plainTextPanBlock[count] << 4);
		}

		sLogUtils.debugLog("plainTextPanBlock= " + Utils.fromByteArrayToHexString(plainTextPanBlock));
		sLogUtils.endLog("generatePlainTextPanField");

		return plainTextPanBlock;

	} // generatePlainTextPanField

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public final byte[] sha1(byte[] data) {

		sLogUtils.beginLog("sha1");
		sLogUtils.debugLog("PERF sha1\tb\t%s", new Object[]{System.currentTimeMillis()});

		if (data == null) {
			return null;
		}

		try {
			// A null input has already returned null; otherwise the result is always 20 bytes.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(data);
			byte[] result = md.digest();
			sLogUtils.debugLog("PERF sha1\te\t%s", new Object[]{System.currentTimeMillis()});
			return result;

		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.toString());
		}
	} // sha1

	// ...................................................................
	// ...................................................................
	// ...................................................................

	byte[] generatePlainTextPinField(byte[] pinData) throws GeneralSecurityException {

		sLogUtils.beginLog("generatePlainTextPinField");

		// reject if pin length is not between 4 and 12
		if ((pinData == null) || (pinData.length == 0)) {
			throw new GeneralSecurityException("Pin is null");
		} else if ((pinData.length < 4) || (pinData.length > 12)) {
			throw new GeneralSecurityException("Invalid pin length");
		}

		// to store the plain text pin field block
		byte[] plainTextPinBlock = new byte[16];
		int count = 0;
		boolean isPinOddLength = (pinData.length % 2 != 0) ? true : false;

		// add the first byte which states that the data is a pin block
		// 0100 for the MSBs which correspond to 4
		// and then specifying the pin length into the LSBs

		plainTextPinBlock[count] = (byte) (0x40 | pinData.length);

		// Byte 0 is 0x40 OR'd with the PIN length, for example 0x44 for four digits. Only the low
		// nibble of each PIN byte is used, so both raw digits and ASCII digits pack the same way.
		count++;
		for (int i = 0; i < pinData.length; i += 2) {
			// fill the bits with the pin bytes
			byte byteToAdd;
			// Each step packs two digits into one byte: the first digit in the high nibble, the
			// second in the low nibble.
			byteToAdd = (byte) ((pinData[i] << 4) & (0xF0));

			// check if the pin length is odd, then fill the last four bits
			// with 1010 which correspond to A
			if (isPinOddLength && ((pinData.length - i) == 1)) {
				// An odd-length PIN puts 0xA in the low nibble next to its last digit; for
				// example, 5 digits give ... 5A.
				byteToAdd |= (byte) 0x0A;
			} else {
				byteToAdd |= (byte) (pinData[i + 1] & 0x0F);
			}
			plainTextPinBlock[count] = byteToAdd;
			count++;
		}

		// fill the rest of the bytes up to byte 7 with AA
		int pinDiff = (isPinOddLength ? (12 - (pinData.length + 1)) : (12 - pinData.length));
		// pinDiff can run past byte 7, but bytes 8 to 15 are overwritten below, so the net effect
		// is 0xAA from the first free byte through byte 7. PIN 1234 gives 44 12 34 AA AA AA AA AA.
		for (int i = 0; i < (pinDiff); i++) {
			plainTextPinBlock[count + i] = (byte) 0xAA;
		}
		// Byte 7 is set explicitly, which matters for a 12-digit PIN, where pinDiff is 0 and the
		// loop writes nothing.
		plainTextPinBlock[7] = (byte) 0xAA;

		// fill the rest of the bytes with random numbers

		Random random = new SecureRandom();
		// Bytes 8 to 15 are filled from a SecureRandom, so the same PIN gives a different block on
		// each call.
		for (int i = 8; i < 16; i++) {
			plainTextPinBlock[i] = (byte) (
					((byte) (random.nextInt() % 15) << 4)
							| (byte) (random.nextInt() % 15));
		}

		sLogUtils.endLog("generatePlainTextPinField");

		return plainTextPinBlock;

	} // generatePlainTextPinField

	// ...................................................................
	// ...................................................................
	// ...................................................................

	byte[] doXor(byte[] firstArray, int firstOffset, byte[] secondArray, int secondOffset, int length) {

		// Both arrays must hold at least offset + length bytes; the result is a new array and
		// neither input is changed.
		byte[] temp = new byte[length];

		for (int i = 0; i < length; i++) {
			temp[i] = (byte) (firstArray[i + firstOffset] ^ secondArray[i + secondOffset]);
		}

		return temp;
	} // doXor

	// ...................................................................
	// ...................................................................
	// ...................................................................

	byte[] doXor(byte[] firstArray, byte[] secondArray, int length) {
		// XORs from index 0 of both arrays, as encryptPinBlock does with two 16-byte blocks.
		return doXor(firstArray, 0, secondArray, 0, length);
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	// clear the byte array by filling it with 0
	void clearByteArray(byte[] buffer) {

		sLogUtils.beginLog("clearByteArray");

		// A null buffer is ignored, which lets finally blocks clear arrays that may never have
		// been assigned.
		if (buffer == null) {
			return;
		}

		int length = buffer.length;

		for (int i = 0; i < length; i++) {
			buffer[i] = 0;
		}

		sLogUtils.endLog("clearByteArray");

	} // clearByteArray

	// ...................................................................
	// ...................................................................
	// ...................................................................

	byte[] deriveMobileSessionKey(byte[] key, byte[] sessionCode) throws GeneralSecurityException {

		// HMAC-SHA256 keyed with the unwrapped key over the session code. The first 16 bytes of
		// the 32-byte output become an AES-128 session key.
		byte[] hashedKey = macSha256(sessionCode, key);

		// Return the first 128 bits of the hashed key
		byte[] mobileSessionKey = new byte[16];
		// The remaining 16 bytes of the HMAC are discarded, and the full HMAC array is zeroed
		// below.
		System.arraycopy(hashedKey, 0, mobileSessionKey, 0, mobileSessionKey.length);

		clearByteArray(hashedKey);

		return mobileSessionKey;
	}

	// Computes the HMAC-SHA256 of the data with the given key
	final byte[] macSha256(byte[] dataToMac, byte[] key) throws GeneralSecurityException {
		// The key spec is labelled AES, but it only carries the raw bytes; the HmacSHA256 Mac
		// takes them as its key.
		SecretKey cryptographicKey = new SecretKeySpec(key, "AES");

		byte[] result;
		try {
			// A new Mac instance per call, so concurrent calls share no state.
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(cryptographicKey);

			result = mac.doFinal(dataToMac);
		} catch (InvalidKeyException | NoSuchAlgorithmException e) {
			throw new GeneralSecurityException(e.toString());
		}
		return result;
	}

	// ...................................................................
	// ...................................................................
	// ...................................................................

	private byte[] concatenateArrays(List<byte[]> arraysToBeConcatenated) {
		// Two passes: the first adds up the lengths, the second copies each array in list order. A
		// null entry causes a NullPointerException.
		int finalArraySize = 0;
		for (byte[] buffer : arraysToBeConcatenated) {
			finalArraySize += buffer.length;
		}

		byte[] contents = new byte[finalArraySize];
		int bufferOffset = 0;
		// Each array is copied at the running offset, so the result is a flat concatenation with
		// no separators.
		for (byte[] buffer : arraysToBeConcatenated) {
			System.arraycopy(
					buffer,
					0,
					contents,
					bufferOffset,
					buffer.length
			);
			bufferOffset += buffer.length;

		}

		return contents;
	} // concatenateArrays

	// ...................................................................
	// ...................................................................
	// ...................................................................

	public void clearArraysList(List<byte[]> arrayLists) {

		// Zeroes the arrays themselves, not copies, and skips null entries. Callers lose the
		// contents of any array they placed in the list.
		Iterator<byte[]> iterator = arrayLists.iterator();
		byte[] buffer = null;
		while (iterator.hasNext()) {
			buffer = iterator.next();
			if (buffer != null) {
				clearByteArray(buffer);
			}
		}

	} // clearArraysList


} // McbpCryptoEngine
