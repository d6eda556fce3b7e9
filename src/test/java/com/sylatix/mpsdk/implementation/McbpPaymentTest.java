package com.sylatix.mpsdk.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sylatix.example.ExampleWallet;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.DsrpOutputData;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionContext;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionOutcome;
import com.sylatix.mpsdk.componentinterface.QrcTransactionContext;
import com.sylatix.mpsdk.componentinterface.QrcTransactionOutcome;
import com.sylatix.mpsdk.componentinterface.RemoteCryptogramType;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.interfaces.ApduProcessor;
import com.sylatix.mpsdk.mcbp.androidcrypto.McbpCryptoEngineFactory;
import com.sylatix.stubs.keystore.AndroidKeyStoreProvider;
import com.sylatix.stubs.terminal.PosTerminal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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

    /**
     * The 12 BCD digits of 1000, the amount that the remote and QR contexts pass as 1000 and that
     * the logs report back.
     */
    private static final String AMOUNT = "000000001000";
    /**
     * Sent under both unpredictable number tags, and passed as 0xCAFEBABEL by dsrpContext, so the
     * cryptogram input is the same for every kind of payment.
     */
    private static final String UNPREDICTABLE_NUMBER = "CAFEBABE";
    /**
     * Months count from zero, hence Calendar.JANUARY; this is the day that the terminal sends as
     * 250115.
     */
    private static final Date DATE = new GregorianCalendar(2025, Calendar.JANUARY, 15).getTime();

    private ExampleWallet mWallet;
    private Card mCard;
    private PosTerminal mTerminal;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        mWallet = new ExampleWallet(new McbpCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication()));
        // Each test gets a new wallet and a freshly replenished card, so the tests start from five
        // available credentials.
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

        // Every command of the EMV flow must end in status 9000, and the flow takes five exchanges
        // in all.
        for (String[] exchange : mTerminal.getExchanges()) {
            assertTrue(exchange[0] + " -> " + exchange[1], exchange[1].endsWith("9000"));
        }
        assertEquals(5, mTerminal.getExchanges().size());
        // The terminal's last answer holds the cryptogram, the ATC and the IAD as TLV data.
        byte[] response = PosTerminal.data(answer);
        assertEquals("80", hex(PosTerminal.find(response, "9F27")));
        assertArrayEquals(cryptogram(mWallet, mCard, "contactless", PosTerminal.find(response, "9F36"),
                PosTerminal.find(response, "9F10")), PosTerminal.find(response, "9F26"));

        // The event's third argument is the contactless log that the wallet receives.
        ContactlessLog completed = (ContactlessLog) mWallet.event("onContactlessPaymentCompleted")[2];
        assertEquals(TransactionOutcome.AUTHORIZE_ONLINE, completed.getTransactionOutcome());
        Iterator<TransactionLog> logs = mCard.getTransactionLog();
        TransactionLog log = logs.next();
        assertEquals(mCard.getCardId(), log.getCardId());
        assertEquals(1000, log.getAmount());
        assertEquals(978, log.getCurrencyCode());
        assertEquals(TransactionLogImpl.FORMAT_MCHIP, log.getCryptogramFormat());
        assertArrayEquals(completed.getTransactionId(), log.getTransactionId());
        assertFalse(logs.hasNext());
        // Spending one credential leaves four of the five.
        awaitAvailableCredentials(4);
    }

    @Test
    public void combinedDataAuthenticationIsSignedWithTheIssuedIccKeyOverIdnAndCryptogram() throws Exception {
        ApduProcessor apduProcessor = mWallet.mcbp.getApduProcessor();
        // Selects the application by its AID, then sends the processing options command with the
        // country code 0056.
        send(apduProcessor, "00A4040007A000000004101000");
        send(apduProcessor, "80A80000048302005600");
        // cdolData gives 29 bytes and the 74 zero digits add 37, making the 66 bytes that Lc 42
        // announces.
        String cdolData = cdolData() + String.format("%074d", 0);
        byte[] response = PosTerminal.data(PosTerminal.bytes(send(apduProcessor, "80AE900042" + cdolData + "00")));

        RSAPrivateCrtKey iccKey = mWallet.server.getCard(mCard.getCardId()).getIccKey();
        // Raising the signed data to the public exponent recovers the signed block. Its first byte
        // is 6A, below 0x80, so toByteArray adds no sign byte and the offsets below line up.
        byte[] recovered = new BigInteger(1, PosTerminal.find(response, "9F4B"))
                .modPow(iccKey.getPublicExponent(), iccKey.getModulus()).toByteArray();
        assertEquals("6A05012608", hex(Arrays.copyOf(recovered, 5)));
        // Bytes 5 to 12 hold the IDN issued with the credential of this ATC, and bytes 14 to 21
        // hold the cryptogram.
        assertArrayEquals(credentialKeys(PosTerminal.find(response, "9F36")).get("idn"),
                Arrays.copyOfRange(recovered, 5, 13));
        assertArrayEquals(cryptogram(mWallet, mCard, "contactless", PosTerminal.find(response, "9F36"),
                PosTerminal.find(response, "9F10")), Arrays.copyOfRange(recovered, 14, 22));
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // The hash covers the block from its second byte up to the 21 trailing bytes, then the
        // unpredictable number; it must equal the 20 bytes just before the last byte.
        sha1.update(recovered, 1, recovered.length - 22);
        sha1.update(PosTerminal.bytes(UNPREDICTABLE_NUMBER));
        assertArrayEquals(sha1.digest(), Arrays.copyOfRange(recovered, recovered.length - 21, recovered.length - 1));
    }

    @Test
    public void magstripePaymentReturnsTheCvc3OfTheIssuedKeys() throws Exception {
        byte[] response = PosTerminal.data(mTerminal.pay(PosTerminal.Mode.MAGSTRIPE, transaction()));

        byte[] atc = PosTerminal.find(response, "9F36");
        Map<String, byte[]> keys = credentialKeys(atc);
        // "1234", the four-byte unpredictable number and the two-byte ATC make eight bytes,
        // exactly one DES block, so des3 needs no padding.
        byte[] input = PosTerminal.bytes("1234" + UNPREDICTABLE_NUMBER + hex(atc));
        // Each CVC3 byte is the last byte of that block encrypted with the MD key and with the UMD
        // key, in that order.
        byte[] cvc3 = {last(des3(input, keys.get("contactlessMdSessionKey"))),
                last(des3(input, keys.get("contactlessUmdSessionKey")))};
        assertArrayEquals(cvc3, PosTerminal.find(response, "9F61"));
        assertArrayEquals(cvc3, PosTerminal.find(response, "9F60"));
        // The event is awaited before the log is read.
        mWallet.event("onContactlessPaymentCompleted");
        assertEquals(TransactionLogImpl.FORMAT_MAGSTRIPE, mCard.getTransactionLog().next().getCryptogramFormat());
    }

    @Test
    public void withoutConsentOrCredentialsTheCardDeclinesAndThePolicyReplenishes() throws Exception {
        // Without consent the card answers with cryptogram information 00, and no log is written
        // and no credential spent.
        mWallet.consent = false;
        byte[] response = PosTerminal.data(mTerminal.pay(PosTerminal.Mode.EMV, transaction()));
        assertEquals("00", hex(PosTerminal.find(response, "9F27")));
        ContactlessLog log = (ContactlessLog) mWallet.event("onContactlessPaymentCompleted")[2];
        assertEquals(TransactionOutcome.WALLET_ACTION_REQUIRED, log.getTransactionOutcome());
        assertFalse(mCard.getTransactionLog().hasNext());
        assertEquals(5, mCard.getNumberOfAvailableCredentials());

        mWallet.consent = true;
        // With no credentials left, the next payment is declined by the card and is logged as
        // failed.
        mCard.deleteTransactionCredentials();
        assertEquals(0, mCard.getNumberOfAvailableCredentials());
        response = PosTerminal.data(mTerminal.pay(PosTerminal.Mode.EMV, transaction()));
        assertEquals("00", hex(PosTerminal.find(response, "9F27")));
        // Below the threshold of the default policy, the card asks for new credentials.
        log = (ContactlessLog) awaitEvents("onContactlessPaymentCompleted", "onReplenishCompleted")
                .get("onContactlessPaymentCompleted")[2];
        // The replenishment brings the count back to five.
        assertEquals(TransactionOutcome.DECLINE_BY_CARD, log.getTransactionOutcome());
        assertEquals(TransactionLogImpl.FORMAT_FAILED, mCard.getTransactionLog().next().getCryptogramFormat());
        assertEquals(5, mCard.getNumberOfAvailableCredentials());
    }

    @Test
    public void wrongCommandsGetTheirStatusWordsAndDeactivationEndsTheTransaction() throws Exception {
        ApduProcessor apduProcessor = mWallet.mcbp.getApduProcessor();
        // An unknown AID gets 6A82, a select with class byte 84 gets 6E00, and a GET DATA command
        // gets 6D00.
        assertEquals("6A82", send(apduProcessor, "00A4040007A000000004999900"));
        assertEquals("6E00", send(apduProcessor, "84A4040007A000000004101000"));
        assertEquals("6D00", send(apduProcessor, "00CA9F1700"));
        // The card is kept until the field is left, even when the wallet's active card changes.
        mWallet.activeCard = null;
        assertTrue(send(apduProcessor, "00A4040007A000000004101000").endsWith("9000"));
        // Once the field is left, a select with no active card gets 6985.
        apduProcessor.processOnDeactivated();
        assertEquals("6985", send(apduProcessor, "00A4040007A000000004101000"));

        mWallet.activeCard = mCard;
        assertTrue(send(apduProcessor, "00A4040007A000000004101000").endsWith("9000"));
        // Stopping the transaction from the wallet reports WALLET_CANCEL_REQUEST through the
        // aborted callback.
        mCard.stopContactlessTransaction();
        assertEquals(AbortReason.WALLET_CANCEL_REQUEST,
                awaitEvents("onTransactionStopped", "onContactlessPaymentAborted").get("onContactlessPaymentAborted")[2]);
        // Without a selected application, the command aborts the transaction.
        assertEquals("6985", send(apduProcessor, "80A80000048302005600"));
        // This abort is also logged, in the failed format.
        assertEquals(AbortReason.TERMINAL_ERROR, awaitEvents("onContactlessPaymentAborted").get("onContactlessPaymentAborted")[2]);
        assertEquals(TransactionLogImpl.FORMAT_FAILED, mCard.getTransactionLog().next().getCryptogramFormat());
    }

    @Test
    public void remotePaymentReturnsTheDe55AndUcafCryptogramsOfTheIssuedKeys() throws Exception {
        // Amount 1000 and the context's other fields reproduce the CDOL data of transaction(), so
        // cryptogram() applies to the DSRP keys too.
        DsrpOutputData de55 = mCard.processDsrpTransaction(dsrpContext(RemoteCryptogramType.DE55, 1000)).getDsrpOutputData();
        byte[] data = de55.getTransactionCryptogramData();
        assertEquals("80", hex(PosTerminal.find(data, "9F27")));
        assertArrayEquals(cryptogram(mWallet, mCard, "dsrp", PosTerminal.find(data, "9F36"),
                PosTerminal.find(data, "9F10")), PosTerminal.find(data, "9F26"));
        assertEquals(TransactionLogImpl.FORMAT_PPMC_DSRP_DE55, mCard.getTransactionLog().next().getCryptogramFormat());

        DsrpTransactionOutcome outcome = mCard.processDsrpTransaction(dsrpContext(RemoteCryptogramType.UCAF, 1000));
        assertEquals(DsrpTransactionOutcome.Result.OK, outcome.getResult());
        // The UCAF cryptogram data comes as Base64 text.
        byte[] ucaf = Base64.getDecoder().decode(outcome.getDsrpOutputData().getTransactionCryptogramData());
        // The UCAF holds the cryptogram and the ATC; the CVR is the one of the DE55 payment.
        assertArrayEquals(cryptogram(mWallet, mCard, "dsrp", Arrays.copyOfRange(ucaf, 9, 11),
                PosTerminal.find(data, "9F10")), Arrays.copyOfRange(ucaf, 1, 9));
        // Before them the PAN sequence number; after them the UN, the AIP, the IAD's key derivation
        // index and cryptogram version number, and the CVR's first byte.
        assertEquals(1, ucaf[0]);
        assertEquals(UNPREDICTABLE_NUMBER + "1980" + hex(Arrays.copyOf(PosTerminal.find(data, "9F10"), 3)),
                hex(Arrays.copyOfRange(ucaf, 11, ucaf.length)));
        JSONObject profile = mWallet.server.getCard(mCard.getCardId()).getProfile();
        // The PAN and the four-character expiry match the profile that the server issued.
        assertEquals(profile.getString("pan"), outcome.getDsrpOutputData().getPan());
        assertEquals(profile.getJSONObject("dsrpData").getString("expiryDate").substring(0, 4),
                outcome.getDsrpOutputData().getExpirationDate());
        assertEquals(TransactionLogImpl.FORMAT_PPMC_DSRP_UCAF, mCard.getTransactionLog().next().getCryptogramFormat());
    }

    @Test
    public void remoteAndQrCodePaymentsEndAsDeclinedInvalidOrInTheWrongState() throws Exception {
        // An amount of 0 is rejected as invalid input before consent is checked.
        assertEquals(DsrpTransactionOutcome.Result.ERROR_INVALID_INPUT,
                mCard.processDsrpTransaction(dsrpContext(RemoteCryptogramType.UCAF, 0)).getResult());
        // Without consent both remote and QR-code payments are declined and leave no log.
        mWallet.consent = false;
        assertEquals(DsrpTransactionOutcome.Result.DECLINED,
                mCard.processDsrpTransaction(dsrpContext(RemoteCryptogramType.UCAF, 1000)).getResult());
        assertEquals(QrcTransactionOutcome.Result.DECLINED, mCard.processQrcTransaction(qrcContext()).getResult());
        assertFalse(mCard.getTransactionLog().hasNext());

        mWallet.consent = true;
        // A suspended card refuses both kinds of payment as being in the wrong state, and five
        // credentials remain.
        mWallet.mcbp.getCardManager().suspendCard(mCard);
        assertEquals(DsrpTransactionOutcome.Result.ERROR_WRONG_STATE,
                mCard.processDsrpTransaction(dsrpContext(RemoteCryptogramType.UCAF, 1000)).getResult());
        assertEquals(QrcTransactionOutcome.Result.ERROR_WRONG_STATE, mCard.processQrcTransaction(qrcContext()).getResult());
        assertEquals(5, mCard.getNumberOfAvailableCredentials());
    }

    @Test
    public void qrCodePaymentReturnsTheBufferWithTheCryptogramOfTheIssuedKey() throws Exception {
        assertTrue(mCard.isQrcPaymentSupported());
        QrcTransactionOutcome outcome = mCard.processQrcTransaction(qrcContext());

        assertEquals(QrcTransactionOutcome.Result.OK, outcome.getResult());
        // The QR buffer comes as Base64 text and holds TLV data.
        byte[] buffer = Base64.getDecoder().decode(outcome.getQrcOutputData().getQrcBuffer());
        byte[] atc = PosTerminal.find(buffer, "9F36");
        // The MAC input follows the field order of cdolData, but takes the TVR and the
        // unpredictable number from the buffer, then adds the AIP, the ATC and the six CVR bytes
        // of the IAD.
        byte[] input = PosTerminal.bytes(AMOUNT + "000000000000" + "0056" + hex(PosTerminal.find(buffer, "95")) + "0978"
                + "250115" + "00" + hex(PosTerminal.find(buffer, "9F37")) + "1980" + hex(atc)
                + hex(Arrays.copyOfRange(PosTerminal.find(buffer, "9F10"), 2, 8)));
        // The full 8-byte MAC under the contactless UMD key alone is the cryptogram.
        assertArrayEquals(mac(input, credentialKeys(atc).get("contactlessUmdSessionKey")), PosTerminal.find(buffer, "9F26"));
        assertEquals(TransactionLogImpl.FORMAT_QRC, mCard.getTransactionLog().next().getCryptogramFormat());
    }

    /** Starts the SDK, registers, provisions a card, activates and replenishes it and makes it the wallet's active card. */
    static Card startWithReplenishedCard(ExampleWallet wallet) throws Exception {
        // The order matters: start, register, provision, activate, then replenish, and wait for
        // onReplenishCompleted so the credentials exist before any payment.
        wallet.start();
        wallet.register();
        Card card = wallet.mcbp.getCardManager().getCardById(wallet.provisionCard());
        wallet.mcbp.getCardManager().activateCard(card);
        card.replenishCredentials();
        wallet.event("onReplenishCompleted");
        wallet.activeCard = card;
        return card;
    }

    static Map<String, byte[]> transaction() {
        // Terminal data by EMV tag, read by PosTerminal when it builds its commands.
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
    static String cdolData() {
        return AMOUNT + "000000000000" + "0056" + "0000000000" + "0978" + "250115" + "00" + UNPREDICTABLE_NUMBER;
    }

    private Map<String, byte[]> credentialKeys(byte[] atc) {
        // Turns the ATC bytes into the index of the server's issued keys; for example 00 05 gives
        // "0005" and then 5.
        return mWallet.server.getCard(mCard.getCardId()).getCredentials().get(Integer.parseInt(hex(atc), 16));
    }

    /**
     * The cryptogram of the CDOL data of {@link #transaction()}, the AIP, the ATC and the CVR (in
     * the issuer application data): the first half of the MD session key's MAC and the second
     * half of the UMD session key's MAC, with the keys issued for that ATC.
     *
     * @param keys "contactless" or "dsrp"
     */
    static byte[] cryptogram(ExampleWallet wallet, Card card, String keys, byte[] atc, byte[] iad) throws Exception {
        // 29 CDOL bytes, the AIP 1980, the two ATC bytes and IAD bytes 2 to 7 make 39 bytes, which
        // mac pads to 40.
        byte[] input = PosTerminal.bytes(cdolData() + "1980" + hex(atc) + hex(Arrays.copyOfRange(iad, 2, 8)));
        // The keys issued for this ATC, found the same way as in credentialKeys.
        Map<String, byte[]> issued = wallet.server.getCard(card.getCardId()).getCredentials()
                .get(Integer.parseInt(hex(atc), 16));
        // The MD MAC gives bytes 0 to 3, and the UMD MAC's bytes 4 to 7 then overwrite the second
        // half.
        byte[] cryptogram = Arrays.copyOf(mac(input, issued.get(keys + "MdSessionKey")), 8);
        System.arraycopy(mac(input, issued.get(keys + "UmdSessionKey")), 4, cryptogram, 4, 4);
        return cryptogram;
    }

    /**
     * Fixed values that match transaction(): currency 978, country 56, the same date, type 0 and
     * 0xCAFEBABE as the unpredictable number.
     */
    private static DsrpTransactionContext dsrpContext(final RemoteCryptogramType type, final long amount) {
        return new DsrpTransactionContext() {
            public long getTransactionAmount() { return amount; }
            public int getCurrencyCode() { return 978; }
            public Integer getOptionalCountryCode() { return 56; }
            public Date getOptionalTransactionDate() { return DATE; }
            public Byte getOptionalTransactionType() { return 0; }
            public long getUnpredictableNumber() { return 0xCAFEBABEL; }
            public RemoteCryptogramType getCryptogramType() { return type; }
        };
    }

    /**
     * The wallet's next callbacks, which must be the ones named, in any order; incidents and
     * sessions in between are skipped.
     *
     * @return each callback's arguments by its name
     */
    private Map<String, Object[]> awaitEvents(String... names) throws InterruptedException {
        Map<String, Object[]> events = new HashMap<>();
        // A repeated name overwrites its entry without growing the map, so the loop goes on until
        // every distinct name has arrived. Each poll waits up to 20 seconds, and any other event
        // name fails the test.
        while (events.size() < names.length) {
            Object[] event = mWallet.events.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + Arrays.toString(names) + ", got only " + events.keySet(), event);
            if (!event[0].equals("onContactlessPaymentIncident") && !event[0].equals("onRequestSessionCompleted")) {
                assertTrue(Arrays.toString(event), Arrays.asList(names).contains(event[0]));
                events.put((String) event[0], event);
            }
        }
        return events;
    }

    /** The spent credential is marked on a thread of its own. */
    private void awaitAvailableCredentials(int count) throws InterruptedException {
        // Polls up to 100 times with 50 ms pauses, about five seconds, before the final assertion.
        for (int i = 0; i < 100 && mCard.getNumberOfAvailableCredentials() != count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, mCard.getNumberOfAvailableCredentials());
    }

    private static QrcTransactionContext qrcContext() {
        return new QrcTransactionContext() {
            public Long getOptionalAmount() { return 1000L; }
            public Integer getOptionalCurrencyCode() { return 978; }
            public Integer getOptionalCountryCode() { return 56; }
            public Date getOptionalTransactionDate() { return DATE; }
            // The same date, given in seconds since the epoch.
            public Long getOptionalEpochTimeInSeconds() { return DATE.getTime() / 1000; }
        };
    }

    private static String send(ApduProcessor apduProcessor, String command) {
        // Returns the whole response in hex, status word included, so callers can compare the
        // status or check it with endsWith.
        return hex(apduProcessor.processApdu(PosTerminal.bytes(command)));
    }

    private static byte last(byte[] bytes) {
        return bytes[bytes.length - 1];
    }

    private static byte[] des3(byte[] data, byte[] key) throws Exception {
        // Extends the 16-byte key to the 24 bytes that DESede takes by repeating the first eight
        // as the third part.
        byte[] key24 = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, key24, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** ISO 9797-1 MAC algorithm 3 with padding method 2, DES on a 16-byte key. */
    static byte[] mac(byte[] data, byte[] key) throws Exception {
        // Padding always adds at least the 0x80 byte: 39 bytes become 40 and 40 become 48, with
        // zeros after the marker.
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        Cipher left = Cipher.getInstance("DES/CBC/NoPadding");
        left.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
        // Single DES in CBC mode under the left half, keeping only the last block.
        byte[] last = Arrays.copyOfRange(left.doFinal(padded), padded.length - 8, padded.length);
        Cipher right = Cipher.getInstance("DES/ECB/NoPadding");
        right.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 8, 8, "DES"));
        Cipher leftEcb = Cipher.getInstance("DES/ECB/NoPadding");
        leftEcb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
        // The last block is decrypted with the right half and encrypted again with the left half,
        // giving the 8-byte MAC.
        return leftEcb.doFinal(right.doFinal(last));
    }

    static String hex(byte[] bytes) {
        return PosTerminal.hex(bytes);
    }
}
