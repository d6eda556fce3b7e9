/*
 * Starts the payment SDK the way ExampleWallet does, through its initializer on a keystore-backed
 * crypto engine. It then registers, provisions a card from the wallet's server, and drives the
 * card manager, credentials, wallet data, reset, payments at PosTerminal and each key rollover.
 * Every test gets a fresh ExampleWallet from setUp, which tearDown stops, and tests needing other
 * initializer options replace mWallet.mcbp before registering. The order that matters is
 * initialize or start, then register for the mobile key set, then provision, then replenish or
 * pay. The rollover listener added by listeningToRollovers writes into mRolloverEvents, which the
 * rollover helper clears before each rollover and checks after it.
 */
package com.sylatix.mpsdk.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sylatix.example.ExampleWallet;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.RolloverInProgressException;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.crypto.KeyLifeCycleManager;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.database.AndroidBasicMcbpDataBase;
import com.sylatix.mpsdk.interfaces.KeyRolloverEventListener;
import com.sylatix.mpsdk.interfaces.McbpInitializer;
import com.sylatix.mpsdk.interfaces.WalletSecurityServices;
import com.sylatix.mpsdk.mcbp.androidcrypto.McbpCryptoEngineFactory;
import com.sylatix.stubs.keystore.AndroidKeyStoreProvider;
import com.sylatix.stubs.terminal.PosTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK started as the wallet starts it, through the initializer, on the keystore crypto engine,
 * the remote management stand-in and the terminal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class McbpStartTest {

    /**
     * Encrypted under the wallet data key as the current PIN in the PIN and fingerprint rollover
     * test, which later changes the server's PIN to 4321.
     */
    private static final String WALLET_PIN = "1234";

    /**
     * Recreated before each test; tests read and replace its public mcbp, engine, server,
     * activeCard and keySetId fields directly.
     */
    private ExampleWallet mWallet;

    /** What the wallet's key rollover listener heard, with what the card manager answered meanwhile. */
    private final List<String> mRolloverEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The provider goes in before the factory builds the engine, so the engine's keystore
        // calls reach it.
        AndroidKeyStoreProvider.install();
        mWallet = new ExampleWallet(new McbpCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that replaced mWallet.mcbp with an SDK of their
        // own.
        mWallet.stop();
    }

    @Test
    public void startedSdkRegistersAndItsCardManagerHoldsTheProvisionedCard() throws Exception {
        // Both calls sit inside the lambda, so the IllegalArgumentException may come from
        // withHttpManager(null) or from initialize.
        assertThrows(IllegalArgumentException.class, () -> mWallet.initializer().withHttpManager(null).initialize());
        // A provider asking for 2 retries but giving only one interval is refused in the same way.
        assertThrows(IllegalArgumentException.class, () -> mWallet.initializer()
                .usingOptionalCommunicationRetryParametersProvider(new CommunicationRetryParametersProvider() {
                    public int getRetryCount() { return 2; }
                    public int[] getRetryIntervals() { return new int[]{5}; }
                }).initialize());

        // After start alone there is no mobile key set; register is what makes one available.
        mWallet.start();
        assertFalse(mWallet.mcbp.isMobileKeySetAvailable());
        mWallet.register();
        assertTrue(mWallet.mcbp.isMobileKeySetAvailable());
        String cardId = mWallet.provisionCard();

        CardManager cardManager = mWallet.mcbp.getCardManager();
        assertEquals(1, cardManager.getAllCards().size());
        Card card = cardManager.getCardById(cardId);
        assertEquals(cardId, card.getCardId());
        assertTrue(card.isContactlessSupported());
        // The displayable digits must be the last four of the PAN the server put in the card's
        // profile, cut here with substring(length - 4).
        String pan = mWallet.server.getCard(cardId).getProfile().getString("pan");
        assertEquals(pan.substring(pan.length() - 4), card.getDisplayablePanDigits());
        // An unknown id gives null rather than an exception.
        assertNull(cardManager.getCardById("no such card"));
    }

    @Test
    public void cardIsActivatedSuspendedAndActivatedAgain() throws Exception {
        Card card = provisionedCard();
        CardManager cardManager = mWallet.mcbp.getCardManager();
        // A card just provisioned starts NOT_ACTIVATED.
        assertEquals(CardState.NOT_ACTIVATED, card.getCardState());

        cardManager.activateCard(card);
        assertEquals(CardState.ACTIVATED, card.getCardState());
        cardManager.suspendCard(card);
        // Read back through getAllCards to show the suspension is seen in the manager's list, not
        // only on this Card object.
        assertEquals(CardState.SUSPENDED, cardManager.getAllCards().get(0).getCardState());
        // The wallet answers the terminal with activeCard, so the suspended card is the one
        // tapped.
        mWallet.activeCard = card;
        // The suspended card answers only the two status bytes 69 85, with no cryptogram.
        assertArrayEquals(new byte[]{0x69, (byte) 0x85},
                new PosTerminal(mWallet.mcbp.getApduProcessor()).pay(PosTerminal.Mode.EMV, new HashMap<>()));
        // The refused tap is expected to raise onContactlessPaymentAborted before the card is
        // activated again.
        mWallet.event("onContactlessPaymentAborted");
        cardManager.activateCard(card);
        assertEquals(CardState.ACTIVATED, card.getCardState());
    }

    @Test
    public void credentialsAreCountedAndDeletedForACardAndForAllCards() throws Exception {
        Card card = provisionedCard();
        // Provisioning brings no credentials; each replenish brings 5, as the replenish helper
        // also checks.
        assertEquals(0, card.getNumberOfAvailableCredentials());
        replenish(card);
        assertEquals(5, card.getNumberOfAvailableCredentials());
        card.deleteTransactionCredentials();
        assertEquals(0, card.getNumberOfAvailableCredentials());

        replenish(card);
        assertEquals(5, card.getNumberOfAvailableCredentials());
        // The manager-wide delete empties this card too, just as the per-card delete did.
        mWallet.mcbp.getCardManager().deleteAllTransactionCredentials();
        assertEquals(0, card.getNumberOfAvailableCredentials());
    }

    @Test
    public void cardLevelPinModeRefusesToDeleteTheCredentialsOfAllCards() {
        // Replaces the started SDK with one in card-level PIN mode, without registering or
        // provisioning.
        mWallet.mcbp = mWallet.initializer().usingOptionalCardLevelPin().initialize();
        // In that mode deleting every card's credentials throws IllegalStateException instead of
        // doing nothing.
        assertThrows(IllegalStateException.class, () -> mWallet.mcbp.getCardManager().deleteAllTransactionCredentials());
    }

    @Test
    public void walletDataReadsBackForTheWalletAndForTheCard() throws Exception {
        Card card = provisionedCard();
        mWallet.mcbp.saveWalletData(walletData("1", "wallet"));
        // Saved and then overwritten by version 2, so only the last save for the card reads back.
        card.saveWalletDataForCard(walletData("1", "replaced"));
        card.saveWalletDataForCard(walletData("2", "card"));

        assertEquals("1", mWallet.mcbp.getWalletData().getVersion());
        assertArrayEquals("wallet".getBytes(), mWallet.mcbp.getWalletData().getData());
        // The card is fetched again from the manager, so its data must come from storage and not
        // from the Card object that saved it.
        WalletData cardData = mWallet.mcbp.getCardManager().getAllCards().get(0).getWalletDataForCard();
        assertEquals("2", cardData.getVersion());
        assertArrayEquals("card".getBytes(), cardData.getData());
    }

    @Test
    public void resetLeavesNoCardNoMobileKeysAndNoWalletData() throws Exception {
        provisionedCard();
        mWallet.mcbp.saveWalletData(walletData("1", "wallet"));
        // One call clears the mobile key set, the wallet data and the cards.
        mWallet.mcbp.resetToUninitializedState();
        assertFalse(mWallet.mcbp.isMobileKeySetAvailable());
        assertNull(mWallet.mcbp.getWalletData());
        assertTrue(mWallet.mcbp.getCardManager().getAllCards().isEmpty());
    }

    @Test
    public void databaseStorageKeysRollOverAndEveryStoredValueReadsBack() throws Exception {
        // Every kind of stored value is written before the rollover: credentials, a transaction
        // log entry from pay, wallet data and card wallet data.
        Card card = provisionedCard();
        replenish(card);
        pay(card);
        mWallet.mcbp.saveWalletData(walletData("1", "wallet"));
        card.saveWalletDataForCard(walletData("2", "card"));

        KeyLifeCycleManager key = mWallet.engine.getDatabaseStorageKeyManager();
        KeyLifeCycleManager macKey = mWallet.engine.getDatabaseStorageMacKeyManager();
        byte[] keyId = key.getCurrentKeyId();
        byte[] macKeyId = macKey.getCurrentKeyId();
        // One call rolls both the storage key and the storage MAC key.
        rollover(WalletSecurityServices::rolloverDatabaseStorageKeys);
        assertFalse(Arrays.equals(keyId, key.getCurrentKeyId()));
        assertFalse(Arrays.equals(macKeyId, macKey.getCurrentKeyId()));

        // Fetched again so every value below is read from storage under the new keys.
        card = mWallet.mcbp.getCardManager().getAllCards().get(0);
        assertEquals(CardState.ACTIVATED, card.getCardState());
        // Five from replenish, less the one pay used, gives 4.
        assertEquals(4, card.getNumberOfAvailableCredentials());
        // The 1234 is the amount pay put under tag 9F02.
        assertEquals(1234, card.getTransactionLog().next().getAmount());
        assertArrayEquals("wallet".getBytes(), mWallet.mcbp.getWalletData().getData());
        assertArrayEquals("card".getBytes(), card.getWalletDataForCard().getData());
        assertCredentialsGiveTheIssuedKeysCryptograms(card.getCardId());
        // Replenishing after the rollover must still work, with the helper's count of 5.
        replenish(card);
    }

    @Test
    public void remoteManagementKeyEncryptionKeyRollsOverAndRemoteManagementGoesOn() throws Exception {
        Card card = provisionedCard();
        KeyLifeCycleManager key = mWallet.engine.getRemoteManagementKeyEncryptionKeyManager();
        byte[] keyId = key.getCurrentKeyId();
        rollover(WalletSecurityServices::rolloverRemoteManagementKeyEncryptionKey);
        assertFalse(Arrays.equals(keyId, key.getCurrentKeyId()));

        // Remote management must still work after the rollover: a replenish still completes with 5
        // credentials.
        replenish(card);
        assertEquals(5, card.getNumberOfAvailableCredentials());
    }

    @Test
    public void localDataEncryptionKeyRollsOverAndTheCardStillPays() throws Exception {
        Card card = provisionedCard();
        replenish(card);
        KeyLifeCycleManager key = mWallet.engine.getLocalDataEncryptionKeyManager();
        byte[] keyId = key.getCurrentKeyId();
        rollover(WalletSecurityServices::rolloverLocalDataEncryptionKey);
        assertFalse(Arrays.equals(keyId, key.getCurrentKeyId()));

        // Credentials stored under the old local data key must still give the server's
        // cryptograms.
        assertCredentialsGiveTheIssuedKeysCryptograms(card.getCardId());
        // The card is fetched again by id before paying, so the payment reads the re-encrypted
        // credentials.
        pay(mWallet.mcbp.getCardManager().getCardById(card.getCardId()));
    }

    @Test
    public void walletDataEncryptionKeyRollsTheWalletsPinAndFingerprintOverOrNothingWhenOneFails() throws Exception {
        // Slot 0 holds the encrypted fingerprint and slot 1 the encrypted PIN; the providers below
        // read these slots and their onKeyRollover writes into them, so the test can empty one
        // slot to make a rollover fail and see what was written back.
        final WalletDekEncryptedData[] held = {encrypt("fingerprint"), encrypt(WALLET_PIN)};
        mWallet.mcbp = listeningToRollovers(mWallet.initializer())
                .withWalletIdentificationDataProvider(new WalletIdentificationDataProvider() {
                    public byte[] getPaymentAppInstanceId() { return "PAI-0001".getBytes(); }
                    public byte[] getPaymentAppProviderId() { return "provider".getBytes(); }
                    public WalletDekEncryptedData getEncryptedDeviceFingerPrint() { return held[0]; }
                    public void onKeyRollover(WalletDekEncryptedData fingerPrint) { held[0] = fingerPrint; }
                })
                .usingOptionalPinDataProviderForKeyRollover(new PinDataProvider() {
                    public WalletDekEncryptedData getEncryptedCurrentPin() { return held[1]; }
                    // This provider serves only the rollover, so it has no new PIN.
                    public WalletDekEncryptedData getEncryptedNewPin() { return null; }
                    public void onKeyRollover(WalletDekEncryptedData pin) { held[1] = pin; }
                }).initialize();
        // Registration runs on the SDK built here, with no start.
        mWallet.register();
        KeyLifeCycleManager key = mWallet.engine.getWalletDataEncryptionKeyManager();
        byte[] keyId = key.getCurrentKeyId();

        WalletDekEncryptedData fingerprint = held[0];
        WalletDekEncryptedData pin = held[1];
        // With no fingerprint the rollover must change nothing.
        held[0] = null;
        rollover(WalletSecurityServices::rolloverWalletDataEncryptionKey);
        // The key id stays the same and the PIN slot still holds the same object, so no partial
        // rollover rewrote the PIN; the rollover helper still sees transactions suspended and
        // resumed.
        assertArrayEquals(keyId, key.getCurrentKeyId());
        assertEquals(pin, held[1]);

        held[0] = fingerprint;
        // Now the PIN is missing instead, and again the key and the fingerprint stay as they were.
        held[1] = null;
        rollover(WalletSecurityServices::rolloverWalletDataEncryptionKey);
        assertArrayEquals(keyId, key.getCurrentKeyId());
        assertEquals(fingerprint, held[0]);

        // With both present the key changes and both values come back re-encrypted under it.
        held[1] = pin;
        rollover(WalletSecurityServices::rolloverWalletDataEncryptionKey);
        assertFalse(Arrays.equals(keyId, key.getCurrentKeyId()));
        assertFalse(Arrays.equals(fingerprint.getEncryptedData(), held[0].getEncryptedData()));
        assertFalse(Arrays.equals(pin.getEncryptedData(), held[1].getEncryptedData()));

        // The current PIN given here is the one the rollover re-encrypted, and the new PIN is
        // encrypted under the current key.
        mWallet.mcbp.getCardManager().changeWalletPin(new PinDataProvider() {
            public WalletDekEncryptedData getEncryptedCurrentPin() { return held[1]; }
            public WalletDekEncryptedData getEncryptedNewPin() { return encrypt("4321"); }
            public void onKeyRollover(WalletDekEncryptedData pin) { }
        });
        // The PIN change is expected to finish only after the pushed message is delivered and both
        // events arrive, after which the server holds 4321 for this key set.
        mWallet.deliverPush();
        mWallet.event("onChangeWalletMobilePinStarted");
        mWallet.event("onWalletPinChangeCompleted");
        assertEquals("4321", mWallet.server.getWalletPin(mWallet.keySetId));
    }

    /** Starts the SDK with a key rollover listener that asks the card manager for its cards. */
    private Card provisionedCard() throws Exception {
        // Initializes, registers and then provisions, in the order the first test also follows.
        mWallet.mcbp = listeningToRollovers(mWallet.initializer()).initialize();
        mWallet.register();
        return mWallet.mcbp.getCardManager().getCardById(mWallet.provisionCard());
    }

    private McbpInitializer listeningToRollovers(McbpInitializer initializer) {
        return initializer.withKeyRolloverEventListener(new KeyRolloverEventListener() {
            public void onTransactionsSuspended() {
                try {
                    // While transactions are suspended, the rollover helper expects this call to
                    // throw RolloverInProgressException, so the event reads cards refused.
                    mWallet.mcbp.getCardManager().getAllCards();
                    mRolloverEvents.add("suspended, cards answered");
                } catch (RolloverInProgressException e) {
                    mRolloverEvents.add("suspended, cards refused");
                }
            }

            public void onTransactionsResumed() {
                // Logged after the refused call, so a full rollover leaves exactly two events in
                // that order.
                mRolloverEvents.add("resumed");
            }
        });
    }

    /** Runs a rollover, which the card manager and the wallet's listener must see begin and end. */
    private void rollover(Consumer<WalletSecurityServices> rollover) throws Exception {
        // Cleared so that only this rollover's events are compared.
        mRolloverEvents.clear();
        rollover.accept(mWallet.mcbp.getWalletSecurityServices());
        assertEquals(Arrays.asList("suspended, cards refused", "resumed"), mRolloverEvents);
        // Once transactions resume the card manager must answer again; an exception here fails the
        // test.
        mWallet.mcbp.getCardManager().getAllCards();
    }

    private void replenish(Card card) throws Exception {
        card.replenishCredentials();
        // The third value carried by onReplenishCompleted must be 5, the count the tests then read
        // from the card.
        assertEquals(5, mWallet.event("onReplenishCompleted")[2]);
    }

    /** An activated card pays 12.34 EUR at the terminal stand-in, online. */
    private void pay(Card card) throws Exception {
        // Activated first, as a suspended card answers only 69 85.
        mWallet.mcbp.getCardManager().activateCard(card);
        mWallet.activeCard = card;
        Map<String, byte[]> transaction = new HashMap<>();
        // Six BCD bytes, so 000000001234 is 1234 minor units, the amount later read from the
        // transaction log.
        transaction.put("9F02", HexFormat.of().parseHex("000000001234"));
        transaction.put("5F2A", HexFormat.of().parseHex("0978"));
        // A fixed value, so every payment sends the same terminal input.
        transaction.put("9F37", HexFormat.of().parseHex("CAFEBABE"));
        // Counted before the tap so the wait below can see the count drop.
        int credentials = card.getNumberOfAvailableCredentials();
        byte[] answer = new PosTerminal(mWallet.mcbp.getApduProcessor()).pay(PosTerminal.Mode.EMV, transaction);
        // The answer's data must hold tag 9F27 with first byte 0x80.
        assertEquals((byte) 0x80, PosTerminal.find(PosTerminal.data(answer), "9F27")[0]);
        mWallet.event("onContactlessPaymentCompleted");
        // the credential is marked used on a thread of its own
        for (int i = 0; i < 500 && card.getNumberOfAvailableCredentials() == credentials; i++) {
            Thread.sleep(10);
        }
        // Exactly one credential is used per payment.
        assertEquals(credentials - 1, card.getNumberOfAvailableCredentials());
    }

    /**
     * Each stored credential of the card, read under the keys the engine holds now, gives the
     * cryptogram that the key the server issued for its ATC gives.
     */
    private void assertCredentialsGiveTheIssuedKeysCryptograms(String cardId) throws Exception {
        // Opens the stored database afresh with the engine's current database crypto, so values
        // are read under the keys the engine holds after any rollover.
        McbpDataBase database = new AndroidBasicMcbpDataBase().withDatabaseCrypto(mWallet.engine.getDatabaseCrypto())
                .initialize(RuntimeEnvironment.getApplication());
        // The server's credentials are keyed by ATC, which is how each stored key finds its issued
        // key.
        Map<Integer, Map<String, byte[]>> issued = mWallet.server.getCard(cardId).getCredentials();
        // Sixteen zero bytes make two whole DES blocks, so no padding is needed.
        byte[] input = new byte[16];
        for (String id : database.getTransactionCredentialIdsForCardId(cardId)) {
            SingleUseKey key = SingleUseKeyImpl.fromValue(database.getTransactionCredentialForCardId(cardId, id));
            Cipher tdes = Cipher.getInstance("DESede/CBC/NoPadding");
            byte[] issuedKey = issued.get(key.getAtc()).get("contactlessMdSessionKey");
            // Triple DES takes a 24-byte K1K2K1 key: copyOf keeps bytes 0-15 and zero-fills 16-23,
            // which arraycopy then overwrites with K1, bytes 0-7.
            byte[] k1k2k1 = Arrays.copyOf(issuedKey, 24);
            System.arraycopy(issuedKey, 0, k1k2k1, 16, 8);
            tdes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k1k2k1, "DESede"), new IvParameterSpec(new byte[8]));
            // Only the MD cryptogram is compared; the UMD key is passed because the call takes
            // both.
            assertArrayEquals(tdes.doFinal(input), mWallet.engine.getTransactionCrypto().buildComputeCcCryptograms(input,
                    new LocalDekEncryptedData(key.getSessionKeyContactlessUmd()),
                    new LocalDekEncryptedData(key.getSessionKeyContactlessMd())).getMdCryptogram());
        }
    }

    /**
     * Encrypted under the current wallet data encryption key, so values taken before a rollover
     * stay under the old key.
     */
    private WalletDekEncryptedData encrypt(String data) {
        return mWallet.engine.getWalletDataCrypto().encryptWalletData(data.getBytes());
    }

    /**
     * Both values are returned as given on every call; getData builds a new byte array each time.
     */
    static WalletData walletData(final String version, final String data) {
        return new WalletData() {
            public byte[] getData() { return data.getBytes(); }
            public String getVersion() { return version; }
        };
    }
}
