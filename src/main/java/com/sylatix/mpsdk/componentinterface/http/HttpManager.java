package com.sylatix.mpsdk.componentinterface.http;

import java.util.HashMap;

/**
 * Sends the SDK's HTTP requests to the remote management server. The wallet application gives one.
 */
public interface HttpManager {

    /**
     * @param data              the request body, or null for none
     * @param requestProperties the request headers
     */
    HttpResponse execute(HttpMethod httpMethod, String url, String data, HashMap<String, String> requestProperties)
            throws HttpException;
}
