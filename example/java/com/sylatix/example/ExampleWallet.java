package com.sylatix.example;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mpsdk.componentinterface.ActiveCardProvider;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RegistrationRequestParameters;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;
import com.sylatix.mpsdk.httpmanager.MpSdkHttpManager;
import com.sylatix.mpsdk.implementation.MasterCardMobilePaymentLibraryInitializer;
import com.sylatix.mpsdk.interfaces.CardManagerEventListener;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.KeyRolloverEventListener;
import com.sylatix.mpsdk.interfaces.Mcbp;
import com.sylatix.mpsdk.interfaces.McbpInitializer;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.stubs.remotemanagement.RemoteManagementServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The example wallet app: it starts the SDK through the initializer with its callbacks, registers
 * with the remote management server (the stand-in), hands the server's push messages over and
 * keeps every callback the SDK makes, in order, to wait for the one it needs. The example run and
 * the tests drive the SDK through it.
 */
public class ExampleWallet {

    static final String HOST_NAME = InetAddress.getLoopbackAddress().getHostAddress();
    /** Handed out as a new array on each call: the SDK wipes the one it is given. */
    static final String PAYMENT_APP_INSTANCE_ID = "PAI-0001";
    static final String WALLET_PIN = "1234";

    public final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    public final McbpCryptoServices engine;
    public final RemoteManagementServer server;
    public final MpSdkHttpManager httpManager;
    public boolean consent = true;
    public Card activeCard;
    public Mcbp mcbp;
    public String keySetId;

    public ExampleWallet(McbpCryptoServices engine) throws Exception {
        this.engine = engine;
        server = new RemoteManagementServer(HOST_NAME);
        httpManager = new MpSdkHttpManager(Collections.singletonList(HOST_NAME), server.getCertificate(), null);
    }

    /**
     * @return the initializer with every mandatory callback set, as the wallet sets them
     */
    public McbpInitializer initializer() {
        return MasterCardMobilePaymentLibraryInitializer.INSTANCE.forApplication(RuntimeEnvironment.getApplication())
                .initialize().getMcbpInitializer()
                .withCryptoEngine(engine)
                .withHttpManager(httpManager)
                .withCardManagerEventListener(recorder(CardManagerEventListener.class))
                .withTransactionEventListener(recorder(TransactionEventListener.class))
                .withKeyRolloverEventListener(recorder(KeyRolloverEventListener.class))
                .withWalletConsentManager(new WalletConsentManager() {
                    public boolean isConsentGiven() { return consent; }
                })
                .withCdCvmStatusProvider(new CdCvmStatusProvider() {
                    public boolean isCdCvmEnabled() { return true; }
                    public boolean isCdCvmSuccessful(Card card) { return consent; }
                    public long getTimeOfLastSuccessfulCdCvm() { return System.currentTimeMillis(); }
                    public boolean isCdCvmBlocked() { return false; }
                })
                .withActiveCardProvider(new ActiveCardProvider() {
                    public Card getActiveCard(com.sylatix.mpsdk.componentinterface.PaymentContext context,
                                              com.sylatix.mpsdk.componentinterface.CardManager cardManager) {
                        return activeCard;
                    }
                })
                .withWalletIdentificationDataProvider(new WalletIdentificationDataProvider() {
                    public byte[] getPaymentAppInstanceId() { return PAYMENT_APP_INSTANCE_ID.getBytes(); }
                    public byte[] getPaymentAppProviderId() { return "provider".getBytes(); }
                    public WalletDekEncryptedData getEncryptedDeviceFingerPrint() { return walletData("fingerprint"); }
                    public void onKeyRollover(WalletDekEncryptedData fingerPrint) { }
                })
                .usingOptionalPinDataProviderForTransactions(pin(null, WALLET_PIN));
    }

    public Mcbp start() {
        mcbp = initializer().initialize();
        return mcbp;
    }

