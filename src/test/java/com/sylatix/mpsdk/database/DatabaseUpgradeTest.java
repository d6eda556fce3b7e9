/*
 * Builds databases in the layouts that earlier SDK versions left behind, reopens them through
 * openDatabase from AndroidBasicMcbpDataBaseTest so that the upgrade runs, and reads every row
 * back through the McbpDataBase interface. The 2.2 case writes rows through the current code and
 * then renames a table and lowers the version. The 1.x cases create the old tables by hand in
 * writeOneSeriesDatabase, encrypting values with an AES key hashed from the Android id, an
 * optional MPA key and a salt kept in the preferences. Each successful case waits for the tamper
 * checks and then requires that no security incident was reported. The failing case checks that
 * the old file keeps its version and its rows.
 */
package com.sylatix.mpsdk.database;

import static com.sylatix.mpsdk.database.AndroidBasicMcbpDataBaseTest.awaitTamperChecks;
import static com.sylatix.mpsdk.database.AndroidBasicMcbpDataBaseTest.openDatabase;
import static com.sylatix.mpsdk.database.AndroidBasicMcbpDataBaseTest.rawDatabase;
import static com.sylatix.mpsdk.database.AndroidBasicMcbpDataBaseTest.walletData;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.sylatix.mpsdk.card.profile.sdk.DigitizedCardJson;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.SecurityIncident;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.database.helper.DatabaseHelper;
import com.sylatix.mpsdk.implementation.SingleUseKeyImpl;
import com.sylatix.mpsdk.implementation.TransactionLogImpl;
import com.sylatix.mpsdk.mcbp.androidcrypto.McbpCryptoEngineFactory;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.stubs.keystore.AndroidKeyStoreProvider;
import com.sylatix.upgrade.builder.DomainProfileBuilderFromOneZeroSixA;
import com.sylatix.upgrade.mcbp.businesslogic.card.profile.SdkCoreDigitizedCardProfileImpl;
import com.sylatix.upgrade.models.CardMetadata;
import com.sylatix.upgrade.profile.DigitizedCardProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Databases that older SDK versions left behind are upgraded when the SDK opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    /**
     * Card id of the hand-written 1.x rows, which the 1.0 profile and the transaction log also
     * carry; after the upgrade the card is listed under TOKEN, the token reference that
     * token_unique_reference_list maps to this id.
     */
    private static final String CARD = "5413339000001513FFF0000000000001";
    private static final String TOKEN = "TUR-0001";
    /**
     * Put into the secure settings as the Android id, and hashed into the 1.x storage key by
     * writeOneSeriesDatabase.
     */
    private static final String ANDROID_ID = "a1b2c3d4e5f60718";
    /**
     * Stored under "storage" in the MCBP preferences; the key hash takes the bytes of this text,
     * not the sixteen bytes its hex digits would spell.
     */
    private static final String SALT = "00112233445566778899AABBCCDDEEFF";
    /**
     * Written by both the 2.2 case and the 1.x cases and expected back unchanged after each
     * upgrade.
     */
    private static final String URL = "https://127.0.0.1:9443/paymentapp";

    /** A 1.0.x card profile as those SDKs stored it. */
    private static final String ONE_ZERO_PROFILE = "{\"digitizedCardId\":\"" + CARD + "\",\"maximumPinTry\":3,"
            + "\"businessLogicModule\":{\"cvmResetTimeout\":30,\"dualTapResetTimeout\":60,"
            + "\"applicationLifeCycleData\":\"01\",\"cardLayoutDescription\":\"00\",\"securityWord\":\"00\","
            + "\"cardholderValidators\":{\"cardholderValidators\":\"MOBILE_PIN\"},"
            + "\"mChipCvmIssuerOptions\":{\"pinPreEntryAllowed\":true},\"magstripeCvmIssuerOptions\":{}},"
            + "\"mppLiteModule\":{\"cardRiskManagementData\":{\"additionalCheckTable\":\"00\",\"crmCountryCode\":\"0056\"},"
            + "\"contactlessPaymentData\":{\"aid\":\"A0000000041010\",\"ppseFci\":\"6F01\",\"paymentFci\":\"6F02\","
            + "\"gpoResponse\":\"7703\",\"cdol1RelatedDataLength\":45,\"ciacDecline\":\"000000\","
            + "\"cvrMaskAnd\":\"FFFFFFFFFFFF\",\"issuerApplicationData\":\"0110\","
            + "\"iccPrivateKeyCrtComponents\":{\"p\":\"01\",\"q\":\"02\",\"dp\":\"03\",\"dq\":\"04\",\"u\":\"05\"},"
            + "\"pinIvCvc3Track2\":\"0000\",\"ciacDeclineOnPpms\":\"0000\","
            + "\"records\":[{\"recordNumber\":\"01\",\"sfi\":\"02\",\"recordValue\":\"7081A1\"}]},"
            + "\"remotePaymentData\":{\"pan\":\"5413339000001513\",\"panSequenceNumber\":\"00\","
            + "\"applicationExpiryDate\":\"2512\",\"aip\":\"1980\",\"ciacDecline\":\"000000\","
            + "\"cvrMaskAnd\":\"FFFFFFFFFFFF\",\"issuerApplicationData\":\"0110\","
            + "\"track2EquivalentData\":\"5413339000001513D2512201\"}}}";

    /**
     * Filled by openDatabase with any reported incident and read only after awaitTamperChecks; it
     * is copy-on-write, so incidents added off the test thread don't disturb that read.
     */
    private final List<SecurityIncident> mIncidents = new CopyOnWriteArrayList<>();
    /**
     * Created anew in setUp and passed to every openDatabase call, so the old file and the
     * upgraded one are handled by the same engine within a test.
     */
    private McbpCryptoServices mEngine;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The keystore stub is installed before each test, ahead of creating the crypto engine
        // from the application context.
        AndroidKeyStoreProvider.install();
        mEngine = new McbpCryptoEngineFactory().getCryptoEngine(mContext);
    }

    @Test
    public void twoTwoDatabaseIsUpgradedOnOpenAndItsRowsStayReadable() throws Exception {
        // Opened without an MPA key and filled through the current code with one row of each kind,
        // so the stored values are in today's encoding before the layout is turned back to 2.2.
        McbpDataBase database = openDatabase(mEngine, null, mIncidents);
        database.saveRemoteManagementUrl(URL);
        database.saveCardProfile(TOKEN, "profile".getBytes(), "2.0");
        database.saveTransactionLogForCardId(TOKEN, "TX1", "1.0", "1001", "log".getBytes());
        database.saveWalletDataForCardId(TOKEN, walletData("1.0", "wallet"));
        // The 2.2 layout differs from the current one in the name of the environment table.
        rawDatabase().execSQL("ALTER TABLE environment_data_container RENAME TO environment_container");
        // Together with the rename, version 0x020200 marks the file as 2.2. Closing the helper
        // next makes the following openDatabase open the file afresh, so its upgrade step sees
        // this version.
        rawDatabase().setVersion(0x020200);
        DatabaseHelper.getInstance(mContext).close();

        // Reopening runs the upgrade; every read below must return the exact bytes written before
        // the rename.
        McbpDataBase upgraded = openDatabase(mEngine, null, mIncidents);

        assertEquals(URL, upgraded.getRemoteManagementUrl());
        assertArrayEquals("profile".getBytes(), upgraded.getCardProfileByCardId(TOKEN));
        // The log id is read back rather than assumed, because the database assigns it.
        int logId = upgraded.getTransactionLogIdsForCardId(TOKEN).get(0);
        assertArrayEquals("log".getBytes(), upgraded.getTransactionLogByIdForCardId(TOKEN, logId));
        assertArrayEquals("wallet".getBytes(), upgraded.getWalletDataForCardId(TOKEN).getData());
        // Waiting first keeps an incident that arrives late from being missed by the isEmpty
        // check.
        awaitTamperChecks();
        assertTrue(mIncidents.isEmpty());
    }

    @Test
    public void oneZeroDatabaseIsUpgradedOnOpenWithItsCardProfileConverted() throws Exception {
        // The same MPA key goes into the storage key that encrypts the old rows and into
        // openDatabase, which needs it to rebuild that key.
        byte[] mpaKey = "wallet mpa key".getBytes();
        // 0x010004 marks the file as one written by a 1.0 SDK.
        writeOneSeriesDatabase(0x010004, ONE_ZERO_PROFILE.getBytes(), mpaKey);

        McbpDataBase database = openDatabase(mEngine, mpaKey, mIncidents);

        // After the upgrade the single card is listed under TOKEN, not under the CARD id that keys
        // the old rows.
        assertEquals(Collections.singletonList(TOKEN), database.getAllCardIds());
        // The profile version is "1.0" and the state 1 comes from the card_state column.
        assertEquals("1.0", database.getCardProfileVersionByCardId(TOKEN));
        assertEquals(1, database.getCardStateByCardId(TOKEN));
        // The converted profile parses as current card JSON; the values checked below trace
        // ONE_ZERO_PROFILE: the country code from crmCountryCode, the reset timeout from
        // cvmResetTimeout, and the AID and CDOL length from contactlessPaymentData.
        DigitizedCard card = new DigitizedCardJson().getCard(database.getCardProfileByCardId(TOKEN));
        assertEquals("5413339000001513", Utils.fromByteArrayToHexString(card.getPan()));
        assertEquals("0056", Utils.fromByteArrayToHexString(card.getCardCountryCode()));
        assertEquals(30, card.getWalletData().getCvmResetTimeout());
        ContactlessPaymentData contactless = card.getContactlessPaymentData();
        assertEquals("A0000000041010", Utils.fromByteArrayToHexString(contactless.getAid()));
        assertEquals(45, contactless.getCdol1RelatedDataLength());
        // The record stored with SFI "02" reads back as "14", so the conversion changes this value
        // rather than copying it.
        assertEquals("14", Utils.fromByteArrayToHexString(contactless.getRecords().get(0).getSfi()));
        assertEquals("7081A1", Utils.fromByteArrayToHexString(contactless.getRecords().get(0).getRecordValue()));
        // The CRT components come back as encrypted data instead of the plain p, q, dp, dq and u
        // of the old profile.
        assertNotNull(contactless.getIccPrivateKeyCrtComponents().getEncryptedData());
        assertEquals("5413339000001513D2512201", Utils.fromByteArrayToHexString(card.getDsrpData().getTrack2EquivalentData()));

        // The single credential's id is TOKEN followed by "0005000000"; its ATC reads back as 5,
        // which matches the two atc bytes 00 05 in suk_list.
        String credentialId = TOKEN + "0005000000";
        assertEquals(Collections.singletonList(credentialId), database.getTransactionCredentialIdsForCardId(TOKEN));
        SingleUseKey credential = SingleUseKeyImpl.fromValue(database.getTransactionCredentialForCardId(TOKEN, credentialId));
        assertEquals(5, credential.getAtc());
        // A 1.0 credential has no UMD session keys; it reads back without them.
        assertNull(credential.getSessionKeyContactlessUmd());
        assertNull(credential.getSessionKeyRemotePaymentUmd());
        TransactionLog log = TransactionLogImpl.fromValue(database.getTransactionLogByIdForCardId(TOKEN,
                database.getTransactionLogIdsForCardId(TOKEN).get(0)));
        // Amount and currency come from the BCD tail of trans_log: the digits 000000001234 read as
        // 1234 and 0978 as 978.
        assertEquals(1234, log.getAmount());
        assertEquals(978, log.getCurrencyCode());
        // The wallet data carries card metadata, and the only card sits at position 0.
        assertEquals(0, CardMetadata.getCardPosition(new String(database.getWalletDataForCardId(TOKEN).getData())));
        assertEquals(URL, database.getRemoteManagementUrl());
        // The key set id KS1 comes from mobile_keys, and its stored type transport_key is listed
        // as TRANSPORT_KEY.
        assertEquals("KS1", database.getMobileKeySetId());
        assertEquals(Collections.singletonList("TRANSPORT_KEY"), database.getMobileKeyTypesInKeySet("KS1"));
        awaitTamperChecks();
        assertTrue(mIncidents.isEmpty());
    }

    @Test
    public void oneZeroDatabaseWithAnUnreadableCredentialIsLeftAsItWas() throws Exception {
        // Without an MPA key the hash takes an empty array in its place, so openDatabase below
        // also gets null.
        writeOneSeriesDatabase(0x010004, ONE_ZERO_PROFILE.getBytes(), null);
        SQLiteDatabase old = oldDatabase();
        ContentValues unreadable = new ContentValues();
        // Fifteen bytes are not a whole number of 16-byte blocks, so this cannot be a value that
        // aes produced; update with a null where clause changes the only suk_list row.
        unreadable.put("suk_cl_umd", bytes(15, 9));
        old.update("suk_list", unreadable, null, null);
        old.close();

        // The failure shows as LdeUncheckedException from opening or from the first read. The
        // helper is closed afterwards so that oldDatabase can open the file directly.
        assertThrows(LdeUncheckedException.class, () -> openDatabase(mEngine, null, mIncidents).getAllCardIds());
        DatabaseHelper.getInstance(mContext).close();
        old = oldDatabase();
        // The version is still 0x010004 and the suk_list row is still there, so the failed upgrade
        // left the old file as it was.
        assertEquals(0x010004, old.getVersion());
        assertEquals(1, DatabaseUtils.queryNumEntries(old, "suk_list"));
        old.close();
    }

    @Test
    public void oneZeroDatabaseKeepsEachKeySetsOwnMobileKeys() throws Exception {
        // The returned storage key lets the test add a row encrypted the same way as the others.
        byte[] key = writeOneSeriesDatabase(0x010004, ONE_ZERO_PROFILE.getBytes(), null);
        ContentValues row = new ContentValues();
        row.put("card_id", CARD);
        row.put("mobile_keyset_id", "KS2");
        row.put("mobile_key_type", "transport_key");
        // A second key set of the same card, whose plain key is all 9s where KS1's is all 8s; the
        // test expects the two encrypted keys to differ, so neither set takes the other's value.
        row.put("mobile_key_value", aes(key, bytes(16, 9)));
        SQLiteDatabase db = oldDatabase();
        db.insert("mobile_keys", null, row);
        db.close();

        McbpDataBase database = openDatabase(mEngine, null, mIncidents);

        byte[] first = database.getEncryptedMobileKey("KS1", "TRANSPORT_KEY").getEncryptedData();
        byte[] second = database.getEncryptedMobileKey("KS2", "TRANSPORT_KEY").getEncryptedData();
        assertFalse(Arrays.equals(first, second));
        awaitTamperChecks();
        assertTrue(mIncidents.isEmpty());
    }

    @Test
    public void usedCredentialStaysWithItsCardWhenTheCardIdWasTheTokenReference() throws Exception {
        writeOneSeriesDatabase(0x010004, ONE_ZERO_PROFILE.getBytes(), null);
        ContentValues row = new ContentValues();
        // A used-credential status row keyed by CARD, with ATC 4 in the status table.
        row.put("token_unique_reference", CARD);
        row.put("transaction_credential_status", "USED_FOR_CONTACTLESS");
        row.put("time_stamp", "2023-11-14 10:00:00");
        row.put("atc", 4);
        SQLiteDatabase db = oldDatabase();
        // Sets every token reference to its own card_id, so the card's token reference becomes
        // CARD and the status row above matches it.
        db.execSQL("UPDATE token_unique_reference_list SET token_unique_reference = card_id");
        db.insert("table_transaction_credential_status", null, row);
        db.close();

        McbpDataBase database = openDatabase(mEngine, null, mIncidents);

        // The id is taken from the database because the token reference is no longer TOKEN.
        String cardId = database.getAllCardIds().get(0);
        // Two ids: the unused SUK5 credential from suk_list and the used one from the status
        // table.
        assertEquals(2, database.getTransactionCredentialIdsForCardId(cardId).size());
    }

    @Test
    public void oneOneProfileIsReadThroughItsOwnClasses() throws Exception {
        // Builds the 1.1 form of the same profile with the upgrade package's builder, so the
        // stored bytes are what a 1.1 SDK kept.
        SdkCoreDigitizedCardProfileImpl oneOneProfile = new SdkCoreDigitizedCardProfileImpl(
                DomainProfileBuilderFromOneZeroSixA.build(DigitizedCardProfile.valueOf(ONE_ZERO_PROFILE.getBytes())));
        // 0x010100 marks the file as 1.1; the reads below expect the same PAN and AID as the 1.0
        // case.
        writeOneSeriesDatabase(0x010100, oneOneProfile.getContent(), null);

        McbpDataBase database = openDatabase(mEngine, null, mIncidents);

        DigitizedCard card = new DigitizedCardJson().getCard(database.getCardProfileByCardId(TOKEN));
        assertEquals("5413339000001513", Utils.fromByteArrayToHexString(card.getPan()));
        assertEquals("A0000000041010", Utils.fromByteArrayToHexString(card.getContactlessPaymentData().getAid()));
    }

    /**
     * Writes a database as SDK 1.0.x and 1.1.x left it: values encrypted with the AES key derived
     * from the device id, the MPA key and a salt kept in the preferences.
     */
    private byte[] writeOneSeriesDatabase(int version, byte[] profile, byte[] mpaKey) throws Exception {
        // The Android id and the preferences, with the flag and the salt, are set before writing,
        // so the upgrade finds the inputs of the same key.
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        mContext.getSharedPreferences("MCBP", 0).edit().putBoolean("key_created", true).putString("storage", SALT).commit();
        // Key: SHA-256 over the SHA-256 of the Android id text, then the MPA key or nothing, then
        // the salt text; the 32-byte digest serves as an AES-256 key.
        byte[] key = sha256(concat(sha256(ANDROID_ID.getBytes()), mpaKey == null ? new byte[0] : mpaKey, SALT.getBytes()));

        SQLiteDatabase db = oldDatabase();
        // The 1.x tables, under the names and columns the upgrade reads.
        db.execSQL("CREATE TABLE card_profiles_list (card_id TEXT PRIMARY KEY, card_data BLOB, card_state INTEGER, card_pin_state INTEGER)");
        db.execSQL("CREATE TABLE token_unique_reference_list (token_unique_reference TEXT, card_id TEXT)");
        db.execSQL("CREATE TABLE table_transaction_credential_status (token_unique_reference TEXT, transaction_credential_status TEXT, time_stamp TEXT, atc INTEGER)");
        db.execSQL("CREATE TABLE suk_list (suk_info BLOB, suk_id TEXT, suk_cl_umd BLOB, suk_cl_md BLOB, suk_rp_umd BLOB, suk_rp_md BLOB, idn BLOB, atc BLOB, hash BLOB, card_id TEXT)");
        // time_stamp is the primary key of the log table, so each log row needs its own stamp.
        db.execSQL("CREATE TABLE card_transaction_list (card_id TEXT, time_stamp INTEGER PRIMARY KEY, tx_atc TEXT, tx_date TEXT, transaction_id BLOB, trans_log BLOB)");
        db.execSQL("CREATE TABLE environment_container (cms_mpa_id TEXT, remote_url TEXT, mpa_fgp BLOB, alcd TEXT, mno TEXT, latitude DOUBLE, longitude DOUBLE, wsp_name TEXT, wallet_pin_state INTEGER)");
        db.execSQL("CREATE TABLE mobile_keys (card_id TEXT, mobile_keyset_id TEXT, mobile_key_type TEXT, mobile_key_value BLOB)");

        ContentValues row = new ContentValues();
        row.put("card_id", CARD);
        // The profile, the four session keys and the mobile key are encrypted with the derived
        // key; suk_info, idn, atc and hash are stored in plain.
        row.put("card_data", aes(key, profile));
        row.put("card_state", 1);
        row.put("card_pin_state", 0);
        db.insert("card_profiles_list", null, row);
        row = new ContentValues();
        row.put("token_unique_reference", TOKEN);
        row.put("card_id", CARD);
        db.insert("token_unique_reference_list", null, row);
        row = new ContentValues();
        row.put("suk_info", new byte[]{0x01});
        row.put("suk_id", "SUK5");
        row.put("suk_cl_umd", aes(key, bytes(16, 1)));
        row.put("suk_cl_md", aes(key, bytes(16, 2)));
        row.put("suk_rp_umd", aes(key, bytes(16, 3)));
        row.put("suk_rp_md", aes(key, bytes(16, 4)));
        row.put("idn", bytes(8, 5));
        // ATC 5 as two big-endian bytes.
        row.put("atc", new byte[]{0x00, 0x05});
        row.put("hash", bytes(32, 6));
        row.put("card_id", CARD);
        db.insert("suk_list", null, row);
        row = new ContentValues();
        row.put("card_id", CARD);
        row.put("time_stamp", 1700000000000L);
        row.put("tx_atc", "0005");
        row.put("tx_date", "231114");
        row.put("transaction_id", bytes(16, 7));
        // card id, unpredictable number, cryptogram format, two flags, amount and currency (BCD)
        row.put("trans_log", Utils.fromHexStringToByteArray("5413339000001513FFF0000000000001AA"
                + "01020304" + "01" + "0000" + "000000001234" + "0978"));
        db.insert("card_transaction_list", null, row);
        row = new ContentValues();
        row.put("cms_mpa_id", "MPA1");
        row.put("remote_url", URL);
        db.insert("environment_container", null, row);
        row = new ContentValues();
        row.put("card_id", CARD);
        row.put("mobile_keyset_id", "KS1");
        row.put("mobile_key_type", "transport_key");
        row.put("mobile_key_value", aes(key, bytes(16, 8)));
        db.insert("mobile_keys", null, row);
        // The version is set after all rows are in, marking the finished file as the given series.
        db.setVersion(version);
        db.close();
        return key;
    }

    /**
     * Opens MCBP.db directly, outside the SDK, to write the old layouts and to inspect what an
     * upgrade left behind.
     */
    private SQLiteDatabase oldDatabase() {
        return mContext.openOrCreateDatabase("MCBP.db", Context.MODE_PRIVATE, null);
    }

    /** AES-ECB with ISO/IEC 7816-4 padding, as the SDKs before 2.0 encrypted their values. */
    private static byte[] aes(byte[] key, byte[] data) throws Exception {
        // Rounds up to the next whole block and always keeps at least one spare byte for the 0x80
        // marker: 16 bytes grow to 32 and 15 to 16, with zeros after the marker.
        byte[] padded = new byte[(data.length / 16 + 1) * 16];
        System.arraycopy(data, 0, padded, 0, data.length);
        padded[data.length] = (byte) 0x80;
        // NoPadding because the padding is added by hand above.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(padded);
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] bytes(int length, int value) {
        byte[] data = new byte[length];
        java.util.Arrays.fill(data, (byte) value);
        return data;
    }
}
