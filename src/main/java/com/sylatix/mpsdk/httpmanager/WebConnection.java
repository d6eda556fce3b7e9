package com.sylatix.mpsdk.httpmanager;

import android.util.Log;

import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * Subclasses must assign httpUrlConnection in their constructor after super(), because execute()
 * uses it directly. Each instance serves one execute() call, since the connection is disconnected
 * at the end.
 */
public abstract class WebConnection {
    /**
     * Status code given to HttpException for SSLException, kept apart from the HTTP 408 used for
     * socket timeouts.
     */
    private final int SSL_ERROR_CODE = 1106;
    private final String RETRY_AFTER_HEADER = "Retry-After";
    final protected McbpLogger mLogger = McbpLoggerInstance.getInstance();
    protected HttpURLConnection httpUrlConnection;
    protected final HttpMethod mRequestMethod;
    protected final int mTimeout;
    protected URL mUrl;
    protected String mData;
    protected final List<String> mAllowedHostNames;
    protected HashMap<String, String> mRequestProperties;

    protected final String CONTENT_TYPE = "Content-Type";
    protected final String ACCEPT = "Accept";

    public WebConnection(
            URL url,
            HttpMethod requestMethod,
            int timeout,
            List<String> hostNames,
            HashMap<String, String> requestProperties) throws HttpException {

        mUrl = url;
        mRequestMethod = requestMethod;
        mTimeout = timeout;
        mAllowedHostNames = hostNames;
        mRequestProperties = requestProperties;
    }

    public WebConnection withRequestData(final String content) {
        mData = content;
        return this;
    }

    abstract HttpURLConnection setupHttpURLConnection(URL url) throws HttpException;

