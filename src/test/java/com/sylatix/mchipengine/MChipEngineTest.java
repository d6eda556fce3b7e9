/*
 * Drives an MChipEngine built in memory from test doubles. APDUs are sent as hex through
 * processApdu, QR code requests go through processQrcTransaction, and the BER-TLV answers are
 * parsed to check CVR bytes, DF4B, cryptogram data and the transaction ID. The doubles write the
 * wallet callbacks they receive into mCalls and the listener's completions, aborts and incidents
 * into mEvents. Tests flip mHasCredentials and mConsent to steer the Credentials double and the
 * consent lambda. Every payment goes SELECT, then GET PROCESSING OPTIONS, then GENERATE AC, the
 * order generateAc repeats. Each test gets a fresh engine, and the transaction is stopped
 * afterwards.
 */
package com.sylatix.mchipengine;

import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletContactlessTransactionListener;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeysContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ProductType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcInputData;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;
import com.sylatix.mchipengine.walletinterface.walletprofile.AlternateContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.CommonData;
import com.sylatix.mchipengine.walletinterface.walletprofile.ContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.DsrpData;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;
import com.sylatix.mchipengine.walletinterface.walletprofile.QrcData;
import com.sylatix.mchipengine.walletinterface.walletprofile.Record;
import com.sylatix.mchipengine.walletinterface.walletprofile.TrackConstructionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The payment engine through its facade, built as the card builds it: a profile through the wallet
 * profile interfaces, a crypto that computes with JDK crypto, and the wallet callbacks. The payments
 * themselves run through the started SDK in McbpPaymentTest; these are the engine's rules that its
 * cryptograms and answers leave unchecked.
 */
public class MChipEngineTest {

    /**
     * Used in the record's track 2 data, the common data, the QR code track 2 data and the
     * expected transaction ID hash, so all four must change together.
     */
    private static final String PAN = "5413330089010012";
    private static final String AID = "A0000000041010";
    private static final String AIP = "1980";
    /**
     * Tests read the first 16 hex characters of 9F10 in the response: the leading 0110 followed by
     * 6 bytes, which are zero here and carry the CVR in the answer.
     */
    private static final String IAD = "0110" + "000000000000" + "0000" + "0000000000000000";
    /**
     * Lists eight tags with their lengths, 6+6+2+5+2+3+1+4 = 29 bytes. That is 1D, the Lc of every
     * GENERATE AC, and the {29} returned by getCdol1RelatedDataLength.
     */
    private static final String CDOL1 = "9F02069F03069F1A0295055F2A029A039C019F3704";
    /** CDOL1 data: amount 10.00, no other amount, country 0056, TVR, EUR, 15 Jan 2025, purchase, UN. */
    private static final String CDOL1_DATA = "000000001000" + "000000000000" + "0056" + "0000000000" + "0978"
            + "250115" + "00" + "CAFEBABE";

    /**
     * Holds entries such as "credentials CONTACTLESS" and "context VALID_CONTEXT CONTACTLESS" in
     * the order the engine made the calls, so the tests can assert call order as well as content.
     */
    private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The first test polls it with a 5 second timeout, so a log the listener delivers after
     * processApdu returns is still seen.
     */
    private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
    private boolean mHasCredentials = true;
    /**
     * Read through the lambda each time the engine asks for consent, so setting it in the middle
     * of a test affects the next tap.
     */
    private boolean mConsent = true;
    private MChipEngine mEngine;

    @Before
    public void buildEngine() throws Exception {
        // The first DolEntry list (9F7E, one byte) is the wallet entry the first test expects
        // appended to the card's PDOL. The second list carries 9F33 with length 3.
        mEngine = new MChipEngine(profile(), new JdkCrypto(), new Credentials(), () -> mConsent, new CdCvm(),
                new Listener(), null, Collections.singletonList(new DolEntry(hex("9F7E"), (byte) 1)),
                Collections.singletonList(new DolEntry(hex("9F33"), (byte) 3)), null);
    }

    @After
    public void endTransaction() {
        // Stops the contactless transaction after every test so that no engine state is left
        // running.
        mEngine.stopContactlessTransaction();
    }

