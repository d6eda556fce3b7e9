/*
 * Drives CmsDRemoteCommunicationManager end to end against a local RemoteManagementServer over
 * loopback, with the keystore crypto engine and an Android database behind the communication
 * parameters. setUp builds the engine and calls start, which wires a server, a pinned HTTP manager
 * and the database. start also adds a proxy listener that records every event in a queue, and an
 * HTTP wrapper that can fake one empty or busy answer. Tests register, have the server provision
 * cards through pushed sessions, then issue requests and read the resulting events in order with
 * event(name). deliverPush waits until the manager has no current request before feeding it a
 * push.
 */
package com.sylatix.mpsdk.remotemanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sylatix.example.ExampleWallet;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RegistrationRequestParameters;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.database.AndroidBasicMcbpDataBase;
import com.sylatix.mpsdk.httpmanager.MpSdkHttpManager;
import com.sylatix.mpsdk.implementation.DatabaseUpgradeHelperImpl;
import com.sylatix.mpsdk.implementation.DefaultCommunicationRetryParametersProvider;
import com.sylatix.mpsdk.implementation.MPSdkCommunicationParametersProvider;
import com.sylatix.mpsdk.implementation.RemoteCommunicationMultipleListenersImpl;
import com.sylatix.mpsdk.mcbp.androidcrypto.McbpCryptoEngineFactory;
import com.sylatix.stubs.keystore.AndroidKeyStoreProvider;
import com.sylatix.stubs.remotemanagement.RemoteManagementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's remote management, set up as McbpInitializerImpl sets it up, on the keystore crypto
 * engine and the SDK's database, against the stand-in of the remote management server. The test
 * plays the wallet: it registers with the server, hands the server's push messages over, and
 * listens to the events as the wallet and the card manager do.
 */
@RunWith(RobolectricTestRunner.class)
public class CmsDRemoteCommunicationManagerTest {

    /**
     * Loopback address as text. It is both the host every HTTP manager here pins and, in setUp,
     * the server's certificate name, so the pinned name matches.
     */
    private static final String HOST_NAME = InetAddress.getLoopbackAddress().getHostAddress();
    /**
     * Given to the manager as the instance id and sent as text in the registration request, so
     * server and SDK agree on it.
     */
    private static final byte[] PAYMENT_APP_INSTANCE_ID = "PAI-0001".getBytes();
    /**
     * Encrypted for the manager's wallet provider and also sent hex-encoded at registration.
     */
    private static final byte[] DEVICE_FINGERPRINT = "device fingerprint".getBytes();
    /**
     * An empty array shared by replenish and delete requests, which report no used credentials.
     */
    private static final SingleUseKeyStatus[] NO_CREDENTIALS = new SingleUseKeyStatus[0];

    /**
     * Filled by the proxy listener on the manager's threads and drained by event(name). Each entry
     * is the method name followed by its arguments.
     */
    private final BlockingQueue<Object[]> mEvents = new LinkedBlockingQueue<>();
    /**
     * Name of a listener method that throws after its event is recorded. It is volatile because
     * the listener runs on another thread.
     */
    private volatile String mFailingEvent;
    /**
     * URL suffix for which the wrapping HTTP manager fakes one answer. The answer clears it, and
     * tests poll for that to know the request went out.
     */
    private volatile String mUnansweredPath;
    /**
     * Retry delay in seconds put into the faked answer. Above zero, it turns the 204 into a 503.
     */
    private volatile int mRetryAfter;
    private McbpCryptoServices mEngine;
    private RemoteManagementServer mServer;
    private MpSdkHttpManager mHttpManager;
    private CommunicationParametersProvider mCommunicationParameters;
    private CmsDRemoteCommunicationManager mManager;

