/*
 * Keeps per-card wallet data, each row with a checksum, in the wallet_data_container table, and
 * re-encrypts every row during key rollover. rolloverWalletData reads all rows through
 * getAllWalletData and passes each blob through the rollover crypto. It then writes each blob back
 * with a new checksum, all inside one transaction.
 */
package com.sylatix.mpsdk.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.database.model.DatabaseContext;
import com.sylatix.mpsdk.database.model.RolloverContext;
import com.sylatix.mpsdk.database.model.WalletDataRecord;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wallet data table.
 */
public final class WalletDataTable
    extends BaseTable
{
    /**
     * Instantiates a new wallet data table.
     *
     * @param databaseContext database context
     */
    public WalletDataTable( final DatabaseContext databaseContext )
    {
        super( databaseContext );
    }

    /**
     * Get all the wallet data from the {@link WalletDataTable} table.
     *
     * @return a list of {@link WalletDataRecord} if any found
     */
    public List<WalletDataRecord> getAllWalletData()
    {
        final SQLiteDatabase database = this.databaseContext.getReadableDatabase();

        final Cursor cursor = database.rawQuery( "SELECT * FROM wallet_data_container", null );

        final List<WalletDataRecord> walletDataList = new ArrayList<>();

        byte[] walletData;

        // An empty table returns an empty list, not null. The cursor is closed on both paths.
        if( cursor.moveToFirst() )
        {
            while( !cursor.isAfterLast() )
            {
                final WalletDataRecord walletDataRecord = new WalletDataRecord();
                walletDataRecord.cardId = cursor.getString( cursor.getColumnIndex( "card_id" ) );
                walletDataRecord.walletDataVersion = cursor.getString( cursor.getColumnIndex( "wallet_data_version" ) );
                walletData = cursor.getBlob( cursor.getColumnIndex( "wallet_data" ) );
                walletDataRecord.checksum = cursor.getBlob( cursor.getColumnIndex( "checksum" ) );
                walletDataRecord.walletData = walletData;
                walletDataList.add( walletDataRecord );
                cursor.moveToNext();
            }
        }
        cursor.close();

        return walletDataList;
    }

    /**
     * Rollover all wallet data.
     *
     * @param rolloverContext Rollover Context
     */
    public void rolloverWalletData( final RolloverContext rolloverContext )
        throws GeneralSecurityException
    {
        // One transaction wraps this loop. If rolloverData throws part way, endTransaction rolls
        // back the rows already updated.
        final List<WalletDataRecord> walletDataList = getAllWalletData();
        // Rows are read before the transaction opens. An exception from rolloverData skips
        // setTransactionSuccessful, so endTransaction rolls back rows already updated.
        final SQLiteDatabase transactionDatabase = this.databaseContext.getWritableDatabase();
        transactionDatabase.beginTransaction();
        try
        {
            for( int i = 0; i < walletDataList.size(); ++i )
            {
                final String versionNumber = walletDataList.get( i ).walletDataVersion;
                final String cardId = walletDataList.get( i ).cardId;
                final byte[] encryptedWalletData = walletDataList.get( i ).walletData;

                // Decrypt and re-encrypt the wallet data with the new keys.
                final byte[] unwrappedWalletData = rolloverContext.crypto.rolloverData(
                    rolloverContext.oldKey, rolloverContext.newKey,
                    encryptedWalletData );
                // The checksum text is the card id, the data version and the hex of the
                // rolled-over bytes. For example, card "C1" and version "3" give "C13" followed by
                // the hex.
                final String data = cardId + versionNumber
                    + ByteArray.of( unwrappedWalletData ).toHexString();

                // Re-generate the checksum.
                final byte[] checksum = MacGenerator.generateMac(
                    rolloverContext.macKey, data.getBytes() );

                // Store the encrypted data with the new checksum.
                final SQLiteDatabase database = this.databaseContext.getWritableDatabase();
                // Rows are matched by card_id alone, so every row with that card id receives this
                // data and checksum.
                final SQLiteStatement sqLiteStatement = database.compileStatement(
                    "UPDATE wallet_data_container SET wallet_data = ?, checksum = ?  WHERE  card_id = ? ;" );
                sqLiteStatement.bindBlob( 1, unwrappedWalletData );
                sqLiteStatement.bindBlob( 2, checksum );
                sqLiteStatement.bindString( 3, cardId );
                sqLiteStatement.executeUpdateDelete();
                sqLiteStatement.clearBindings();

            }
            transactionDatabase.setTransactionSuccessful();
        }
        finally
        {
            transactionDatabase.endTransaction();
        }
    }
}
