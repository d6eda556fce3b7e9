/*
 * Holds the SQL text for a local store of six tables: wallet data, environment data, card
 * profiles, transaction credentials, transaction logs and mobile keys. The CREATE statements must
 * run before any other statement, because each of the others names one of these tables. The other
 * statements use positional ? parameters, which the caller binds in the order the columns appear
 * in that statement's text, not in the CREATE order. Every INSERT, UPDATE and rollover statement
 * writes a new checksum together with the data it changes.
 */
package com.sylatix.mpsdk.database.utils;

/**
 * <p>Class containing all the queries in string format</p>
 */
public final class Query {

    // ############## Create Table Queries ##############
    public static final String CREATE_TABLE_WALLET_DATA_CONTAINER = "CREATE TABLE wallet_data_container (card_id TEXT PRIMARY KEY NOT NULL, wallet_data_version TEXT NOT NULL, wallet_data BLOB NOT NULL, checksum BLOB); ";

    /**
     * The table has no key, and the environment update, rollover and select statements have no
     * WHERE clause, so they act on every row present.
     */
    public static final String CREATE_TABLE_ENVIRONMENT_CONTAINER = "CREATE TABLE environment_data_container (remote_url BLOB, checksum BLOB); ";

    /**
     * card_id is the primary key, so each card has one profile row and a second insert for the
     * same card_id fails.
     */
    public static final String CREATE_TABLE_CARD_PROFILES = "CREATE TABLE card_profiles_lists (card_id TEXT PRIMARY KEY NOT NULL, card_state INTEGER NOT NULL, profile_data BLOB NOT NULL, profile_data_version TEXT NOT NULL, checksum BLOB); ";

    /**
     * Rows are keyed by the pair (card_id, atc), so two credentials of one card cannot share an
     * atc. credential_id is not part of the key, yet several statements below find rows by card_id
     * and credential_id.
     */
    public static final String CREATE_TABLE_TRANSACTION_CREDENTIALS_LIST = "CREATE TABLE transaction_credentials_list (card_id TEXT NOT NULL, credential_id TEXT NOT NULL, credential_status INTEGER NOT NULL, atc INTEGER, time_stamp TEXT NOT NULL, credential BLOB NOT NULL, credential_data_version TEXT, checksum BLOB, PRIMARY KEY (card_id,atc)); ";

    /**
     * The database assigns transaction_log_id on insert, which is why INSERT_TRANSACTION_LOGS
     * leaves it out. time_stamp is INTEGER here, unlike the TEXT time_stamp of the credentials
     * table, and the ordered log-id selects sort on it.
     */
    public static final String CREATE_TABLE_TRANSACTIONS = "CREATE TABLE transaction_logs (transaction_log_id INTEGER PRIMARY KEY AUTOINCREMENT, time_stamp INTEGER NOT NULL, transaction_id TEXT, card_id TEXT NOT NULL, log_version TEXT NOT NULL, checksum BLOB, transaction_data BLOB NOT NULL );";

    /**
     * The key (mobile_keyset_id, mobile_key_type) allows one value per key type within a keyset.
     */
    public static final String CREATE_TABLE_MOBILE_KEY = "CREATE TABLE mobile_keys (mobile_keyset_id TEXT, mobile_key_type TEXT NOT NULL, mobile_key_value BLOB NOT NULL, checksum BLOB, PRIMARY KEY (mobile_keyset_id,mobile_key_type)); ";

    // ############## Insert Table Queries ##############
    public static final String INSERT_PROFILE_DATA = "INSERT INTO card_profiles_lists ( card_id , profile_data , card_state , profile_data_version , checksum )  VALUES (?,?,?,?,?);";

    public static final String INSERT_ENVIRONMENT_DATA = "INSERT INTO environment_data_container ( remote_url , checksum )  VALUES (?,?);";

    /**
     * Binds value and checksum before the two key columns, which is the same four-value order as
     * UPDATE_MOBILE_KEYS.
     */
    public static final String INSERT_MOBILE_KEYS = "INSERT INTO mobile_keys ( mobile_key_value , checksum , mobile_keyset_id , mobile_key_type )  VALUES (?,?,?,?);";

    /**
     * Takes eight parameters in the order shown. This order differs from the CREATE column order,
     * which puts time_stamp before credential.
     */
    public static final String INSERT_TRANSACTION_CREDENTIALS = "INSERT INTO transaction_credentials_list ( card_id , credential_id , credential_status , atc , time_stamp , credential , credential_data_version , checksum )  VALUES (?,?,?,?,?,?,?,?);";

    /**
     * Takes six parameters; the log id is not among them because the database generates it.
     */
    public static final String INSERT_TRANSACTION_LOGS = "INSERT INTO transaction_logs ( card_id , transaction_id , transaction_data , time_stamp , log_version , checksum )  VALUES (?,?,?,?,?,?);";