    /**
     * Registers as the wallet does: the SDK's registration data goes to the server, whose mobile
     * keys and URL go back to the SDK.
     */
    public void register() throws Exception {
        RemoteCommunicationManager rcm = mcbp.getRemoteCommunicationManager();
        RegistrationRequestParameters registration =
                rcm.getRegistrationRequestData(server.getPublicKey(), pin(null, WALLET_PIN));
        JSONObject request = new JSONObject()
                .put("paymentAppInstanceId", PAYMENT_APP_INSTANCE_ID)
                .put("deviceFingerprint", hex("fingerprint".getBytes()))
                .put("rgk", hex(registration.getRandomGeneratedKey().getEncryptedData()))
                .put("mobilePin", hex(registration.getNewMobilePin().getEncryptedData()));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        final JSONObject keys = new JSONObject(new String(httpManager.execute(HttpMethod.POST,
                server.getUrl() + RemoteManagementServer.REGISTER, request.toString(), headers).getContent()));
        rcm.setRegistrationResponseData(new RgkEncryptedMobileKeys() {
            public String getKeySetId() { return keys.optString("mobileKeysetId"); }
            public RgkEncryptedData getEncryptedDek() { return rgkData(keys, "dataEncryptionKey"); }
            public RgkEncryptedData getEncryptedMacKey() { return rgkData(keys, "macKey"); }
            public RgkEncryptedData getEncryptedTransportKey() { return rgkData(keys, "transportKey"); }
        }, keys.getString("remoteManagementUrl"));
        keySetId = keys.getString("mobileKeysetId");
    }

    /**
     * Has the server provision a card, hands its push over and waits until the card manager stored
     * the card.
     *
     * @return the card's id
     */
    public String provisionCard() throws Exception {
        String cardId = server.provisionCard(keySetId).getTokenUniqueReference();
        deliverPush();
        event("onCardProvisionCompleted");
        return cardId;
    }

    /**
     * Hands the server's next push message to the SDK once the SDK has taken the answer that asked
     * for it, as the wallet's push channel does.
     */
    public void deliverPush() throws Exception {
        String push = server.nextPushMessage(10000);
        if (push == null) {
            throw new IllegalStateException("no push message from the server");
        }
        RemoteCommunicationManager rcm = mcbp.getRemoteCommunicationManager();
        until(() -> "NULL".equals(rcm.getCurrentRequestId()), "answer to the pending request");
        rcm.processNotificationData(push);
    }

    /**
     * Waits, as long as {@link #event} waits, until the condition holds.
     *
     * @param what what the condition waits for, for the failure message
     */
    public static void until(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("no " + what);
            }
            Thread.sleep(10);
        }
    }

    /**
     * The next callback, which must be the one named; session requests in between are skipped.
     *
     * @return the callback's name and arguments
     */
    public Object[] event(String name) throws InterruptedException {
        Object[] event;
        do {
            event = events.poll(20, TimeUnit.SECONDS);
            if (event == null) {
                throw new IllegalStateException("no " + name);
            }
        } while (event[0].equals("onRequestSessionCompleted"));
        if (!name.equals(event[0])) {
            throw new IllegalStateException("expected " + name + ", got " + Arrays.toString(event));
        }
        return event;
    }

    public PinDataProvider pin(final String currentPin, final String newPin) {
        return new PinDataProvider() {
            public WalletDekEncryptedData getEncryptedCurrentPin() { return walletData(currentPin); }
            public WalletDekEncryptedData getEncryptedNewPin() { return walletData(newPin); }
            public void onKeyRollover(WalletDekEncryptedData pin) { }
        };
    }

    public void stop() {
        if (mcbp != null) {
            mcbp.getRemoteCommunicationManager().cancelPendingRequests();
        }
        server.stop();
    }

    private WalletDekEncryptedData walletData(String data) {
        return data == null ? null : engine.getWalletDataCrypto().encryptWalletData(data.getBytes());
    }

    /** A listener that records each call as its name and arguments; boolean answers are true. */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    Object[] event = new Object[args == null ? 1 : args.length + 1];
                    event[0] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, event, 1, args.length);
                    }
                    events.add(event);
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
    }

    private static RgkEncryptedData rgkData(JSONObject keys, String name) {
        return new RgkEncryptedData(HexFormat.of().parseHex(keys.optString(name)));
    }

    public static String hex(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }
}
