package com.sylatix.mpsdk.componentinterface.http;

/**
 * Thrown when an HTTP request cannot be made or its response cannot be read.
 */
public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    /**
     * @param statusCode the HTTP status code, or another code that tells the failure
     */
    public HttpException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
