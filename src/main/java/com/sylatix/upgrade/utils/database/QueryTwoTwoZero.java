/*
 * Holds SQL strings, built from DatabaseInfo names, for moving stored data to the layout these
 * constants describe. There are drop statements for the old card profile, environment, SUK and
 * transaction tables, CREATE statements for their replacements and a wallet data table, and
 * ?-placeholder INSERT, SELECT and UPDATE statements to fill and read them. Placeholders follow
 * each INSERT's own column list, not the CREATE order; INSERT_WALLET_DATA, for example, binds card
 * id last. The credentials table is keyed on card id plus ATC, so a plain INSERT of a repeated
 * pair fails. UPDATE_MOBILE_KEYS rewrites every mobile_keys row whose type matches.
 */
package com.sylatix.upgrade.utils.database;

/**
 * This file contains SQLite queries commonly needed for version 2.2.0 mobile
 * payment applications behaviour.
 */
public class QueryTwoTwoZero {

    /*
     * Creation queries
     */

    public static final String CREATE_TABLE_CARD_PROFILES = "CREATE TABLE " +
            DatabaseInfo.TABLE_CARD_PROFILES_LIST + " (" +
            DatabaseInfo.COL_CARD_ID + " TEXT PRIMARY KEY NOT NULL, " +
            DatabaseInfo.COL_PROFILE_STATE + " INTEGER NOT NULL, " +
            DatabaseInfo.COL_PROFILE_DATA_TWO_ZERO + " BLOB NOT NULL, " +
            DatabaseInfo.COL_PROFILE_DATA_VERSION_NEW + " TEXT NOT NULL, " +
            DatabaseInfo.COL_CHECKSUM + " BLOB); ";

    /*
     * Insertion queries
     */

    public static final String INSERT_PROFILE_DATA = "INSERT INTO " + DatabaseInfo.TABLE_CARD_PROFILES_LIST +
            " ( " + DatabaseInfo.COL_CARD_ID + " , " + DatabaseInfo.COL_PROFILE_DATA_TWO_ZERO + " , " +  DatabaseInfo.COL_PROFILE_STATE +
            " , " + DatabaseInfo.COL_PROFILE_DATA_VERSION_NEW + " , " + DatabaseInfo.COL_CHECKSUM + " ) " +
            " VALUES (?,?,?,?,?);";

    /**
     * Drops the old card_profiles_list, not the card_profiles_lists table created above. Reading
     * old rows with SELECT_CARD_PROFILES_LIST_OLD only works before this runs.
     */
    public static final String DROP_TABLE_CARD_PROFILES_LIST = "DROP TABLE IF EXISTS " + DatabaseInfo.TABLE_CARD_PROFILES_LIST_OLD;
    /**
     * IF EXISTS makes the drop a no-op when the table is already gone, so repeating it does not
     * fail.
     */
    public static final String DROP_TABLE_ENVIRONMENT_CONTAINER = "DROP TABLE IF EXISTS " + DatabaseInfo.TABLE_ENVIRONMENT_CONT;

    /**
     * Plain CREATE TABLE without IF NOT EXISTS, so running it a second time on the same database
     * fails. Both columns accept null.
     */
    public static final String CREATE_TABLE_ENVIRONMENT_CONTAINER_NEW = "CREATE TABLE " +
            DatabaseInfo.TABLE_ENVIRONMENT_CONTAINER_NEW + " (" +
            DatabaseInfo.COL_URL + " BLOB, " +
            DatabaseInfo.COL_CHECKSUM + " BLOB); ";

    /**
     * Binds the URL first and the checksum second.
     */
    public static final String INSERT_ENVIRONMENT_DATA_NEW = "INSERT INTO " + DatabaseInfo.TABLE_ENVIRONMENT_CONTAINER_NEW +
            " ( " + DatabaseInfo.COL_URL + " , " + DatabaseInfo.COL_CHECKSUM + " ) " +
            " VALUES (?,?);";

    /**
     * Removes the old suk_list table; transaction_credentials_list, created next, is a separate
     * table.
     */
    public static final String DROP_TABLE_TRANSACTION_CREDENTIALS = "DROP TABLE IF EXISTS " + DatabaseInfo.TABLE_SUK_LIST;

    /*
     * Creation queries
     */

    public static final String CREATE_TABLE_TRANSACTION_CREDENTIALS_LIST = "CREATE TABLE " + DatabaseInfo.TABLE_TRANSACTION_CREDENTIALS_LIST + " (" +
            DatabaseInfo.COL_CARD_ID + " TEXT NOT NULL, " +
            DatabaseInfo.COL_CREDENTIAL_ID + " TEXT NOT NULL, " +
            DatabaseInfo.COL_CREDENTIAL_STATUS + " INTEGER NOT NULL, " +
            DatabaseInfo.COL_ATC + " INTEGER, " +
            DatabaseInfo.COL_TRANSACTION_TIMESTAMP + " TEXT NOT NULL, " +
            DatabaseInfo.COL_CREDENTIAL + " BLOB NOT NULL, " +
            DatabaseInfo.COL_CREDENTIAL_DATA_VERSION + " TEXT, " +
            DatabaseInfo.COL_CHECKSUM + " BLOB, " +
            "PRIMARY KEY (" + DatabaseInfo.COL_CARD_ID + "," + DatabaseInfo.COL_ATC + ")" +
            "); ";

