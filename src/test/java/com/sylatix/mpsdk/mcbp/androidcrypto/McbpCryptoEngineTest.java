package com.sylatix.mpsdk.mcbp.androidcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyLifeCycleManager;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.stubs.keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class McbpCryptoEngineTest {

    private McbpCryptoServices mEngine;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        mEngine = newEngine();
    }

    private static McbpCryptoServices newEngine() {
        return new McbpCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication());
    }

    @Test
    public void engineOnTheKeystoreEncryptsMacsRollsKeysOverAndWipes() throws Exception {
        assertTrue(mEngine instanceof SymmetricCryptoEngine);
        DatabaseCrypto database = mEngine.getDatabaseCrypto();
        byte[] data = "digitized card profile".getBytes();

        DstDekEncryptedData stored = database.encryptDataForStorage(data);
        assertFalse(Arrays.equals(data, stored.getEncryptedData()));
        assertArrayEquals(data, database.unencryptStoredDataForUse(stored));

        byte[] mac = database.generateMac(stored.getEncryptedData());
        assertEquals(64, mac.length);
        assertTrue(database.isMacValid(stored.getEncryptedData(), mac));
        byte[] changed = stored.getEncryptedData().clone();
        changed[3] ^= 0x01;
        assertFalse(database.isMacValid(changed, mac));

        WalletDekEncryptedData walletData = mEngine.getWalletDataCrypto().encryptWalletData(data);
        assertNotNull(walletData);
        assertFalse(Arrays.equals(data, walletData.getEncryptedData()));

        KeyLifeCycleManager keyManager = mEngine.getDatabaseStorageKeyManager();
        byte[] currentKeyId = keyManager.getCurrentKeyId();
        byte[] newKeyId = keyManager.startRollover();
        byte[] rolled = keyManager.rolloverData(currentKeyId, newKeyId, stored.getEncryptedData());
        keyManager.rolloverComplete();
        assertArrayEquals(newKeyId, keyManager.getCurrentKeyId());
        assertArrayEquals(data, database.unencryptStoredDataForUse(new DstDekEncryptedData(rolled)));

        assertTrue(mEngine.wipeCryptoParameters());
        assertEquals(0, keyManager.getCurrentKeyId().length);
        DatabaseCrypto fresh = newEngine().getDatabaseCrypto();
        assertFalse(Arrays.equals(data, fresh.unencryptStoredDataForUse(new DstDekEncryptedData(rolled))));
    }
}
