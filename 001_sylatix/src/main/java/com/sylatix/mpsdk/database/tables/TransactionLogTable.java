/*
 * Keeps per-card transaction logs in the transaction_logs table, each with a checksum over its
 * fields. It checks those checksums and re-encrypts every log during key rollover. verifyChecksums
 * and rolloverLogs both start from getAllLogs. Both build the checksum text as card id,
 * transaction id, log version, time stamp and the hex of the stored log bytes. They must keep that
 * order, or rolled-over rows fail later checks. The per-card limit passed to the constructor is
 * held in a public field.
 */
package com.sylatix.mpsdk.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.database.model.DatabaseContext;
import com.sylatix.mpsdk.database.model.RolloverContext;
import com.sylatix.mpsdk.database.model.TransactionLogRecord;
import com.sylatix.mpsdk.database.status.ChecksumStatus;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Transaction log table.
 */
public final class TransactionLogTable
    extends BaseTable
{
    /**
     * Maximum number of transaction logs kept per card.
     */
    public final int maxTransactionLogsCount;

    /**
     * Instantiates a new Transaction log table.
     *
     * @param databaseContext  database context
     * @param maxTransactionLogsCount maximum number of transaction logs kept per card
     */
    public TransactionLogTable( final DatabaseContext databaseContext, final int maxTransactionLogsCount )
    {
        super( databaseContext );

        // Stored as given. No range check is made here, so zero or negative values pass through.
        this.maxTransactionLogsCount = maxTransactionLogsCount;

    }

    /**
     * Verify existing database checksums.
     */

    public void verifyChecksums()
    {
        // The DISABLED start value is replaced on every branch. Only FAILED triggers the handling
        // at the end.
        int result = ChecksumStatus.DISABLED;
        // With the security service off, the table is not read at all.
        if( this.securityService.isEnabled() )
        {
            final List<TransactionLogRecord> logsList = getAllLogs();

            final int logsListSize = logsList.size();
            // An empty log table counts as VALID.
            if( logsListSize > 0 )
            {
                boolean checksumFailed = false;
                for( int i = 0; i < logsListSize; i++ )
                {
                    final String cardId = logsList.get( i ).cardId;
                    final String transactionLogVersion = logsList.get( i ).logVersion;
                    final String transactionId = logsList.get( i ).transactionId;
                    final String timeStamp = logsList.get( i ).timeStamp;
                    final String transactionData = ByteArray
                        .of( logsList.get( i ).transactionData ).toHexString();
                    // This order differs from the column order: transaction id comes before log
                    // version here. For example, card "C1", transaction "X9", version "2" and time
                    // stamp "T" give "C1X92T" followed by the data hex.
                    final String data = cardId + transactionId + transactionLogVersion + timeStamp
                        + transactionData;

                    checksumFailed = isChecksumInvalid(
                        "Transaction logs table",
                        logsList.get( i ).checksum, data.getBytes() );
                    if( checksumFailed )
                    {
                        // Stops at the first mismatch, so later logs are not checked.
                        break;
                    }

                }

                if( checksumFailed )
                {
                    result = ChecksumStatus.FAILED;
                }
                else
                {
                    result = ChecksumStatus.VALID;
                }
            }
            else
            {
                result = ChecksumStatus.VALID;
            }
        }
        else    //Security incident service not enabled
        {
            this.logger.infoLog( "Transaction Logs Table | Security incident service is disabled" );

            result = ChecksumStatus.DISABLED;
        }
        if( result == ChecksumStatus.FAILED )
        {
            // Runs the failure handling at most once per call.
            onChecksumFailure();
        }
    }

    /**
     * Get all the payment logs from the {@link TransactionLogTable} table.
     *
     * @return a list of {@link TransactionLogRecord} if any found
     */
    private List<TransactionLogRecord> getAllLogs()
    {
        final SQLiteDatabase database = this.databaseContext.getReadableDatabase();

        final Cursor cursor = database.rawQuery( "SELECT * FROM transaction_logs", null );

        final List<TransactionLogRecord> logsList = new ArrayList<>();

        byte[] paymentRecord;

        if( cursor.moveToFirst() )
        {
            while( !cursor.isAfterLast() )
            {
                final TransactionLogRecord transactionLog = new TransactionLogRecord();

                final String cardId = cursor.getString( cursor.getColumnIndex( "card_id" ) );
                // The log id is kept because rolloverLogs uses it, together with card_id, to
                // address each row.
                final String logId = cursor.getString( cursor.getColumnIndex( "transaction_log_id" ) );
                final String transId = cursor.getString( cursor.getColumnIndex( "transaction_id" ) );
                final String timeStamp = cursor.getString( cursor.getColumnIndex( "time_stamp" ) );
                final String version = cursor.getString( cursor.getColumnIndex( "log_version" ) );
                paymentRecord = cursor.getBlob( cursor.getColumnIndex( "transaction_data" ) );
                final byte[] checksumRecord = cursor.getBlob( cursor.getColumnIndex( "checksum" ) );

                transactionLog.cardId = cardId;
                transactionLog.logId = logId;
                transactionLog.transactionId = transId;
                transactionLog.timeStamp = timeStamp;
                transactionLog.logVersion = version;
                transactionLog.transactionData = paymentRecord;
                transactionLog.checksum = checksumRecord;

                logsList.add( transactionLog );
                cursor.moveToNext();
            }
        }

        cursor.close();

        return logsList;
    }

    /**
     * Rollover all payment logs.
     *
     * @param rolloverContext Rollover Context
     */
    public void rolloverLogs( final RolloverContext rolloverContext )
        throws GeneralSecurityException
    {
        // One transaction wraps this loop. If rolloverData throws part way, endTransaction rolls
        // back the logs already updated.
        final List<TransactionLogRecord> allLogs = getAllLogs();
        // Logs are read before the transaction opens, and the loop works from that list.
        final SQLiteDatabase transactionDatabase = this.databaseContext.getWritableDatabase();
        transactionDatabase.beginTransaction();
        try
        {
            for( int i = 0; i < allLogs.size(); i++ )
            {
                final String cardId = allLogs.get( i ).cardId;
                final String transactionLogVersion = allLogs.get( i ).logVersion;
                final String transactionId = allLogs.get( i ).transactionId;
                final String timeStamp = allLogs.get( i ).timeStamp;
                final byte[] encryptedPaymentLog = allLogs.get( i ).transactionData;
                final String paymentLogId = allLogs.get( i ).logId;

                // Decrypt and re-encrypt the payment log with the new keys.
                final byte[] unwrappedPaymentLog = rolloverContext.crypto.rolloverData(
                   rolloverContext.oldKey,
                    rolloverContext.newKey, encryptedPaymentLog );
                // The checksum covers the rolled-over bytes as they will be stored, in the same
                // order verifyChecksums rebuilds. It is made with the context's macKey through
                // MacGenerator.
                final String data = cardId + transactionId + transactionLogVersion + timeStamp
                    + ByteArray.of( unwrappedPaymentLog ).toHexString();

                // Re-generate the checksum.
                final byte[] checksum = MacGenerator.generateMac(
                    rolloverContext.macKey, data.getBytes() );

                new StringBuilder()
                    .append( "Rollover transaction logs unprotectedData checksum : " )
                    .append( ByteArray.of( checksum ).toHexString() );

                // Store the encrypted data with the new checksum.
                final SQLiteDatabase database = this.databaseContext.getWritableDatabase();
                // Rows are addressed by card_id and transaction_log_id, so only the data and
                // checksum columns change. The transaction id, version and time stamp stay as they
                // were hashed.
                final SQLiteStatement sqLiteStatement = database.compileStatement(
                    "UPDATE transaction_logs SET transaction_data = ?, checksum = ?  WHERE  card_id = ? AND transaction_log_id = ?; " );
                sqLiteStatement.bindBlob( 1, unwrappedPaymentLog );
                sqLiteStatement.bindBlob( 2, checksum );
                sqLiteStatement.bindString( 3, cardId );
                sqLiteStatement.bindString( 4, paymentLogId );
                sqLiteStatement.executeUpdateDelete();
                sqLiteStatement.clearBindings();
                sqLiteStatement.close();

            }
            transactionDatabase.setTransactionSuccessful();
        }
        finally
        {
            transactionDatabase.endTransaction();
        }
    }
}
