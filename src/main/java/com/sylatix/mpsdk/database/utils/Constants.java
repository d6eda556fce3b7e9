/*
 * Text labels naming the six database tables, plus the messages for a detected tamper event,
 * shared as public constants.
 */
package com.sylatix.mpsdk.database.utils;

public class Constants {

    public static final String TAMPER_CARD_PROFILE_TABLE = "Card profile table";
    public static final String TAMPER_TRANSACTION_CREDENTIAL_TABLE = "Transaction credential table";
    public static final String TAMPER_MOBILE_KEYS_TABLE = "Mobile keys table";
    public static final String TAMPER_TRANSACTION_LOGS_TABLE = "Transaction logs table";
    public static final String TAMPER_WALLET_DATA_TABLE = "Wallet data table";
    public static final String TAMPER_ENVIRONMENT_TABLE = "Environment data table";
    public static final String TAMPER_MESSAGE = "Tamper detected";
    /**
     * Kept apart from the message below, so a report can tell a check that could not run from one
     * that ran and found a mismatch.
     */
    public static final String TAMPER_STATE_REASON_CHECKSUM_CALCULATION_FAILED = "Failed to invoke data integrity check on the database";
    public static final String TAMPER_STATE_REASON_CHECKSUM_COMPARISON_FAILED = "Data integrity check failed on database";

}
