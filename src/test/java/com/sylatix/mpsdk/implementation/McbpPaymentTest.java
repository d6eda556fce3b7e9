package com.sylatix.mpsdk.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylatix.example.ExampleWallet;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.mcbp.androidcrypto.McbpCryptoEngineFactory;
import com.sylatix.stubs.keystore.AndroidKeyStoreProvider;
import com.sylatix.stubs.terminal.PosTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Payments through the started SDK: a card provisioned and replenished through the remote
 * management stand-in, the point-of-sale terminal stand-in sending its commands to
 * {@code Mcbp.getApduProcessor()}, and the card's remote and QR-code payments.
 */
@RunWith(RobolectricTestRunner.class)
public class McbpPaymentTest {

    private static final String AMOUNT = "000000001000";
    private static final String UNPREDICTABLE_NUMBER = "CAFEBABE";

    private ExampleWallet mWallet;
    private Card mCard;
    private PosTerminal mTerminal;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        mWallet = new ExampleWallet(new McbpCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication()));
        mCard = startWithReplenishedCard(mWallet);
        mTerminal = new PosTerminal(mWallet.mcbp.getApduProcessor());
    }

    @After
    public void tearDown() {
        mWallet.stop();
    }

    @Test
    public void contactlessPaymentAnswersEachCommandAndReturnsTheCryptogramOfTheIssuedKeys() throws Exception {
        byte[] answer = mTerminal.pay(PosTerminal.Mode.EMV, transaction());

        for (String[] exchange : mTerminal.getExchanges()) {
            assertTrue(exchange[0] + " -> " + exchange[1], exchange[1].endsWith("9000"));
        }
        assertEquals(5, mTerminal.getExchanges().size());
        byte[] response = PosTerminal.data(answer);
        assertEquals("80", hex(PosTerminal.find(response, "9F27")));
        int atc = Integer.parseInt(hex(PosTerminal.find(response, "9F36")), 16);
        Map<String, byte[]> keys = mWallet.server.getCard(mCard.getCardId()).getCredentials().get(atc);
        byte[] cvr = Arrays.copyOfRange(PosTerminal.find(response, "9F10"), 2, 8);
        byte[] input = PosTerminal.bytes(cdolData().substring(0, 58) + "1980"
                + hex(PosTerminal.find(response, "9F36")) + hex(cvr));
        byte[] ac = PosTerminal.find(response, "9F26");
        assertArrayEquals(Arrays.copyOf(mac(input, keys.get("contactlessMdSessionKey")), 4), Arrays.copyOf(ac, 4));
        assertArrayEquals(Arrays.copyOfRange(mac(input, keys.get("contactlessUmdSessionKey")), 4, 8),
                Arrays.copyOfRange(ac, 4, 8));

        ContactlessLog completed = (ContactlessLog) mWallet.event("onContactlessPaymentCompleted")[2];
        assertEquals(TransactionOutcome.AUTHORIZE_ONLINE, completed.getTransactionOutcome());
        TransactionLog log = mCard.getTransactionLog().next();
        assertEquals(1000, log.getAmount());
        assertEquals(978, log.getCurrencyCode());
        assertEquals(TransactionLogImpl.FORMAT_MCHIP, log.getCryptogramFormat());
        assertArrayEquals(completed.getTransactionId(), log.getTransactionId());
    }

    /** Starts the SDK, registers, provisions a card, activates and replenishes it and makes it the wallet's active card. */
    static Card startWithReplenishedCard(ExampleWallet wallet) throws Exception {
        wallet.start();
        wallet.register();
        Card card = wallet.mcbp.getCardManager().getCardById(wallet.provisionCard());
        wallet.mcbp.getCardManager().activateCard(card);
        card.replenishCredentials();
        wallet.event("onReplenishCompleted");
        wallet.activeCard = card;
        return card;
    }

    private static Map<String, byte[]> transaction() {
        Map<String, byte[]> transaction = new HashMap<>();
        transaction.put("9F02", PosTerminal.bytes(AMOUNT));
        transaction.put("9F1A", PosTerminal.bytes("0056"));
        transaction.put("5F2A", PosTerminal.bytes("0978"));
        transaction.put("9A", PosTerminal.bytes("250115"));
        transaction.put("9F37", PosTerminal.bytes(UNPREDICTABLE_NUMBER));
        transaction.put("9F6A", PosTerminal.bytes(UNPREDICTABLE_NUMBER));
        return transaction;
    }

    /** The first 29 bytes of the CDOL 1 data that the terminal sends for {@link #transaction()}. */
    private static String cdolData() {
        return AMOUNT + "000000000000" + "0056" + "0000000000" + "0978" + "250115" + "00" + UNPREDICTABLE_NUMBER;
    }

    /** ISO 9797-1 MAC algorithm 3 with padding method 2, DES on a 16-byte key. */
    static byte[] mac(byte[] data, byte[] key) throws Exception {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        Cipher left = Cipher.getInstance("DES/CBC/NoPadding");
        left.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
        byte[] last = Arrays.copyOfRange(left.doFinal(padded), padded.length - 8, padded.length);
        Cipher right = Cipher.getInstance("DES/ECB/NoPadding");
        right.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 8, 8, "DES"));
        Cipher leftEcb = Cipher.getInstance("DES/ECB/NoPadding");
        leftEcb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
        return leftEcb.doFinal(right.doFinal(last));
    }

    static String hex(byte[] bytes) {
        return PosTerminal.hex(bytes);
    }
}
