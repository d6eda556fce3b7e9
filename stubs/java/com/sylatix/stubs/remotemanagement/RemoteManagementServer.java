/*
 * Stand-in for the remote management server (CMS-D), a plain stand-in: the real server commands the
 * wallets of many devices and cannot be had. This one runs in the host's process on the loopback
 * address, on a port it picks, over HTTP, or over HTTPS with a certificate made for it at start. It
 * registers a wallet (POST /register: the random generated key of the SDK's registration data,
 * under the server's RSA key, gets the mobile keys and their key set id, each under that key; the
 * wallet's PIN block and device fingerprint come along), sends push messages with encrypted session
 * data through the host (nextPushMessage plays the push channel), and answers requestSession,
 * provision, notifyProvisioningResult, replenish, changeMobilePin, delete, getTaskStatus and health
 * with the envelope encryption, counters, authentication code and MACs the SDK's commands use. The
 * cards it provisions get a profile, an ICC key and single-use credentials generated here with real
 * keys, readable through getCard. The host (the tests, the example) starts it; the SDK's own code
 * does not know of it.
 */
package com.sylatix.stubs.remotemanagement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RemoteManagementServer {

    /**
     * The wallet's registration call, outside the SDK's API: a POST of {"paymentAppInstanceId",
     * "deviceFingerprint", "rgk", "mobilePin" (optional)}, answered with {"mobileKeysetId",
     * "transportKey", "macKey", "dataEncryptionKey", "remoteManagementUrl"}; bytes are hex, the keys
     * under the random generated key.
     */
    public static final String REGISTER = "/register";

    private static final String API = "/paymentapp/1/0/";
    private static final int PIN_TRIES = 3;
    private static final int CREDENTIALS_PER_REPLENISH = 5;
    private static final int SESSION_SECONDS = 300;
    private static final String[] CREDENTIAL_KEYS = {"contactlessMdSessionKey", "contactlessUmdSingleUseKey",
            "contactlessUmdSessionKey", "dsrpMdSessionKey", "dsrpUmdSingleUseKey", "dsrpUmdSessionKey"};
    private static final String AID = "A0000000041010";
    private static final String AIP = "1980";
    private static final String IAD = "0110" + "000000000000" + "0000" + "0000000000000000";
    private static final String CDOL1 = "9F02069F03069F1A0295055F2A029A039C019F37049F35019F45029F4C089F34039F21039F7C14";
    /** The length of the data the CDOL 1 asks for. */
    private static final int CDOL1_DATA_LENGTH = 66;

    private final HttpServer mServer;
    private final String mUrl;
    private final X509Certificate mCertificate;
    private final KeyPair mKeyPair = rsaKeyPair(2048);
    private final SecureRandom mRandom = new SecureRandom();
    private final BlockingQueue<String> mPushMessages = new LinkedBlockingQueue<>();
    private final Map<String, Wallet> mWallets = new HashMap<>();
    private final Map<String, Card> mCards = new HashMap<>();
    private final Map<String, String> mTasks = new HashMap<>();

    /**
     * Starts the server.
     *
     * @param certificateName the common name of the self-signed certificate to serve HTTPS with, or
     *                        null for plain HTTP
     */
    public RemoteManagementServer(final String certificateName) throws GeneralSecurityException, IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (certificateName == null) {
            mCertificate = null;
            mServer = HttpServer.create(address, 0);
        } else {
            KeyPair tlsKeys = rsaKeyPair(2048);
            Date now = new Date();
            X500Name name = new X500Name("CN=" + certificateName);
            try {
                mCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()),
                                new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L), name,
                                tlsKeys.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA").build(tlsKeys.getPrivate()))
                                .getEncoded()));
            } catch (org.bouncycastle.operator.OperatorCreationException e) {
                throw new GeneralSecurityException(e);
            }
            char[] password = "stand-in".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            keyStore.setKeyEntry("server", tlsKeys.getPrivate(), password, new Certificate[]{mCertificate});
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            mServer = httpsServer;
        }
        mServer.createContext("/", this::handle);
        mServer.start();
        mUrl = (certificateName == null ? "http" : "https") + "://" + mServer.getAddress().getHostString() + ":"
                + mServer.getAddress().getPort();
    }

    /** @return the base URL, which registration hands to the wallet as the remote management URL */
    public String getUrl() {
        return mUrl;
    }

    /** @return the server's RSA public key (X.509 DER) that the wallet registers with */
    public byte[] getPublicKey() {
        return mKeyPair.getPublic().getEncoded();
    }

    /** @return the DER of the server's certificate, for the wallet to pin; null over HTTP */
    public byte[] getCertificate() throws GeneralSecurityException {
        return mCertificate == null ? null : mCertificate.getEncoded();
    }

    /** Plays the push channel: the next message for the wallet, or null after the timeout. */
    public String nextPushMessage(final long timeoutMillis) throws InterruptedException {
        return mPushMessages.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Creates a card for the wallet of the key set and pushes the session that provisions it. */
    public synchronized Card provisionCard(final String mobileKeysetId) throws Exception {
        Wallet wallet = mWallets.get(mobileKeysetId);
        Card card = new Card(wallet);
        mCards.put(card.mTokenUniqueReference, card);
        push(wallet, "PROVISION", card.mTokenUniqueReference);
        return card;
    }

    /** Clears the mobile PIN of the card, or of the wallet when the reference is null, and tells the wallet. */
    public synchronized void resetMobilePin(final String mobileKeysetId, final String tokenUniqueReference)
            throws Exception {
        Wallet wallet = mWallets.get(mobileKeysetId);
        PinHolder holder = tokenUniqueReference == null ? wallet : card(wallet, tokenUniqueReference);
        holder.mPin = null;
        holder.mPinTries = PIN_TRIES;
        push(wallet, "RESET_MOBILE_PIN", tokenUniqueReference);
    }

    public synchronized Card getCard(final String tokenUniqueReference) {
        return mCards.get(tokenUniqueReference);
    }

    /** @return the mobile PIN the server holds for the wallet of the key set */
    public synchronized String getWalletPin(final String mobileKeysetId) {
        return mWallets.get(mobileKeysetId).mPin;
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        int status = 200;
        String answer = null;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals(REGISTER)) {
                answer = register(new JSONObject(body)).toString();
            } else if (path.equals(API + "requestSession")) {
                JSONObject request = new JSONObject(body);
                Wallet wallet = wallet(request.getString("mobileKeysetId"));
                if (!wallet.mPaymentAppInstanceId.equals(request.optString("paymentAppInstanceId"))) {
                    throw new Refused(200, "INVALID_PAYMENT_APP_INSTANCE", "Not the registered payment app");
                }
                push(wallet, null, null);
            } else if (!path.equals(API + "health")) {
                answer = answerEncrypted(path.substring(API.length()), new JSONObject(body));
            }
        } catch (Refused refused) {
            status = refused.mStatus;
            answer = refused.mErrorCode == null ? null : String.format(
                    "{\"errorCode\":\"%s\",\"errorDescription\":\"%s\"}", refused.mErrorCode, refused.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 400;
        }
        byte[] content = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status == 200 && content == null ? 204 : status,
                content == null ? -1 : content.length);
        if (content != null) {
            exchange.getResponseBody().write(content);
        }
        exchange.close();
    }

    private JSONObject register(final JSONObject request) throws Exception {
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPPadding");
        oaep.init(Cipher.DECRYPT_MODE, mKeyPair.getPrivate(),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] rgk = oaep.doFinal(hex(request.getString("rgk")));
        Wallet wallet = new Wallet(request.getString("paymentAppInstanceId"),
                hex(request.getString("deviceFingerprint")));
        if (request.has("mobilePin")) {
            wallet.mPin = readPin(rgk, wallet.mPaymentAppInstanceId, hex(request.getString("mobilePin")));
        }
        mWallets.put(wallet.mKeySetId, wallet);
        return new JSONObject().put("mobileKeysetId", wallet.mKeySetId)
                .put("transportKey", hex(aes("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, rgk, null, wallet.mTransportKey)))
                .put("macKey", hex(aes("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, rgk, null, wallet.mMacKey)))
                .put("dataEncryptionKey", hex(aes("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, rgk, null, wallet.mDek)))
                .put("remoteManagementUrl", mUrl);
    }

    /**
     * Opens the envelope of an encrypted command, checks its session, MAC and counter, and seals
     * the answer; a null answer is sent as an empty response.
     */
    private String answerEncrypted(final String operation, final JSONObject request) throws Exception {
        Wallet wallet = wallet(request.getString("mobileKeysetId"));
        Session session = wallet.mSession;
        if (session == null || session.mExpiry < System.currentTimeMillis() || !Arrays.equals(
                hex(request.getString("authenticationCode")), sha256(wallet.mKeySetId.getBytes(),
                        session.mCode, wallet.mDeviceFingerprint))) {
            throw new Refused(401, null, "No valid session");
        }
        byte[] transportKey = kdf(wallet.mTransportKey, session.mCode);
        byte[] macKey = kdf(wallet.mMacKey, session.mCode);
        byte[] data = Base64.getDecoder().decode(request.getString("encryptedData"));
        int counter = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
        byte[] cipherText = Arrays.copyOfRange(data, 3, data.length - 8);
        if (!Arrays.equals(cbcMac8(macKey, cipherText), Arrays.copyOfRange(data, data.length - 8, data.length))) {
            throw new Refused(200, "INVALID_MAC", "The MAC of the request is wrong");
        }
        if (counter <= session.mMobileCounter) {
            throw new Refused(200, "COUNTER_MISMATCH", "The request counter did not increase");
        }
        session.mMobileCounter = counter;
        JSONObject command = new JSONObject(new String(ctr(transportKey, 0, counter, cipherText), StandardCharsets.UTF_8));
        JSONObject answer = answer(operation, wallet, command);
        if (answer == null) {
            return null;
        }
        int answerCounter = ++session.mServerCounter;
        byte[] encrypted = ctr(transportKey, 1, answerCounter, answer.toString().getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, (byte) (answerCounter >> 8), (byte) answerCounter});
        out.write(encrypted);
        out.write(cbcMac8(macKey, encrypted));
        return new JSONObject().put("encryptedData", Base64.getEncoder().encodeToString(out.toByteArray())).toString();
    }

    private JSONObject answer(final String operation, final Wallet wallet, final JSONObject command) throws Exception {
        switch (operation) {
            case "provision": {
                Card card = card(wallet, command.getString("tokenUniqueReference"));
                return new JSONObject().put("cardProfile", card.mProfile).put("iccKek",
                        hex(aes("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, wallet.mDek, null, pad7816(card.mIccKek))));
            }
            case "notifyProvisioningResult":
                card(wallet, command.getString("tokenUniqueReference")).mProvisioningResult = command.getString("result");
                return null;
            case "replenish":
                return new JSONObject().put("transactionCredentials",
                        card(wallet, command.getString("tokenUniqueReference")).issueCredentials(wallet.mDek));
            case "changeMobilePin":
                return changeMobilePin(wallet, command);
            case "delete":
                card(wallet, command.getString("tokenUniqueReference")).mDeleted = true;
                return null;
            case "getTaskStatus": {
                String status = mTasks.get(command.getString("taskId"));
                if (status == null) {
                    throw new Refused(200, "INVALID_TASK_ID", "Unknown task");
                }
                return new JSONObject().put("status", status);
            }
            default:
                throw new Refused(404, null, operation);
        }
    }

    /**
     * Sets the PIN of the card, or of the wallet without a card; a PIN already set must be given as
     * the current PIN, within the tries left.
     */
    private JSONObject changeMobilePin(final Wallet wallet, final JSONObject command) throws Exception {
        PinHolder holder = command.has("tokenUniqueReference")
                ? card(wallet, command.getString("tokenUniqueReference")) : wallet;
        String currentPin = command.has("currentMobilePin")
                ? readPin(wallet.mDek, wallet.mPaymentAppInstanceId, hex(command.getString("currentMobilePin"))) : null;
        String result = "SUCCESS";
        if (holder.mPin != null && (holder.mPinTries == 0 || !holder.mPin.equals(currentPin))) {
            holder.mPinTries = Math.max(0, holder.mPinTries - 1);
            result = "INCORRECT_PIN";
        } else {
            holder.mPin = readPin(wallet.mDek, wallet.mPaymentAppInstanceId, hex(command.getString("newMobilePin")));
            holder.mPinTries = PIN_TRIES;
        }
        mTasks.put(command.getString("taskId"), result.equals("SUCCESS") ? "COMPLETED" : "FAILED");
        return new JSONObject().put("result", result).put("mobilePinTriesRemaining", holder.mPinTries);
    }

    /**
     * Opens a session for the wallet and pushes its data: AES-CBC under the transport key of a random
     * block and the session JSON, then the CBC-MAC under the MAC key.
     */
    private void push(final Wallet wallet, final String pendingAction, final String tokenUniqueReference)
            throws Exception {
        Session session = new Session(random(16));
        wallet.mSession = session;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject sessionData = new JSONObject().put("sessionCode", hex(session.mCode))
                .put("expiryTimestamp", format.format(new Date(session.mExpiry)))
                .put("validForSeconds", SESSION_SECONDS)
                .put("pendingAction", pendingAction).put("tokenUniqueReference", tokenUniqueReference);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(random(16));
        plain.write(sessionData.toString().getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = aes("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, wallet.mTransportKey, new byte[16],
                pad7816(plain.toByteArray()));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(encrypted);
        data.write(cbcMac8(wallet.mMacKey, encrypted));
        mPushMessages.add(new JSONObject().put("responseHost", mUrl).put("mobileKeysetId", wallet.mKeySetId)
                .put("encryptedData", Base64.getEncoder().encodeToString(data.toByteArray())).toString());
    }

    private Wallet wallet(final String mobileKeysetId) throws Refused {
        Wallet wallet = mWallets.get(mobileKeysetId);
        if (wallet == null) {
            throw new Refused(200, "INVALID_MOBILE_KEYSET_ID", "Unknown mobile key set");
        }
        return wallet;
    }

    private Card card(final Wallet wallet, final String tokenUniqueReference) throws Refused {
        Card card = mCards.get(tokenUniqueReference);
        if (card == null || card.mDeleted || card.mWallet != wallet) {
            throw new Refused(200, "INVALID_TOKEN_UNIQUE_REFERENCE", "Unknown card");
        }
        return card;
    }

    /** Reads the PIN of an ISO 9564 format 4 PIN block, whose PAN field is built from the payment app instance id. */
    private static String readPin(final byte[] key, final String paymentAppInstanceId, final byte[] pinBlock)
            throws GeneralSecurityException {
        String digits = new BigInteger(1, MessageDigest.getInstance("SHA-1")
                .digest(paymentAppInstanceId.getBytes())).toString();
        digits = ("0000000000000000" + digits).substring(digits.length());
        byte[] panField = hex(String.format("%-32s", "4" + digits + "0").replace(' ', '0'));
        byte[] blockB = aes("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, key, null, pinBlock);
        for (int i = 0; i < 16; i++) {
            blockB[i] ^= panField[i];
        }
        String pinField = hex(aes("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, key, null, blockB));
        return pinField.substring(2, 2 + Character.digit(pinField.charAt(1), 16));
    }

    /** A card as the server issued it: its profile, ICC key, key encryption key, PIN and credentials. */
    public final class Card extends PinHolder {

        private final Wallet mWallet;
        private final String mTokenUniqueReference = "DSTANDIN" + hex(random(16));
        private final JSONObject mProfile;
        private final RSAPrivateCrtKey mIccKey;
        private final byte[] mIccKek = random(16);
        private final TreeMap<Integer, Map<String, byte[]>> mCredentials = new TreeMap<>();
        private String mProvisioningResult;
        private boolean mDeleted;

        private Card(final Wallet wallet) throws Exception {
            mWallet = wallet;
            mIccKey = (RSAPrivateCrtKey) rsaKeyPair(1024).getPrivate();
            String pan = "541333" + String.format("%010d", Math.floorMod(mRandom.nextLong(), 10000000000L));
            String expiry = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date(System.currentTimeMillis()
                    + 3 * 365 * 86400000L));
            String track2 = pan + "D" + expiry.substring(0, 4) + "201" + "0000000000000F";
            String record = tlv("70", tlv("57", track2) + tlv("5F24", expiry) + tlv("5F25", "200101")
                    + tlv("5F34", "01") + tlv("8C", CDOL1) + tlv("9F69", "9F6A04"));
            JSONObject crtComponents = new JSONObject();
            BigInteger[] components = {mIccKey.getCrtCoefficient(), mIccKey.getPrimeP(), mIccKey.getPrimeQ(),
                    mIccKey.getPrimeExponentP(), mIccKey.getPrimeExponentQ()};
            String[] names = {"u", "p", "q", "dp", "dq"};
            for (int i = 0; i < names.length; i++) {
                byte[] value = components[i].toByteArray();
                byte[] fixed = new byte[64];
                System.arraycopy(value, Math.max(0, value.length - 64), fixed, Math.max(0, 64 - value.length),
                        Math.min(64, value.length));
                crtComponents.put(names[i], hex(aes("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, mIccKek, null,
                        pad7816(fixed))));
            }
            mProfile = new JSONObject().put("version", "2.0")
                    .put("digitizedCardId", pan + "FFF" + hex(random(6)) + "0").put("pan", pan)
                    .put("cardCountryCode", "0056").put("accountType", "CREDIT").put("productType", "CREDIT")
                    .put("isTransactionIdRequired", true)
                    .put("walletRelatedData", new JSONObject().put("cardholderValidator", "LOCALLY_VERIFIED_CDCVM")
                            .put("cvmResetTimeout", 30).put("dualTapResetTimeout", 30))
                    .put("contactlessPaymentData", new JSONObject().put("aid", AID)
                            .put("ppseFci", tlv("6F", tlv("84", "325041592E5359532E4444463031") + tlv("A5",
                                    tlv("BF0C", tlv("61", tlv("4F", AID) + tlv("87", "01"))))))
                            .put("paymentFci", tlv("6F", tlv("84", AID) + tlv("A5", tlv("50", "4D415354455243415244")
                                    + tlv("9F38", "9F1A02") + tlv("BF0C", tlv("9F6E", "0056000030300000")))))
                            .put("gpoResponse", tlv("77", tlv("82", AIP) + tlv("94", "08010100")))
                            .put("cdol1RelatedDataLength", CDOL1_DATA_LENGTH)
                            .put("issuerApplicationData", IAD)
                            .put("cvmModel", "FLEXIBLE_CDCVM").put("umdGeneration", "GENERATE_VALID_UMD_ON_CDCVM")
                            .put("pinIvCvc3Track2", "1234")
                            .put("isTransitSupported", false).put("isUsAipMaskingSupported", false)
                            .put("iccPrivateKeyCrtComponents", crtComponents)
                            .put("records", new JSONArray().put(new JSONObject().put("recordNumber", 1)
                                    .put("sfi", "0C").put("recordValue", record)))
                            .put("track2ConstructionData", new JSONObject().put("pCvc3", "000E")
                                    .put("pUnAtc", "0E70").put("nAtc", "03").put("trackData", track2))
                            .put("ciacDecline", "000000").put("ciacDeclineOnPpms", "00")
                            .put("cvrMaskAnd", "FFFFFFFFFFFF"))
                    .put("dsrpData", new JSONObject().put("aip", AIP).put("expiryDate", expiry)
                            .put("panSequenceNumber", "01").put("track2EquivalentData", track2.substring(0, 24))
                            .put("issuerApplicationData", IAD).put("cvmModel", "CDCVM_ALWAYS")
                            .put("umdGeneration", "ALWAYS_GENERATE_VALID_UMD").put("ucafVersion", "V0_PLUS")
                            .put("ciacDecline", "000000").put("cvrMaskAnd", "FFFFFFFFFFFF"));
        }

        /** Issues the next credentials, each key and the IDN under the data encryption key. */
        private JSONArray issueCredentials(final byte[] dek) throws Exception {
            JSONArray issued = new JSONArray();
            int atc = mCredentials.isEmpty() ? 0 : mCredentials.lastKey();
            for (int i = 0; i < CREDENTIALS_PER_REPLENISH; i++) {
                Map<String, byte[]> keys = new HashMap<>();
                JSONObject credential = new JSONObject().put("atc", ++atc);
                for (String name : CREDENTIAL_KEYS) {
                    keys.put(name, random(16));
                    credential.put(name, hex(aes("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, dek, null, keys.get(name))));
                }
                byte[] idn = random(16);
                keys.put("idn", Arrays.copyOfRange(idn, 8, 16));
                credential.put("idn", hex(aes("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, dek, null, idn)));
                mCredentials.put(atc, keys);
                issued.put(credential);
            }
            return issued;
        }

        public String getTokenUniqueReference() {
            return mTokenUniqueReference;
        }

        /** @return the profile as provisioned; a change before the provision request goes out with it */
        public JSONObject getProfile() {
            return mProfile;
        }

        public RSAPrivateCrtKey getIccKey() {
            return mIccKey;
        }

        /** @return the clear keys and the 8-byte IDN of each credential issued, by ATC */
        public Map<Integer, Map<String, byte[]>> getCredentials() {
            return mCredentials;
        }

        /** @return the result the wallet notified after the provision, or null */
        public String getProvisioningResult() {
            return mProvisioningResult;
        }

        public boolean isDeleted() {
            return mDeleted;
        }

        public String getPin() {
            return mPin;
        }
    }

    private class Wallet extends PinHolder {
        private final String mKeySetId = UUID.randomUUID().toString();
        private final String mPaymentAppInstanceId;
        private final byte[] mDeviceFingerprint;
        private final byte[] mTransportKey = random(16);
        private final byte[] mMacKey = random(16);
        private final byte[] mDek = random(16);
        private Session mSession;

        private Wallet(final String paymentAppInstanceId, final byte[] deviceFingerprint) {
            mPaymentAppInstanceId = paymentAppInstanceId;
            mDeviceFingerprint = deviceFingerprint;
        }
    }

    private static class PinHolder {
        String mPin;
        int mPinTries = PIN_TRIES;
    }

    private static class Session {
        private final byte[] mCode;
        private final long mExpiry = System.currentTimeMillis() + SESSION_SECONDS * 1000L;
        private int mMobileCounter;
        private int mServerCounter;

        private Session(final byte[] code) {
            mCode = code;
        }
    }

    /** A refused request: an HTTP status, and for 200 the error code the answer carries. */
    private static class Refused extends Exception {
        private final int mStatus;
        private final String mErrorCode;

        private Refused(final int status, final String errorCode, final String description) {
            super(description);
            mStatus = status;
            mErrorCode = errorCode;
        }
    }

    private byte[] random(final int length) {
        byte[] bytes = new byte[length];
        mRandom.nextBytes(bytes);
        return bytes;
    }

    private static KeyPair rsaKeyPair(final int bits) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    private static byte[] aes(final String transformation, final int mode, final byte[] key, final byte[] iv,
                              final byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        if (iv == null) {
            cipher.init(mode, new SecretKeySpec(key, "AES"));
        } else {
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    /** AES-CTR from the counter block [direction, 0, counter, 0...]; direction 0 is from the mobile. */
    private static byte[] ctr(final byte[] key, final int direction, final int counter, final byte[] data)
            throws GeneralSecurityException {
        byte[] iv = new byte[16];
        iv[0] = (byte) direction;
        iv[2] = (byte) (counter >> 8);
        iv[3] = (byte) counter;
        return aes("AES/CTR/NoPadding", Cipher.ENCRYPT_MODE, key, iv, data);
    }

    /** The first 8 bytes of the AES CBC-MAC, zero IV, over the ISO 7816-4 padded data. */
    private static byte[] cbcMac8(final byte[] key, final byte[] data) throws GeneralSecurityException {
        byte[] chain = aes("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, new byte[16], pad7816(data));
        return Arrays.copyOfRange(chain, chain.length - 16, chain.length - 8);
    }

    /** The session key of a mobile key: HMAC-SHA256 of the session code, first 16 bytes. */
    private static byte[] kdf(final byte[] key, final byte[] sessionCode) throws GeneralSecurityException {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(key, "HmacSHA256"));
        return Arrays.copyOf(hmac.doFinal(sessionCode), 16);
    }

    private static byte[] pad7816(final byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] sha256(final byte[]... parts) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }

    private static String tlv(final String tag, final String value) {
        int length = value.length() / 2;
        return tag + (length > 127 ? "81" : "") + String.format("%02X", length) + value;
    }

    private static String hex(final byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    private static byte[] hex(final String hex) {
        return HexFormat.of().parseHex(hex);
    }
}