    @Test
    public void cardAddsThePdolEntryAndSetsCvrDf4bAndTransactionIdOfContactlessAndQrCodePayments() throws Exception {
        // The wallet's additional PDOL entry is appended to the PDOL of the FCI.
        assertTrue(send("00A4040007" + AID + "00").contains(tlv("9F38", "9F1A029F7E01")));
        // The 3 data bytes fill the PDOL in order: 0056 for 9F1A and 01 for 9F7E.
        send("80A8000006" + tlv("83", "005601") + "00");
        // P1 80 requests an ARQC. The 29 CDOL1 bytes follow, and template strips 9000 and opens
        // the response template.
        Map<MChipByteArray, TlvObject> response = template(send("80AE80001D" + CDOL1_DATA + "00"));
        // CVR: ARQC returned, CD-CVM performed and successful, domestic.
        assertEquals("0110" + "250000020000", value(response, "9F10").substring(0, 16));
        assertEquals("000010", value(response, "DF4B"));
        // The credentials check comes before the crypto context. The context is VALID_CONTEXT
        // because mHasCredentials is true.
        assertEquals(Arrays.asList("credentials CONTACTLESS", "context VALID_CONTEXT CONTACTLESS"), mCalls);
        ContactlessLog log = (ContactlessLog) mEvents.poll(5, TimeUnit.SECONDS);
        // Rebuilds the expected ID as SHA-256 over the PAN, the ATC 0001 from the fake
        // CryptoContext and the returned cryptogram 9F26. The common data asks for a transaction
        // ID through isTransactionIdRequired.
        assertEquals(toHex(sha256(hex(PAN + "0001" + value(response, "9F26")))), toHex(log.getTransactionId()));

        // The QR code: its format indicator, the TVR of an effective application and the CVR's QR code bit.
        byte[] buffer = Base64.getDecoder().decode(mEngine.processQrcTransaction(qrcInput()).getQrcBuffer());
        // The engine returns the QR buffer Base64 encoded. The top-level TLVs are parsed from
        // offset 0 of the decoded bytes.
        Map<MChipByteArray, TlvObject> root = TlvObject.parseMultipleTlvsFromBytes(MChipByteArray.of(buffer), 0);
        assertEquals("4350563031", value(root, "85"));
        // Goes down through template 61 and then 63 to reach the application-level tags.
        Map<MChipByteArray, TlvObject> level2 = TlvObject.parseMultipleTlvsFromBytes(
                TlvObject.parseMultipleTlvsFromBytes(root.get(MChipByteArray.of("61")).getValue(), 0)
                        .get(MChipByteArray.of("63")).getValue(), 0);
        assertEquals("8000000100", value(level2, "95"));
        // Matches the contactless CVR except for the last byte.
        assertEquals("0110" + "250000020080", value(level2, "9F10").substring(0, 16));
        assertEquals("80", value(level2, "9F27"));
    }

    @Test
    public void withoutCredentialsOrConsentTheCardDeclinesOrAsksTheWalletToAct() throws Exception {
        mHasCredentials = false;
        // The response is ignored. Only the callbacks matter here, and generateAc clears mCalls
        // first, so the assertion sees this transaction alone.
        generateAc(CDOL1_DATA);
        // With no credentials, the engine still opens a crypto context, but a DUMMY_CONTEXT.
        assertEquals(Arrays.asList("credentials CONTACTLESS", "context DUMMY_CONTEXT CONTACTLESS"), mCalls);
        try {
            mEngine.processQrcTransaction(qrcInput());
            fail("QR code payment without credentials");
        } catch (TransactionDeclinedException expected) {
            // declined by the assessment
        }

        mHasCredentials = true;
        mConsent = false;
        // Credentials exist but consent is refused, so DF4B carries a different value from the
        // normal tap.
        assertEquals("000100", value(generateAc(CDOL1_DATA), "DF4B"));
        // The second tap must be for the same amount.
        mConsent = true;
        // Replaces only the first 6 bytes (the amount) with 20.00, keeping the other 23 bytes of
        // CDOL1 data.
        Map<MChipByteArray, TlvObject> secondTap = generateAc("000000002000" + CDOL1_DATA.substring(12));
        // Under EMV, a CID of 00 means an AAC, so the changed amount is declined.
        assertEquals("00", value(secondTap, "9F27"));
        assertEquals("000800", value(secondTap, "DF4B"));
    }

