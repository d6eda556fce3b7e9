/*
 * Holds the SQLite table and column names that the upgrade queries share, plus integer database
 * version codes. Several tables have an old and a new name, such as card_profiles_list and
 * card_profiles_lists, which differ only by a trailing s. The old names feed the DROP statements
 * in QueryTwoTwoZero and the new ones feed its CREATE and INSERT statements. Column constants such
 * as card id, checksum and timestamp are reused across tables.
 */
package com.sylatix.upgrade.utils.database;

/**
 * This class contains database table names and column field names
 */
public final class DatabaseInfo {

    /* Database version */

    // Old versions
    public static final int DATABASE_VERSION_ONE_ZERO_FOUR_G = 2;
    /**
     * Sits one above the preceding code, and both are below every packed version code that
     * follows.
     */
    public static final int DATABASE_VERSION_ONE_ZERO_FOUR_G_WITH_ANDROID_ID = 3;

    /**
     * Packed as major*65536 + minor*256 + low byte, so this evaluates to 65541 and the next one to
     * 65542.
     */
    public static final int DATABASE_VERSION_ONE_ZERO_FIVE_OR_SIX = 256*256+5;         // 1005
    public static final int DATABASE_VERSION_ONE_ZERO_SIX_ANDROID_M = 256*256+5+1;    // 1006
    /**
     * 1*65536 + 1*256 gives 65792. The codes from here on keep rising in declaration order, so a
     * plain int comparison orders them.
     */
    public static final int DATABASE_VERSION_ONE_ONE_ZERO = 1*256*256+1*256;           // 1100
    /**
     * The 0x20 adds 32 in the low byte, giving 65824, which lies between 65792 and 66048.
     */
    public static final int DATABASE_VERSION_ONE_ONE_TWO = 1*256*256+1*256+0x20;       // 1120
    public static final int DATABASE_VERSION_ONE_TWO_ZERO = 1*256*256+2*256;           // 1200
    public static final int DATABASE_VERSION_ONE_THREE_ZERO = 1*256*256+3*256;         // 1300
    public static final int DATABASE_VERSION_ONE_FOUR_ZERO = 1*256*256+4*256;          // 1400

    /**
     * 2*65536 gives 131072, which is above every 1.x code as long as the minor part stays below
     * 256.
     */
    public static final int DATABASE_VERSION_TWO_ZERO_ZERO = 2*256*256+0*256;          // 2000
    public static final int DATABASE_VERSION_TWO_ONE_ZERO = 2*256*256+1*256;           // 2100
    public static final int DATABASE_VERSION_TWO_TWO_ZERO = 2*256*256+2*256;           // 2200
    public static final int DATABASE_VERSION_TWO_THREE_ZERO = 2*256*256+3*256;         // 2300

    /* Environment container table description */

    // Table
    public static final String TABLE_ENVIRONMENT_CONT = "environment_container";
    /**
     * Replaces TABLE_ENVIRONMENT_CONT; QueryTwoTwoZero gives it only a URL column and a checksum
     * column.
     */
    public static final String TABLE_ENVIRONMENT_CONTAINER_NEW = "environment_data_container";

    // Columns - CMS settings
    public static final String CMS_MPA_ID = "cms_mpa_id";
    public static final String CMS_PROVIDER_ID = "cms_provider_id";

    // Columns
    public static final String COL_URL = "remote_url";
    public static final String COL_MPA_FGP = "mpa_fgp";
    public static final String COL_LIFE_CYCLE = "alcd";
    public static final String COL_MNO = "mno";
    public static final String COL_LATITUDE = "latitude";
    public static final String COL_LONGITUDE = "longitude";

    /* Wallet Service Provider container table description */

    // Columns
    public static final String COL_WSP_NAME = "wsp_name";
    public static final String COL_WALLET_PIN_STATE = "wallet_pin_state";
    /**
     * Primary key of the new profile and wallet tables, half of the credentials table's composite
     * key, and a plain NOT NULL column in the transaction log table.
     */
    public static final String COL_CARD_ID = "card_id";

    /* Card profiles list table description */

    // Table
    public static final String TABLE_CARD_PROFILES_LIST_OLD = "card_profiles_list";

    // Columns
    public static final String COL_PROFILE_DATA = "card_data";
    public static final String COL_PROFILE_STATE = "card_state";
    public static final String COL_CARD_PIN_STATE = "card_pin_state";
    public static final String COL_WALLET_DATA = "wallet_data";

    public static final String COL_PROFILE_DATA_VERSION = "profile_version";

    /* SUK list table description */

    // Table
    public static final String TABLE_SUK_LIST = "suk_list";

    // Columns
    public static final String COL_SUK_ID = "suk_id";
    public static final String COL_SUK = "suk";
    public static final String COL_SUK_STATUS = "suk_status";

    /**
     * Together with the card id, forms the primary key of the credentials table.
     */
    public static final String COL_ATC = "atc";

    /* Card Transactions List table description */
    public static final String TABLE_CARD_TRANSACTIONS_LIST = "card_transaction_list";

    // Columns
    public static final String COL_TRANSACTION_LOG_ID = "trans_log_id";
    public static final String COL_TRANSACTION_ID = "transaction_id";
    public static final String COL_TRANSACTION = "transaction_data";
    /**
     * Declared TEXT in the credentials table but INTEGER in the transaction log table.
     */
    public static final String COL_TRANSACTION_TIMESTAMP = "time_stamp";

    /* Mobile Keys table description */
    public static final String TABLE_MOBILE_KEYS = "mobile_keys";

    // Columns
    public static final String COL_MOBILE_KEY_SET_ID = "mobile_keyset_id";
    public static final String COL_MOBILE_KEY_VALUE = "mobile_key_value";
    public static final String COL_MOBILE_KEY_TYPE = "mobile_key_type";
    /**
     * Added as a nullable BLOB to every table QueryTwoTwoZero creates, and rewritten together with
     * the key value by its mobile key update.
     */
    public static final String COL_CHECKSUM = "checksum";

    /* Wallet Datas Container table */
    public static final String TABLE_WALLET_DATA_CONTAINER = "wallet_data_container";

    public static final String COL_WALLET_DATA_VERSION = "wallet_data_version";

    /* Card Profiles data table */
    public static final String TABLE_CARD_PROFILES_LIST = "card_profiles_lists";

    // Columns
    public static final String COL_PROFILE_DATA_TWO_ZERO = "profile_data";
    /**
     * Version column of the new profile table; COL_PROFILE_DATA_VERSION is the old table's
     * counterpart.
     */
    public static final String COL_PROFILE_DATA_VERSION_NEW = "profile_data_version";

    /* Card Transaction Credentials table */
    public static final String TABLE_TRANSACTION_CREDENTIALS_LIST = "transaction_credentials_list";

    // Columns
    public static final String COL_CREDENTIAL_ID = "credential_id";
    public static final String COL_CREDENTIAL = "credential";
    public static final String COL_CREDENTIAL_STATUS = "credential_status";
    public static final String COL_CREDENTIAL_DATA_VERSION = "credential_data_version";

    /* Card Transactions table */
    public static final String TABLE_CARD_TRANSACTION_LOGS = "transaction_logs";

    // Columns
    public static final String COL_TRANSACTION_LOG_ID_TWO_ZERO = "transaction_log_id";
    public static final String COL_LOG_VERSION = "log_version";

}
