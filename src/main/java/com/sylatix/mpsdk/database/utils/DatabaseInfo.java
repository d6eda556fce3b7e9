package com.sylatix.mpsdk.database.utils;

/**
 * Class used for information about the database tables.
 */
public final class DatabaseInfo {

    // database name
    public static final String DATABASE_NAME = "MCBP.db";
    // database version
    public static final int DATABASE_VERSION = 0x00030000;
    // global wallet data key to extract it from database
    public static final String WALLET_DATA_ID = "WALLET_DATA_ID";


    /**
     * Column names shared by the tables.
     */
    public static final String COL_CARD_ID = "card_id";
    /**
     * Both names are reused in several tables; renaming either changes it in all of them, and data
     * stored under the old name would no longer be found.
     */
    public static final String COL_CHECKSUM = "checksum";

    /**
     * Database table for environment data
     */
    public static final String TABLE_ENVIRONMENT_CONTAINER = "environment_data_container";

    /**
     * ENVIRONMENT BASED DATA TABLE COLUMN
     */
    public static final String COL_REMOTE_URL = "remote_url";

    /**
     * Database table for wallet data.
     */
    public static final String TABLE_WALLET_DATA_CONTAINER = "wallet_data_container";
    /**
     * WALLET BASED DATA TABLE COLUMN
     */
    public static final String COL_WALLET_DATA = "wallet_data";
    /**
     * Version of the wallet data value, stored next to COL_WALLET_DATA.
     */
    public static final String COL_WALLET_DATA_VERSION = "wallet_data_version";


    /**
     * Database table for CARD data
     */
    public static final String TABLE_CARD_PROFILES_LIST = "card_profiles_lists";

    /**
     * CARD BASED DATA TABLE COLUMN
     */
    public static final String COL_PROFILE_DATA = "profile_data";
    public static final String COL_CARD_STATE = "card_state";
    /**
     * Each table has its own version column name (profile_data_version, credential_data_version,
     * log_version, wallet_data_version); they are not interchangeable.
     */
    public static final String COL_PROFILE_DATA_VERSION = "profile_data_version";


    /**
     * Mobile keys table
     */
    public static final String TABLE_MOBILE_KEYS = "mobile_keys";

    /**
     * MOBILE KEYS COLUMN
     */
    public static final String COL_MOBILE_KEY_SET_ID = "mobile_keyset_id";
    public static final String COL_MOBILE_KEY_VALUE = "mobile_key_value";
    public static final String COL_MOBILE_KEY_TYPE = "mobile_key_type";


    /**
     * Transaction Credentials table.
     */
    public static final String TABLE_TRANSACTION_CREDENTIALS_LIST = "transaction_credentials_list";

    /**
     * Transaction credential table columns
     */
    public static final String COL_CREDENTIAL_ID = "credential_id";
    public static final String COL_CREDENTIAL = "credential";
    public static final String COL_CREDENTIAL_STATUS = "credential_status";
    public static final String COL_ATC = "atc";
    public static final String COL_TIME_STAMP = "time_stamp";
    public static final String COL_CREDENTIAL_DATA_VERSION = "credential_data_version";


    /**
     * Transaction log table name.
     */
    public static final String TABLE_CARD_TRANSACTION_LOGS = "transaction_logs";

    /**
     * Transaction log table column
     */
    public static final String COL_TRANSACTION_LOG_ID = "transaction_log_id";
    public static final String COL_TRANSACTION_ID = "transaction_id";
    public static final String COL_TRANSACTION_DATA = "transaction_data";
    /**
     * The log table keeps a log ID and a transaction ID as separate columns.
     */
    public static final String COL_LOG_VERSION = "log_version";

}