    @Test
    public void wrongCommandsAndWrongStatesGetTheirStatusWords() throws Exception {
        // P1 00 instead of 04, which the engine rejects with 6A86.
        assertEquals("6A86", send("00A4000007" + AID + "00"));
        // Lc announces 7 bytes but only one follows, so the engine answers with a wrong-length
        // status.
        assertEquals("6700", send("00A4040007A0"));
        send("00A4040007" + AID + "00");
        // P2 0C addresses SFI 1 ((1 << 3) | 4), a record that exists, but no GET PROCESSING
        // OPTIONS has run yet, so 6985 comes back.
        assertEquals("6985", send("00B2010C00"));
        send("00A4040007" + AID + "00");
        send("80A8000006" + tlv("83", "005601") + "00");
        // P2 14 is (2 << 3) | 4, which is SFI 2. The AFL and records name only SFI 1, so the
        // answer is 6A83.
        assertEquals("6A83", send("00B2011400"));
        // Lc 1C is 28 bytes, one short of the 29 the CDOL1 needs, and the data drops its first
        // byte to match.
        assertEquals("6700", send("80AE80001C" + CDOL1_DATA.substring(2) + "00"));
        // The 2A command with P1 and P2 both 00 gets 6A86.
        assertEquals("6A86", send("802A000007000012340000E000"));
    }

    /**
     * 81 says the next byte holds the length (3). The parser must step over both length bytes to
     * find 9F02 01 AA after the date.
     */
    @Test
    public void dataObjectsFollowALengthWrittenInTheLongForm() throws Exception {
        // The expiry date's 3 bytes with the length in the 81 form, as BER allows, then the amount.
        assertEquals("AA", value(TlvObject.parseMultipleTlvsFromBytes(MChipByteArray.of("5F248103251231" + "9F0201AA"), 0),
                "9F02"));
    }

    /**
     * Clears mCalls, then runs SELECT, GPO and GENERATE AC with the given 29 bytes. It returns the
     * response template's inner TLVs.
     */
    private Map<MChipByteArray, TlvObject> generateAc(String cdolData) throws Exception {
        mCalls.clear();
        send("00A4040007" + AID + "00");
        send("80A8000006" + tlv("83", "005601") + "00");
        return template(send("80AE80001D" + cdolData + "00"));
    }

    private String send(String apdu) {
        return toHex(mEngine.processApdu(hex(apdu)));
    }

    /**
     * The response must end with status 9000, and the failure message shows the whole response.
     * The 4 hex characters of the status word are cut off before the outer template is parsed.
     */
    private static Map<MChipByteArray, TlvObject> template(String response) throws Exception {
        assertTrue(response, response.endsWith("9000"));
        TlvObject template = TlvObject.parseBytes(hex(response.substring(0, response.length() - 4)));
        return TlvObject.parseMultipleTlvsFromBytes(template.getValue(), 0);
    }

    private static String value(Map<MChipByteArray, TlvObject> tlvs, String tag) {
        // Throws a NullPointerException when the tag is missing, which fails the test.
        return tlvs.get(MChipByteArray.of(tag)).getValue().toHexString();
    }

