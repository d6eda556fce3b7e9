package com.sylatix.mpsdk.httpmanager;

import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;

/**
 * Http connection implementation: plain http connection.
 *
 */
public final class PlainHttpConnection extends BaseHttpConnection {


    /**
     * Instantiate plain http connection.
     *
     * @param url           - The URL.
     * @param method        - Http method.
     * @param timeoutMillis - Timeout for connection.
     * @param headers       - Headers.
     * @param body          - Body.
     */
    public PlainHttpConnection(final URL url, final HttpMethod method, final int timeoutMillis,
                               final List<String> headers, final HashMap<String, String> body) throws HttpException {
        super(url, method, timeoutMillis, headers, body);

        // The connection is created only after the base constructor has stored url, method,
        // timeout, headers and body.
        httpConnection = createConnection(url);
    }

    @Override
    final HttpURLConnection createConnection(final URL url) {
        HttpURLConnection connection = null;

        try {
            URLConnection urlConnection = url.openConnection();
            // Assumes an http or https URL, because the cast fails for other schemes.
            connection = (HttpURLConnection) urlConnection;
            connection = configureConnection(connection);
        } catch (IOException e) {
            // An IOException is only printed, so this returns null and httpConnection can be null.
            e.printStackTrace();
        }

        return connection;
    }
}
