/*
 * Rebuilds the card transaction table in a new layout while carrying over its stored transaction
 * logs. upgrade runs one pass. First, every row's log blob and timestamp are read into memory and
 * split into fields at fixed byte offsets. Then the table is dropped, recreated from
 * CREATE_TABLE_TRANSACTIONS, and each parsed log is inserted again. In the new rows the ATC and
 * date move out of the blob into their own hex text columns, the transaction id is an empty blob,
 * and the log blob is rewritten without ATC, date and application cryptogram. All rows are read
 * before the drop, because the drop discards them.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;
import com.sylatix.upgrade.models.V106TransactionLogWithApplicationCryptogram;
import com.sylatix.mpsdk.database.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatabaseUpgradeForTransactionLog implements DatabaseUpgrade {

    static final String TABLE_CARD_TRANSACTIONS_LIST   = "card_transaction_list";
    static final String COL_TRANSACTION_ID             = "transaction_id";
    static final String COL_TRANSACTION_TIMESTAMP      = "time_stamp";
    static final String COL_TRANSACTION_ATC            = "tx_atc";
    static final String COL_TRANSACTION_DATE           = "tx_date";
    static final String COL_CARD_ID                    = "card_id";
    static final String COL_TRANSACTION_LOG            = "trans_log";

    /**
     * The timestamp is the primary key, and its values are bound as strings during the copy; with
     * INTEGER affinity, SQLite stores numeric text as an integer.
     */
    public static final String CREATE_TABLE_TRANSACTIONS =
            "CREATE TABLE " + TABLE_CARD_TRANSACTIONS_LIST + " ("
                    + COL_CARD_ID + " TEXT NOT NULL, "
                    + COL_TRANSACTION_TIMESTAMP + " INTEGER  PRIMARY KEY NOT NULL, "
                    + COL_TRANSACTION_ATC + " TEXT NOT NULL, "
                    + COL_TRANSACTION_DATE + " TEXT NOT NULL, "
                    + COL_TRANSACTION_ID + " BLOB, "
                    + COL_TRANSACTION_LOG + " BLOB NOT NULL "
                    + " ); ";

    private final McbpLogger mLogger = McbpLoggerInstance.getInstance();

    @Override
    public void upgrade(final SQLiteDatabase database,
                        final Context context,
                        final DatabaseCrypto cryptoEngine) {
        modifyTransactionListTable(database);
    }

    /**
     * Rebuilds the transaction list table with the ATC and date columns,
     * keeping the existing transaction logs.
     *
     * @param db
     *            The database.
     */
    private void modifyTransactionListTable(SQLiteDatabase db) {

        // Holds every parsed row so that the data outlives the table drop below.
        List<V106TransactionLogWithApplicationCryptogram> transactionLogWithApplicationCryptograms = new ArrayList<>();

        String query = "SELECT card_id, time_stamp, trans_log FROM card_transaction_list";

        Cursor cursor = db.rawQuery(query, null);

        // An empty table has nothing to copy, so it is only dropped and recreated in the new
        // layout, and the method returns.
        if (cursor.moveToFirst()) {
            do {
                // The card_id column is selected but not read here; the card id is taken from the
                // log blob itself.
                final byte[] transactionLog = cursor
                        .getBlob(cursor.getColumnIndex(COL_TRANSACTION_LOG));
                // The timestamp is read as text and later bound unchanged as the new row's primary
                // key.
                final String timestamp = cursor.getString(cursor.getColumnIndex(COL_TRANSACTION_TIMESTAMP));

                final V106TransactionLogWithApplicationCryptogram txLogObj =
                        parseTransactionLogsWithApplicationCryptogram(transactionLog, timestamp);
                transactionLogWithApplicationCryptograms.add(txLogObj);

            } while (cursor.moveToNext());
        } else {
            cursor.close();
            mLogger.d("Update transaction log table while empty");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARD_TRANSACTIONS_LIST);
            db.execSQL(CREATE_TABLE_TRANSACTIONS);
            return;
        }
        cursor.close();

        mLogger.d("Update transaction log table");

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARD_TRANSACTIONS_LIST);
        db.execSQL(CREATE_TABLE_TRANSACTIONS);

        for (V106TransactionLogWithApplicationCryptogram transactionLogWithApplicationCryptogram : transactionLogWithApplicationCryptograms) {
            String statement = "INSERT INTO " + TABLE_CARD_TRANSACTIONS_LIST + " ( "
                    + COL_CARD_ID + " , " + COL_TRANSACTION_TIMESTAMP + " , "
                    + COL_TRANSACTION_ATC + " , " + COL_TRANSACTION_DATE + " , " + COL_TRANSACTION_ID + " , "
                    + COL_TRANSACTION_LOG + " ) "
                    + " VALUES"
                    + " (?,?,?,?,?,?);";

            // Each row compiles, binds, runs and closes its own statement, so bindings never carry
            // over between rows.
            final SQLiteStatement sqLiteStatement = db.compileStatement(statement);

            sqLiteStatement.bindString(1, transactionLogWithApplicationCryptogram.getDigitizedCardId());
            sqLiteStatement.bindString(2, transactionLogWithApplicationCryptogram.getTimestamp());
            // The ATC is 2 bytes and the date 3 bytes, so they become 4 and 6 hex characters.
            sqLiteStatement.bindString(3, DatabaseUtils.byteArrayToHexString(transactionLogWithApplicationCryptogram.getAtc()));
            sqLiteStatement.bindString(4, DatabaseUtils.byteArrayToHexString(transactionLogWithApplicationCryptogram.getDate()));
            sqLiteStatement.bindBlob(5, new byte[0]);
            // The card id round-trips: the parser's hex text is turned back into the 17 raw bytes
            // that open the new blob.
            sqLiteStatement.bindBlob(6, getTransactionLogAsByteArray(transactionLogWithApplicationCryptogram, transactionLogWithApplicationCryptogram.getDigitizedCardId()));

            long rowId = sqLiteStatement.executeInsert();
            sqLiteStatement.clearBindings();
            sqLiteStatement.close();

            // executeInsert returns -1 when the row was not inserted; the method then throws, and
            // rows after that one are not copied.
            if (rowId == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
    }

    /**
     * Parse an array of byte containing the application cryptogram and cryptogram
     * information into a transaction log object
     */
    private V106TransactionLogWithApplicationCryptogram parseTransactionLogsWithApplicationCryptogram(byte[] data, String timestamp) {
        // The old log has a fixed 45-byte layout: 17 bytes card id, 4 unpredictable number, 2 ATC,
        // 1 cryptogram format, 8 cryptogram, one byte each for the two flags, 3 date, 6 amount and
        // 2 currency code. A blob shorter than 34 bytes makes the single-byte reads throw. A blob
        // of 34 to 44 bytes gets zero-filled trailing fields from copyOfRange.
        String mDigitizedCardId = DatabaseUtils.byteArrayToHexString(Arrays.copyOfRange(data, 0, 17));

        byte[] mUnpredictableNumber = Arrays.copyOfRange(data, 17, 21);
        byte[] mAtc = Arrays.copyOfRange(data, 21, 23);
        byte mCryptogramFormat = data[23];
        byte[] mApplicationCryptogram = Arrays.copyOfRange(data, 24, 32);
        // Only the byte value 1 counts as true; any other value reads as false.
        boolean mHostingMeJailbroken = data[32] == 1;
        boolean mRecentAttack = data[33] == 1;
        byte[] mDate = Arrays.copyOfRange(data, 34, 37);
        byte[] mAmount = Arrays.copyOfRange(data, 37, 43);
        byte[] mCurrencyCode = Arrays.copyOfRange(data, 43, 45);

        return new V106TransactionLogWithApplicationCryptogram(mDigitizedCardId, mUnpredictableNumber,
                mAtc, mCryptogramFormat, mApplicationCryptogram, mHostingMeJailbroken, mRecentAttack,
                mDate, mAmount, mCurrencyCode, timestamp);
    }

    /**
     * Serializes the transaction log, except the ATC, the date and the
     * application cryptogram, as a byte[] to be persisted in the persistent layer.
     *
     * @return the byte[] representation of the transaction log.
     */
    private byte[] getTransactionLogAsByteArray(final V106TransactionLogWithApplicationCryptogram transactionLog, final String digitizedCardId) {
        // The new blob is 32 bytes for a 17-byte card id: card id, 4 unpredictable number, 1
        // cryptogram format, 1 jailbroken flag, 1 recent-attack flag, 6 amount and 2 currency
        // code.
        final List<byte[]> data = new ArrayList<byte[]>();

        data.add(DatabaseUtils.byteArrayFromHexString(digitizedCardId));
        // If a getter returns null, a zero-filled default of the field's width keeps every later
        // field at its fixed offset.
        data.add(transactionLog.getUnpredictableNumber() == null ? new byte[4]
                : transactionLog.getUnpredictableNumber());
        data.add(new byte[] { transactionLog.getCryptogramFormat() });
        data.add(transactionLog.isHostingMeJailbroken() ? new byte[] { 1 }
                : new byte[] { 0 });
        data.add(transactionLog.isRecentAttack() ? new byte[] { 1 }
                : new byte[] { 0 });
        data.add(transactionLog.getAmount() == null ? new byte[6]
                : transactionLog.getAmount());
        data.add(transactionLog.getCurrencyCode() == null ? new byte[2]
                : transactionLog.getCurrencyCode());

        return DatabaseUtils.concatenateArrays(data);
    }

}
