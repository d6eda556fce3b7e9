/*
 * Migrates card_transaction_list in place from one fixed binary layout of its trans_log blob to
 * another. Each row's blob is sliced at fixed offsets into a CardTransactionRecord, together with
 * the row's time_stamp. The old table is then dropped and recreated with tx_atc and tx_date
 * columns. Finally the records are inserted back, each with a newly concatenated trans_log blob.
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
import com.sylatix.upgrade.model.CardTransactionRecord;
import com.sylatix.upgrade.utils.ByteListUtils;
import com.sylatix.upgrade.utils.HexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TransactionLogUpgrader implements DatabaseUpgradeStep {


    private final McbpLogger logger = McbpLoggerInstance.getInstance();


    @Override
    public final void upgrade(final SQLiteDatabase database, final Context context, final DatabaseCrypto crypto) {

        List<CardTransactionRecord> logs = new ArrayList<>();

        Cursor cursor = database.rawQuery("SELECT card_id, time_stamp, trans_log FROM card_transaction_list", null);
        // An empty source table is replaced by the new empty schema and the method returns.
        if (!cursor.moveToFirst()) {
            cursor.close();
            database.execSQL("DROP TABLE IF EXISTS card_transaction_list");
            database.execSQL("CREATE TABLE card_transaction_list (" +
                    "card_id TEXT NOT NULL, " +
                    "time_stamp INTEGER  PRIMARY KEY NOT NULL, " +
                    "tx_atc TEXT NOT NULL, " +
                    "tx_date TEXT NOT NULL, " +
                    "transaction_id BLOB, " +
                    "trans_log BLOB NOT NULL  " +
                    "); ");

            return;
        }

        do {
            String timestamp = cursor.getString(cursor.getColumnIndex("time_stamp"));
            byte[] transLog = cursor.getBlob(cursor.getColumnIndex("trans_log"));

            // The slices take 17, 4, 2, 1, 8, 1, 1, 3, 6 and 2 bytes, 45 in total. Bytes past
            // offset 45 are dropped. A blob of 43 or 44 bytes gets zero-padded tail slices from
            // copyOfRange, and a shorter blob makes an index or copyOfRange call throw.
            byte[] deviceCVMLimit = Arrays.copyOfRange(transLog, 0, 17);

            byte[] tdolRe = Arrays.copyOfRange(transLog, 17, 21);
            byte[] atc = Arrays.copyOfRange(transLog, 21, 23);
            byte txType = transLog[23];
            byte[] amount = Arrays.copyOfRange(transLog, 24, 32);
            // Bytes 32 and 33 count as true only when exactly 1; any other value, such as 2, reads
            // as false.
            boolean currency = transLog[32] == 1;
            boolean domesticCATTransLimit = transLog[33] == 1;
            byte[] nextAC = Arrays.copyOfRange(transLog, 34, 37);
            byte[] applicationCrypto = Arrays.copyOfRange(transLog, 37, 43);
            byte[] cryptogramInfoData = Arrays.copyOfRange(transLog, 43, 45);

            // The first argument is the upper-case hex text of bytes 0 to 16;
            // CardTransactionRecord's constructor decides which fields the arguments fill.
            CardTransactionRecord card =
                    new CardTransactionRecord(HexUtils.bytesToHex(deviceCVMLimit).toUpperCase(),
                            tdolRe,
                            atc,
                            txType,
                            amount,
                            currency,
                            domesticCATTransLimit,
                            nextAC,
                            applicationCrypto,
                            cryptogramInfoData,
                            timestamp);
            logs.add(card);

        } while (cursor.moveToNext());

        cursor.close();

        database.execSQL("DROP TABLE IF EXISTS card_transaction_list");
        // time_stamp is an INTEGER PRIMARY KEY and so aliases the rowid: numeric text is stored as
        // an integer, other text is rejected, and two records with the same timestamp collide.
        database.execSQL("CREATE TABLE card_transaction_list (" +
                "card_id TEXT NOT NULL, " +
                "time_stamp INTEGER  PRIMARY KEY NOT NULL, " +
                "tx_atc TEXT NOT NULL, " +
                "tx_date TEXT NOT NULL, " +
                "transaction_id BLOB, " +
                "trans_log BLOB NOT NULL  " +
                "); ");

        for (CardTransactionRecord log : logs) {
            SQLiteStatement stmt = database.compileStatement("INSERT INTO card_transaction_list ( " +
                    "card_id , " +
                    "time_stamp , " +
                    "tx_atc , " +
                    "tx_date , " +
                    "transaction_id , " +
                    "trans_log " +
                    ") " +
                    " VALUES (?,?,?,?,?,?);");

            stmt.bindString(1, log.cardId);
            stmt.bindString(2, log.timestamp);
            // hex strings are stored in upper case

            stmt.bindString(3, (HexUtils.bytesToHex(log.atc).toUpperCase()));
            stmt.bindString(4, (HexUtils.bytesToHex(log.date).toUpperCase()));
            // transaction_id is filled with an empty blob rather than NULL.
            stmt.bindBlob(5, new byte[]{});


            //prepare new object
            List<byte[]> bytesMerge = new ArrayList<>();

            String cardId = log.cardId;
            // The card id is read as hex with an optional "0x" prefix removed, so "0x0A1B" passes
            // "0A1B" to hexToBytes. A null or empty id, or "0x" alone, contributes no bytes.
            bytesMerge.add(cardId != null && !cardId.isEmpty() && !cardId.equals("0x") ? HexUtils.hexToBytes(cardId.startsWith("0x") ? cardId.substring(2) : cardId) : new byte[0]);

            // Missing parts are replaced by zero-filled arrays of fixed size (4, 6 and 2 bytes),
            // so only a present array changes its part's length.
            bytesMerge.add(log.unpredictableNumber != null ? log.unpredictableNumber : new byte[4]);

            bytesMerge.add(new byte[]{log.cryptogramFormat});
            bytesMerge.add(log.firstIndicator ? new byte[]{1} : new byte[]{0});
            bytesMerge.add(log.secondIndicator ? new byte[]{1} : new byte[]{0});
            bytesMerge.add(log.amount != null ? log.amount : new byte[6]);
            bytesMerge.add(log.currencyCode != null ? log.currencyCode : new byte[2]);


            // The parts are joined in the order they were added, so the new blob starts with the
            // card id bytes, followed by the 4-byte part, the format byte and the two indicator
            // bytes, then the amount and the currency code.
            byte[] transLog = ByteListUtils.concat(bytesMerge);


            stmt.bindBlob(6, transLog);

            long status;
            try {
                status = stmt.executeInsert();
                stmt.clearBindings();
            } finally {
                // The statement is closed in finally, so it is released even when the insert
                // throws.
                stmt.close();
            }
            if (status == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
    }

}
