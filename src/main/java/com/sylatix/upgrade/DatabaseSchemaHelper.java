package com.sylatix.upgrade;

/**
 * DatabaseSchemaHelper holds database tables definitions
 */
public class DatabaseSchemaHelper {

    /**
     * Database table tool to keep the Trusted environment data list : for environment_container
     */
    public static final String CREATE_TABLE_ENVIRONMENT = "CREATE TABLE environment_container ("
            + "cms_mpa_id TEXT UNIQUE, "
            + "cms_provider_id TEXT UNIQUE, "
            + "remote_url TEXT, "
            + "mpa_fgp BLOB, "
            + "alcd TEXT, "
            + "mno TEXT , "
            + "latitude DOUBLE , "
            + "longitude DOUBLE , "
            + "wsp_name TEXT , "
            + "wallet_pin_state INTEGER); ";

    /**
     * Database table tool to keep the card profiles data list : card_profiles_lists
     */
    public static final String CREATE_TABLE_CARD_PROFILES = "CREATE TABLE card_profiles_lists ("
            + "card_id TEXT PRIMARY KEY NOT NULL, " + "card_state INTEGER NOT NULL, " + "card_data BLOB NOT NULL, "
            + "card_pin_state INTEGER NOT NULL, "
            + "wallet_data BLOB NULL); ";

    /**
     * Database table tool to keep the single use Key data list : suk_list (SUk ID, SUk, time stamp, SUK status).
     */
    public static final String CREATE_TABLE_SUK = "CREATE TABLE suk_list ("
            + "card_id TEXT NOT NULL, " + "suk_id TEXT NOT NULL, " + "suk_status INTEGER NOT NULL, "
            + "atc INTEGER, " + "time_stamp TEXT NOT NULL, "
            + "suk BLOB NOT NULL, " + "PRIMARY KEY (card_id,atc)); ";


    /**
     * Database table tool to keep Card valid Transaction list : card_transaction_list.
     */
    public static final String CREATE_TABLE_TRANSACTIONS = "CREATE TABLE card_transaction_list ("
            + "trans_log_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "time_stamp INTEGER NOT NULL, "
            + "transaction_id TEXT NOT NULL, " + "card_id TEXT NOT NULL, " + "transaction_data BLOB NOT NULL );";

    /**
     * SQL query for dropping card transaction table.
     */
    public static final String DROP_TABLE_CARD_TRANSACTIONS_LIST = "DROP TABLE IF EXISTS card_transaction_list";

    /**
     * Holds one row per key type within a keyset. The composite primary key rejects a second row
     * with the same keyset id and type.
     */
    public static final String CREATE_TABLE_MOBILE_KEY = "CREATE TABLE mobile_keys ("
            + "mobile_keyset_id TEXT, " + "mobile_key_type TEXT NOT NULL, "
            + "mobile_key_value BLOB NOT NULL, " + "PRIMARY KEY (mobile_keyset_id,mobile_key_type)); ";

}
