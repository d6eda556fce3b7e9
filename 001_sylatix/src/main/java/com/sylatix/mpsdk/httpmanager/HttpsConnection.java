/*
 * Opens an HTTPS connection whose TLS setup comes from an optional certificate and an optional
 * list of TLS protocol names. The constructor passes url, method, timeout, headers and body to the
 * base class, then stores the certificate and protocols before calling openHttpsConnection, which
 * reads them. A given certificate becomes the only entry of an in-memory key store behind a
 * ChainValidatingTrustManager; without one, the SSL context gets null managers and so platform
 * defaults. The hostname verifier accepts a peer only if every chain certificate is within its
 * validity dates and the first certificate's CN is both in hostNames and equal, ignoring case, to
 * the requested host.
 */
package com.sylatix.mpsdk.httpmanager;

import android.support.annotation.NonNull;
import android.util.Log;

import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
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
import javax.net.ssl.TrustManager;

/**
 * Http connection implementation: secure connection.
 *
 */
public final class HttpsConnection extends BaseHttpConnection {

    private final String[] tlsProtocols;
    private final byte[] certificate;

    /**
     * Implementing the connection to server using TLS.
     *
     * @param url           - URL to connect.
     * @param method        - Http method.
     * @param timeoutMillis - Connection timeout.
     * @param certificate   - server certificate.
     * @param headers       - headers.
     * @param body          - body.
     * @throws HttpException if the connection cannot be prepared.
     */
    public HttpsConnection(final URL url, final HttpMethod method, final int timeoutMillis, final byte[] certificate,
                           final List<String> headers, final String[] tlsProtocols, final HashMap<String, String> body)
            throws HttpException {
        super(url, method, timeoutMillis, headers, body);

        // These assignments must come before openHttpsConnection, because createSslContext and the
        // protocol check read both fields; run later, they would still be null at that point.
        this.certificate = certificate;
        this.tlsProtocols = tlsProtocols;
        httpConnection = openHttpsConnection(url);
    }

