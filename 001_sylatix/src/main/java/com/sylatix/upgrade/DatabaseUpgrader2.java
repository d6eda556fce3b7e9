/*
 * Migrates an older SQLite layout in one pass. upgrade maps each old card_id to a token reference,
 * then uses that map to rebuild suk_list and card_transaction_list with re-keyed, re-encrypted
 * rows. It adds wallet_data and profile_version to card_profiles_list and rewrites each profile,
 * rebuilds environment_container with a new cms_provider_id column, and finally re-wraps the
 * mobile keys. The private helpers share the tokenReferences map, the DatabaseKeyCipher and
 * profileVersion, so they only work after upgrade has set these up. Old values are decrypted with
 * the cipher's Android-ID key and stored again through encryptForStorage, and crypto or insert
 * failures surface as LdeUncheckedException.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.card.profile.sdk.DigitizedCardJson;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.utils.TimeUtils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;
import com.sylatix.upgrade.adapter.EnvelopeDigitizedCard;
import com.sylatix.upgrade.adapter.SingleUseKeyFactory;
import com.sylatix.upgrade.storage.model.Envelope;
import com.sylatix.upgrade.model.ParsedTransactionLog;
import com.sylatix.upgrade.model.RowPosition;
import com.sylatix.upgrade.model.SerializedCardData;
import com.sylatix.upgrade.model.SingleUseKeyInput;
import com.sylatix.upgrade.model.TransactionLogRecord;
import com.sylatix.upgrade.utils.HexUtils;
import com.sylatix.upgrade.utils.serialization.ObjectSerializer;
import com.sylatix.upgrade.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public final class DatabaseUpgrader2
  implements DatabaseUpgradeStep
{
  private final DatabaseUpgradeHelper upgradeHelper;
  private final McbpLogger logger = McbpLoggerInstance.getInstance();
  /**
   * Created anew on each upgrade call. Every decrypt and encryptForStorage call below depends on
   * it, so it must be assigned before any table is read.
   */
  private DatabaseKeyCipher upgradeCrypto;
  /**
   * Maps an old card_id to the token reference that replaces it in every rebuilt table. An empty
   * map means no card rows are carried over.
   */
  private HashMap<String, String> tokenReferences;
  private DatabaseCrypto databaseCrypto;
  /**
   * Overwritten for each card profile in updateCardProfiles, so afterwards it holds the version of
   * the last card processed.
   */
  private ProfileVersion profileVersion;
  
  public DatabaseUpgrader2(DatabaseUpgradeHelper upgradeHelper)
  {
    this.upgradeHelper = upgradeHelper;
    tokenReferences = new HashMap();
  }
  
  @Override
  public final void upgrade(SQLiteDatabase database, Context context, DatabaseCrypto databaseCrypto)
  {
    // Both the cipher and the crypto field are set before the first query, because the suk,
    // profile and mobile-key paths all rely on them.
    upgradeCrypto = new DatabaseKeyCipher(context, upgradeHelper, databaseCrypto);
    this.databaseCrypto = databaseCrypto;
    
    Cursor cursor = database.rawQuery("SELECT token_unique_reference, card_id FROM token_unique_reference_list;", null);
    if (cursor.moveToFirst()) {
      do
      {
        String currentCardId = cursor.getString(cursor.getColumnIndex("card_id"));
        String tokenUniqueReference = cursor.getString(cursor.getColumnIndex("token_unique_reference"));
        // A card whose token reference equals its own card_id gets a fresh random UUID instead, so
        // the new key differs from the old id.
        if (currentCardId.equals(tokenUniqueReference)) {
          tokenUniqueReference = UUID.randomUUID().toString();
        }
        tokenReferences.put(currentCardId, tokenUniqueReference);
      } while (cursor.moveToNext());
      // The reference table is dropped only when it returned at least one row; an empty table is
      // left in place.
      database.execSQL("DROP TABLE IF EXISTS token_unique_reference_list;");
    }
    cursor.close();
    // This status table is dropped unconditionally and not rebuilt here.
    database.execSQL("DROP TABLE IF EXISTS table_transaction_credential_status;");
    
    List<SingleUseKeyInput> oldSingleUseKeys = new ArrayList();
    
    // Old single-use keys are read only when there are cards to map them to. Otherwise suk_list is
    // simply dropped and re-created empty below.
    if (!tokenReferences.isEmpty())
    {
      cursor = database.rawQuery("SELECT suk_id, suk_info, suk_cl_umd, suk_cl_md, suk_rp_umd, suk_rp_md, idn, atc, hash, card_id FROM suk_list;", null);
      
      if (!cursor.moveToFirst())
      {
        cursor.close();
      }
      else {
        do
        {
          try
          {
            // Only the four session-key columns are stored under the Android-ID key and need
            // decrypting. A row that fails decryption ends the upgrade before suk_list is dropped
            // below.
            oldSingleUseKeys.add(new SingleUseKeyInput(cursor.getString(cursor.getColumnIndex("suk_id")), 
              cursor.getBlob(cursor.getColumnIndex("suk_info")), DatabaseKeyCipher.decrypt(
              cursor.getBlob(cursor.getColumnIndex("suk_cl_umd")), 
              upgradeCrypto.getAndroidIdKey()), DatabaseKeyCipher.decrypt(
              cursor.getBlob(cursor.getColumnIndex("suk_cl_md")), 
              upgradeCrypto.getAndroidIdKey()), DatabaseKeyCipher.decrypt(
              cursor.getBlob(cursor.getColumnIndex("suk_rp_umd")), 
              upgradeCrypto.getAndroidIdKey()), DatabaseKeyCipher.decrypt(
              cursor.getBlob(cursor.getColumnIndex("suk_rp_md")), 
              upgradeCrypto.getAndroidIdKey()), 
              cursor.getBlob(cursor.getColumnIndex("idn")), 
              cursor.getBlob(cursor.getColumnIndex("atc")), 
              cursor.getBlob(cursor.getColumnIndex("hash")), 
              cursor.getString(cursor.getColumnIndex("card_id"))));
          }
          catch (GeneralSecurityException|InvalidInput e)
          {
            e.printStackTrace();
            throw new LdeUncheckedException("Unable to update the database");
          }
        } while (cursor.moveToNext());
        cursor.close();
      }
    }
    // The old rows are already held in oldSingleUseKeys, so the table can be replaced. The new
    // primary key (card_id, atc) makes a second key with the same card and ATC fail to insert.
    database.execSQL("DROP TABLE IF EXISTS suk_list;");
    database.execSQL("CREATE TABLE suk_list (card_id TEXT NOT NULL, " + "suk_id TEXT NOT NULL, " + "suk_status INTEGER NOT NULL, " + "atc INTEGER, " + "time_stamp TEXT NOT NULL, " + "suk BLOB NOT NULL, " + "PRIMARY KEY (card_id,atc)); ");
    try
    {
      if (!oldSingleUseKeys.isEmpty())
      {
        // The inputs are converted in one batch using the upgrade crypto from the helper. A
        // GeneralSecurityException raised in this block is caught below and rethrown as
        // LdeUncheckedException.
        SingleUseKey[] singleUseKeys = SingleUseKeyFactory.createSingleUseKeys(oldSingleUseKeys, upgradeHelper.getDatabaseUpgradeCrypto());
        for (SingleUseKey singleUseKey : singleUseKeys)
        {
          // Example: ATC 26 gives "1a", which the next step pads to "001a". The padding assumes
          // the hex form has at most four digits.
          String atc = Integer.toHexString(singleUseKey.getAtc());
          
          // Left-pad the hex ATC to four digits
          atc = "0000".substring(atc.length()) + atc;
          
          // The new id is the card's token reference, then the four-digit ATC, then six zeros,
          // e.g. reference R and ATC 26 give "R001a000000".
          String newSukId = (String)tokenReferences.get(singleUseKey.getId()) + atc + "000000";
          byte[] serializeTransactionCredential = upgradeHelper.serializeTransactionCredential(newSukId, singleUseKey.getInfo(), singleUseKey.getSukContactlessUmd(), singleUseKey
            .getSukRemotePaymentUmd(), singleUseKey.getSessionKeyContactlessMd(), singleUseKey
            .getSessionKeyRemotePaymentMd(), singleUseKey.getSessionKeyContactlessUmd(), singleUseKey
            .getSessionKeyRemotePaymentUmd(), singleUseKey.getIdn(), singleUseKey.getAtc(), singleUseKey.getHash());
          
          // A statement is compiled, used once and closed for each key rather than reused.
          SQLiteStatement insertsuk = database.compileStatement("INSERT INTO suk_list ( card_id , suk_id , suk_status , atc , time_stamp , suk )  VALUES (?,?,?,?,?,?);");
          insertsuk.bindString(1, (String)tokenReferences.get(singleUseKey.getId()));
          insertsuk.bindString(2, newSukId);
          insertsuk.bindLong(3, SingleUseKeyStatus.Status.UNUSED_ACTIVE.getValue());
          insertsuk.bindLong(4, singleUseKey.getAtc());
          // The time stamp is the moment of the upgrade, not any time carried over from the old
          // row.
          insertsuk.bindString(5, TimeUtils.getFormattedDate(new Date(System.currentTimeMillis())));
          DstDekEncryptedData cipher = upgradeCrypto.encryptForStorage(serializeTransactionCredential);
          insertsuk.bindBlob(6, cipher.getEncryptedData());
          long insertedSingleUseKeys = insertsuk.executeInsert();
          insertsuk.clearBindings();
          insertsuk.close();
          // executeInsert returns -1 when the row is rejected, for instance on a duplicate
          // (card_id, atc) pair. That stops the whole upgrade.
          if (insertedSingleUseKeys == -1L) {
            throw new LdeUncheckedException("Unable to update the database");
          }
        }
      }
    }
    catch (GeneralSecurityException e)
    {
      throw new LdeUncheckedException("Unable to update the database");
    }
    // Transaction logs are migrated from the in-memory map before card_profiles_list is re-keyed,
    // so they do not depend on the profile table's new ids.
    upgradeTransactionLogs(database);
    // Both columns must exist before updateCardProfiles, whose UPDATE writes wallet_data and
    // profile_version.
    database.execSQL("ALTER TABLE card_profiles_list ADD COLUMN wallet_data BLOB NULL;");
    database.execSQL("ALTER TABLE card_profiles_list ADD COLUMN profile_version TEXT NULL;");
    if (!tokenReferences.isEmpty())
    {
      cursor = database.rawQuery("SELECT card_id , card_data FROM card_profiles_list", null);
      // updateCardProfiles expects the cursor already on its first row and closes the cursor
      // itself.
      if (cursor.moveToFirst()) {
        updateCardProfiles(database, cursor);
      } else {
        cursor.close();
      }
    }
    // The table is rebuilt through a temporary copy so that cms_provider_id sits second in column
    // order. The copy carries the existing values across, and the new column is filled with null.
    // BEGIN and COMMIT group the drop and the re-create.
    database.execSQL("BEGIN TRANSACTION;");
    
    database.execSQL("CREATE TEMPORARY TABLE environment_container_backup(cms_mpa_id, remote_url, mpa_fgp, alcd, mno, latitude, longitude, wsp_name, wallet_pin_state);");
    database.execSQL("INSERT INTO environment_container_backup SELECT cms_mpa_id, remote_url, mpa_fgp, alcd, mno, latitude, longitude, wsp_name, wallet_pin_state FROM environment_container;");
    database.execSQL("DROP TABLE environment_container;");
    database.execSQL("CREATE TABLE environment_container (cms_mpa_id TEXT, cms_provider_id TEXT, remote_url TEXT, mpa_fgp BLOB, alcd TEXT, mno TEXT , latitude DOUBLE , longitude DOUBLE , wsp_name TEXT , wallet_pin_state INTEGER); ");
    database.execSQL("INSERT INTO environment_container SELECT cms_mpa_id, null, remote_url, mpa_fgp, alcd, mno, latitude, longitude, wsp_name, wallet_pin_state FROM environment_container_backup;");
    database.execSQL("DROP TABLE environment_container_backup;");
    database.execSQL("COMMIT;");
    // Mobile keys are handled last, after all other tables are in their new form.
    upgradeMobileKeys(database);
  }
  
  private void upgradeTransactionLogs(SQLiteDatabase database)
  {
    List<TransactionLogRecord> transactionLogs = new ArrayList();
    // Old logs are collected only when cards were mapped; otherwise the table below is dropped and
    // re-created empty.
    if (!tokenReferences.isEmpty())
    {
      Cursor selectTransactionLogs = database.rawQuery("SELECT card_id, time_stamp, tx_atc, tx_date, transaction_id, trans_log FROM card_transaction_list;", null);
      if (selectTransactionLogs.moveToFirst()) {
        do
        {
          transactionLogs.add(new TransactionLogRecord(selectTransactionLogs.getString(selectTransactionLogs.getColumnIndex("card_id")), 
            selectTransactionLogs.getString(selectTransactionLogs.getColumnIndex("time_stamp")), 
            selectTransactionLogs.getString(selectTransactionLogs.getColumnIndex("tx_atc")), 
            selectTransactionLogs.getString(selectTransactionLogs.getColumnIndex("tx_date")), 
            selectTransactionLogs.getBlob(selectTransactionLogs.getColumnIndex("transaction_id")), 
            selectTransactionLogs.getBlob(selectTransactionLogs.getColumnIndex("trans_log"))));
        } while (selectTransactionLogs.moveToNext());
      }
      selectTransactionLogs.close();
    }
    // All rows are held in transactionLogs before this drop, because the new table has a different
    // schema, with an autoincrement key and a single encrypted transaction_data column.
    database.execSQL("DROP TABLE IF EXISTS card_transaction_list;");
    database.execSQL("CREATE TABLE card_transaction_list (trans_log_id INTEGER PRIMARY KEY AUTOINCREMENT, time_stamp INTEGER NOT NULL, transaction_id TEXT NOT NULL, card_id TEXT NOT NULL, transaction_data BLOB NOT NULL );");
    if (!transactionLogs.isEmpty()) {
      for (TransactionLogRecord transactionLog : transactionLogs)
      {
        byte[] logData = transactionLog.logData;
        // trans_log is cut at fixed byte offsets: 17 bytes, 4 bytes, three single bytes at 21, 22
        // and 23, then 6 bytes and 3 bytes. A record too short for these offsets raises an index
        // exception that is not caught here.
        byte[] transactionLogData = Arrays.copyOfRange(logData, 0, 17);
        byte[] txCurrencyByteArray = Arrays.copyOfRange(logData, 17, 21);
        byte txDate = logData[21];
        byte txCurrency = logData[22];
        byte isFCA = logData[23];
        byte[] amountNumericByteArray = Arrays.copyOfRange(logData, 24, 30);
        byte[] atcByteArray = Arrays.copyOfRange(logData, 30, 33);
        // A flag byte counts as true only when it equals 1; any other value gives false.
        ParsedTransactionLog log = new ParsedTransactionLog(HexUtils.toHexString(transactionLogData).toUpperCase(), txCurrencyByteArray, amountNumericByteArray, atcByteArray, txDate, txCurrency == 1, isFCA == 1);
        
        // time_stamp is text in the old table and must parse as a long. The original string is
        // still what gets bound to the INTEGER column below.
        long timeStamp = Long.parseLong(transactionLog.timeStamp);
        
        // Takes the hex form of the 6-byte amountNumeric field, 12 characters, and keeps
        // characters 1 to 3. Integer.parseInt then reads them in base 10, e.g. "0012..." gives
        // "012", which gives 12.
        String ptrx_atc_hex = ByteArray.of(log.amountNumeric).toHexString();
        ptrx_atc_hex = ptrx_atc_hex.substring(1, 4);
        byte[] serializedTx = upgradeHelper.serializeTransactionLog((String)tokenReferences.get(transactionLog.cardId), log.transactionLogHex, timeStamp, 
          Long.parseLong(HexUtils.toHexString(log.txCurrency).toUpperCase()), Integer.parseInt(ptrx_atc_hex), log.atc, transactionLog.transactionId);
        
        DstDekEncryptedData ciphertext = upgradeCrypto.encryptForStorage(serializedTx);
        SQLiteStatement insertTransactionLog = database.compileStatement("INSERT INTO card_transaction_list ( card_id , transaction_id , transaction_data , time_stamp )  VALUES (?,?,?,?);");
        insertTransactionLog.bindString(1, (String)tokenReferences.get(transactionLog.cardId));
        // transaction_id moves from a blob to upper-case hex text, to match the new TEXT column.
        insertTransactionLog.bindString(2, HexUtils.toHexString(transactionLog.transactionId).toUpperCase());
        insertTransactionLog.bindBlob(3, ciphertext.getEncryptedData());
        insertTransactionLog.bindString(4, transactionLog.timeStamp);
        long insertedTransactionId = insertTransactionLog.executeInsert();
        insertTransactionLog.clearBindings();
        insertTransactionLog.close();
        // A rejected insert ends the upgrade with LdeUncheckedException.
        if (insertedTransactionId == -1L) {
          throw new LdeUncheckedException("Unable to update the database");
        }
      }
    }
  }
  
  private void upgradeMobileKeys(SQLiteDatabase database)
  {
    Cursor selectMobileKeys = database.rawQuery("SELECT mobile_keyset_id, mobile_key_type, mobile_key_value FROM mobile_keys", null);
    // With no mobile keys, the method returns before the table rebuild, so the primary key added
    // below is only created when rows exist.
    if (!selectMobileKeys.moveToFirst()) {
      selectMobileKeys.close();
      return;
    }
    do
    {
      String keySetId = selectMobileKeys.getString(selectMobileKeys.getColumnIndex("mobile_keyset_id"));
      String keyType = selectMobileKeys.getString(selectMobileKeys.getColumnIndex("mobile_key_type"));
      byte[] keyValue = selectMobileKeys.getBlob(selectMobileKeys.getColumnIndex("mobile_key_value"));
      StringBuilder stringBuilder1 = new StringBuilder();
      stringBuilder1.append("Encrypted Key value from older DB : ").append(ByteArray.of(keyValue));
      try
      {
        // Each key is decrypted with the Android-ID key, wrapped with the remote KEK, and that
        // wrapped value is then encrypted again with encryptForStorage.
        byte[] keyValueInPlainText = DatabaseKeyCipher.decrypt(keyValue, upgradeCrypto.getAndroidIdKey());
        StringBuilder stringBuilder2 = new StringBuilder();
        stringBuilder2.append("Plain Key value from older DB : ").append(ByteArray.of(keyValueInPlainText));
        
        RMKekEncryptedData rmKekEncryptedData = upgradeHelper.getDatabaseUpgradeCrypto().encryptDataUsingRemoteKekKey(
          keyValueInPlainText);
        StringBuilder stringBuilder3 = new StringBuilder();
        stringBuilder3.append("Mobile Key with RM Kek Encrypted: ").append(ByteArray.of(rmKekEncryptedData.getEncryptedData()));
        DstDekEncryptedData encryptedblob = upgradeCrypto.encryptForStorage(rmKekEncryptedData.getEncryptedData());
        
        StringBuilder stringBuilder4 = new StringBuilder();
        stringBuilder4.append("Mobile Key with database mac encrypt: ").append(ByteArray.of(encryptedblob.getEncryptedData()));
        byte[] encryptedKeyValue = encryptedblob.getEncryptedData();
        // The WHERE clause matches the key set and the untrimmed original type, so the rename and
        // the new value land on the same row.
        String updateTransportKeySql = "UPDATE mobile_keys SET mobile_key_type = ? , mobile_key_value = ?  WHERE  mobile_key_type = ? AND mobile_keyset_id = ? ;";
        // Parameter 4 is bound first; the other parameters are bound only in a matching branch. A
        // type that matches none of the three names leaves its row untouched, still under the old
        // encryption.
        SQLiteStatement updateKeyStatement = database.compileStatement(updateTransportKeySql);
        updateKeyStatement.bindString(4, keySetId);
        StringBuilder stringBuilder5 = new StringBuilder();
        stringBuilder5.append("keyValue updateKeysValues: ").append(ByteArray.of(encryptedKeyValue).toHexString());
        StringBuilder stringBuilder6 = new StringBuilder();
        stringBuilder6.append("keyValue length: ").append(encryptedKeyValue.length);
        // Rename the old lower-case key types to the new upper-case names
        if (keyType.trim().equalsIgnoreCase("transport_key")) {
          updateKeyStatement.bindString(1, "TRANSPORT_KEY");
          updateKeyStatement.bindBlob(2, encryptedKeyValue);
          updateKeyStatement.bindString(3, keyType);
          updateKeyStatement.executeUpdateDelete();
          updateKeyStatement.clearBindings();
        } else if (keyType.trim().equalsIgnoreCase("mac_key")) {
          updateKeyStatement.bindString(1, "MAC_KEY");
          updateKeyStatement.bindBlob(2, encryptedKeyValue);
          updateKeyStatement.bindString(3, keyType);
          updateKeyStatement.executeUpdateDelete();
          updateKeyStatement.clearBindings();
        } else if (keyType.trim().equalsIgnoreCase("dataencryption_key")) {
          updateKeyStatement.bindString(1, "DEK_KEY");
          updateKeyStatement.bindBlob(2, encryptedKeyValue);
          updateKeyStatement.bindString(3, keyType);
          updateKeyStatement.executeUpdateDelete();
          updateKeyStatement.clearBindings();
        }
        updateKeyStatement.close();
      }
      catch (GeneralSecurityException|InvalidInput e)
      {
        e.printStackTrace();
        // The cursor is closed here because the close after the loop is skipped when the exception
        // is thrown.
        selectMobileKeys.close();
        throw new LdeUncheckedException("Unable to update the database");
      }
    } while (selectMobileKeys.moveToNext());
    selectMobileKeys.close();
    
    // The rebuild adds a primary key on (mobile_keyset_id, mobile_key_type). If two rows share
    // both values after renaming, the INSERT violates that key and execSQL throws.
    database.execSQL("BEGIN TRANSACTION;");
    
    database.execSQL("CREATE TEMPORARY TABLE mobile_keys_backup(mobile_keyset_id, mobile_key_type, mobile_key_value);");
    database.execSQL("INSERT INTO mobile_keys_backup SELECT mobile_keyset_id, mobile_key_type, mobile_key_value FROM mobile_keys;");
    database.execSQL("DROP TABLE mobile_keys;");
    database.execSQL("CREATE TABLE mobile_keys (mobile_keyset_id TEXT, mobile_key_type TEXT NOT NULL, mobile_key_value BLOB NOT NULL, PRIMARY KEY (mobile_keyset_id,mobile_key_type)); ");
    database.execSQL("INSERT INTO mobile_keys SELECT mobile_keyset_id, mobile_key_type, mobile_key_value FROM mobile_keys_backup;");
    database.execSQL("DROP TABLE mobile_keys_backup;");
    database.execSQL("COMMIT;");
  }
  
  /**
   * Walks card_profiles_list from the cursor's current row. Each card is re-keyed to its token
   * reference, its old profile is decrypted and converted to JSON content, and the row is written
   * back with its storage-encrypted profile, wallet data and version.
   */
  private void updateCardProfiles(SQLiteDatabase database, Cursor cursor)
  {
    do
    {
      try
      {
        String cardId = cursor.getString(cursor.getColumnIndex("card_id"));
        
        String newId = (String)tokenReferences.get(cardId);
        
        // The row's id is replaced before the data update, which is why the later UPDATE matches
        // on newId rather than cardId.
        database.execSQL("UPDATE card_profiles_list SET card_id = ? WHERE card_id = ?;", new Object[] { newId, cardId });
        
        // card_data comes from the cursor, so it is the value read before any update in this loop.
        byte[] profile = DatabaseKeyCipher.decrypt(cursor.getBlob(cursor.getColumnIndex("card_data")), upgradeCrypto.getAndroidIdKey());
        
        Envelope oldDigitizedCard = Envelope.deserialize(profile);
        
        DatabaseUpgradeCrypto cryptoRequestHandler = upgradeHelper.getDatabaseUpgradeCrypto();
        // The deserialized Envelope is adapted to DigitizedCard, so DigitizedCardJson can produce
        // the new stored form and getVersion can supply the version.
        DigitizedCard defaultDigitizedCard = new EnvelopeDigitizedCard(oldDigitizedCard, cryptoRequestHandler);
        
        profileVersion = defaultDigitizedCard.getVersion();
        DigitizedCardJson digitizedCardJson = new DigitizedCardJson();
        byte[] digitizedcard = digitizedCardJson.getContent(defaultDigitizedCard);
        
        DstDekEncryptedData encryptedCardProfile = upgradeCrypto.encryptForStorage(digitizedcard);
        
        StringBuilder stringBuilder1 = new StringBuilder();
        stringBuilder1.append("encryptedCardProfile with Mac Hex: ").append(
          ByteArray.of(encryptedCardProfile.getEncryptedData()).toHexString());
        
        // The wallet data records the zero-based cursor position, e.g. the second card row is
        // stored with index 1.
        RowPosition position = new RowPosition(cursor.getPosition());
        new ObjectSerializer<>(SerializedCardData.class);
        String walletData = ObjectSerializer.serialize(new SerializedCardData(position.index));
        StringBuilder stringBuilder2 = new StringBuilder();
        stringBuilder2.append("Storing Card Profile Version: ").append(profileVersion.toString());
        String updateCardListSql = "UPDATE card_profiles_list SET card_data = ? , wallet_data = ?  , profile_version = ? WHERE  card_id = ? ;";
        
        SQLiteStatement updateCardStatement = database.compileStatement(updateCardListSql);
        updateCardStatement.bindBlob(1, encryptedCardProfile.getEncryptedData());
        // getBytes uses the platform's default charset to turn the serialized wallet data into the
        // blob.
        updateCardStatement.bindBlob(2, walletData.getBytes());
        updateCardStatement.bindString(3, profileVersion.toString());
        updateCardStatement.bindString(4, newId);
        updateCardStatement.executeUpdateDelete();
        updateCardStatement.clearBindings();
        updateCardStatement.close();
      }
      catch (GeneralSecurityException|InvalidInput e)
      {
        e.printStackTrace();
        // The cursor is closed before rethrowing because the close after the loop is skipped on
        // this path.
        cursor.close();
        throw new LdeUncheckedException("Unable to update the database");
      }
    } while (cursor.moveToNext());
    cursor.close();
  }
}
