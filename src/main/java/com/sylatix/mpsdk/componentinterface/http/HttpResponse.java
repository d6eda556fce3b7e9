package com.sylatix.mpsdk.componentinterface.http;

/**
 * The response to an HTTP request.
 */
public interface HttpResponse {

    int getResponseCode();

    /**
     * @return the body, or null when there is none
     */
    byte[] getContent();

    /**
     * @return the seconds to wait before a retry, from the Retry-After header, or 0
     */
    int getRetryAfterValue();
}
