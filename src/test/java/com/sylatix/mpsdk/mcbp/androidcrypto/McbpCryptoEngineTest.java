/*
 * Builds the crypto engine from McbpCryptoEngineFactory on the keystore and checks each service
 * against values recomputed with JDK ciphers: database encryption and MACs, key rollover, abandon
 * and wipe, remote management registration and push, session-wrapped requests and responses, and
 * payment cryptograms. Each newEngine call makes a separate engine over the same keystore, which
 * is how the tests check that keys persist and that a wipe ends them. Keys the tests make
 * themselves enter the engine through rmKekEncrypted or the exchange calls, and come back out as
 * cryptograms or plaintext compared with the helpers at the end. Those helpers all go through
 * crypt, which builds a Cipher from a transformation string.
 */
package com.sylatix.mpsdk.mcbp.androidcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyLifeCycleManager;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.TransportKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.stubs.keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crypto engine on the Android keystore, as a wallet app creates it, checked against values
 * recomputed here with plain JDK crypto.
 */
@RunWith(RobolectricTestRunner.class)
public class McbpCryptoEngineTest {

    /**
     * Rebuilt before every test, after the keystore provider is installed.
     */
    private McbpCryptoServices mEngine;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        mEngine = newEngine();
    }

    @Test
    public void engineOnTheKeystoreEncryptsMacsRollsKeysOverAndWipes() throws Exception {
        // The factory's engine is the symmetric implementation.
        assertTrue(mEngine instanceof SymmetricCryptoEngine);
        DatabaseCrypto database = mEngine.getDatabaseCrypto();
        byte[] data = "digitized card profile".getBytes();

        DstDekEncryptedData stored = database.encryptDataForStorage(data);
        assertFalse(Arrays.equals(data, stored.getEncryptedData()));
        assertArrayEquals(data, database.unencryptStoredDataForUse(stored));

        byte[] mac = database.generateMac(stored.getEncryptedData());
        // The engine's database MAC is 64 bytes long.
        assertEquals(64, mac.length);
        assertTrue(database.isMacValid(stored.getEncryptedData(), mac));
        byte[] changed = stored.getEncryptedData().clone();
        // One flipped bit in byte 3 must make the same MAC invalid.
        changed[3] ^= 0x01;
        assertFalse(database.isMacValid(changed, mac));

        WalletDekEncryptedData walletData = mEngine.getWalletDataCrypto().encryptWalletData(data);
        assertNotNull(walletData);
        assertFalse(Arrays.equals(data, walletData.getEncryptedData()));

        KeyLifeCycleManager keyManager = mEngine.getDatabaseStorageKeyManager();
        byte[] currentKeyId = keyManager.getCurrentKeyId();
        // startRollover returns the new key id, rolloverData re-encrypts from the old id to the
        // new one, and rolloverComplete makes the new key current; the same DatabaseCrypto then
        // opens the rolled data, so it follows the current key.
        byte[] newKeyId = keyManager.startRollover();
        byte[] rolled = keyManager.rolloverData(currentKeyId, newKeyId, stored.getEncryptedData());
        keyManager.rolloverComplete();
        assertArrayEquals(newKeyId, keyManager.getCurrentKeyId());
        assertArrayEquals(data, database.unencryptStoredDataForUse(new DstDekEncryptedData(rolled)));

        // After a wipe the key manager reports an empty current id.
        assertTrue(mEngine.wipeCryptoParameters());
        assertEquals(0, keyManager.getCurrentKeyId().length);
        // A fresh engine after the wipe has other keys, so the rolled data opens to something
        // other than the plaintext rather than throwing.
        DatabaseCrypto fresh = newEngine().getDatabaseCrypto();
        assertFalse(Arrays.equals(data, fresh.unencryptStoredDataForUse(new DstDekEncryptedData(rolled))));
    }

    @Test
    public void keysSurviveARestartAndOnlyACompletedRolloverChangesThem() throws Exception {
        DatabaseCrypto database = mEngine.getDatabaseCrypto();
        byte[] data = "transaction log".getBytes();
        DstDekEncryptedData stored = database.encryptDataForStorage(data);

        // The database MACs its rows with the new MAC key before the rollover completes
        KeyLifeCycleManager macKeyManager = mEngine.getDatabaseStorageMacKeyManager();
        // generateMac with an explicit key id MACs under the new key, which the current key then
        // fails to check.
        byte[] newMac = database.generateMac(macKeyManager.startRollover(), stored.getEncryptedData());
        assertFalse(database.isMacValid(stored.getEncryptedData(), newMac));
        // Completing makes the new MAC key current, which is why the restarted engine accepts
        // newMac below.
        macKeyManager.rolloverComplete();

        // An abandoned rollover leaves the current key in use
        KeyLifeCycleManager keyManager = mEngine.getDatabaseStorageKeyManager();
        byte[] currentKeyId = keyManager.getCurrentKeyId();
        // The rolled data is discarded; abandoning must leave the old key current.
        keyManager.rolloverData(currentKeyId, keyManager.startRollover(), stored.getEncryptedData());
        keyManager.abandonRollover();
        assertArrayEquals(currentKeyId, keyManager.getCurrentKeyId());

        DatabaseCrypto restarted = newEngine().getDatabaseCrypto();
        // A new engine still opens data stored before the abandoned rollover, so keys persist
        // across engines.
        assertArrayEquals(data, restarted.unencryptStoredDataForUse(stored));
        assertTrue(restarted.isMacValid(stored.getEncryptedData(), newMac));
    }

    @Test
    public void registrationKeysTravelUnderTheServerKeyAndTheRgkAndOpenPushedData() throws Exception {
        RemoteManagementCrypto remote = mEngine.getRemoteManagementCrypto();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA pair plays the server side of registration.
        generator.initialize(2048);
        KeyPair server = generator.generateKeyPair();

        // The RGK is held encrypted under the remote management key encryption key.
        RMKekEncryptedData encryptedRgk = remote.generateEncryptedRgk();
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // createSignedRgk must return the RGK under the server's public key with RSA OAEP, SHA-256
        // and MGF1 SHA-256, decrypting to a 16-byte AES key.
        oaep.init(Cipher.DECRYPT_MODE, server.getPrivate(), new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] rgk = oaep.doFinal(
                remote.createSignedRgk(encryptedRgk, server.getPublic().getEncoded()).getEncryptedData());
        assertEquals(16, rgk.length);

        byte[] transportKey = random(16);
        byte[] macKey = random(16);
        // Each 16-byte key is sent as one AES-ECB block under the RGK and comes back under the
        // remote management KEK.
        RMKekEncryptedData encryptedTransportKey = remote.exchangeRgkForRmKek(encryptedRgk,
                new RgkEncryptedData(crypt("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, rgk, null, transportKey)));
        RMKekEncryptedData encryptedMacKey = remote.exchangeRgkForRmKek(encryptedRgk,
                new RgkEncryptedData(crypt("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, rgk, null, macKey)));
        // A key block cut short is an error, not a missing key to store
        assertThrows(GeneralSecurityException.class,
                () -> remote.exchangeRgkForRmKek(encryptedRgk, new RgkEncryptedData(random(15))));

        // The message is 38 bytes; pad brings it to 48, and the pushed data is the 48-byte CBC
        // ciphertext with a zero IV followed by the 8-byte CBC-MAC of that ciphertext, 56 bytes in
        // all.
        byte[] message = "0123456789abcdef{\"sessionCode\":\"AAEC\"}".getBytes();
        byte[] encrypted = crypt("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, transportKey, new byte[16], pad(message));
        byte[] pushed = concat(encrypted, cbcMac(macKey, encrypted));
        // The engine must check the MAC, decrypt and strip the padding to give back the 38 bytes.
        assertArrayEquals(message, remote.decryptPushedRemoteData(encryptedTransportKey, encryptedMacKey, pushed));

        // A flipped ciphertext bit breaks the MAC, so the call throws.
        pushed[5] ^= 0x01;
        assertThrows(GeneralSecurityException.class,
                () -> remote.decryptPushedRemoteData(encryptedTransportKey, encryptedMacKey, pushed));
        // Twenty-four zero bytes carry no valid MAC and are refused.
        assertThrows(GeneralSecurityException.class,
                () -> remote.decryptPushedRemoteData(encryptedTransportKey, encryptedMacKey, new byte[24]));
    }

    @Test
    public void remoteSessionAuthenticatesAndWrapsRequestsAndResponses() throws Exception {
        RemoteManagementCrypto remote = mEngine.getRemoteManagementCrypto();
        byte[] transportKey = random(16);
        byte[] macKey = random(16);
        RMKekEncryptedData encryptedTransportKey = rmKekEncrypted(transportKey);
        RMKekEncryptedData encryptedMacKey = rmKekEncrypted(macKey);
        // Any length works here, as the session code only feeds SHA-256 and HMAC.
        byte[] sessionCode = random(29);
        SessionData session = session(sessionCode);

        byte[] fingerPrint = "device finger print".getBytes();
        WalletIdentificationDataProvider wallet =
                wallet(mEngine.getWalletDataCrypto().encryptWalletData(fingerPrint));
        // The authentication code is SHA-256 over the key set id, the session code and the
        // plaintext fingerprint, so the engine must decrypt the wallet-encrypted fingerprint
        // first.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(concat("KEYSET-1".getBytes(), sessionCode, fingerPrint)),
                remote.calculateAuthenticationCode(session, "KEYSET-1".getBytes(), wallet));

        // Session keys are the first 16 bytes of HMAC-SHA256 over the session code, keyed with the
        // transport key and the MAC key.
        byte[] sessionTransportKey = Arrays.copyOf(hmacSha256(transportKey, sessionCode), 16);
        byte[] sessionMacKey = Arrays.copyOf(hmacSha256(macKey, sessionCode), 16);

        byte[] request = "{\"tokenUniqueReference\":\"T1\"}".getBytes();
        byte[] sent = remote.buildRemoteServiceRequest(encryptedTransportKey, encryptedMacKey, request, wallet,
                session, 0x0102).getEncryptedData();
        // Sent layout: three header bytes holding the counter 0x0102 as 00 01 02, the AES-CTR
        // ciphertext, then an 8-byte CBC-MAC of that ciphertext.
        byte[] encryptedRequest = Arrays.copyOfRange(sent, 3, sent.length - 8);
        assertArrayEquals(new byte[]{0x00, 0x01, 0x02}, Arrays.copyOf(sent, 3));
        // Requests use direction 0 in the counter IV.
        assertArrayEquals(request, crypt("AES/CTR/NoPadding", Cipher.DECRYPT_MODE, sessionTransportKey,
                counterIv(0x00, 0x0102), encryptedRequest));
        assertArrayEquals(cbcMac(sessionMacKey, encryptedRequest), Arrays.copyOfRange(sent, sent.length - 8, sent.length));
        // A counter of 0x10000, one past 0xFFFF, is refused.
        assertThrows(GeneralSecurityException.class, () -> remote.buildRemoteServiceRequest(encryptedTransportKey,
                encryptedMacKey, request, wallet, session, 0x10000));

        byte[] response = "{\"responseHost\":\"server\"}".getBytes();
        // Responses use direction 1 and the counter the header carries, here 00 03 04.
        byte[] encryptedResponse = crypt("AES/CTR/NoPadding", Cipher.ENCRYPT_MODE, sessionTransportKey,
                counterIv(0x01, 0x0304), response);
        byte[] received = concat(new byte[]{0x00, 0x03, 0x04}, encryptedResponse, cbcMac(sessionMacKey, encryptedResponse));
        assertArrayEquals(response, remote.decryptRemoteServiceResponse(encryptedTransportKey, encryptedMacKey,
                new TransportKeyEncryptedData(received), session));

        // One flipped MAC byte makes the response refused.
        received[received.length - 1] ^= 0x01;
        assertThrows(GeneralSecurityException.class, () -> remote.decryptRemoteServiceResponse(encryptedTransportKey,
                encryptedMacKey, new TransportKeyEncryptedData(received), session));
    }

    @Test
    public void sessionKeyFromSingleUseKeyAndPinGivesTheCryptograms() throws Exception {
        TransactionCrypto transaction = mEngine.getTransactionCrypto();
        byte[] dek = random(16);
        byte[] singleUseKey = random(16);
        byte[] mdSessionKey = random(16);
        byte[] pin = "1234".getBytes();

        // The single-use key travels as one AES-ECB block under a DEK, and the DEK under the
        // remote management KEK; the exchange re-encrypts it under the local DEK.
        LocalDekEncryptedData storedSingleUseKey = mEngine.getRemoteManagementCrypto().exchangeDekForLocalDek(
                new DekEncryptedData(crypt("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, dek, null, singleUseKey)),
                rmKekEncrypted(dek));
        // The UMD session key comes from the single-use key and the wallet-encrypted PIN; the MD
        // key is only encrypted.
        LocalDekEncryptedData umdKey = transaction.deriveSessionKeyFromSingleUseKey(
                pinProvider(mEngine.getWalletDataCrypto().encryptWalletData(pin)), storedSingleUseKey);
        LocalDekEncryptedData mdKey = transaction.encryptSessionKey(mdSessionKey);

        // The PIN, each byte shifted left by one, is XORed into both halves of the key
        byte[] umdSessionKey = singleUseKey.clone();
        // For PIN 1234 the bytes 0x31 to 0x34 become 0x62, 0x64, 0x66 and 0x68, XORed into bytes 0
        // to 3 and 8 to 11.
        for (int i = 0; i < pin.length; i++) {
            umdSessionKey[i] ^= (byte) (pin[i] << 1);
            umdSessionKey[i + 8] ^= (byte) (pin[i] << 1);
        }

        // 37 bytes is not a multiple of 8, so the retail MAC pads it to 40.
        byte[] input = random(37);
        TransactionCrypto.TransactionCryptograms ac = transaction.buildGenerateAcCryptograms(input, umdKey, mdKey);
        assertArrayEquals(retailMac(umdSessionKey, input), ac.getUmdCryptogram());
        assertArrayEquals(retailMac(mdSessionKey, input), ac.getMdCryptogram());

        // Sixteen bytes are two whole DES blocks, as triple DES CBC here adds no padding.
        byte[] ccInput = random(16);
        TransactionCrypto.TransactionCryptograms cc = transaction.buildComputeCcCryptograms(ccInput, umdKey, mdKey);
        assertArrayEquals(tripleDesCbc(umdSessionKey, ccInput), cc.getUmdCryptogram());
        assertArrayEquals(tripleDesCbc(mdSessionKey, ccInput), cc.getMdCryptogram());
    }

    @Test
    public void anIdnBlockOfTheWrongLengthAndAPinOfFewerThanFourDigitsAreRefused() throws Exception {
        RemoteManagementCrypto remote = mEngine.getRemoteManagementCrypto();
        // This DEK builds a 32-byte IDN block, twice the 16 bytes expected, and is also the key
        // the PIN block would go under.
        byte[] dek = random(16);
        RMKekEncryptedData encryptedDek = rmKekEncrypted(dek);
        // A 16-byte IDN block holds 8 random bytes, then the IDN
        assertThrows(GeneralSecurityException.class, () -> remote.getLocalDekEncryptedIdn(encryptedDek,
                new DekEncryptedData(crypt("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, dek, null, random(32)))));
        // A three-digit PIN is refused.
        assertThrows(GeneralSecurityException.class, () -> remote.encryptPinBlockWithDek(encryptedDek, wallet(null),
                mEngine.getWalletDataCrypto().encryptWalletData("123".getBytes())));
    }

    /**
     * Each call makes a new engine object over the same keystore keys.
     */
    private static McbpCryptoServices newEngine() {
        return new McbpCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication());
    }

    private RMKekEncryptedData rmKekEncrypted(byte[] key) throws GeneralSecurityException {
        // Puts a raw key under the remote management KEK through the database upgrade service, in
        // the form the exchange calls take.
        return mEngine.getDatabaseUpgradeCrypto().encryptDataUsingRemoteKekKey(key);
    }

    private static SessionData session(byte[] sessionCode) {
        // Only the session code is set; the other fields are null or 0.
        return new SessionData() {
            public byte[] getSessionCode() { return sessionCode; }
            public String getExpiryTimestamp() { return null; }
            public int getValidForSeconds() { return 0; }
            public String getPendingAction() { return null; }
            public String getTokenUniqueReference() { return null; }
        };
    }

    /**
     * The fingerprint may be null, as the PIN block test passes.
     */
    private static WalletIdentificationDataProvider wallet(WalletDekEncryptedData fingerPrint) {
        return new WalletIdentificationDataProvider() {
            public byte[] getPaymentAppInstanceId() { return "PAI-0001".getBytes(); }
            public byte[] getPaymentAppProviderId() { return "PAP-0001".getBytes(); }
            public WalletDekEncryptedData getEncryptedDeviceFingerPrint() { return fingerPrint; }
            public void onKeyRollover(WalletDekEncryptedData newDeviceFingerPrint) { }
        };
    }

    private static PinDataProvider pinProvider(WalletDekEncryptedData pin) {
        return new PinDataProvider() {
            public WalletDekEncryptedData getEncryptedCurrentPin() { return pin; }
            public WalletDekEncryptedData getEncryptedNewPin() { return null; }
            public void onKeyRollover(WalletDekEncryptedData newPin) { }
        };
    }

    // ---- the algorithms, as the protocol and the payment scheme specify them ----

    private static byte[] crypt(String transformation, int mode, byte[] key, byte[] iv, byte[] data)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        // The key algorithm is the text before the first slash, so AES/ECB/NoPadding gives AES and
        // DESede/CBC/NoPadding gives DESede.
        SecretKeySpec keySpec = new SecretKeySpec(key, transformation.substring(0, transformation.indexOf('/')));
        // ECB transformations get no IV.
        if (iv == null) {
            cipher.init(mode, keySpec);
        } else {
            cipher.init(mode, keySpec, new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    /** ISO/IEC 7816-4 padding to 16 bytes: 0x80, then zeros */
    private static byte[] pad(byte[] data) {
        // At least one byte is always added: 38 bytes become 48, and 16 bytes become 32.
        byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    /** AES CBC-MAC with a zero IV over the padded data: the first 8 bytes of the last block */
    private static byte[] cbcMac(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] chain = crypt("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, new byte[16], pad(data));
        // The MAC is the first half of the last cipher block: 48 bytes of ciphertext pad to 64,
        // giving bytes 48 to 55.
        return Arrays.copyOfRange(chain, chain.length - 16, chain.length - 8);
    }

    private static byte[] counterIv(int direction, int counter) {
        byte[] iv = new byte[16];
        // Byte 0 holds the direction and bytes 2 and 3 the counter, high byte first; (1, 0x0304)
        // gives 01 00 03 04 followed by zeros.
        iv[0] = (byte) direction;
        iv[2] = (byte) (counter >> 8);
        iv[3] = (byte) counter;
        return iv;
    }

    private static byte[] hmacSha256(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** ISO/IEC 9797-1 MAC algorithm 3 with padding method 2 (the retail MAC) */
    private static byte[] retailMac(byte[] key, byte[] data) throws GeneralSecurityException {
        // Padding always adds 0x80 then zeros up to a multiple of 8: 37 bytes become 40.
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        byte[] left = Arrays.copyOf(key, 8);
        // Single DES CBC with the left key runs over all blocks; the last block is then decrypted
        // with the right key and encrypted again with the left.
        byte[] chain = crypt("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, left, new byte[8], padded);
        byte[] last = crypt("DES/ECB/NoPadding", Cipher.DECRYPT_MODE, Arrays.copyOfRange(key, 8, 16), null,
                Arrays.copyOfRange(chain, chain.length - 8, chain.length));
        return crypt("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, left, null, last);
    }

    private static byte[] tripleDesCbc(byte[] key, byte[] data) throws GeneralSecurityException {
        // Appending the first 8 key bytes turns a 16-byte K1K2 key into the 24-byte K1K2K1 that
        // DESede takes; the data must be whole 8-byte blocks.
        return crypt("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, concat(key, Arrays.copyOf(key, 8)), new byte[8], data);
    }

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
}
