/*
 * Stores per-card transaction credentials in the transaction_credentials_list table. Each row
 * holds the credential in protected form plus a checksum over its fields. saveCredential protects
 * the bytes, computes the checksum and then inserts or updates. getCredentialData first runs
 * verifyChecksums over every row and then unprotects the stored bytes. verifyChecksums,
 * saveCredential, rewriteCredentials and rolloverCredentials all build the checksum text the same
 * way: card id, credential id, status, atc, time stamp, data version and the hex of the stored
 * credential bytes, joined in that order. Any change to that order must be made in all four, or
 * later checks fail. rewriteCredentials and rolloverCredentials rewrite rows in bulk inside one
 * database transaction.
 */
package com.sylatix.mpsdk.database.tables;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.exception.DuplicateTransactionCredential;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.database.model.CredentialRecord;
import com.sylatix.mpsdk.database.model.DatabaseContext;
import com.sylatix.mpsdk.database.model.RolloverContext;
import com.sylatix.mpsdk.database.status.ChecksumStatus;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Credential table.
 */
public final class CredentialTable
    extends BaseTable
{
    /**
     * Instantiates a new Transaction credential list table.
     *
     * @param databaseContext Database context Object
     */
    public CredentialTable( final DatabaseContext databaseContext )
    {
        super( databaseContext );
    }

    /**
     * Verify existing database checksums.
     */
    public void verifyChecksums()
    {
        // The DISABLED start value is replaced on every branch below. Only a final FAILED leads to
        // any action, which happens at the end of the method.
        int result = ChecksumStatus.DISABLED;
        // When the security service is off, no row is read and no checksum is compared.
        if( this.securityService.isEnabled() )
        {
            // Reads the whole table, so the cost of this check grows with the number of stored
            // credentials.
            final List<CredentialRecord> credentialsRecords = getAllCredentials();

            final int credentialsListSize = credentialsRecords.size();
            // An empty table counts as VALID because there is nothing to compare.
            if( credentialsListSize > 0 )
            {
                boolean checksumFailed = false;
                for( int i = 0; i < credentialsListSize; i++ )
                {
                    final String cardId = credentialsRecords.get( i ).cardId;
                    final String timeStamp = credentialsRecords.get( i ).timeStamp;
                    final String credentialId = credentialsRecords.get( i ).credentialId;
                    final int atc = credentialsRecords.get( i ).atc;
                    final int status = credentialsRecords.get( i ).status;
                    final String credentialDataVersion = credentialsRecords.get( i ).credentialDataVersion;
                    // The stored credential bytes are already protected, so the checksum covers
                    // the protected form. This matches what saveCredential hashes before it
                    // writes.
                    final String credential = ByteArray
                        .of( credentialsRecords.get( i ).credential ).toHexString();
                    // Example: card "C1", credential "K2", status 1, atc 5, time stamp "T" and
                    // version "V" give "C1K215TV" followed by the credential hex. The field order
                    // must match the writers exactly.
                    final String data = cardId + credentialId + String.valueOf( status )
                        + String.valueOf( atc ) + timeStamp + credentialDataVersion + credential;

                    // Passes a table label, the stored checksum and the rebuilt text. A true
                    // result means the stored checksum does not match this row.
                    checksumFailed = isChecksumInvalid(
                        "Transaction credential table",
                        credentialsRecords.get( i ).checksum, data.getBytes() );
                    if( checksumFailed )
                    {
                        // Stops at the first mismatch, so the remaining rows are not checked.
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
        else
        {
            this.logger.infoLog( "Transaction Credential Table | Security incident service is disabled" );

            result = ChecksumStatus.DISABLED;
        }

        if( result == ChecksumStatus.FAILED )
        {
            // Failure handling runs at most once per call, however many rows would mismatch.
            onChecksumFailure();
        }
    }

    /**
     * To Credential instance.
     *
     * @param cursor the cursor
     *
     * @return the credential
     */
    public static CredentialRecord toCredential( final Cursor cursor )
    {
        // Reads only the first row of the cursor. An empty cursor yields a record with default
        // field values. The checksum column is not read, so callers get it unset.
        final CredentialRecord credentialRecord = new CredentialRecord();

        if( cursor.moveToFirst() )
        {
            credentialRecord.cardId = cursor.getString( cursor.getColumnIndex( "card_id" ) );
            // atc is read as a long and narrowed to int. The same happens for the status below.
            credentialRecord.atc = (int) cursor.getLong( cursor.getColumnIndex( "atc" ) );
            credentialRecord.credential = cursor.getBlob( cursor.getColumnIndex( "credential" ) );
            credentialRecord.timeStamp = cursor.getString( cursor.getColumnIndex( "time_stamp" ) );
            credentialRecord.credentialId = cursor.getString(
                cursor.getColumnIndex( "credential_id" ) );
            credentialRecord.status = (int) cursor.getLong(
                cursor.getColumnIndex( "credential_status" ) );
            credentialRecord.credentialDataVersion = cursor.getString(
                cursor.getColumnIndex(
                    "credential_data_version" ) );

        }
        // Closes the cursor it was given, so each caller passes a fresh query result and must not
        // use that cursor afterwards.
        cursor.close();
        return credentialRecord;
    }

    /**
     * Get all the credentials from the {@link CredentialTable} table.
     *
     * @return a list of {@link CredentialRecord} if any found
     */
    private List<CredentialRecord> getAllCredentials()
    {
        final SQLiteDatabase database = this.databaseContext.getReadableDatabase();

        // Reads every row including the checksum column, which verifyChecksums and the rollover
        // both rely on.
        final Cursor cursor = database.rawQuery( "SELECT * FROM transaction_credentials_list", null );

        final List<CredentialRecord> credentialsRecordList = new ArrayList<>();

        if( cursor.moveToFirst() )
        {
            while( !cursor.isAfterLast() )
            {
                final CredentialRecord credentialRecord = new CredentialRecord();
                credentialRecord.cardId = cursor.getString( cursor.getColumnIndex( "card_id" ) );
                credentialRecord.atc = (int) cursor.getLong( cursor.getColumnIndex( "atc" ) );
                credentialRecord.credential = cursor.getBlob( cursor.getColumnIndex( "credential" ) );
                credentialRecord.timeStamp = cursor.getString( cursor.getColumnIndex( "time_stamp" ) );
                credentialRecord.credentialId = cursor.getString(
                    cursor.getColumnIndex( "credential_id" ) );
                credentialRecord.status = (int) cursor.getLong(
                    cursor.getColumnIndex( "credential_status" ) );
                credentialRecord.credentialDataVersion = cursor.getString(
                    cursor.getColumnIndex(
                        "credential_data_version" ) );
                credentialRecord.checksum = cursor.getBlob( cursor.getColumnIndex( "checksum" ) );

                credentialsRecordList.add( credentialRecord );
                // Advances until isAfterLast, so each row is added exactly once.
                cursor.moveToNext();
            }
        }

        cursor.close();

        return credentialsRecordList;
    }

    /**
     * Deletes a credential from the database.
     *
     * @param cardId     id of the card
     * @param keyId      id of the credential
     * @param db         database
     */
    public synchronized void deleteCredential( final String cardId,
        final String keyId, final SQLiteDatabase db )
    {
        //Check for existence
        final long entriesNum = DatabaseUtils.queryNumEntries( db, "transaction_credentials_list",
            "card_id = ?  AND credential_id = ? ", new String[]{ cardId, keyId } );

        int deletedRows;
        // A card id and credential id pair that is not stored is a silent no-op, not an error.
        if( entriesNum != 0 )
        {//delete
            final SQLiteStatement sqLiteStatement = db.compileStatement(
                "DELETE FROM transaction_credentials_list WHERE card_id = ?  AND credential_id = ? ;" );
            sqLiteStatement.bindString( 1, cardId );
            sqLiteStatement.bindString( 2, keyId );
            deletedRows = sqLiteStatement.executeUpdateDelete();
            sqLiteStatement.clearBindings();
            sqLiteStatement.close();

            // The row was counted just before but nothing was deleted, so this is reported as a
            // database failure.
            if( deletedRows == 0 )
            {
                throw new LdeUncheckedException( "Unable to update the database" );
            }
        }
    }

    /**
     * Stores a credential in the database, or updates it if it already exists.
     *
     * @param cardId the id of the card to associated with the credentials
     * @param credentialId the credential id
     * @param status the credential status
     * @param atc the atc
     * @param timeStamp the time stamp
     * @param credential the credential to save
     * @param credentialDataVersion the credential data version
     * @param db         database
     */
    public synchronized void saveCredential( final String cardId,
        final String credentialId, final int status, final int atc,
        final String timeStamp, final byte[] credential,
        final String credentialDataVersion, final SQLiteDatabase db )
    {
        // The SQLiteConstraintException caught below covers both the insert and the update paths.
        try
        {
            //SUK protect
            final DstDekEncryptedData suk = protectData( credential );

            //Check for existence
            final byte[] dbCred = getCredentialData( cardId, credentialId );
            // A null time stamp keeps the stored time stamp, or is stored as an empty string for a
            // new row, and the checksum takes the same; an existing row keeps its data version.
            String dataTime = "";
            String dataVersion = credentialDataVersion;
            // Null from getCredentialData is taken to mean no stored row, and it selects the
            // insert path. That call also runs verifyChecksums over the whole table first, so a
            // bad row anywhere triggers failure handling before this save.
            if( dbCred != null )
            {
                // Rereads the full row because getCredentialData returns only the credential
                // bytes. The update below never changes the data version column, so the checksum
                // must use the stored version, not the argument.
                final CredentialRecord stored = toCredential( db.rawQuery(
                    "SELECT * FROM transaction_credentials_list WHERE card_id = ? AND credential_id = ? ",
                    new String[]{ cardId, credentialId } ) );
                dataTime = stored.timeStamp;
                dataVersion = stored.credentialDataVersion;
            }
            if( timeStamp != null )
            {
                // A given time stamp overrides the stored one in the checksum, and the update then
                // writes that same value.
                dataTime = String.valueOf( timeStamp );
            }
            // Hashes the protected bytes that will actually be stored. verifyChecksums hexes the
            // stored column, so it rebuilds this same text.
            final String checksumString =
                cardId + credentialId + String.valueOf( status )
                    + String.valueOf( atc )
                    + dataTime + dataVersion
                    + ByteArray
                    .of( suk.getEncryptedData() )
                    .toHexString();
            final byte[] checksum = generateChecksum( checksumString );
            if( dbCred == null )
            {//insert
                final SQLiteStatement sqLiteStatement = db.compileStatement(
                    "INSERT INTO transaction_credentials_list ( card_id , credential_id , credential_status , atc , time_stamp , credential , credential_data_version , checksum )  VALUES (?,?,?,?,?,?,?,?);" );
                sqLiteStatement.bindString( 1, cardId );
                sqLiteStatement.bindString( 2, credentialId );
                sqLiteStatement.bindLong( 3, status );
                sqLiteStatement.bindLong( 4, atc );
                sqLiteStatement.bindString( 5, dataTime );
                sqLiteStatement.bindBlob( 6, suk.getEncryptedData() );
                // On the insert path dataVersion still equals credentialDataVersion, so the stored
                // version agrees with the checksum text.
                sqLiteStatement.bindString( 7, credentialDataVersion );
                sqLiteStatement.bindBlob( 8, checksum );
                final long returnValue  = sqLiteStatement.executeInsert();
                sqLiteStatement.clearBindings();
                sqLiteStatement.close();

                // executeInsert returns -1 when no row was inserted.
                if( returnValue == -1 )
                {
                    throw new LdeUncheckedException( "Unable to insert in the database" );
                }
            }
            else
            {//update sql
                int returnValue;
                // The time stamp column is set only when a new value is given. Otherwise the
                // stored value, already folded into the checksum, stays as it is.
                String updateStatement = "UPDATE transaction_credentials_list SET credential_status = ? , atc = ?";
                if( timeStamp != null )
                {
                    updateStatement += " , time_stamp = ?";
                }
                updateStatement += " , credential = ?,checksum = ? WHERE  card_id = ? AND credential_id = ? ";
                final SQLiteStatement sqLiteStatement = db.compileStatement( updateStatement );
                // Placeholder positions: with a time stamp, they are status 1, atc 2, time stamp
                // 3, credential 4, checksum 5, card id 6 and credential id 7. Without one, each
                // later position shifts down by one and the last is 6.
                sqLiteStatement.bindLong( 1, status );
                sqLiteStatement.bindLong( 2, atc );
                // The time stamp parameter is only present when a time stamp is given
                int index = 3;
                if( timeStamp != null )
                {
                    sqLiteStatement.bindString( index++, timeStamp );
                }
                sqLiteStatement.bindBlob( index++, suk.getEncryptedData() );
                sqLiteStatement.bindBlob( index++, checksum );
                sqLiteStatement.bindString( index++, cardId );
                sqLiteStatement.bindString( index, credentialId );
                returnValue = sqLiteStatement.executeUpdateDelete();
                sqLiteStatement.clearBindings();
                sqLiteStatement.close();

                if( returnValue == -1 )
                {
                    throw new LdeUncheckedException("Unable to update the database");
                }
            }
        }
        catch( SQLiteConstraintException e )
        {
            // Any constraint violation from the insert or the update is reported as a duplicate of
            // this card id and atc.
            throw new DuplicateTransactionCredential( cardId, atc, "Duplicate Card ID and ATC" );
        }

    }

    /**
     * Retrieves a credential by the specified card ID and credential ID from the transaction_credentials_list table in the database.
     *
     * @param cardId           id of the card to load credential from
     * @param credentialId credential id
     *
     * @return a byte[]
     */
    public byte[] getCredentialData(
        final String cardId, final String credentialId )
    {
        //Check the credential checksums
        verifyChecksums();

        // verifyChecksums runs over the whole table before each read, so one bad row triggers
        // failure handling even when a different row is requested.
        final SQLiteDatabase database = this.databaseContext.getReadableDatabase();

        final Cursor cursor = database.rawQuery(
            "SELECT credential FROM transaction_credentials_list WHERE card_id = ? AND credential_id = ?",
            new String[] { cardId, credentialId, } );

        byte[] dbCred = null;

        // Only the first matching row is used. No match returns null, which saveCredential relies
        // on to choose insert.
        if( cursor.moveToFirst() )
        {
            // Wraps the stored bytes so unprotectData can reverse the protection that
            // saveCredential applied with protectData.
            final DstDekEncryptedData stored = new DstDekEncryptedData(
                cursor.getBlob( cursor.getColumnIndex( "credential" ) ) );

            McbpLoggerInstance.getInstance();
            new StringBuilder( "CardID: " ).append( cardId ).append( "Key Id: " ).append( credentialId )
                .append( " SUK protected data:" )
                .append( ByteArrayUtils.byteArrayToHexString( stored.getEncryptedData() ) );

            //SUK unprotect
            dbCred = unprotectData( stored );
        }

        cursor.close();

        // Returns the unprotected credential, not the form kept in the table.
        return dbCred;
    }

    /**
     * Re-protects the given credentials and rewrites them with new checksums.
     * @param cards credential data
     */
    public void rewriteCredentials( final HashMap<String, HashMap<String, byte[]>> cards )
    {
        // Outer map keys are card ids. Inner keys are credential ids, and inner values are the
        // plain credential bytes to protect and store.
        final SQLiteDatabase database = this.databaseContext.getWritableDatabase();

        // All updates commit together. An exception skips setTransactionSuccessful, so
        // endTransaction rolls back every row already rewritten.
        database.beginTransaction();

        try
        {
            for( Map.Entry<String, HashMap<String, byte[]>> card : cards.entrySet() )
            {
                final String cardId =  card.getKey();

                for( final Map.Entry<String, byte[]> creds : card.getValue().entrySet() )
                {
                    final String keyIndex = creds.getKey();

                    //SUK protect
                    final DstDekEncryptedData suk = protectData( creds.getValue() );

                    // A statement is compiled for each entry and closed once that entry is done.
                    final SQLiteStatement sqLiteStatement = database.compileStatement(
                        "UPDATE transaction_credentials_list SET credential = ?, checksum = ?  WHERE  card_id = ? AND credential_id = ? " );

                    //Check the credential checksums
                    verifyChecksums();

                    // verifyChecksums runs for every entry, after earlier entries in this
                    // transaction were rewritten with matching checksums. Status, atc, time stamp
                    // and version come from the stored row, so only the credential and checksum
                    // change. A pair with no stored row gives a record of defaults, and the update
                    // then matches nothing.
                    final CredentialRecord record = toCredential(
                        this.databaseContext.getReadableDatabase().rawQuery(
                            "SELECT * FROM transaction_credentials_list WHERE card_id = ? AND credential_id = ? ",
                            new String[]{ cardId, String.valueOf( keyIndex ) } ) );

                    final String dataTimestamp = record.timeStamp;
                    final String credentialId = record.credentialId;
                    final int atc= record.atc;
                    final int cStatus = record.status;
                    final String dataVersion = record.credentialDataVersion;

                    final String checksumString =
                        cardId + credentialId + String.valueOf( cStatus )
                            + String.valueOf( atc ) + dataTimestamp + dataVersion
                            + ByteArray.of( suk.getEncryptedData() ).toHexString();
                    // The checksum covers the newly protected bytes, which are the same bytes
                    // bound to the credential column below.
                    final byte[] checksum = generateChecksum( checksumString );

                    sqLiteStatement.bindBlob( 1, suk.getEncryptedData() );
                    sqLiteStatement.bindBlob( 2, checksum );
                    sqLiteStatement.bindString( 3, cardId );
                    sqLiteStatement.bindString( 4, keyIndex );
                    sqLiteStatement.executeUpdateDelete();
                    sqLiteStatement.clearBindings();
                    sqLiteStatement.close();
                }
            }

            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Rollover credentials.
     *
     * @param rolloverContext Rollover Context
     */
    public void rolloverCredentials( final RolloverContext rolloverContext )
        throws GeneralSecurityException
    {
        // One transaction wraps this loop. If rolloverData throws part way, endTransaction rolls
        // back the rows already updated.
        final List<CredentialRecord> credentials = getAllCredentials();
        // All rows are read before the transaction opens, and the loop works from that list.
        final SQLiteDatabase transactionDatabase = this.databaseContext.getWritableDatabase();
        transactionDatabase.beginTransaction();
        try
        {
        for( int i = 0; i < credentials.size(); i++ )
        {
            final String cardId = credentials.get( i ).cardId;
            final String timeStamp = credentials.get( i ).timeStamp;
            final String credentialId = credentials.get( i ).credentialId;
            final int atc = credentials.get( i ).atc;
            final int status = credentials.get( i ).status;
            final String credentialDataVersion = credentials.get( i ).credentialDataVersion;
            final byte[] encryptedCredential = credentials.get( i ).credential;

            // Decrypt and re-encrypt the credentials with the new keys.
            final byte[] unwrappedCredential = rolloverContext.crypto.rolloverData(
                rolloverContext.oldKey, rolloverContext.newKey, encryptedCredential );
            // The checksum covers the rolled-over bytes exactly as they will be stored, in the
            // field order verifyChecksums rebuilds. It is made with the context's macKey through
            // MacGenerator rather than with generateChecksum.
            final String data = cardId + credentialId + String.valueOf( status )
                + String.valueOf( atc ) + timeStamp + credentialDataVersion
                + ByteArray.of( unwrappedCredential ).toHexString();

            // Re-generate the checksum.
            final byte[] checksum = MacGenerator.generateMac(
                rolloverContext.macKey, data.getBytes() );

            // Store the encrypted data with the new checksum.
            final SQLiteDatabase database = this.databaseContext
                .getWritableDatabase();
            final SQLiteStatement sqLiteStatement = database.compileStatement(
                "UPDATE transaction_credentials_list SET credential = ?, checksum = ?  WHERE  card_id = ? AND credential_id = ? " );
            // Status, atc, time stamp and version columns stay unchanged, matching the values
            // already used in the checksum text.
            sqLiteStatement.bindBlob( 1, unwrappedCredential );
            sqLiteStatement.bindBlob( 2, checksum );
            sqLiteStatement.bindString( 3, cardId );
            sqLiteStatement.bindString( 4, credentialId );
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