    @Before
    public void setUp() throws Exception {
        // Installed ahead of the keystore-based engine built on the next line.
        AndroidKeyStoreProvider.install();
        mEngine = new McbpCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication());
        // Passing the loopback address as certificate name makes the server run over HTTPS. Tests
        // that need plain HTTP call start(null) again.
        start(HOST_NAME);
    }

    @After
    public void tearDown() {
        // Pending commands are cancelled before the server stops, so none is left waiting on a
        // server that is gone.
        mManager.cancelPendingRequests();
        mServer.stop();
    }

    /**
     * Starts a server, over HTTPS with a certificate of the name, or over HTTP without one, and the
     * remote management that the wallet pins to it.
     */
    private void start(String certificateName) throws Exception {
        // A test that calls start again replaces the running server, so the earlier one is stopped
        // first.
        if (mServer != null) {
            mServer.stop();
        }
        mServer = new RemoteManagementServer(certificateName);
        mHttpManager = new MpSdkHttpManager(Collections.singletonList(HOST_NAME), mServer.getCertificate(), null);
        // Communication parameters live in a fresh database encrypted by the engine's database
        // crypto, keeping at most ten transaction logs. The registration test reads its results
        // back from here.
        mCommunicationParameters = new MPSdkCommunicationParametersProvider(new AndroidBasicMcbpDataBase()
                .withDatabaseCrypto(mEngine.getDatabaseCrypto())
                .withMaxTransactionLogsCount(10)
                .usingOptionalDatabaseUpgradeHelper(new DatabaseUpgradeHelperImpl(mEngine.getDatabaseUpgradeCrypto(), null))
                .initialize(RuntimeEnvironment.getApplication()));
        RemoteCommunicationMultipleListenersImpl listeners = new RemoteCommunicationMultipleListenersImpl();
        // A dynamic proxy records every callback of the listener interface without naming each
        // one.
        listeners.addExternalListener((RemoteCommunicationEventListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{RemoteCommunicationEventListener.class},
                (proxy, method, args) -> {
                    // Object methods such as equals, hashCode and toString go to the event queue
                    // and are not recorded as events.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(mEvents, args);
                    }
                    // The flag is read before the event is queued. A test that clears
                    // mFailingEvent right after seeing the event then cannot change whether this
                    // call throws.
                    boolean failing = method.getName().equals(mFailingEvent);
                    // Recorded before any throw, so even the failing event reaches the test.
                    mEvents.add(event(method.getName(), args));
                    if (failing) {
                        throw new IllegalStateException(method.getName());
                    }
                    return null;
                }));
        mManager = new CmsDRemoteCommunicationManager();
        // A path set in mUnansweredPath is answered once with no content, as a server may answer:
        // with 204, or with 503 when mRetryAfter asks for the request again in that many seconds
        HttpManager httpManager = (method, url, data, headers) -> {
            // Requests for every other path go to the real pinned manager unchanged.
            if (mUnansweredPath == null || !url.endsWith(mUnansweredPath)) {
                return mHttpManager.execute(method, url, data, headers);
            }
            // Cleared before answering, so only one request is intercepted and pollers see it has
            // been sent.
            mUnansweredPath = null;
            // Copied into a local so the answer keeps this value even if the field changes later.
            final int retryAfter = mRetryAfter;
            return new HttpResponse() {
                public int getResponseCode() { return retryAfter > 0 ? 503 : 204; }
                public byte[] getContent() { return null; }
                public int getRetryAfterValue() { return retryAfter; }
            };
        };
        // The wallet provider returns a clone of the instance id and encrypts the fingerprint
        // afresh under the wallet key on each call.
        mManager.initialize(mEngine.getRemoteManagementCrypto(), httpManager, listeners, mCommunicationParameters,
                new WalletIdentificationDataProvider() {
                    public byte[] getPaymentAppInstanceId() { return PAYMENT_APP_INSTANCE_ID.clone(); }
                    public byte[] getPaymentAppProviderId() { return "provider".getBytes(); }
                    public WalletDekEncryptedData getEncryptedDeviceFingerPrint() { return walletData(DEVICE_FINGERPRINT); }
                    public void onKeyRollover(WalletDekEncryptedData fingerPrint) { }
                }, new DefaultCommunicationRetryParametersProvider());
    }

    @Test
    public void httpManagerSendsOverHttpAndOverHttpsOnlyToThePinnedServer() throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        String health = "/paymentapp/1/0/health";
        MpSdkHttpManager pinned = new MpSdkHttpManager(Collections.singletonList(HOST_NAME),
                mServer.getCertificate(), new String[]{"TLSv1.2"}).withOptionalTimeout(5000);
        // The health path answers 204 through a manager pinned to the loopback host, this server's
        // certificate and TLS 1.2, with a five-second timeout.
        assertEquals(204, pinned.execute(HttpMethod.GET, mServer.getUrl() + health, null, headers).getResponseCode());
        MpSdkHttpManager otherHost = new MpSdkHttpManager(Collections.singletonList("another.host"),
                mServer.getCertificate(), null);
        // Same certificate, but the URL's host is not in the pinned list, so the request fails.
        assertThrows(HttpException.class, () -> otherHost.execute(HttpMethod.GET, mServer.getUrl() + health, null, headers));

        RemoteManagementServer other = new RemoteManagementServer(HOST_NAME);
        RemoteManagementServer plain = new RemoteManagementServer(null);
        RemoteManagementServer otherName = new RemoteManagementServer("another.host");
        try {
            // A second server under the same name has its own certificate, which the pinned
            // certificate does not match.
            assertThrows(HttpException.class, () -> pinned.execute(HttpMethod.GET, other.getUrl() + health, null, headers));
            // The plain server answers over HTTP, and the pinned manager still reaches it.
            assertEquals(204, pinned.execute(HttpMethod.GET, plain.getUrl() + health, null, headers).getResponseCode());
            MpSdkHttpManager bothHosts = new MpSdkHttpManager(Arrays.asList(HOST_NAME, "another.host"),
                    otherName.getCertificate(), null);
            // Even with its own certificate pinned and its name listed, the server whose
            // certificate names another host is refused.
            assertThrows(HttpException.class, () -> bothHosts.execute(HttpMethod.GET, otherName.getUrl() + health, null, headers));
        } finally {
            other.stop();
            plain.stop();
            otherName.stop();
        }
    }

    @Test
    public void registrationStoresTheMobileKeysAndTheUrlTheServerGave() throws Exception {
        String keySetId = register();

        // After registration, the parameters hold the server's key set id and URL, and the server
        // holds the wallet PIN that register sent encrypted.
        assertTrue(mCommunicationParameters.hasCommunicationParameters());
        assertEquals(keySetId, mCommunicationParameters.getEncryptedMobileKeys().getKeySetId());
        assertEquals(mServer.getUrl(), mCommunicationParameters.getRemoteManagementServiceUrl());
        assertEquals("1234", mServer.getWalletPin(keySetId));
    }

    @Test
    public void pushedSessionProvisionsACardOverHttp() throws Exception {
        // Restarts over plain HTTP, so this provisioning runs without TLS.
        start(null);
        String keySetId = register();
        // The server opens a session for the key set. Its push starts the provisioning once
        // deliverPush hands it over.
        RemoteManagementServer.Card card = mServer.provisionCard(keySetId);
        deliverPush();

        Object[] provisioned = event("onProvisionSucceeded");
        // Index 0 of an event holds the method name, so the card and its token reference sit at 1
        // and 2.
        DigitizedCard digitizedCard = (DigitizedCard) provisioned[1];
        assertEquals(card.getTokenUniqueReference(), provisioned[2]);
        assertEquals(ProfileVersion.V2, digitizedCard.getVersion());
        // The PAN and GPO response are compared as upper-case hex with the server's profile
        // fields.
        assertEquals(card.getProfile().getString("pan"), hex(digitizedCard.getPan()));
        assertEquals(card.getProfile().getJSONObject("contactlessPaymentData").getString("gpoResponse"),
                hex(digitizedCard.getContactlessPaymentData().getGpoResponse()));
        assertEquals("SUCCESS", card.getProvisioningResult());

        // A card provisioned after it leaves the first card's ICC key under that card's own key
        mServer.provisionCard(keySetId);
        // The second card's session needs its own push before its event arrives.
        deliverPush();
        event("onProvisionSucceeded");
        assertEquals(128, mEngine.getTransactionCrypto().initIccKey(
                digitizedCard.getContactlessPaymentData().getIccPrivateKeyCrtComponents()));
    }

    @Test
    public void replenishedCredentialsAreRewrappedForThePaymentCrypto() throws Exception {
        String cardId = provisionCard();
        // The returned request id must come back at index 2 of the success event.
        String requestId = mManager.requestReplenish(cardId, NO_CREDENTIALS);

        Object[] replenished = event("onReplenishSucceeded");
        assertEquals(cardId, replenished[1]);
        assertEquals(requestId, replenished[2]);
        @SuppressWarnings("unchecked")
        List<SingleUseKey> keys = (List<SingleUseKey>) replenished[3];
        // The server issues five single-use keys, and the last is checked.
        assertEquals(5, keys.size());
        SingleUseKey key = keys.get(4);
        // The server's record, looked up by the key's ATC, gives the plain contactless MD session
        // key it issued.
        Map<String, byte[]> issued = mServer.getCard(cardId).getCredentials().get(key.getAtc());
        // Sixteen zero bytes: two DES blocks, so the unpadded cipher in tdes accepts them.
        byte[] input = new byte[16];
        // The engine's MD cryptogram, computed from the SDK's rewrapped session keys, must equal
        // triple DES over the same input under the issued key. It can only match if rewrapping
        // kept the key unchanged.
        assertArrayEquals(tdes(issued.get("contactlessMdSessionKey"), input), mEngine.getTransactionCrypto()
                .buildComputeCcCryptograms(input, new LocalDekEncryptedData(key.getSessionKeyContactlessUmd()),
                        new LocalDekEncryptedData(key.getSessionKeyContactlessMd())).getMdCryptogram());
    }

    @Test
    public void pinsAreSetAndChangedAndAWrongCurrentPinReportsTheTriesLeft() throws Exception {
        String cardId = provisionCard();

        mManager.requestSetPin(cardId, pin(null, "1111"));
        assertEquals(cardId, event("onSetCardPinSucceeded")[1]);

        // A wrong current PIN reports the change as started, then a failure carrying the card, 2
        // tries left and INCORRECT_MOBILE_PIN at indexes 1 to 3.
        mManager.requestChangePin(cardId, pin("9999", "2222"));
        Object[] started = event("onChangeCardMobilePinStarted");
        assertEquals(cardId, started[1]);
        Object[] failed = event("onChangeCardPinFailed");
        assertEquals(Arrays.asList(cardId, 2, "INCORRECT_MOBILE_PIN"), Arrays.asList(failed).subList(1, 4));

        mManager.requestChangePin(cardId, pin("1111", "2222"));
        event("onChangeCardMobilePinStarted");
        assertEquals(cardId, event("onChangeCardPinSucceeded")[1]);
        assertEquals("2222", mServer.getCard(cardId).getPin());

        mManager.requestChangeWalletPin(pin("1234", "4321"));
        // The wallet PIN change yields a task id in its started event, and requestTaskStatusUpdate
        // then reports that task as COMPLETED.
        String taskId = (String) event("onChangeWalletMobilePinStarted")[1];
        event("onChangeWalletPinSucceeded");
        mManager.requestTaskStatusUpdate(taskId);
        assertEquals("COMPLETED", event("onTaskStatusReceived")[1]);

        // The next changeMobilePin request gets an empty 204, because mRetryAfter is still zero.
        // The manager must report that as SDK_COMMUNICATION_ERROR.
        mUnansweredPath = "changeMobilePin";
        mManager.requestChangeWalletPin(pin("4321", "5678"));
        event("onChangeWalletMobilePinStarted");
        assertEquals("SDK_COMMUNICATION_ERROR", event("onChangeWalletPinFailed")[2]);
    }

    @Test
    public void serverResetOfACardOrWalletPinReachesTheListener() throws Exception {
        String keySetId = register();
        RemoteManagementServer.Card card = mServer.provisionCard(keySetId);
        deliverPush();
        event("onProvisionSucceeded");

        // A card reset is pushed with the card's token reference. The null reference in the next
        // reset targets the wallet PIN instead.
        mServer.resetMobilePin(keySetId, card.getTokenUniqueReference());
        deliverPush();
        assertEquals(card.getTokenUniqueReference(), event("onCardPinReset")[1]);

        mServer.resetMobilePin(keySetId, null);
        deliverPush();
        event("onWalletPinReset");
        // After the wallet reset, a new PIN is set with no current PIN, and the server stores it.
        mManager.requestSetWalletPin(pin(null, "5678"));
        event("onSetWalletPinSucceeded");
        assertEquals("5678", mServer.getWalletPin(keySetId));
    }

    @Test
    public void aCommandRefusedForItsSessionGetsANewSessionAndGoesThrough() throws Exception {
        String cardId = provisionCard();
        // The server opens another session whose push the wallet misses
        mServer.provisionCard(mCommunicationParameters.getEncryptedMobileKeys().getKeySetId());
        // Taking the push off the server without delivering it leaves the SDK on the older
        // session.
        assertNotNull(mServer.nextPushMessage(10000));

        mManager.requestReplenish(cardId, NO_CREDENTIALS);
        // The refused replenish leads the manager to a new session, whose push must be delivered
        // before the replenish succeeds.
        deliverPush();
        assertEquals(cardId, event("onReplenishSucceeded")[1]);
    }

    @Test
    public void deletedCardIsReportedAndGoneFromTheServer() throws Exception {
        String cardId = provisionCard();
        String requestId = mManager.requestDeleteCard(cardId, NO_CREDENTIALS);

        // Indexes 1 and 2 of the delete event hold the card and the request id.
        assertEquals(Arrays.asList(cardId, requestId), Arrays.asList(event("onDeleteCardSuccess")).subList(1, 3));
        assertTrue(mServer.getCard(cardId).isDeleted());
        mManager.requestReplenish(cardId, NO_CREDENTIALS);
        // The deleted card's token is no longer known, which the failure reports at index 3.
        assertEquals("INVALID_TOKEN_UNIQUE_REFERENCE", event("onReplenishFailed")[3]);
    }

    @Test
    public void healthTaskStatusAndPendingRequestsAreAnswered() throws Exception {
        register();
        mManager.requestSystemHealth();
        // Health completes without any push being delivered.
        event("onSystemHealthCompleted");

        // Without a session the command waits for the push; cancelling drops it
        mManager.requestTaskStatusUpdate("unknown task");
        // The push is taken but not delivered, so the status command stays pending until
        // cancelled.
        assertNotNull(mServer.nextPushMessage(10000));
        awaitIdle();
        assertTrue(mManager.cancelPendingRequests());
        assertEquals("CANCELED", event("onTaskStatusReceivedFailure")[1]);
        // With nothing pending, the current request id is the string NULL, which awaitIdle also
        // polls for.
        assertEquals("NULL", mManager.getCurrentRequestId());

        mManager.requestTaskStatusUpdate("unknown task");
        // This time the session push is delivered, so the command reaches the server, which
        // refuses the unknown task.
        deliverPush();
        assertEquals("INVALID_TASK_ID", event("onTaskStatusReceivedFailure")[1]);
    }

    @Test
    public void aCommandWaitingToBeRetriedLeavesTheQueueFreeToCancelIt() throws Exception {
        register();
        // The health request gets a 503 asking for a retry in 60 seconds.
        mRetryAfter = 60;
        mUnansweredPath = "health";
        mManager.requestSystemHealth();
        // Once the wrapper has answered, the command is waiting out its retry delay.
        ExampleWallet.until(() -> mUnansweredPath == null, "the server's busy answer");

        long start = System.nanoTime();
        assertTrue(mManager.cancelPendingRequests());
        // The cancel must return well inside the 60-second delay; the asserted bound is ten
        // seconds.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
        assertEquals("CANCELED", event("onSystemHealthFailure")[1]);
    }

    @Test
    public void theQueueGoesOnAfterAListenerFails() throws Exception {
        register();
        // The completion listener throws once. The second health request must still complete,
        // showing the manager's queue survived the exception.
        mFailingEvent = "onSystemHealthCompleted";
        mManager.requestSystemHealth();
        event("onSystemHealthCompleted");
        mFailingEvent = null;
        mManager.requestSystemHealth();
        event("onSystemHealthCompleted");
    }

    @Test
    public void pushForAnotherKeySetOrWithAWrongMacIsRefused() throws Exception {
        String keySetId = register();
        mServer.provisionCard(keySetId);
        // The push is read from the server, never delivered, and reused with one field changed
        // each time.
        JSONObject push = new JSONObject(mServer.nextPushMessage(10000));

        RemoteManagementException refused = assertThrows(RemoteManagementException.class,
                () -> mManager.processNotificationData(new JSONObject(push.toString())
                        .put("mobileKeysetId", "another key set").toString()));
        // A push naming a different key set is refused with MOBILE_KEYSET_MISMATCH.
        assertEquals("MOBILE_KEYSET_MISMATCH", refused.getErrorCode());

        byte[] data = Base64.getDecoder().decode(push.getString("encryptedData"));
        // Flipping the low bit of the last encrypted byte makes the message fail its crypto check.
        data[data.length - 1] ^= 1;
        // The first case changed a copy, so this push still carries the right key set id and only
        // its data differs.
        refused = assertThrows(RemoteManagementException.class, () -> mManager.processNotificationData(
                push.put("encryptedData", Base64.getEncoder().encodeToString(data)).toString()));
        assertEquals("SDK_CRYPTO_OPERATION_FAILED", refused.getErrorCode());
    }

    /**
     * Registers as the wallet does: the SDK's registration data goes to the server, whose mobile keys
     * and URL go back to the SDK; the wallet PIN is 1234.
     */
    private String register() throws Exception {
        // The manager builds the random generated key and the new PIN from the server's public
        // key. They are sent hex-encoded with the instance id and the hex fingerprint.
        RegistrationRequestParameters registration =
                mManager.getRegistrationRequestData(mServer.getPublicKey(), pin(null, "1234"));
        JSONObject request = new JSONObject()
                .put("paymentAppInstanceId", new String(PAYMENT_APP_INSTANCE_ID))
                .put("deviceFingerprint", hex(DEVICE_FINGERPRINT))
                .put("rgk", hex(registration.getRandomGeneratedKey().getEncryptedData()))
                .put("mobilePin", hex(registration.getNewMobilePin().getEncryptedData()));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // Registration goes straight through the pinned HTTP manager, not through the remote
        // communication manager.
        final JSONObject keys = new JSONObject(new String(mHttpManager.execute(HttpMethod.POST,
                mServer.getUrl() + RemoteManagementServer.REGISTER, request.toString(), headers).getContent()));
        // The answer's hex key fields become RGK-encrypted data for the manager, together with the
        // URL the server gave.
        mManager.setRegistrationResponseData(new RgkEncryptedMobileKeys() {
            public String getKeySetId() { return keys.optString("mobileKeysetId"); }
            public RgkEncryptedData getEncryptedDek() { return rgkData(keys, "dataEncryptionKey"); }
            public RgkEncryptedData getEncryptedMacKey() { return rgkData(keys, "macKey"); }
            public RgkEncryptedData getEncryptedTransportKey() { return rgkData(keys, "transportKey"); }
        }, keys.getString("remoteManagementUrl"));
        return keys.getString("mobileKeysetId");
    }

    /**
     * Registers and has the server provision a card, whose session stays open for the next commands.
     */
    private String provisionCard() throws Exception {
        String cardId = mServer.provisionCard(register()).getTokenUniqueReference();
        deliverPush();
        event("onProvisionSucceeded");
        return cardId;
    }

    /**
     * Hands the server's next push message to the SDK once the SDK has taken the answer that asked
     * for it, as the wallet's push channel does.
     */
    private void deliverPush() throws Exception {
        // Waits up to ten seconds for the push; a null means the server sent none.
        String push = mServer.nextPushMessage(10000);
        assertNotNull(push);
        // The push is handed over only once no request is current, so the manager is no longer
        // waiting on the answer that led to it.
        awaitIdle();
        mManager.processNotificationData(push);
    }

    private void awaitIdle() throws InterruptedException {
        // getCurrentRequestId reports the string NULL when idle, and until polls for it.
        ExampleWallet.until(() -> "NULL".equals(mManager.getCurrentRequestId()), "answer to the pending request");
    }

    /**
     * The next event, which must be the one named; session requests in between are skipped.
     */
    private Object[] event(String name) throws InterruptedException {
        Object[] event;
        do {
            // Each wait lasts up to 20 seconds, and a timeout fails with the expected name in the
            // message.
            event = mEvents.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + name, event);
        } while (event[0].equals("onRequestSessionSuccess"));
        // On a mismatch, the whole event is printed in the failure message.
        assertEquals(Arrays.toString(event), name, event[0]);
        return event;
    }

    private static Object[] event(String name, Object[] args) {
        // The proxy passes null args for a method without parameters, which gives a one-element
        // entry holding just the name.
        Object[] event = new Object[args == null ? 1 : args.length + 1];
        event[0] = name;
        if (args != null) {
            System.arraycopy(args, 0, event, 1, args.length);
        }
        return event;
    }

    /**
     * Each call encrypts the PIN under the wallet key afresh, and rollover notifications are
     * ignored.
     */
    private PinDataProvider pin(final String currentPin, final String newPin) {
        return new PinDataProvider() {
            public WalletDekEncryptedData getEncryptedCurrentPin() { return walletData(currentPin.getBytes()); }
            public WalletDekEncryptedData getEncryptedNewPin() { return walletData(newPin.getBytes()); }
            public void onKeyRollover(WalletDekEncryptedData pin) { }
        };
    }

    private WalletDekEncryptedData walletData(byte[] data) {
        return mEngine.getWalletDataCrypto().encryptWalletData(data);
    }

    private static RgkEncryptedData rgkData(JSONObject keys, String name) {
        // Parses one hex field of the registration answer into RGK-encrypted data.
        return new RgkEncryptedData(HexFormat.of().parseHex(keys.optString(name)));
    }

    /**
     * Two-key triple DES: a 16-byte key K1K2 becomes K1K2K1. copyOf pads it to 24 bytes and
     * arraycopy puts bytes 0 to 7 at 16 to 23. It then runs CBC with a zero IV and no padding, so
     * input must be a multiple of 8 bytes.
     */
    private static byte[] tdes(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        byte[] k1k2k1 = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k1k2k1, 16, 8);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k1k2k1, "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    private static String hex(byte[] bytes) {
        // Upper-case hex, the form the server's profile fields are compared in.
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }
}