    /**
     * card_id is bound last, the same order as UPDATE_WALLET_DATA.
     */
    public static final String INSERT_WALLET_DATA = "INSERT INTO wallet_data_container ( wallet_data , wallet_data_version , checksum , card_id )  VALUES (?,?,?,?);";

    // ############## Update Table Queries ##############
    public static final String UPDATE_PROFILE_DATA = "UPDATE card_profiles_lists SET profile_data = ?  , checksum = ? WHERE  card_id = ? ;";

    /**
     * Binds data, version, checksum, then card_id.
     */
    public static final String UPDATE_PROFILE_DATA_AND_VERSION = "UPDATE card_profiles_lists SET profile_data = ? , profile_data_version = ? , checksum = ? WHERE  card_id = ? ";

    public static final String UPDATE_PROFILE_STATE = "UPDATE card_profiles_lists SET card_state = ?  , checksum = ?  WHERE card_id = ? ";

    public static final String UPDATE_ENVIRONMENT_DATA = "UPDATE environment_data_container SET remote_url = ?  , checksum = ? ;";

    public static final String UPDATE_MOBILE_KEYS = "UPDATE mobile_keys SET mobile_key_value = ?  , checksum = ? WHERE mobile_keyset_id = ? AND mobile_key_type = ?  ;";

    /**
     * Matches by card and atc and changes only status, checksum and time stamp; the credential
     * body stays as it is, and ROLLOVER_TRANSACTION_CREDENTIALS replaces it.
     */
    public static final String UPDATE_TRANSACTION_CREDENTIALS = "UPDATE transaction_credentials_list SET credential_status = ? , checksum = ?  , time_stamp = ?  WHERE  card_id = ? AND atc = ? ";

    /**
     * Matches on transaction_log_id alone, with no card_id condition.
     */
    public static final String UPDATE_TRANSACTION_LOGS = "UPDATE transaction_logs SET transaction_data = ?, transaction_id = ?, time_stamp =?, checksum =?  WHERE transaction_log_id = ? ;";

    public static final String UPDATE_WALLET_DATA = "UPDATE wallet_data_container SET wallet_data = ?, wallet_data_version = ?, checksum = ? WHERE  card_id = ? ;";

    // ############## Select Table Queries ##############
    public static final String SELECT_TABLE_CARD_PROFILES = "SELECT * FROM card_profiles_lists WHERE card_id = ?";

    /**
     * Looks a credential up by atc, while the next statement looks it up by credential_id.
     */
    public static final String SELECT_TABLE_TRANSACTION_CREDENTIALS = "SELECT * FROM transaction_credentials_list WHERE card_id = ? AND atc = ? ";

    public static final String SELECT_TABLE_TRANSACTION_CREDENTIALS_FOR_ID = "SELECT * FROM transaction_credentials_list WHERE card_id = ? AND credential_id = ? ";

    public static final String SELECT_TABLE_TRANSACTION_LOGS = "SELECT * FROM transaction_logs WHERE transaction_log_id = ?";

    public static final String SELECT_TABLE_MOBILE_KEYS = "SELECT * FROM mobile_keys WHERE mobile_keyset_id = ? AND mobile_key_type = ? ";

    /**
     * Has no filter and returns every wallet row.
     */
    public static final String SELECT_TABLE_WALLET_DATA_CONTAINER_LIST = "SELECT * FROM wallet_data_container";

    public static final String SELECT_TABLE_CARD_PROFILES_LIST = "SELECT * FROM card_profiles_lists";
    public static final String SELECT_TABLE_TRANSACTION_CREDENTIALS_LIST = "SELECT * FROM transaction_credentials_list";
    public static final String SELECT_TABLE_MOBILE_KEYS_LIST = "SELECT * FROM mobile_keys";
    public static final String SELECT_TABLE_TRANSACTION_LOGS_LIST = "SELECT * FROM transaction_logs";
    public static final String SELECT_TABLE_ENVIRONMENT_DATA_LIST = "SELECT * FROM environment_data_container";

    public static final String SELECT_ENVIRONMENT_DATA = "SELECT * FROM environment_data_container";

    /**
     * Returns only the key bytes for one keyset and key type.
     */
    public static final String SELECT_MOBILE_KEYS_VALUE = "SELECT mobile_key_value FROM mobile_keys WHERE mobile_keyset_id = ? AND mobile_key_type = ?";

    public static final String SELECT_MOBILE_KEYS_SET_ID = "SELECT mobile_keyset_id FROM mobile_keys";

    public static final String SELECT_MOBILE_KEY_TYPE = "SELECT mobile_key_type FROM mobile_keys WHERE mobile_keyset_id = ?";

    public static final String SELECT_TRANSACTION_CREDENTIALS = "SELECT credential FROM transaction_credentials_list WHERE card_id = ? AND credential_id = ?";

