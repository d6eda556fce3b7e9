/*
 * Opens a plain HTTP connection to the URL, applies WebConnection's shared request settings, and
 * stores it in the inherited httpUrlConnection that WebConnection.execute later sends on.
 */
package com.sylatix.mpsdk.httpmanager;

import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class HttpConnection extends WebConnection {
    /**
     * Constructor
     *
     * @param url               url
     * @param requestMethod     request method
     * @param timeout           ssl ci timeout
     * @param allowedHostNames  list of allowed host names
     * @throws HttpException thrown when HTTP error occurs
     */
    public HttpConnection(final URL url,
                          final HttpMethod requestMethod,
                          final int timeout,
                          final List<String> allowedHostNames,
                          final HashMap<String, String> requestProperties) throws HttpException {
        super(url, requestMethod, timeout, allowedHostNames, requestProperties);
        // This runs after super(...) because configureCommonHttpAttributes reads the method,
        // timeout and request properties that the superclass constructor stores.
        httpUrlConnection = setupHttpURLConnection(url);
    }

    @Override
    HttpURLConnection setupHttpURLConnection(URL url) {
        HttpURLConnection httpUrlConnection = null;
        try {
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            // Sets the request method, Accept header and both timeouts; for POST it also enables
            // output and sets Content-Type from the request properties.
            httpUrlConnection = configureCommonHttpAttributes(httpUrlConnection);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return httpUrlConnection;
    }
}