    private static String tlv(String tag, String value) {
        // Writes one length byte from the hex length. For example, tlv("83", "005601") gives
        // "8303005601".
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    private static byte[] hex(String hex) {
        return MChipByteArray.of(hex).getBytes();
    }

    private static String toHex(byte[] bytes) {
        return MChipByteArray.of(bytes).toHexString();
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /**
     * Each call builds a new input with fixed amount, currency, country, date and epoch time, so
     * both QR code calls send the same request.
     */
    private QrcInputData qrcInput() {
        return new QrcInputData() {
            public byte[] getAmount() { return hex("03E8"); }
            public byte[] getCurrencyCode() { return hex("03D2"); }
            public byte[] getCountryCode() { return hex("38"); }
            public byte[] getTransactionDate() { return hex("250115"); }
            public Long getEpochTimeInSeconds() { return 1736899200L; }
        };
    }

    /** Cryptograms as the first 8 bytes of a SHA-256 over their input, whatever the keys. */
    private class JdkCrypto implements McbpCrypto2D {
        /**
         * Records the key context and scope. The returned context always reports ATC 0001 and an
         * 8-byte zero protected IDN, and the transaction ID check depends on that ATC.
         */
        public CryptoContext setContext(KeysContext keysContext, CredentialsScope scope) {
            mCalls.add("context " + keysContext + " " + scope);
            return new CryptoContext() {
                public byte[] getAtc() { return hex("0001"); }
                public byte[] getProtectedIdn() { return new byte[8]; }
            };
        }

        public byte[] computeApplicationCryptogram(byte[] data, KeyType keyType) {
            // Resolves to this class's own sha256, not the outer one, so no checked exception
            // escapes. The result is the same for the same input, which lets the test recompute
            // values.
            return Arrays.copyOf(sha256(data), 8);
        }

        public byte[] computeSignedDynamicData(byte[] idn, byte cid, byte[] ac, byte[] pdol, byte[] response,
                                               byte[] additional, byte[] un) {
            // Throwing makes any use of CDA fail the test, because the profile is not expected to
            // need it.
            throw new UnsupportedOperationException("No CDA in these tests");
        }

        public byte[] computeCvc3(byte[] data, KeyType keyType) {
            throw new UnsupportedOperationException("No magstripe in these tests");
        }

        public byte[] sha1(byte[] data) {
            throw new UnsupportedOperationException("Not used");
        }

        public byte[] sha256(byte[] data) {
            try {
                return MessageDigest.getInstance("SHA-256").digest(data);
            } catch (Exception e) {
                // Wraps the checked NoSuchAlgorithmException, since this method declares no
                // exceptions.
                throw new IllegalStateException(e);
            }
        }
    }

    private class Credentials implements TransactionCredentialsManager {
        public boolean hasValidCredentialsFor(CredentialsScope scope) {
            // Logged before answering, so the test sees every check the engine makes, including
            // ones that find no credentials.
            mCalls.add("credentials " + scope);
            return mHasCredentials;
        }

        public boolean areUmdCredentialsSubjectToCvmFor(TransactionRange range, CredentialsScope scope) {
            return true;
        }
    }

    /**
     * Always enabled and authenticated and never blocked, so CD-CVM counts as performed on every
     * tap.
     */
    private static class CdCvm implements WalletCdCvmManager {
        public boolean isCdCvmEnabled() { return true; }
        public boolean isAuthenticated() { return true; }
        public long getTimeOfLastAuthentication() { return 1L; }
        public boolean isCdCvmBlocked() { return false; }
    }

    /**
     * Every event lands in the one mEvents queue. The first test casts the first polled event to
     * ContactlessLog.
     */
    private class Listener implements WalletContactlessTransactionListener {
        public void onContactlessTransactionCompleted(ContactlessLog log) { mEvents.add(log); }
        public void onContactlessTransactionAbort(AbortReason reason, Exception e) { mEvents.add(reason); }
        public void onContactlessTransactionIncident(Exception e) { mEvents.add(e); }
    }

    private static MChipEngineProfile profile() {
        // The one record holds track 2 data, expiry, effective date, PSN, CDOL1 and 9F69, each
        // built with tlv, inside template 70.
        final String record = tlv("70", tlv("57", PAN + "D25122010000000000000F") + tlv("5F24", "251231")
                + tlv("5F25", "200101") + tlv("5F34", "01") + tlv("8C", CDOL1) + tlv("9F69", "9F6A04"));
        final ContactlessPaymentData contactless = new ContactlessPaymentData() {
            public byte[] getPaymentFci() {
                // Its PDOL asks only for 9F1A (2 bytes). The engine then appends the wallet's 9F7E
                // entry.
                return hex(tlv("6F", tlv("84", AID) + tlv("A5", tlv("50", "4D415354455243415244")
                        + tlv("9F38", "9F1A02") + tlv("BF0C", tlv("9F6E", "0056000030300000")))));
            }
            public byte[] getPpseFci() {
                return hex(tlv("6F", tlv("84", "325041592E5359532E4444463031") + tlv("A5", tlv("BF0C",
                        tlv("61", tlv("4F", AID) + tlv("87", "01"))))));
            }
            // Under EMV the AFL 08010100 names SFI 1, records 1 to 1, which matches the single
            // record in getRecords.
            public byte[] getGpoResponse() { return hex(tlv("77", tlv("82", AIP) + tlv("94", "08010100"))); }
            public byte[] getAid() { return hex(AID); }
            // With all bits set, the AND mask leaves every CVR bit as the engine computed it.
            public byte[] getCvrMaskAnd() { return hex("FFFFFFFFFFFF"); }
            public byte[] getDeclineConditions() { return hex("000000"); }
            public byte[] getDeclineConditionsOnPpms() { return hex("00"); }
            public AlternateContactlessPaymentData getAlternateContactlessPaymentData() { return null; }
            public byte[] getIssuerApplicationData() { return hex(IAD); }
            public byte[] getPinIvCvc3Track2() { return hex("1234"); }
            public List<Record> getRecords() {
                return Collections.<Record>singletonList(new Record() {
                    public byte getRecordNumber() { return 1; }
                    public byte getSfi() { return 1; }
                    public byte[] getRecordValue() { return hex(record); }
                });
            }
            // Must equal the 29-byte total of CDOL1. A mismatch would change how the engine treats
            // the GENERATE AC Lc.
            public byte[] getCdol1RelatedDataLength() { return new byte[]{29}; }
            public TrackConstructionData getTrack1ConstructionData() { return null; }
            public TrackConstructionData getTrack2ConstructionData() { return null; }
            public UmdGeneration getHostUmdConfig() { return UmdGeneration.GENERATE_VALID_UMD_ON_CDCVM; }
            public CvmModel getCdCvmModel() { return CvmModel.FLEXIBLE_CDCVM; }
            public boolean isTransitSupported() { return false; }
            public boolean isUsAipMaskSupported() { return false; }
            public boolean isMagstripeDataValid() { return true; }
            public boolean isPrimaryAidMchipDataValid() { return true; }
            public boolean isAlternateAidMchipDataValid() { return false; }
        };
        final QrcData qrc = new QrcData() {
            public byte[] getAid() { return hex(AID); }
            public byte[] getAip() { return hex(AIP); }
            public byte[] getApplicationLabel() { return "MASTERCARD".getBytes(); }
            public byte[] getThirdPartyData() { return hex("0056000030300000"); }
            // A null decline condition for the QR code, unlike the zero bytes given for
            // contactless.
            public byte[] getDeclineConditions() { return null; }
            public byte[] getLast4DigitsOfPan() { return hex("0012"); }
            public byte[] getApplicationVersionNumber() { return hex("0010"); }
            public byte[] getExpirationDate() { return hex("251231"); }
            public byte[] getApplicationEffectiveDate() { return hex("200101"); }
            public byte[] getLanguagePreference() { return "en".getBytes(); }
            public CvmModel getCvmModel() { return CvmModel.CDCVM_ALWAYS; }
            public UmdGeneration getUmdGeneration() { return UmdGeneration.ALWAYS_GENERATE_VALID_UMD; }
            public byte[] getIssuerApplicationData() { return hex(IAD); }
            public byte[] getTokenRequestorId() { return null; }
            public byte[] getDomainIdentifier() { return null; }
            public byte[] getTrack2EquivalentData() { return hex(PAN + "D2512201"); }
            public byte[] getPar() { return null; }
            public byte[] getIssuerUrl() { return null; }
            public byte[] getPanSequenceNumber() { return hex("01"); }
            public boolean isQrcDataValid() { return true; }
        };
        return new MChipEngineProfile() {
            public ContactlessPaymentData getContactlessProfileData() { return contactless; }
            // No DSRP data, so only contactless and QR code payments can run on this profile.
            public DsrpData getDsrpProfileData() { return null; }
            public QrcData getQrcProfileData() { return qrc; }
            public CommonData getCommonData() {
                return new CommonData() {
                    public byte[] getCardCountryCode() { return hex("0056"); }
                    public byte[] getPan() { return hex(PAN); }
                    public AccountType getAccountType() { return AccountType.CREDIT; }
                    public ProductType getProductType() { return ProductType.CREDIT; }
                    // Makes the engine produce the transaction ID that the first test recomputes
                    // from PAN, ATC and cryptogram.
                    public boolean isTransactionIdRequired() { return true; }
                };
            }
        };
    }
}