    public static final String SELECT_CREDENTIAL_ID = "SELECT credential_id FROM transaction_credentials_list WHERE card_id = ?";

    /**
     * credential_status is an INTEGER column, so the status is bound as a number.
     */
    public static final String SELECT_CREDENTIAL_ID_BY_STATUS = "SELECT credential_id FROM transaction_credentials_list WHERE card_id = ? AND credential_status = ?";

    public static final String SELECT_CREDENTIAL_STATUS = "SELECT credential_status FROM transaction_credentials_list WHERE card_id = ? AND credential_id = ?";

    public static final String SELECT_CREDENTIAL_TIMESTAMP = "SELECT time_stamp FROM transaction_credentials_list WHERE card_id = ? AND credential_id = ?";

    /**
     * Needs both card_id and the log id, so a log id stored under a different card returns no row.
     */
    public static final String SELECT_TRANSACTION_LOGS = "SELECT transaction_data FROM transaction_logs WHERE card_id = ? AND transaction_log_id = ? ";

    /**
     * Lists a card's log ids with the highest time_stamp first; the ASC variant below gives the
     * reverse order, and the plain variant gives no guaranteed order.
     */
    public static final String SELECT_TRANSACTION_LOG_ID_DESC = "SELECT transaction_log_id FROM transaction_logs WHERE card_id = ?  ORDER BY time_stamp DESC";

    public static final String SELECT_TRANSACTION_LOG_ID = "SELECT transaction_log_id FROM transaction_logs WHERE card_id = ? ";

    public static final String SELECT_TRANSACTION_LOG_ID_ASC = "SELECT transaction_log_id FROM transaction_logs WHERE card_id = ?  ORDER BY time_stamp ASC";

    /**
     * Returns two columns, wallet_data first and then wallet_data_version.
     */
    public static final String SELECT_WALLET_DATA = "SELECT wallet_data,wallet_data_version FROM wallet_data_container WHERE card_id = ? ";

    // ############## Delete Table Queries ##############
    public static final String DELETE_CARD_PROFILE_LIST = "DELETE FROM card_profiles_lists WHERE card_id = ? ;";

    public static final String DELETE_MOBILE_KEYS = "DELETE FROM mobile_keys WHERE mobile_keyset_id = ? ;";

    /**
     * Removes every credential of one card, while the next statement removes a single credential
     * by card and credential_id.
     */
    public static final String DELETE_TRANSACTION_CREDENTIALS = "DELETE FROM transaction_credentials_list WHERE card_id = ? ;";

    public static final String DELETE_TRANSACTION_CREDENTIALS_BY_ID = "DELETE FROM transaction_credentials_list WHERE card_id = ?  AND credential_id = ? ;";

    /**
     * Has no WHERE clause and empties the whole credentials table.
     */
    public static final String DELETE_ALL_TRANSACTION_CREDENTIALS = "DELETE FROM transaction_credentials_list;";

    public static final String DELETE_TRANSACTION_LOGS = "DELETE FROM transaction_logs WHERE card_id = ? AND transaction_log_id = ? ;";

    /**
     * Removes every log row of the card bound to its single parameter.
     */
    public static final String DELETE_TRANSACTION_LOGS_BY_LOG_ID = "DELETE FROM transaction_logs WHERE card_id = ? ;";

    // ############## Rollover Queries ##############
    public static final String ROLLOVER_PROFILE_DATA = "UPDATE card_profiles_lists SET profile_data = ?, checksum = ?  WHERE  card_id = ? ;";

    /**
     * Sets the same columns as UPDATE_MOBILE_KEYS with the same parameter order.
     */
    public static final String ROLLOVER_MOBILE_KEYS = "UPDATE mobile_keys SET mobile_key_value = ?, checksum = ? WHERE mobile_keyset_id = ? AND mobile_key_type = ?  ;";

    /**
     * Replaces the credential bytes and checksum, and finds the row by credential_id rather than
     * by atc.
     */
    public static final String ROLLOVER_TRANSACTION_CREDENTIALS = "UPDATE transaction_credentials_list SET credential = ?, checksum = ?  WHERE  card_id = ? AND credential_id = ? ";

    public static final String ROLLOVER_WALLET_DATA_CONTAINER = "UPDATE wallet_data_container SET wallet_data = ?, checksum = ?  WHERE  card_id = ? ;";

    /**
     * Has no WHERE clause, so it rewrites remote_url in every environment row.
     */
    public static final String ROLLOVER_ENVIRONMENT_CONTAINER = "UPDATE environment_data_container SET remote_url = ?, checksum = ? ;";

    /**
     * Unlike UPDATE_TRANSACTION_LOGS, this also requires card_id to match.
     */
    public static final String ROLLOVER_TRANSACTION_LOGS = "UPDATE transaction_logs SET transaction_data = ?, checksum = ?  WHERE  card_id = ? AND transaction_log_id = ?; ";
}
