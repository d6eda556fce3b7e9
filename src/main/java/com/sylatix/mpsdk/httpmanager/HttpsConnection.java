package com.sylatix.mpsdk.httpmanager;

import android.support.annotation.NonNull;
import android.util.Log;

import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Creates Https connection
 */

public class HttpsConnection extends WebConnection {
    private static final String TLS_PROTOCOL = "TLS";

    private final String[] mTlsProtocol;
    private final byte[] mCertificate;

    /**
     * Constructor
     *
     * @param url              url
     * @param certificate      encoded certificate bytes
     * @param allowedHostNames list of hosts names to which client can communicate
     * @param requestMethod    request method
     * @param tlsProtocol      string array arrays containing allowed tlsProtocol
     * @param timeout          ssl ci timeout
     * @throws HttpException thrown when HTTP error occurs
     */
    public HttpsConnection(final URL url,
                           final HttpMethod requestMethod,
                           final int timeout,
                           final byte[] certificate,
                           final List<String> allowedHostNames,
                           final String[] tlsProtocol,
                           final HashMap<String, String> requestProperties) throws HttpException {

        super(url, requestMethod, timeout, allowedHostNames, requestProperties);
        // Both fields must be set before setupHttpURLConnection runs, because it reads them to
        // build the SSL context and socket factory.
        mCertificate = certificate;
        mTlsProtocol = tlsProtocol;
        httpUrlConnection = setupHttpURLConnection(url);
    }