    /**
     * 1) Create ssl context
     * 2) Create a https url connection object using the URL
     * 3) set socket factory and hostname verification.
     * 4) configure the connection.
     *
     * @param url to connect to
     * @return configured connection
     */
    private HttpsURLConnection openHttpsConnection(final URL url) throws HttpException {
        try {
            SSLContext sc = createSslContext();

            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            // A non-empty protocol list wraps the context's factory in TlsSocketFactory with those
            // names; a null or empty list uses the context's factory unchanged.
            if (tlsProtocols != null && tlsProtocols.length != 0) {
                new StringBuilder("HTTP_COMMUNICATION;TLS PROTOCOL CONFIGURED IN BUILD CONFIG : ").append(Arrays.toString(tlsProtocols));
                connection.setSSLSocketFactory(new TlsSocketFactory(sc.getSocketFactory(), tlsProtocols));
            } else {
                connection.setSSLSocketFactory(sc.getSocketFactory());
            }

            // A null or empty hostNames list fails here with HttpException, since verifySession
            // could then never return true and every handshake would be rejected.
            if (null == hostNames || hostNames.size() == 0) {
                throw new HttpException("NO HOST NAME FOUND");
            }
            // Because of &&, certificateNamesHost runs only after verifySession has accepted the
            // session.
            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // The certificate CN must match hostNames and also name the requested host.
                    return verifySession(session) && certificateNamesHost(hostname, session);
                }
            });

            return (HttpsURLConnection) configureConnection(connection);

        } catch (NoSuchAlgorithmException | IOException | KeyManagementException e) {
            new StringBuilder("HTTPS_COMMUNICATION; HTTP ERROR: ").append(Log.getStackTraceString(e));

            // The HttpException message is the cause's getMessage() text directly followed by the
            // cause's toString().
            throw new HttpException(e.getMessage() + e);
        }
    }

    /**
     * Returns true only when each peer certificate passes checkValidity and the CN of the first
     * certificate exactly equals, case-sensitively, one trimmed entry of hostNames; an unverified
     * peer or a null array gives false.
     */
    final boolean verifySession(SSLSession session) {
        X509Certificate[] certificates = null;

        try {
            certificates = (X509Certificate[]) session.getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            new StringBuilder("HTTP_COMMUNICATION;SSL PEER UNVERIFIED").append(Log.getStackTraceString(e));
            return false;
        }

        if (certificates != null) {
            for (X509Certificate certificate : certificates) {
                try {
                    new StringBuilder("HTTP_COMMUNICATION; CHECKING CERTIFICATE ").append(certificate.toString());
                    // checkValidity uses the current time, so one expired or not-yet-valid
                    // certificate anywhere in the chain rejects the session.
                    certificate.checkValidity();
                } catch (CertificateExpiredException e) {
                    new StringBuilder("HTTP_COMMUNICATION;CERTIFICATE EXPIRED : ").append(Log.getStackTraceString(e));
                    return false;
                } catch (CertificateNotYetValidException e) {
                    new StringBuilder("HTTP_COMMUNICATION;CERTIFICATE NOT YET VALID : ").append(Log.getStackTraceString(e));
                    return false;
                }
            }

            // Example: subject "CN=api.example.com,O=Org" gives indexOfCN 0 and endIndex 18, so
            // strCN is "CN=api.example.com"; when CN is the last attribute there is no comma and
            // the substring runs to the end.
            int indexOfCN = certificates[0].getSubjectDN().getName().indexOf("CN=");
            if (indexOfCN < 0) {
                return false;
            } else {
                int endIndex = certificates[0].getSubjectDN().getName().indexOf(',', indexOfCN);
                String strCN;
                if( endIndex == -1 ){
                    strCN = certificates[0].getSubjectDN().getName().substring(indexOfCN);
                }
                else{
                    strCN = certificates[0].getSubjectDN().getName().substring(indexOfCN, endIndex);
                }
                // Drops the three-character "CN=" prefix, leaving "api.example.com" in the example
                // above.
                final String hostNameFromCertificate = strCN.substring(3);

                for (String hostName : hostNames) {

                    new StringBuilder("HTTP_COMMUNICATION; COMPARING RECEIVED HOSTNAME FROM SERVER CERTIFICATE : ")
                            .append(hostNameFromCertificate).append(" WITH HOSTNAME ALLOWED FROM WALLET : ").append(hostName);

                    // Only the allowed name is trimmed; the CN from the certificate is compared
                    // exactly as extracted.
                    if (hostNameFromCertificate.equals(hostName.trim())) {
                        return true;
                    }
                }
            }
        }
        // Reached when the certificate array is null or no allowed name matched.
        return false;
    }

    /**
     * Returns true only if the CN of the first peer certificate equals the requested hostname,
     * ignoring case.
     */
    private static boolean certificateNamesHost(String hostname, SSLSession session) {
        // Only the first peer certificate is read; a missing CN or a null hostname yields false.
        try {
            String subject = ((X509Certificate) session.getPeerCertificates()[0]).getSubjectDN().getName();
            int indexOfCN = subject.indexOf("CN=");
            if (indexOfCN < 0 || hostname == null) {
                return false;
            }
            int endIndex = subject.indexOf(',', indexOfCN);
            // Example: "CN=Api.Example.com,O=Org" yields "Api.Example.com", which matches hostname
            // "api.example.com" because equalsIgnoreCase is used.
            String cn = endIndex == -1 ? subject.substring(indexOfCN + 3) : subject.substring(indexOfCN + 3, endIndex);
            return cn.equalsIgnoreCase(hostname);
        } catch (SSLPeerUnverifiedException e) {
            return false;
        }
    }

    @NonNull
    private SSLContext createSslContext() throws NoSuchAlgorithmException, KeyManagementException, IOException, HttpException {

        TrustManager[] trustManagers = null;
        KeyManager[] keyManagers = null;

        // Created outside the try, so a NoSuchAlgorithmException here reaches openHttpsConnection
        // unchanged instead of becoming an HttpException in the catch blocks below.
        SSLContext sslContext = SSLContext.getInstance("TLS");

        try {
            // When false, both manager arrays stay null and sslContext.init falls back to the
            // installed default key and trust managers.
            boolean hasCA = certificate != null && certificate.length > 0;

            if (hasCA) {

                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                final Certificate caCertificate = cf.generateCertificate(new ByteArrayInputStream(certificate));
                new StringBuilder("HTTP_COMMUNICATION;CERTIFICATE RECEIVED FROM WALLET : PRINTABLE CERTIFICATE OBJECT").append(caCertificate.toString());
                KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) initialises an empty store; setCertificateEntry needs an
                // initialised store and throws KeyStoreException otherwise.
                keystore.load(null, null);
                keystore.setCertificateEntry("ca", caCertificate);

                TrustManager trustManager = new ChainValidatingTrustManager(keystore);

                trustManagers = new TrustManager[]{trustManager};

                // The store holds only a trusted certificate entry and no private key entry, so
                // these key managers have no client key to present.
                keyManagerFactory.init(keystore, null);
                keyManagers = keyManagerFactory.getKeyManagers();
            }

            sslContext.init(keyManagers, trustManagers, new SecureRandom());

            return sslContext;
        } catch (CertificateException e) {
            new StringBuilder("HTTP_COMMUNICATION;INVALID INPUT CERTIFICATE").append(Log.getStackTraceString(e));
            throw new HttpException("Error in Certificate");
        } catch (Exception exception) {
            new StringBuilder("HTTP_COMMUNICATION;SSL INITIALIZATION ERROR : ").append(Log.getStackTraceString(exception));
            throw new HttpException((new StringBuilder()).append("ERROR IN SSL CONTEXT PREPARATION").append(exception).toString());
        }
    }

    @Override
    final HttpURLConnection createConnection(final URL url) throws HttpException {
        // Each call builds a new SSL context and connection from the stored certificate and
        // protocols.
        return openHttpsConnection(url);
    }
}
