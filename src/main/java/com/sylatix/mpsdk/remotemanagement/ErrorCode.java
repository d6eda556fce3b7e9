/*
 * Holds the string error codes used with RemoteManagementException and appended to
 * GeneralSecurityException messages in this package. Callers see the string values, which are not
 * always the same as the constant names.
 */
package com.sylatix.mpsdk.remotemanagement;

/**
 * Error codes used with
 * {@link com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException}
 */
public class ErrorCode {
    public static final String COMMAND_CANCELED = "CANCELED";

    public static final String REGISTRATION_DATA_NOT_AVAILABLE = "REGISTRATION_DATA_NOT_AVAILABLE";

    public static final String MOBILE_KEYS_MISSING = "MOBILE_KEYS_MISSING";

    public static final String NETWORK_ERROR = "NETWORK_ERROR";

    public static final String INCORRECT_MOBILE_PIN = "INCORRECT_MOBILE_PIN";

    /**
     * The reported value is "SDK_CRYPTO_OPERATION_FAILED", not the constant's name.
     */
    public static final String SDK_CRYPTOGRAPHY_ERROR = "SDK_CRYPTO_OPERATION_FAILED";
    public static final String SDK_HTTP_ERROR = "SDK_COMMUNICATION_ERROR";
    public static final String SDK_INVALID_INPUTS = "SDK_INVALID_INPUTS";
    public static final String COUNTER_MISMATCH = "COUNTER_MISMATCH";

    public static final String MISSING_TRANSACTION_CREDENTIALS = "MISSING_TRANSACTION_CREDENTIALS";
}