    @Override
    HttpsURLConnection setupHttpURLConnection(final URL serverUrl) throws HttpException {
        try {
            SSLContext sslContext = initializePermissiveSslContext();
            HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) serverUrl.openConnection();

            // A null or empty protocol list keeps the context's own socket factory; otherwise that
            // factory is wrapped in CustomSSLSocketFactory with the listed protocols.
            if(mTlsProtocol!= null && mTlsProtocol.length != 0) {
                mLogger.d("HTTP_COMMUNICATION;TLS PROTOCOL CONFIGURED IN BUILD CONFIG : "+ Arrays.toString(mTlsProtocol));
                SSLSocketFactory tslOnlySocketFactory = new CustomSSLSocketFactory(sslContext.getSocketFactory(), mTlsProtocol);
                httpsUrlConnection.setSSLSocketFactory(tslOnlySocketFactory);
            }
            else{
                mLogger.d("HTTP_COMMUNICATION;NO PROTOCOL FOUND IN BUILD CONFIG");
                httpsUrlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            }

            // A null or empty host list ends setup with HttpException, since verifyHost could
            // never find a match. This HttpException is not in the catch below, so it reaches the
            // caller unchanged.
            if (mAllowedHostNames == null || mAllowedHostNames.size() == 0) {
                mLogger.d("HTTP_COMMUNICATION;ALLOWED HOSTNAME IS EMPTY.");
                throw new HttpException("NO HOST NAME FOUND");
            }

            // The peer certificate must name the requested hostname and an allowed host, through
            // verifyHost.
            httpsUrlConnection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return verifyHost(hostname, session);
                }
            });

            // Method, headers and timeouts are applied last. The cast is needed only because the
            // shared helper returns the base type.
            httpsUrlConnection = (HttpsURLConnection) configureCommonHttpAttributes(httpsUrlConnection);
            return httpsUrlConnection;

        } catch (NoSuchAlgorithmException | IOException | KeyManagementException e) {
            mLogger.d("HTTPS_COMMUNICATION; HTTP ERROR: " + Log.getStackTraceString(e));
            // The message is the exception message followed by the exception's own string form.
            throw new HttpException(e.getMessage() + e);
        }
    }

    /**
     * This method verifies the client name from the server certificate with client name received from the wallet
     * application.  If there is a match it returns true else false.
     *
     * @param requestedHost the hostname that the connection was opened to
     * @param sslSession Holds all the details about the received certificate
     * @return true if host verification is successful else returns false
     */
    private boolean verifyHost(String requestedHost, SSLSession sslSession){
        X509Certificate[] chain;
        try {
            // The cast expects the peer certificates to be X509Certificate. A peer that is not
            // verified is rejected.
            chain = (X509Certificate[]) sslSession.getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            mLogger.d("HTTP_COMMUNICATION;SSL PEER UNVERIFIED" + Log.getStackTraceString(e));
            return false;
        }

        String clientDN;
        mLogger.d("HTTP_COMMUNICATION; CHECKING CERTIFICATE CHAIN FOR VALIDITY");
        if (chain != null) {
            // Every certificate in the chain must be inside its validity period. One expired or
            // not-yet-valid entry rejects the host. A null chain skips to the failure at the end.
            for (X509Certificate cert : chain) {
                try {
                    mLogger.d("HTTP_COMMUNICATION; CHECKING CERTIFICATE " + cert.toString());
                    cert.checkValidity();
                } catch (CertificateExpiredException e) {
                    mLogger.d("HTTP_COMMUNICATION;CERTIFICATE EXPIRED : " + Log.getStackTraceString(e));
                    return false;

                } catch (CertificateNotYetValidException e) {
                    mLogger.d("HTTP_COMMUNICATION;CERTIFICATE NOT YET VALID : " + Log.getStackTraceString(e));
                    return false;
                }
            }

            // Only the first certificate's subject is used for the name match.
            clientDN = chain[0].getSubjectDN().getName();
            mLogger.d("HTTP_COMMUNICATION;CLIENT DN RECEIVED FROM SERVER CERTIFICATE: " + clientDN);

            // Example: "CN=api.example.com, O=Org" gives prefix 0 and a suffix at the comma, so
            // the slice is "CN=api.example.com". Without a comma the slice runs to the end of the
            // string.
            int prefix = clientDN.indexOf("CN=");
            if (prefix < 0) {
                mLogger.d("HTTP_COMMUNICATION; CN NOT FOUND IN THE clientDN");
                return false;
            }

            int suffix = clientDN.indexOf(',', prefix);
            String clientName;

            if (suffix == -1) {
                clientName = clientDN.substring(prefix);
            } else {
                clientName = clientDN.substring(prefix, suffix);
            }

            // Drops the three characters "CN=".
            String hostName = clientName.substring(3);

            for (String field : mAllowedHostNames) {
                mLogger.d("HTTP_COMMUNICATION; COMPARING RECEIVED HOSTNAME FROM SERVER CERTIFICATE : " + hostName + " WITH HOSTNAME ALLOWED FROM WALLET : " + field);
                // The match is exact and case-sensitive. Only the allowed entry is trimmed, not
                // the name taken from the certificate, which must also be the requested host.
                if (hostName.equals(field.trim()) && hostName.equalsIgnoreCase(requestedHost)) {
                    mLogger.d("HTTP_COMMUNICATION;HOSTNAME VERIFICATION SUCCESSFUL");
                    return true;
                }
            }
        }

        mLogger.d("HTTP_COMMUNICATION;HOSTNAME VERIFICATION FAILED");
        return false;
    }

    /**
     * This method creates an SSL context using Certificate received from Wallet application
     *
     * @return instance of valid SSLContext
     * @throws IOException              thrown when I/O error occurs
     * @throws NoSuchAlgorithmException thrown when requested algorithm is not present
     * @throws KeyManagementException   thrown in case of invalid input key store
     */
    @NonNull
    private SSLContext initializePermissiveSslContext() throws NoSuchAlgorithmException, KeyManagementException, IOException, HttpException {
        // This call is outside the try below, so NoSuchAlgorithmException from it goes to the
        // catch in setupHttpURLConnection.
        SSLContext sslContext = SSLContext.getInstance(TLS_PROTOCOL);

        try {
            KeyManager[] keyManagers = null;
            TrustManager[] customTrustManager = null;
            // Without certificate bytes, both arrays stay null and sslContext.init uses the
            // platform's default key and trust managers.
            if (isValidCertificate()) {

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream mInputStream = new ByteArrayInputStream(mCertificate);
                Certificate ca = cf.generateCertificate(mInputStream);
                mLogger.d("HTTP_COMMUNICATION;CERTIFICATE RECEIVED FROM WALLET : PRINTABLE CERTIFICATE OBJECT" + ca.toString());

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty in-memory KeyStore that holds only the
                // supplied certificate.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                TrustManager[] trustManager = new TrustManager[]{new ChainValidatingTrustManager(keyStore)};
                customTrustManager = trustManager;

                // Create a KeyManager using the KeyStore
                kmf.init(keyStore, null);
                keyManagers = kmf.getKeyManagers();
            } else {
                mLogger.d("HTTP_COMMUNICATION;NO CERTIFICATE RECEIVED FROM WALLET.");
            }

            // initialize SSLContext with KeyStore instance or
            // with null (then JVM defaults will be used)
            sslContext.init(keyManagers, customTrustManager, new SecureRandom());
            return sslContext;

        } catch (CertificateException e) {
            mLogger.d("HTTP_COMMUNICATION;INVALID INPUT CERTIFICATE" + Log.getStackTraceString(e));
            throw new HttpException("Error in Certificate");
        } catch (Exception e) {
            mLogger.d("HTTP_COMMUNICATION;SSL INITIALIZATION ERROR : " + Log.getStackTraceString(e));
            throw new HttpException("ERROR IN SSL CONTEXT PREPARATION" + e);
        }
    }

    /**
     * Null or zero-length bytes both mean that no certificate was supplied.
     */
    private boolean isValidCertificate() {
        return mCertificate != null && mCertificate.length > 0;
    }
}
