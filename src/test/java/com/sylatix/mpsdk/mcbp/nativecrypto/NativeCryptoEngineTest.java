/*
 * Exercises the engine that the native factory builds on the Robolectric application. One test
 * encrypts and MACs a profile and derives a remote-management authentication code from a
 * wallet-encrypted fingerprint. It then rolls the storage, MAC and wallet key managers over and
 * checks, through a second engine from a new factory, that the rolled data, MAC and code still
 * hold while the old MAC fails. After a wipe, a third engine accepts the original data and MAC
 * again. The helpers build byte arrays and fixed SessionData and WalletIdentificationDataProvider
 * objects for the remote management calls.
 */
package com.sylatix.mpsdk.mcbp.nativecrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyLifeCycleManager;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The crypto engine on the native library (004), built from its factory as a wallet app builds
 * it: its own key ids, rollover and restart. The algorithms are the native library's, and run
 * through the started SDK in McbpNativeEnginePaymentTest.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCryptoEngineTest {

    /**
     * Drawn once per class load from SecureRandom. The same 32 bytes go into the session given to
     * the engine and into the expected digest, so the two agree only if the engine hashes the
     * session code as given.
     */
    private static final byte[] SESSION_CODE = random(32);

    /**
     * Built per test instance from the application context. The test later builds more engines
     * from new factories on the same context to see which keys persist.
     */
    private final McbpCryptoServices mEngine =
            new McbpNativeCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication());
    private final RemoteManagementCrypto mRemote = mEngine.getRemoteManagementCrypto();

    @Test
    public void engineProtectsStoredAndWalletDataAcrossKeyRolloverAndRestart() throws Exception {
        DatabaseCrypto database = mEngine.getDatabaseCrypto();
        byte[] profile = "digitized card profile".getBytes();
        byte[] stored = database.encryptDataForStorage(profile).getEncryptedData();
        byte[] mac = database.generateMac(stored);
        assertFalse(Arrays.equals(profile, stored));
        assertArrayEquals(profile, database.unencryptStoredDataForUse(new DstDekEncryptedData(stored)));
        // The assertion fixes the MAC length at 64 bytes, so a change of MAC algorithm or output
        // size fails here.
        assertEquals(64, mac.length);
        assertTrue(database.isMacValid(stored, mac));
        // Flipping the low bit of the first byte must invalidate the MAC. The second flip restores
        // the array, so the wipe checks at the end use the original ciphertext.
        stored[0] ^= 1;
        assertFalse(database.isMacValid(stored, mac));
        stored[0] ^= 1;

        byte[] fingerPrint = "device finger print".getBytes();
        WalletDekEncryptedData encryptedFingerPrint = mEngine.getWalletDataCrypto().encryptWalletData(fingerPrint);
        // The code must be SHA-256 over the key set id, session code and plain fingerprint, in
        // that order, so the engine decrypts the wallet-encrypted fingerprint before hashing: 7 +
        // 32 + 19 bytes make a 58-byte input.
        byte[] authenticationCode = mRemote.calculateAuthenticationCode(
                session(SESSION_CODE), "keySet1".getBytes(), wallet("instance1", encryptedFingerPrint));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(
                concat("keySet1".getBytes(), SESSION_CODE, fingerPrint)), authenticationCode);

        // the rollover steps of MPSdkSecurityServices: data and MAC move to the alternate keys
        KeyLifeCycleManager storageKeys = mEngine.getDatabaseStorageKeyManager();
        KeyLifeCycleManager macKeys = mEngine.getDatabaseStorageMacKeyManager();
        KeyLifeCycleManager walletKeys = mEngine.getWalletDataEncryptionKeyManager();
        // Each startRollover yields the new key id, and rolloverData re-encrypts from the current
        // id to it. The MAC is recomputed over the rolled bytes under the new MAC key id, and the
        // fingerprint is re-encrypted under the new wallet key.
        byte[] rolled = storageKeys.rolloverData(storageKeys.getCurrentKeyId(), storageKeys.startRollover(), stored);
        byte[] rolledMac = database.generateMac(macKeys.startRollover(), rolled);
        byte[] rolledFingerPrint = walletKeys.rolloverData(walletKeys.getCurrentKeyId(), walletKeys.startRollover(),
                encryptedFingerPrint.getEncryptedData());
        // Rollovers are completed only after every item has moved. The restarted engine below must
        // then treat the new keys as current.
        storageKeys.rolloverComplete();
        macKeys.rolloverComplete();
        walletKeys.rolloverComplete();

        // A second engine from a fresh factory must find the rolled keys persisted: it decrypts
        // the rolled data, verifies the new MAC and rejects the pre-rollover MAC.
        McbpCryptoServices restarted = new McbpNativeCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication());
        DatabaseCrypto restartedDatabase = restarted.getDatabaseCrypto();
        assertArrayEquals(profile, restartedDatabase.unencryptStoredDataForUse(new DstDekEncryptedData(rolled)));
        assertTrue(restartedDatabase.isMacValid(rolled, rolledMac));
        assertFalse(restartedDatabase.isMacValid(stored, mac));
        // The rolled fingerprint decrypts to the same plain bytes, so the code must equal the one
        // computed before rollover.
        assertArrayEquals(authenticationCode, restarted.getRemoteManagementCrypto().calculateAuthenticationCode(
                session(SESSION_CODE), "keySet1".getBytes(),
                wallet("instance1", new WalletDekEncryptedData(rolledFingerPrint))));

        // after a wipe the next engine starts again on the keys of a new install
        restarted.wipeCryptoParameters();
        // The wiped engine accepts the original ciphertext and MAC, not the rolled ones.
        DatabaseCrypto wiped = new McbpNativeCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication())
                .getDatabaseCrypto();
        assertArrayEquals(profile, wiped.unencryptStoredDataForUse(new DstDekEncryptedData(stored)));
        assertTrue(wiped.isMacValid(stored, mac));
    }

    /**
     * Joins the parts in argument order into one array, which forms the expected digest input.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * Only getSessionCode carries data, because the code checked above is a digest over the key
     * set id, the session code and the fingerprint alone.
     */
    private static SessionData session(final byte[] sessionCode) {
        return new SessionData() {
            public byte[] getSessionCode() { return sessionCode; }
            public String getExpiryTimestamp() { return null; }
            public int getValidForSeconds() { return 0; }
            public String getPendingAction() { return null; }
            public String getTokenUniqueReference() { return null; }
        };
    }

    /**
     * Supplies only the instance id and encrypted fingerprint. Rollover notifications are ignored
     * because the test passes the rolled fingerprint in directly.
     */
    private static WalletIdentificationDataProvider wallet(final String instanceId,
                                                           final WalletDekEncryptedData fingerPrint) {
        return new WalletIdentificationDataProvider() {
            public byte[] getPaymentAppInstanceId() { return instanceId.getBytes(); }
            public byte[] getPaymentAppProviderId() { return null; }
            public WalletDekEncryptedData getEncryptedDeviceFingerPrint() { return fingerPrint; }
            public void onKeyRollover(WalletDekEncryptedData newDeviceFingerPrint) { }
        };
    }
}
