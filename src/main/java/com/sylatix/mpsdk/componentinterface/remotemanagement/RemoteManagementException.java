package com.sylatix.mpsdk.componentinterface.remotemanagement;

/**
 * Thrown when a remote management message or response cannot be handled.
 */
public class RemoteManagementException extends Exception {

    private final String mErrorCode;

    public RemoteManagementException(String message, String errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public RemoteManagementException(String message, String errorCode, Throwable cause) {
        super(message, cause);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
