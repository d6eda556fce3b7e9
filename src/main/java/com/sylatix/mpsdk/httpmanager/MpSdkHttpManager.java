package com.sylatix.mpsdk.httpmanager;

import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;

import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * MpSdkHttpManager class is implementation of HttpManager interface.
 *
 * @see com.sylatix.mpsdk.componentinterface.http.HttpManager
 */
public class MpSdkHttpManager implements HttpManager {
    private final List<String> mHostnames;
    private final byte[] mCertificate;
    private final String[] mTlsProtocol;
    /**
     * 30 seconds in milliseconds. It is used for both the connect timeout and the read timeout.
     */
    private int mTimeout = 30 * 1000;

    /**
     * Constructor.
     *
     * @param hostNames   list of hosts names to which client can communicate
     * @param certificate encoded certificate bytes
     * @param tlsProtocol string array arrays containing allowed tlsProtocol
     */
    public MpSdkHttpManager(
            final List<String> hostNames,
            final byte[] certificate,
            final String[] tlsProtocol) {
        mHostnames = hostNames;
        mCertificate = certificate;
        mTlsProtocol = tlsProtocol;
    }

    /**
     * Set an optional time-out for the connection.
     *
     * @param timeout timeout period
     * @return instance of current object
     */
    public MpSdkHttpManager withOptionalTimeout(int timeout) {
        // No range check is made. Zero means no timeout for HttpURLConnection, and a negative
        // value makes it throw IllegalArgumentException during setup.
        mTimeout = timeout;
        return this;
    }

    @Override
    public HttpResponse execute(final HttpMethod httpMethod, final String url, final String data, final HashMap<String, String> requestProperties)
            throws HttpException {

        try {
            URL urll = new URL(url);
            WebConnection webConnection;
            // The scheme is compared case-insensitively. Any scheme other than https goes to
            // HttpConnection.
            if (urll.getProtocol().equalsIgnoreCase("https")) {
                webConnection = new HttpsConnection(urll, httpMethod, mTimeout, mCertificate, mHostnames, mTlsProtocol, requestProperties);
            } else {
                webConnection = new HttpConnection(urll, httpMethod, mTimeout, mHostnames, requestProperties);
            }

            // Null data means no request body is written.
            if (data != null) {
                webConnection.withRequestData(data);
            }

            return webConnection.execute();

        } catch (HttpException ex) {
            // An HttpException from the connection goes on as it is, with its status code.
            throw ex;
        } catch (Exception ex) {
            // Every other failure is rewrapped with only its message.
            throw new HttpException(ex.getMessage());
        }
    }
}
