package com.sylatix.mpsdk.mcbp.nativecrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.sylatix.mpsdk.componentinterface.crypto.keys.IccKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.IccKekEncryptedKey;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.TransportKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crypto engine on the native library (004), built from its factory as a wallet app builds
 * it. The server's side of each exchange is recomputed here with the JDK's crypto.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCryptoEngineTest {

    private static final KeyPair RSA_KEY = rsaKey();
    private static final byte[] DEK = random(16);
    private static final byte[] MAC_KEY = random(16);
    private static final byte[] TRANSPORT_KEY = random(16);
    private static final byte[] SESSION_CODE = random(32);

    private final McbpCryptoServices mEngine =
            new McbpNativeCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication());
    private final RemoteManagementCrypto mRemote = mEngine.getRemoteManagementCrypto();
    private final TransactionCrypto mTransaction = mEngine.getTransactionCrypto();

    @Test
    public void engineProtectsStoredAndWalletDataAcrossKeyRolloverAndRestart() throws Exception {
        DatabaseCrypto database = mEngine.getDatabaseCrypto();
        byte[] profile = "digitized card profile".getBytes();
        byte[] stored = database.encryptDataForStorage(profile).getEncryptedData();
        byte[] mac = database.generateMac(stored);
        assertFalse(Arrays.equals(profile, stored));
        assertArrayEquals(profile, database.unencryptStoredDataForUse(new DstDekEncryptedData(stored)));
        assertEquals(64, mac.length);
        assertTrue(database.isMacValid(stored, mac));
        stored[0] ^= 1;
        assertFalse(database.isMacValid(stored, mac));
        stored[0] ^= 1;

        byte[] fingerPrint = "device finger print".getBytes();
        WalletDekEncryptedData encryptedFingerPrint = mEngine.getWalletDataCrypto().encryptWalletData(fingerPrint);
        byte[] authenticationCode = mRemote.calculateAuthenticationCode(
                session(SESSION_CODE), "keySet1".getBytes(), wallet("instance1", encryptedFingerPrint));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(
                concat("keySet1".getBytes(), SESSION_CODE, fingerPrint)), authenticationCode);

        // the rollover steps of MPSdkSecurityServices: data and MAC move to the alternate keys
        KeyLifeCycleManager storageKeys = mEngine.getDatabaseStorageKeyManager();
        KeyLifeCycleManager macKeys = mEngine.getDatabaseStorageMacKeyManager();
        KeyLifeCycleManager walletKeys = mEngine.getWalletDataEncryptionKeyManager();
        byte[] rolled = storageKeys.rolloverData(storageKeys.getCurrentKeyId(), storageKeys.startRollover(), stored);
        byte[] rolledMac = database.generateMac(macKeys.startRollover(), rolled);
        byte[] rolledFingerPrint = walletKeys.rolloverData(walletKeys.getCurrentKeyId(), walletKeys.startRollover(),
                encryptedFingerPrint.getEncryptedData());
        storageKeys.rolloverComplete();
        macKeys.rolloverComplete();
        walletKeys.rolloverComplete();

        McbpCryptoServices restarted = new McbpNativeCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication());
        DatabaseCrypto restartedDatabase = restarted.getDatabaseCrypto();
        assertArrayEquals(profile, restartedDatabase.unencryptStoredDataForUse(new DstDekEncryptedData(rolled)));
        assertTrue(restartedDatabase.isMacValid(rolled, rolledMac));
        assertFalse(restartedDatabase.isMacValid(stored, mac));
        assertArrayEquals(authenticationCode, restarted.getRemoteManagementCrypto().calculateAuthenticationCode(
                session(SESSION_CODE), "keySet1".getBytes(),
                wallet("instance1", new WalletDekEncryptedData(rolledFingerPrint))));

        // after a wipe the next engine starts again on the keys of a new install
        restarted.wipeCryptoParameters();
        DatabaseCrypto wiped = new McbpNativeCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication())
                .getDatabaseCrypto();
        assertArrayEquals(profile, wiped.unencryptStoredDataForUse(new DstDekEncryptedData(stored)));
        assertTrue(wiped.isMacValid(stored, mac));
    }

    @Test
    public void remoteServiceRequestAndResponseUseTheSessionKeysOfTheMobileKeys() throws Exception {
        RMKekEncryptedData transportKey = register(TRANSPORT_KEY);
        RMKekEncryptedData macKey = register(MAC_KEY);
        SessionData session = session(SESSION_CODE);
        byte[] sessionTransportKey = hmacSha256(TRANSPORT_KEY, SESSION_CODE);
        byte[] sessionMacKey = hmacSha256(MAC_KEY, SESSION_CODE);

        byte[] request = mRemote.buildRemoteServiceRequest(transportKey, macKey,
                "{\"requestId\":\"1\"}".getBytes(), null, session, 0x0102).getEncryptedData();
        byte[] encrypted = Arrays.copyOfRange(request, 3, request.length - 8);
        assertArrayEquals(new byte[]{0, 1, 2}, Arrays.copyOf(request, 3));
        assertArrayEquals(cbcMac(sessionMacKey, encrypted), Arrays.copyOfRange(request, request.length - 8, request.length));
        assertArrayEquals("{\"requestId\":\"1\"}".getBytes(),
                cipher("AES/CTR/NoPadding", Cipher.DECRYPT_MODE, sessionTransportKey, counterBlock(0, 0x0102), encrypted));

        byte[] answer = cipher("AES/CTR/NoPadding", Cipher.ENCRYPT_MODE, sessionTransportKey, counterBlock(1, 5),
                "{\"responseId\":\"1\"}".getBytes());
        byte[] response = concat(new byte[]{0, 0, 5}, answer, cbcMac(sessionMacKey, answer));
        assertArrayEquals("{\"responseId\":\"1\"}".getBytes(),
                mRemote.decryptRemoteServiceResponse(transportKey, macKey, new TransportKeyEncryptedData(response), session));

        assertRefused(() -> mRemote.decryptRemoteServiceResponse(macKey, transportKey,
                new TransportKeyEncryptedData(response), session));
        assertRefused(() -> mRemote.decryptRemoteServiceResponse(transportKey, macKey,
                new TransportKeyEncryptedData(response), session(random(32))));
        response[response.length - 1] ^= 1;
        assertRefused(() -> mRemote.decryptRemoteServiceResponse(transportKey, macKey,
                new TransportKeyEncryptedData(response), session));
        assertRefused(() -> mRemote.decryptRemoteServiceResponse(transportKey, macKey,
                new TransportKeyEncryptedData(new byte[11]), session));
        assertRefused(() -> mRemote.buildRemoteServiceRequest(transportKey, macKey, new byte[1], null, session, 65536));
    }

    @Test
    public void pushedDataIsCheckedAndDecryptedWithTheMobileKeys() throws Exception {
        RMKekEncryptedData transportKey = register(TRANSPORT_KEY);
        RMKekEncryptedData macKey = register(MAC_KEY);
        byte[] clear = concat(random(16), "{\"sessionCode\":\"abc\"}".getBytes());
        byte[] encrypted = cipher("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, TRANSPORT_KEY, new byte[16], pad(clear, 16));
        byte[] pushed = concat(encrypted, cbcMac(MAC_KEY, encrypted));

        assertArrayEquals(clear, mRemote.decryptPushedRemoteData(transportKey, macKey, pushed));
        assertRefused(() -> mRemote.decryptPushedRemoteData(macKey, transportKey, pushed));
        assertRefused(() -> mRemote.decryptPushedRemoteData(transportKey, macKey, Arrays.copyOf(pushed, 24)));
        pushed[pushed.length - 1] ^= 1;
        assertRefused(() -> mRemote.decryptPushedRemoteData(transportKey, macKey, pushed));
    }

    @Test
    public void sessionKeysGiveTheGenerateAcAndComputeCcCryptograms() throws Exception {
        RMKekEncryptedData dek = register(DEK);
        byte[] singleUseKey = random(16);
        byte[] mdKey = random(16);
        byte[] pin = "1234".getBytes();
        LocalDekEncryptedData encryptedSingleUseKey = mRemote.exchangeDekForLocalDek(
                new DekEncryptedData(cipher("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, DEK, null, singleUseKey)), dek);
        WalletDekEncryptedData encryptedPin = mEngine.getWalletDataCrypto().encryptWalletData(pin);

        LocalDekEncryptedData umdKey = mTransaction.deriveSessionKeyFromSingleUseKey(pinData(encryptedPin), encryptedSingleUseKey);
        byte[] sessionKey = singleUseKey.clone();
        for (int i = 0; i < pin.length; i++) {
            sessionKey[i] ^= (byte) (pin[i] << 1);
            sessionKey[i + 8] ^= (byte) (pin[i] << 1);
        }
        LocalDekEncryptedData encryptedMdKey = mTransaction.encryptSessionKey(mdKey);

        byte[] acInput = random(29);
        TransactionCrypto.TransactionCryptograms ac = mTransaction.buildGenerateAcCryptograms(acInput, umdKey, encryptedMdKey);
        assertArrayEquals(retailMac(sessionKey, acInput), ac.getUmdCryptogram());
        assertArrayEquals(retailMac(mdKey, acInput), ac.getMdCryptogram());

        byte[] ccInput = random(16);
        TransactionCrypto.TransactionCryptograms cc = mTransaction.buildComputeCcCryptograms(ccInput, umdKey, encryptedMdKey);
        assertArrayEquals(tdesCbc(sessionKey, ccInput), cc.getUmdCryptogram());
        assertArrayEquals(tdesCbc(mdKey, ccInput), cc.getMdCryptogram());
        assertRefused(() -> mTransaction.buildComputeCcCryptograms(random(12), umdKey, encryptedMdKey));
        assertRefused(() -> mTransaction.buildGenerateAcCryptograms(acInput, mTransaction.encryptSessionKey(random(8)),
                encryptedMdKey));
    }

    @Test
    public void signedDynamicApplicationDataIsSignedWithTheProvisionedIccKey() throws Exception {
        RMKekEncryptedData dek = register(DEK);
        byte[] iccKek = random(16);
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) RSA_KEY.getPrivate();
        final IccKekEncryptedData[] components = new IccKekEncryptedData[5];
        BigInteger[] values = {key.getCrtCoefficient(), key.getPrimeP(), key.getPrimeQ(),
                key.getPrimeExponentP(), key.getPrimeExponentQ()};
        for (int i = 0; i < 5; i++) {
            components[i] = new IccKekEncryptedData(cipher("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, iccKek, null,
                    pad(unsigned(values[i], 64), 16)));
        }
        LocalDekEncryptedData iccKey = mRemote.exchangeIccKekForLocalDek(new DekEncryptedData(
                cipher("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, DEK, null, pad(iccKek, 16))), dek, iccKek(components));
        byte[] idn = random(8);
        LocalDekEncryptedData encryptedIdn = mRemote.getLocalDekEncryptedIdn(dek, new DekEncryptedData(
                cipher("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, DEK, null, concat(random(8), idn))));

        assertEquals(128, mTransaction.initIccKey(iccKey));
        byte[] dadHeader = {0x05, 0x01, 0x26};
        byte[] applicationData = random(128 - 30);
        byte[] signed = mTransaction.buildSignedDynamicApplicationData(
                new byte[]{0x6A}, new byte[]{(byte) 0xBC}, dadHeader, applicationData, encryptedIdn);

        byte[] dynamicData = concat(dadHeader, new byte[]{8}, idn, applicationData);
        byte[] expected = concat(new byte[]{0x6A}, Arrays.copyOf(dynamicData, 128 - 22),
                MessageDigest.getInstance("SHA-1").digest(dynamicData), new byte[]{(byte) 0xBC});
        BigInteger recovered = new BigInteger(1, signed).modPow(key.getPublicExponent(), key.getModulus());
        assertArrayEquals(expected, unsigned(recovered, 128));
        assertRefused(() -> mRemote.getLocalDekEncryptedIdn(dek, new DekEncryptedData(random(32))));
    }

    @Test
    public void pinBlockIsIso9564Format4UnderTheMobileDek() throws Exception {
        RMKekEncryptedData dek = register(DEK);
        WalletIdentificationDataProvider wallet = wallet("instance1", null);
        DekEncryptedData block = mRemote.encryptPinBlockWithDek(dek, wallet,
                mEngine.getWalletDataCrypto().encryptWalletData("12345".getBytes()));

        String digits = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest("instance1".getBytes())).toString();
        digits = String.format("%16s", digits.substring(Math.max(0, digits.length() - 16))).replace(' ', '0');
        byte[] panField = Utils.fromHexStringToByteArray("4" + digits + "000000000000000");
        byte[] blockA = cipher("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, DEK, null, block.getEncryptedData());
        for (int i = 0; i < 16; i++) {
            blockA[i] ^= panField[i];
        }
        byte[] pinField = cipher("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, DEK, null, blockA);
        assertEquals("4512345AAAAAAAAA", Utils.fromByteArrayToHexString(Arrays.copyOf(pinField, 8)).toUpperCase());

        assertRefused(() -> mRemote.encryptPinBlockWithDek(dek, wallet,
                mEngine.getWalletDataCrypto().encryptWalletData("123".getBytes())));
    }

    /** The registration exchange: the engine's RGK goes to the server under its public key, and
     *  the server returns the mobile key under the RGK. */
    private RMKekEncryptedData register(byte[] mobileKey) throws GeneralSecurityException {
        RMKekEncryptedData rgk = mRemote.generateEncryptedRgk();
        byte[] signedRgk = mRemote.createSignedRgk(rgk, RSA_KEY.getPublic().getEncoded()).getEncryptedData();
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPPadding");
        oaep.init(Cipher.DECRYPT_MODE, RSA_KEY.getPrivate(), new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] clearRgk = oaep.doFinal(signedRgk);
        return mRemote.exchangeRgkForRmKek(rgk, new RgkEncryptedData(
                cipher("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, clearRgk, null, mobileKey)));
    }

    private interface Call {
        void run() throws Exception;
    }

    private static void assertRefused(Call call) {
        assertThrows(GeneralSecurityException.class, call::run);
    }

    private static byte[] cipher(String transformation, int mode, byte[] key, byte[] iv, byte[] data)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        SecretKeySpec keySpec = new SecretKeySpec(key, transformation.substring(0, transformation.indexOf('/')));
        if (iv == null) {
            cipher.init(mode, keySpec);
        } else {
            cipher.init(mode, keySpec, new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    private static byte[] pad(byte[] data, int blockSize) {
        byte[] padded = Arrays.copyOf(data, data.length / blockSize * blockSize + blockSize);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] cbcMac(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] encrypted = cipher("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, new byte[16], pad(data, 16));
        return Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length - 8);
    }

    private static byte[] retailMac(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] left = Arrays.copyOf(key, 8);
        byte[] encrypted = cipher("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, left, new byte[8], pad(data, 8));
        byte[] last = Arrays.copyOfRange(encrypted, encrypted.length - 8, encrypted.length);
        last = cipher("DES/ECB/NoPadding", Cipher.DECRYPT_MODE, Arrays.copyOfRange(key, 8, 16), null, last);
        return cipher("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, left, null, last);
    }

    private static byte[] tdesCbc(byte[] key, byte[] data) throws GeneralSecurityException {
        return cipher("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, concat(key, Arrays.copyOf(key, 8)), new byte[8], data);
    }

    private static byte[] counterBlock(int direction, int counter) {
        byte[] block = new byte[16];
        block[0] = (byte) direction;
        block[2] = (byte) (counter >> 8);
        block[3] = (byte) counter;
        return block;
    }

    private static byte[] hmacSha256(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return Arrays.copyOf(mac.doFinal(data), 16);
    }

    private static byte[] unsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[length];
        int n = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - n, result, length - n, n);
        return result;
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

    private static KeyPair rsaKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SessionData session(final byte[] sessionCode) {
        return new SessionData() {
            public byte[] getSessionCode() { return sessionCode; }
            public String getExpiryTimestamp() { return null; }
            public int getValidForSeconds() { return 0; }
            public String getPendingAction() { return null; }
            public String getTokenUniqueReference() { return null; }
        };
    }

    private static WalletIdentificationDataProvider wallet(final String instanceId,
                                                           final WalletDekEncryptedData fingerPrint) {
        return new WalletIdentificationDataProvider() {
            public byte[] getPaymentAppInstanceId() { return instanceId.getBytes(); }
            public byte[] getPaymentAppProviderId() { return null; }
            public WalletDekEncryptedData getEncryptedDeviceFingerPrint() { return fingerPrint; }
            public void onKeyRollover(WalletDekEncryptedData newDeviceFingerPrint) { }
        };
    }

    private static PinDataProvider pinData(final WalletDekEncryptedData pin) {
        return new PinDataProvider() {
            public WalletDekEncryptedData getEncryptedCurrentPin() { return pin; }
            public WalletDekEncryptedData getEncryptedNewPin() { return null; }
            public void onKeyRollover(WalletDekEncryptedData newPin) { }
        };
    }

    private static IccKekEncryptedKey iccKek(final IccKekEncryptedData[] c) {
        return new IccKekEncryptedKey() {
            public IccKekEncryptedData getU() { return c[0]; }
            public IccKekEncryptedData getP() { return c[1]; }
            public IccKekEncryptedData getQ() { return c[2]; }
            public IccKekEncryptedData getDp() { return c[3]; }
            public IccKekEncryptedData getDq() { return c[4]; }
        };
    }
}