    /**
     * This method is used to establish connection with the server and fetch the response from the server.
     * On success it returns valid response code along with data and retry after value (if present)
     * in an instance of {@link HttpResponse}.
     *
     * @return {@link HttpResponse}
     * @throws HttpException On failure thrown HttpException
     */
    public HttpResponse execute() throws HttpException {
        byte[] content;
        InputStream inputStream = null;

        try {
            mLogger.d("HTTP_COMMUNICATION;----------HTTP START------------");
            mLogger.d("HTTP_COMMUNICATION; CONNECTING TO " + mUrl.toString());
            mLogger.d("HTTP_COMMUNICATION;HTTP REQUEST METHOD : " + httpUrlConnection.getRequestMethod());

            // The body is written before connect(). getOutputStream() needs doOutput, which is set
            // only for POST, so data sent with any other method fails with ProtocolException.
            // getBytes() uses the platform default charset.
            if (mData != null) {
                mLogger.d("HTTP_COMMUNICATION; SENDING DATA: LENGTH = " + mData.length());
                OutputStream outputStream = null;
                try {
                    outputStream = httpUrlConnection.getOutputStream();
                    outputStream.write(mData.getBytes());
                } finally {
                    safeCloseOutputStream(outputStream);
                }
            } else {
                mLogger.d("HTTP_COMMUNICATION; NOT SENDING ANY DATA OVER THE CONNECTION");
            }

            mLogger.d("HTTP_COMMUNICATION; CONNECTING....");
            httpUrlConnection.connect();

            int responseCode = httpUrlConnection.getResponseCode();
            mLogger.d("HTTP_COMMUNICATION;HTTP RESPONSE CODE : " + responseCode);

            // Retry-After is read for every response code. A value that is neither an integer nor
            // a parseable date throws HttpException carrying the response code.
            int retryAfterHeader = getRetryAfterValueHeader(httpUrlConnection);

            // Only 200 has its body read. Every other code, including other 2xx codes, returns
            // null content.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = httpUrlConnection.getInputStream();
                content = readAll(inputStream);
            } else {
                content = null;
            }

            return new HttpResponseImpl(responseCode, content,retryAfterHeader);
        } catch (SocketTimeoutException ex) {
            mLogger.d("HTTP_COMMUNICATION;HTTP SOCKET TIMEOUT : " + Log.getStackTraceString(ex));
            throw new HttpException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, ex.getMessage());
        } catch (SSLException ex) {
            mLogger.d("HTTP_COMMUNICATION;SSL ERROR : " + Log.getStackTraceString(ex));
            throw new HttpException(SSL_ERROR_CODE, ex.getMessage());
        } catch (HttpException ex) {
            throw ex;
        } catch (Exception ex) {
            mLogger.d("HTTP_COMMUNICATION;HTTP ERROR : " + Log.getStackTraceString(ex));
            throw new HttpException(ex.getMessage() + ex);

        } finally {
            // Runs on success and on failure, so the stream is closed and the connection released
            // every time.
            mLogger.d("HTTP_COMMUNICATION; DISCONNECTING....");
            safeCloseInputStream(inputStream);
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
            mLogger.d("HTTP_COMMUNICATION;----------HTTP END------------");
        }
    }

    /**
     * This method reads the Retry-After value present in the header and converts it to int type.
     * <p>
     * 1. If the value is an integer, it is returned as the number of seconds to wait.
     * <p>
     * 2. If the value is a date instead of an integer, the date is parsed and converted
     * to the number of seconds from now until that date.
     *
     * @param httpUrlConnection {@link HttpURLConnection}
     * @return int return retryAfter value
     * @throws IOException Throws IOException on failure
     */
    private int getRetryAfterValueHeader(final HttpURLConnection httpUrlConnection) throws IOException, HttpException {
        // A missing header yields 0.
        int secondsToWait = 0;
        if (httpUrlConnection.getHeaderFields() != null) {
            boolean flag = (httpUrlConnection.getHeaderFields()).containsKey(RETRY_AFTER_HEADER);
            mLogger.d("HTTP_COMMUNICATION;RETRY AFTER FIELD PRESENT IN HEADER: " + flag);
            if (flag) {
                List<String> list = (httpUrlConnection.getHeaderFields()).get(RETRY_AFTER_HEADER);
                try {
                    // Only the first header value is used.
                    secondsToWait = Integer.parseInt(list.get(0));
                    mLogger.d("HTTP_COMMUNICATION;RETRY AFTER VALUE : " + secondsToWait);
                } catch (NumberFormatException e) {
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                        Date d = format.parse(list.get(0));
                        long retryAfterInSeconds = d.getTime();
                        // Integer division truncates. A date 90500 ms ahead gives 90, and a date
                        // already past gives zero or a negative number.
                        secondsToWait = Long.valueOf((retryAfterInSeconds - System.currentTimeMillis()) / 1000).intValue();
                        mLogger.d("HTTP_COMMUNICATION;RETRY AFTER VALUE AFTER DATE CONVERSION: " + secondsToWait);
                    } catch (Exception e1) {
                        throw new HttpException(httpUrlConnection.getResponseCode(), Log.getStackTraceString(e1));
                    }

                }
            }
        }
        return secondsToWait;
    }

    /**
     * The method is responsible for reading data from input stream.
     *
     * @param is Input Stream
     * @return byte array
     * @throws IOException thrown for I/O error
     */
    private byte[] readAll(InputStream is) throws IOException {

        byte[] buffer = new byte[2048];
        int read;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        while ((read = is.read(buffer)) != -1) {
            // A full read writes the whole buffer; a partial read copies only the bytes read. A
            // 5000-byte body read as 2048, 2048 and 904 bytes yields 5000 bytes.
            if (read == buffer.length) {
                stream.write(buffer);
            } else {
                byte[] data_buff = new byte[read];
                System.arraycopy(buffer, 0, data_buff, 0, read);
                stream.write(data_buff);
            }
        }

        return stream.toByteArray();
    }

    /**
     * Method is used to setup common attributes of the HTTP connection
     *
     * @param httpUrlConnection HTTP connection object
     * @return instance of HTTP connection object
     * @throws ProtocolException thrown in case of protocol exception
     */
    protected HttpURLConnection configureCommonHttpAttributes(final HttpURLConnection httpUrlConnection) throws ProtocolException {

        // The method must be an HTTP verb known to HttpURLConnection, or ProtocolException is
        // thrown.
        httpUrlConnection.setRequestMethod(mRequestMethod.name());
        httpUrlConnection.setDoInput(true);

        if (mRequestMethod == HttpMethod.POST) {
            httpUrlConnection.setDoOutput(true);
            // A null request-properties map throws NullPointerException here. A missing key gives
            // a null header value.
            httpUrlConnection.setRequestProperty(CONTENT_TYPE, mRequestProperties.get(CONTENT_TYPE));
        }

        httpUrlConnection.setRequestProperty(ACCEPT, mRequestProperties.get(ACCEPT));
        // Both values are in milliseconds.
        httpUrlConnection.setConnectTimeout(mTimeout);
        httpUrlConnection.setReadTimeout(mTimeout);

        return httpUrlConnection;
    }

    /**
     * Private method to safely close output stream
     *
     * @param outputStream OutputStream which must be closed
     */
    private void safeCloseOutputStream(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                mLogger.e("HTTP_COMMUNICATION;CLOSING INPUT STREAM : " + e);
            }
        }
    }

    /**
     * Private method to safely close input stream
     *
     * @param inputStream InputStream which must be closed
     */
    private void safeCloseInputStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                mLogger.e("HTTP_COMMUNICATION;CLOSING OUTPUT STREAM : " + e);
            }
        }
    }

    /**
     * Defines response received in HTTP transaction.
     *
     * @see HttpResponse
     */
    private class HttpResponseImpl implements HttpResponse {
        /**
         * content is null for any response other than 200, and getContent returns the same array,
         * not a copy.
         */
        private int responseCode;
        private byte[] content;
        private int retryAfterValue;

        HttpResponseImpl(final int responseCode, final byte[] content, final int retryAfterValue) {
            this.responseCode = responseCode;
            this.content = content;
            this.retryAfterValue = retryAfterValue;
        }

        /**
         * @see HttpResponse
         */
        @Override
        public int getResponseCode() {
            return this.responseCode;
        }

        /**
         * @see HttpResponse
         */
        @Override
        public byte[] getContent() {
            return this.content;
        }

        /**
         * @see HttpResponse
         */
        @Override
        public int getRetryAfterValue() {
            return this.retryAfterValue;
        }
    }
}
