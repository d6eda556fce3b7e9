/*
 * Runs one wallet through the SDK in a fixed order: start, registration, a card provisioned by
 * push, activation and replenishment, two contactless payments, a DSRP and a QR code payment, the
 * transaction logs, a wallet PIN change, a database storage key rollover, another replenishment
 * and deletion. Each step prints what it returned. Asynchronous results are read by await from the
 * wallet's event queue, where the SDK's listeners record every callback in the order it was made.
 * Because await consumes each callback before the one it waits for, the awaits must follow the
 * SDK's callback order, or a needed callback is dropped and the wait times out.
 */
package com.sylatix.example;

import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionContext;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionOutcome;
import com.sylatix.mpsdk.componentinterface.QrcTransactionContext;
import com.sylatix.mpsdk.componentinterface.QrcTransactionOutcome;
import com.sylatix.mpsdk.componentinterface.RemoteCryptogramType;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.mcbp.androidcrypto.McbpCryptoEngineFactory;
import com.sylatix.stubs.keystore.AndroidKeyStoreProvider;
import com.sylatix.stubs.terminal.PosTerminal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The example run: the wallet app's part, end to end, on the stand-ins, printing what each step
 * returned. Robolectric hosts it; surefire's default name patterns leave it out of the test suite,
 * and the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Created in run and read by every step; stop in run's finally block cancels pending SDK
     * requests and stops the server even when a step throws.
     */
    private ExampleWallet mWallet;

    @Test
    public void run() throws Exception {
        // Installed before the crypto engine is created from the Robolectric application.
        AndroidKeyStoreProvider.install();
        mWallet = new ExampleWallet(new McbpCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication()));
        try {
            walletRun();
        } finally {
            mWallet.stop();
        }
    }

    private void walletRun() throws Exception {
        print("start", "mobile key set available " + mWallet.start().isMobileKeySetAvailable());
        mWallet.register();
        print("register", "key set " + mWallet.keySetId + ", mobile key set available "
                + mWallet.mcbp.isMobileKeySetAvailable());

        // The server provisions a card and sends its push; the wallet first hands it over as if
        // it were for another key set
        RemoteCommunicationManager rcm = mWallet.mcbp.getRemoteCommunicationManager();
        // The card's token unique reference is its id, used by getCardById here and by the
        // server's getCard at the end.
        String cardId = mWallet.server.provisionCard(mWallet.keySetId).getTokenUniqueReference();
        String push = mWallet.server.nextPushMessage(10000);
        try {
            // The same push with its mobileKeysetId field replaced; whether the SDK takes it or
            // throws RemoteManagementException, the outcome is printed and the run goes on with
            // the unchanged push.
            rcm.processNotificationData(new JSONObject(push).put("mobileKeysetId", "another key set").toString());
            print("push for another key set", "taken");
        } catch (RemoteManagementException e) {
            print("push for another key set", "refused, " + e.getErrorCode() + ": " + e.getMessage());
        }
        rcm.processNotificationData(push);
        // Element 0 of a recorded event is the callback's name, so element 1 is its first
        // argument.
        print("push from the server", "card " + await("onCardProvisionCompleted")[1] + " provisioned");

        CardManager cardManager = mWallet.mcbp.getCardManager();
        Card card = cardManager.getCardById(cardId);
        print("card", card.getCardState() + ", PAN ..." + card.getDisplayablePanDigits() + ", contactless "
                + card.isContactlessSupported() + ", DSRP " + card.isDsrpSupported() + ", QR code "
                + card.isQrcPaymentSupported() + ", credentials " + card.getNumberOfAvailableCredentials());
        // The card also becomes the wallet's active card, which the wallet's ActiveCardProvider
        // returns to the SDK, so both lines come before any payment.
        cardManager.activateCard(card);
        mWallet.activeCard = card;
        print("activate", card.getCardState());
        card.replenishCredentials();
        print("replenish", await("onReplenishCompleted")[2] + " credentials, "
                + card.getNumberOfAvailableCredentials() + " available");

        PosTerminal terminal = new PosTerminal(mWallet.mcbp.getApduProcessor());
        payContactless(terminal, 1000);
        payContactless(terminal, 2550);

        // Counted before the DSRP payment, so settle can tell when the SDK has marked the
        // credential that payment used.
        int available = card.getNumberOfAvailableCredentials();
        DsrpTransactionOutcome dsrp = card.processDsrpTransaction(dsrp(4200));
        print("remote payment (DSRP, UCAF) of 42.00", dsrp.getResult() + (dsrp.getDsrpOutputData() == null ? ""
                : ", cryptogram " + new String(dsrp.getDsrpOutputData().getTransactionCryptogramData())));
        // Without this wait, the QR code payment could start while the previous credential is
        // still unmarked or a replenishment request is still pending.
        settle(card, available);
        QrcTransactionOutcome qrc = card.processQrcTransaction(qrc(1999));
        print("QR code payment of 19.99", qrc.getResult() + (qrc.getQrcOutputData() == null ? ""
                : ", QR code " + new String(qrc.getQrcOutputData().getQrcBuffer())));
        // Fewer than 3 credentials were left after one of the two payments: the SDK's replenishment
        // policy asked the server for more
        print("replenishment policy", await("onReplenishCompleted")[2] + " credentials");

        Iterator<TransactionLog> logs = card.getTransactionLog();
        while (logs.hasNext()) {
            TransactionLog log = logs.next();
            print("transaction log", "amount " + log.getAmount() + ", currency " + log.getCurrencyCode()
                    + ", transaction id " + ExampleWallet.hex(log.getTransactionId()));
        }

        // pin(current, new) encrypts both under the wallet data crypto: the current PIN is the one
        // given at start and registration, the new one is 4321.
        cardManager.changeWalletPin(mWallet.pin(ExampleWallet.WALLET_PIN, "4321"));
        // The started callback comes before the completed one; awaiting it here keeps it from
        // being printed as a skipped callback.
        await("onChangeWalletMobilePinStarted");
        print("change wallet PIN", await("onWalletPinChangeCompleted")[0] + ", the server holds "
                + mWallet.server.getWalletPin(mWallet.keySetId) + ", credentials under the old PIN discarded, "
                + card.getNumberOfAvailableCredentials() + " available");

        // Suspension is awaited before resumption, so a resumption recorded first would be
        // consumed and the second await would time out. The card is fetched again by id, and the
        // logs are counted to show they still read under the new keys.
        mWallet.mcbp.getWalletSecurityServices().rolloverDatabaseStorageKeys();
        print("roll the database storage keys over", await("onTransactionsSuspended")[0] + ", "
                + await("onTransactionsResumed")[0] + ", card " + cardManager.getCardById(cardId).getCardState()
                + ", transaction logs still read " + count(card.getTransactionLog()));
        // Replenished again because the PIN change discarded the credentials made under the old
        // PIN.
        card.replenishCredentials();
        print("replenish", await("onReplenishCompleted")[2] + " credentials, "
                + card.getNumberOfAvailableCredentials() + " available");

        cardManager.deleteCard(card);
        print("delete card", await("onDeleteCardCompleted")[1] + ", cards left " + cardManager.getAllCards().size()
                + ", deleted on the server " + mWallet.server.getCard(cardId).isDeleted());
    }

    /**
     * Waits until the SDK has marked the last payment's credential as used (on a thread of its own)
     * and has answered a replenishment that its policy may have asked for after the payment.
     */
    private void settle(Card card, int available) throws InterruptedException {
        RemoteCommunicationManager rcm = mWallet.mcbp.getRemoteCommunicationManager();
        // until polls every 10 ms for up to 20 s; an idle request id is the string NULL, not null,
        // the same test deliverPush makes.
        ExampleWallet.until(() -> card.getNumberOfAvailableCredentials() != available
                && "NULL".equals(rcm.getCurrentRequestId()), "used credential marked, or no answer to a replenishment");
    }

    /**
     * Consumes the iterator, leaving it at its end, so listing the logs again needs a fresh one
     * from getTransactionLog.
     */
    private static int count(Iterator<?> iterator) {
        int count = 0;
        for (; iterator.hasNext(); iterator.next()) {
            count++;
        }
        return count;
    }

    /** A contactless payment in EMV mode, from the terminal stand-in, of an amount in cents of euro. */
    private void payContactless(PosTerminal terminal, long amount) throws InterruptedException {
        Map<String, byte[]> transaction = new HashMap<>();
        // Tag 9F02, amount authorised, as 12 decimal digits: 1000 gives 000000001000.
        transaction.put("9F02", PosTerminal.bytes(String.format("%012d", amount)));
        transaction.put("5F2A", PosTerminal.bytes("0978"));
        transaction.put("9F1A", PosTerminal.bytes("0056"));
        transaction.put("9A", PosTerminal.bytes("250301"));
        transaction.put("9F37", PosTerminal.bytes("1A2B3C4D"));
        // The ATC (9F36) and the application cryptogram (9F26) are read from this answer by tag.
        byte[] answer = PosTerminal.data(terminal.pay(PosTerminal.Mode.EMV, transaction));
        ContactlessLog log = (ContactlessLog) await("onContactlessPaymentCompleted")[2];
        // Splits cents into units and cents: 2550 gives 25 and 50, printed 25.50; 1000 gives
        // 10.00.
        print("contactless payment of " + amount / 100 + "." + String.format("%02d", amount % 100),
                log.getTransactionOutcome() + ", ATC " + ExampleWallet.hex(PosTerminal.find(answer, "9F36"))
                + ", cryptogram " + ExampleWallet.hex(PosTerminal.find(answer, "9F26")));
    }

    /**
     * Waits for the named callback, printing those that come before it (e.g. a replenishment the
     * SDK's policy asked for).
     */
    private Object[] await(String name) throws InterruptedException {
        Object[] event;
        // Each poll waits up to 20 s, so the limit runs from the last callback, not in total;
        // callbacks other than the named one are printed and dropped.
        while ((event = mWallet.events.poll(20, TimeUnit.SECONDS)) != null && !name.equals(event[0])) {
            print("  callback", Arrays.toString(event));
        }
        // null means a poll timed out before the named callback came.
        if (event == null) {
            throw new IllegalStateException("no " + name);
        }
        return event;
    }

    private static DsrpTransactionContext dsrp(final long amount) {
        return new DsrpTransactionContext() {
            public long getTransactionAmount() { return amount; }
            public int getCurrencyCode() { return 978; }
            public Integer getOptionalCountryCode() { return 56; }
            public Date getOptionalTransactionDate() { return new Date(); }
            public Byte getOptionalTransactionType() { return 0; }
            // The same unpredictable number the contactless payments send in 9F37.
            public long getUnpredictableNumber() { return 0x1A2B3C4DL; }
            public RemoteCryptogramType getCryptogramType() { return RemoteCryptogramType.UCAF; }
        };
    }

    private static QrcTransactionContext qrc(final long amount) {
        return new QrcTransactionContext() {
            public Long getOptionalAmount() { return amount; }
            public Integer getOptionalCurrencyCode() { return 978; }
            public Integer getOptionalCountryCode() { return 56; }
            public Date getOptionalTransactionDate() { return new Date(); }
            // Current time in whole seconds, truncated: 1999 ms gives 1.
            public Long getOptionalEpochTimeInSeconds() { return System.currentTimeMillis() / 1000; }
        };
    }

    private static void print(String step, Object result) {
        System.out.println(step + ": " + result);
    }
}