    /**
     * Removes the old card_transaction_list; the new log table below has a different name.
     */
    public static final String DROP_TABLE_TRANSACTION_LOGS = "DROP TABLE IF EXISTS " + DatabaseInfo.TABLE_CARD_TRANSACTIONS_LIST;

    /**
     * INSERT_TRANSACTION_LOGS leaves out the AUTOINCREMENT log id, so SQLite assigns it on each
     * insert.
     */
    public static final String CREATE_TABLE_TRANSACTIONS = "CREATE TABLE " +
            DatabaseInfo.TABLE_CARD_TRANSACTION_LOGS + " (" +
            DatabaseInfo.COL_TRANSACTION_LOG_ID_TWO_ZERO + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            DatabaseInfo.COL_TRANSACTION_TIMESTAMP + " INTEGER NOT NULL, " +
            DatabaseInfo.COL_TRANSACTION_ID + " TEXT, " +
            DatabaseInfo.COL_CARD_ID + " TEXT NOT NULL, " +
            DatabaseInfo.COL_LOG_VERSION + " TEXT NOT NULL, " +
            DatabaseInfo.COL_CHECKSUM + " BLOB, " +
            DatabaseInfo.COL_TRANSACTION + " BLOB NOT NULL " +
            ");";

    /*
     * Insertion queries
     */

    public static final String INSERT_TRANSACTION_CREDENTIALS = "INSERT INTO " + DatabaseInfo.TABLE_TRANSACTION_CREDENTIALS_LIST +
            " ( " + DatabaseInfo.COL_CARD_ID + " , " + DatabaseInfo.COL_CREDENTIAL_ID + " , " +  DatabaseInfo.COL_CREDENTIAL_STATUS +
            " , " + DatabaseInfo.COL_ATC + " , " + DatabaseInfo.COL_TRANSACTION_TIMESTAMP + " , " + DatabaseInfo.COL_CREDENTIAL +
            " , " + DatabaseInfo.COL_CREDENTIAL_DATA_VERSION + " , " + DatabaseInfo.COL_CHECKSUM + " ) " +
            " VALUES (?,?,?,?,?,?,?,?);";

    /**
     * Binds card id, transaction id, transaction data, timestamp, log version and checksum in that
     * order, which differs from the column order in CREATE_TABLE_TRANSACTIONS.
     */
    public static final String INSERT_TRANSACTION_LOGS = "INSERT INTO " + DatabaseInfo.TABLE_CARD_TRANSACTION_LOGS +
            " ( " + DatabaseInfo.COL_CARD_ID + " , " + DatabaseInfo.COL_TRANSACTION_ID + " , " +  DatabaseInfo.COL_TRANSACTION +
            " , " + DatabaseInfo.COL_TRANSACTION_TIMESTAMP + " , " + DatabaseInfo.COL_LOG_VERSION + " , " + DatabaseInfo.COL_CHECKSUM +
            " ) " + " VALUES (?,?,?,?,?,?);";

    /*
     * Creation queries
     */

    public static final String CREATE_TABLE_WALLET_DATA_CONTAINER = "CREATE TABLE " +
            DatabaseInfo.TABLE_WALLET_DATA_CONTAINER + " (" +
            DatabaseInfo.COL_CARD_ID + " TEXT PRIMARY KEY NOT NULL, " +
            DatabaseInfo.COL_WALLET_DATA_VERSION + " TEXT NOT NULL, " +
            DatabaseInfo.COL_WALLET_DATA + " BLOB NOT NULL, " +
            DatabaseInfo.COL_CHECKSUM + " BLOB); ";

    /*
     * Insertion queries
     */

    public static final String INSERT_WALLET_DATA = "INSERT INTO " + DatabaseInfo.TABLE_WALLET_DATA_CONTAINER +
            " ( " + DatabaseInfo.COL_WALLET_DATA + " , " + DatabaseInfo.COL_WALLET_DATA_VERSION + " , " + DatabaseInfo.COL_CHECKSUM +
            " , " + DatabaseInfo.COL_CARD_ID + " ) " + " VALUES (?,?,?,?);";

    /*
     * Select queries
     */

    public static final String SELECT_PROFILE_DATA_VERSION = "SELECT " +
            DatabaseInfo.COL_PROFILE_DATA_VERSION_NEW + " FROM " + DatabaseInfo.TABLE_CARD_PROFILES_LIST + " WHERE "
            + DatabaseInfo.COL_CARD_ID + " = ?";

    /*
     * Update queries
     */

    public static final String UPDATE_MOBILE_KEYS = "UPDATE " + DatabaseInfo.TABLE_MOBILE_KEYS + " SET "
            + DatabaseInfo.COL_MOBILE_KEY_VALUE + " = ?, " + DatabaseInfo.COL_CHECKSUM + " = ? " +
            "WHERE " + DatabaseInfo.COL_MOBILE_KEY_TYPE + " = ? " + " ;";

    /**
     * Uses the literal name, equal to TABLE_CARD_PROFILES_LIST_OLD, and has no WHERE, so it
     * returns every column of every old profile row.
     */
    public static final String SELECT_CARD_PROFILES_LIST_OLD = "SELECT * FROM card_profiles_list";

}
