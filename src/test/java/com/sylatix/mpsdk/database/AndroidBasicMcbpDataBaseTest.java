/*
 * Runs the SDK database under Robolectric, opened by openDatabase over the keystore crypto engine.
 * The tests check that stored values read back, that the raw rows differ from the plaintext, that
 * each card's log is capped, that a changed row is reported as tamper and that a failed rollover
 * leaves rows unchanged. Security incidents land in mIncidents. Reads start tamper checks on a
 * thread named AsyncTamperVerificationThread, so tests call awaitTamperChecks before looking at
 * the incidents. rawDatabase reaches the same SQLite file through DatabaseHelper to read or change
 * rows outside the SDK.
 */
package com.sylatix.mpsdk.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sylatix.mpsdk.componentinterface.SecurityIncident;
import com.sylatix.mpsdk.componentinterface.SecurityIncidentReasonCode;
import com.sylatix.mpsdk.componentinterface.crypto.KeyDataRollover;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.database.TransactionCredentialInfo;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.database.helper.DatabaseHelper;
import com.sylatix.mpsdk.implementation.DatabaseUpgradeHelperImpl;
import com.sylatix.mpsdk.mcbp.androidcrypto.McbpCryptoEngineFactory;
import com.sylatix.stubs.keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's database, set up as the SDK's initializer sets it up, on the keystore crypto engine.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidBasicMcbpDataBaseTest {

    private static final String CARD = "5413339000001513FFF0000000000001";

    /**
     * A copy-on-write list, because the incident callback adds to it from the tamper check thread
     * while the test thread reads it.
     */
    private final List<SecurityIncident> mIncidents = new CopyOnWriteArrayList<>();
    private McbpCryptoServices mEngine;
    private McbpDataBase mDatabase;

    @Before
    public void setUp() {
        // Installs the stub keystore provider first, so that the crypto engine created on the next
        // line can find it.
        AndroidKeyStoreProvider.install();
        mEngine = new McbpCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication());
        mDatabase = openDatabase(mEngine, null, mIncidents);
    }

    /**
     * Opens the database as McbpInitializerImpl does.
     */
    static McbpDataBase openDatabase(McbpCryptoServices engine, byte[] mpaKey, List<SecurityIncident> incidents) {
        // The cap of 10 logs is the number the log test checks. The null mpaKey from setUp is
        // passed on to the upgrade helper.
        return new AndroidBasicMcbpDataBase()
                .withDatabaseCrypto(engine.getDatabaseCrypto())
                .withMaxTransactionLogsCount(10)
                .usingOptionalDatabaseUpgradeHelper(new DatabaseUpgradeHelperImpl(engine.getDatabaseUpgradeCrypto(), mpaKey))
                .usingOptionalSecurityIncidentService(incidents::add)
                .initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Waits for the tamper checks that the reads started in the background.
     */
    static void awaitTamperChecks() throws InterruptedException {
        // Joins each thread with that name, waiting up to 10 seconds for each. It returns at once
        // when none is running, and it does not wait for a thread started after the scan.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AsyncTamperVerificationThread")) {
                thread.join(10000);
            }
        }
    }

    static SQLiteDatabase rawDatabase() {
        // Opens the SQLite database through the same DatabaseHelper used here, so statements run
        // outside the SDK still act on the tables it wrote.
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @Test
    public void cardProfileAndTransactionCredentialsAreStoredEncryptedAndReadBack() throws Exception {
        byte[] profile = "{\"version\":\"2.0\",\"digitizedCardId\":\"01\"}".getBytes();
        // Saves a clone, so the later comparison uses an array the save cannot have touched.
        mDatabase.saveCardProfile(CARD, profile.clone(), "2.0");
        mDatabase.saveCardStateByCardId(CARD, 1);
        mDatabase.wipeOldAndSaveNewTransactionCredentialsForCardId(CARD, Collections.<String>emptyList(), "2.0",
                Arrays.asList(credential("TC1", 1, 5), credential("TC2", 1, 6)));
        mDatabase.updateTransactionCredentialStatusForCardId(CARD, 5, 2, "2024-01-01 10:00:00");

        assertEquals(Collections.singletonList(CARD), mDatabase.getAllCardIds());
        assertArrayEquals(profile, mDatabase.getCardProfileByCardId(CARD));
        assertEquals("2.0", mDatabase.getCardProfileVersionByCardId(CARD));
        assertEquals(1, mDatabase.getCardStateByCardId(CARD));
        // The IDs are sorted, because the database's order is not part of the check.
        assertEquals(Arrays.asList("TC1", "TC2"), sorted(mDatabase.getTransactionCredentialIdsForCardId(CARD)));
        assertArrayEquals("credential TC2".getBytes(), mDatabase.getTransactionCredentialForCardId(CARD, "TC2"));
        assertEquals(2, mDatabase.getTransactionCredentialStatusForCardId(CARD, "TC1"));
        assertEquals("TC2", mDatabase.getFirstTransactionCredentialIdForCardIdWithStatus(CARD, 1));

        Cursor cursor = rawDatabase().rawQuery("SELECT profile_data FROM card_profiles_lists", null);
        cursor.moveToFirst();
        // The stored blob must differ from the plaintext, which shows the profile was encrypted
        // before it was written.
        assertFalse(Arrays.equals(profile, cursor.getBlob(0)));
        cursor.close();
        awaitTamperChecks();
        assertTrue(mIncidents.isEmpty());
    }

    @Test
    public void transactionLogKeepsTheTenNewestLogsOfACard() throws Exception {
        // Writes 12 logs with time stamps 1001 to 1012. With the cap of 10, logs 1 and 2 are
        // dropped and log 12 is returned first.
        for (int i = 1; i <= 12; i++) {
            mDatabase.saveTransactionLogForCardId(CARD, "TX" + i, "1.0", String.valueOf(1000 + i), ("log " + i).getBytes());
        }
        // Another card's log is written afterwards. It must neither count toward CARD's cap nor be
        // removed by it.
        mDatabase.saveTransactionLogForCardId("OTHER", "TX0", "1.0", "999", "other".getBytes());

        List<Integer> ids = mDatabase.getTransactionLogIdsForCardId(CARD);
        assertEquals(10, ids.size());
        List<String> logs = new ArrayList<>();
        for (int id : ids) {
            logs.add(new String(mDatabase.getTransactionLogByIdForCardId(CARD, id)));
        }
        assertEquals("log 12", logs.get(0));
        assertFalse(logs.contains("log 1"));
        assertFalse(logs.contains("log 2"));
        assertTrue(logs.contains("log 3"));
        assertEquals(1, mDatabase.getTransactionLogIdsForCardId("OTHER").size());
        awaitTamperChecks();
        assertTrue(mIncidents.isEmpty());
    }

    @Test
    public void aRowChangedBehindTheSdksBackIsReportedAsTamper() throws Exception {
        mDatabase.saveTransactionLogForCardId(CARD, "TX1", "1.0", "1001", "log".getBytes());
        // Changes time_stamp on every row outside the SDK, so the stored row no longer matches its
        // protection.
        rawDatabase().execSQL("UPDATE transaction_logs SET time_stamp = 2002");

        // This read starts the tamper check, and exactly one incident with the tamper reason code
        // is expected.
        mDatabase.getTransactionLogIdsForCardId(CARD);
        awaitTamperChecks();

        assertEquals(1, mIncidents.size());
        assertEquals(SecurityIncidentReasonCode.DATABASE_TAMPER_DETECTED, mIncidents.get(0).getReasonCode());
    }

    @Test
    public void aCardProfileAndACredentialSavedAgainUnderANewVersionStayValid() throws Exception {
        mDatabase.saveCardProfile(CARD, "{\"version\":\"1.0\"}".getBytes(), "1.0");
        mDatabase.saveCardProfile(CARD, "{\"version\":\"2.0\"}".getBytes(), "2.0");
        mDatabase.wipeOldAndSaveNewTransactionCredentialsForCardId(CARD, null, "1.0",
                Collections.singletonList(credential("TC1", 1, 5, "2024-01-01 09:00:00")));
        // Saves the same credential again under version 2.0 with a null time stamp. It must still
        // decrypt and raise no incident.
        mDatabase.wipeOldAndSaveNewTransactionCredentialsForCardId(CARD, null, "2.0",
                Collections.singletonList(credential("TC1", 1, 5, null)));

        assertEquals("2.0", mDatabase.getCardProfileVersionByCardId(CARD));
        assertArrayEquals("credential TC1".getBytes(), mDatabase.getTransactionCredentialForCardId(CARD, "TC1"));
        awaitTamperChecks();
        assertTrue(mIncidents.isEmpty());
    }

    @Test
    public void aRolloverThatFailsPartWayLeavesEveryWalletDataRowAsItWas() throws Exception {
        mDatabase.saveWalletDataForCardId(CARD, walletData("1.0", "first"));
        mDatabase.saveWalletDataForCardId("OTHER", walletData("1.0", "second"));
        List<String> before = walletDataRows();
        AtomicInteger rows = new AtomicInteger();
        // Counts calls across all rows. The first row gets one byte appended, and the second
        // throws, so any row change that stayed would show in the comparison.
        KeyDataRollover failingOnTheSecondRow = (currentKeyId, alternateKeyId, data) -> {
            if (rows.incrementAndGet() == 2) {
                throw new GeneralSecurityException("second row");
            }
            return Arrays.copyOf(data, data.length + 1);
        };
        // The current MAC key ID is passed as both key ID arguments.
        byte[] macKeyId = mEngine.getDatabaseStorageMacKeyManager().getCurrentKeyId();

        assertThrows(GeneralSecurityException.class, () -> mDatabase.rolloverData(failingOnTheSecondRow,
                failingOnTheSecondRow, null, null, macKeyId, macKeyId));

        // Equal hex rows prove that the first row's change was undone along with the failure.
        assertEquals(before, walletDataRows());
    }

    private static List<String> walletDataRows() {
        List<String> rows = new ArrayList<>();
        // hex() turns each blob into a comparable string, and ORDER BY card_id keeps the two rows
        // in a fixed order.
        try (Cursor cursor = rawDatabase().rawQuery("SELECT hex(wallet_data) FROM wallet_data_container ORDER BY card_id", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }

    private static List<String> sorted(List<String> values) {
        List<String> copy = new ArrayList<>(values);
        Collections.sort(copy);
        return copy;
    }

    private static TransactionCredentialInfo credential(final String id, final int status, final int atc) {
        // Uses a fixed time stamp so callers that don't care about it stay short.
        return credential(id, status, atc, "2024-01-01 09:00:00");
    }

    private static TransactionCredentialInfo credential(final String id, final int status, final int atc,
            final String timeStamp) {
        return new TransactionCredentialInfo() {
            public String getCardId() { return CARD; }
            public String getTransactionCredentialId() { return id; }
            public int getTransactionCredentialStatus() { return status; }
            public int getAtc() { return atc; }
            public String getTimeStamp() { return timeStamp; }
            // Returns "credential " plus the ID, the bytes the reads compare against.
            public byte[] getSerializedTransactionCredential() { return ("credential " + id).getBytes(); }
        };
    }

    /**
     * Builds the WalletData objects that the rollover test stores.
     */
    static WalletData walletData(final String version, final String data) {
        return new WalletData() {
            public byte[] getData() { return data.getBytes(); }
            public String getVersion() { return version; }
        };
    }
}
