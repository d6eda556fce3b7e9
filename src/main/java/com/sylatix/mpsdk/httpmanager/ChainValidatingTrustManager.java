package com.sylatix.mpsdk.httpmanager;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that treats the expected server certificate chain differently.
 * Handles following scenarios:
 * <ol>
 * <li>All certificates in the chain are correctly ordered;</li>
 * <li>Root certificate is not in the end of the chain;</li>
 * <li>Root certificate is in the middle of the chain.</li>
 * </ol>
 *
 */
public final class ChainValidatingTrustManager implements X509TrustManager {

    private final X509TrustManager defaultTrustManager;
    private final KeyStore trustStore;

    /**
     * Instantiate a certificate chain tailor made trust manager.
     *
     * @param trustStore - keystore containing the root CA that issued the expected
     *                   certificates
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    public ChainValidatingTrustManager(final KeyStore trustStore) throws NoSuchAlgorithmException, KeyStoreException {
        this.trustStore = trustStore;

        // The factory is initialised with only the given keystore, so the default check trusts
        // only the roots held there. It does not fall back to the platform store.
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
        trustManagerFactory.init(this.trustStore);

        // Only the first trust manager is used, and it is cast directly to X509TrustManager.
        this.defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
    }

    public final void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        // we are not checking client certificate.
    }

    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Tries standard validation first. Only if that fails does it rebuild the chain in issuer
     * order and validate that against the same keystore.
     */
    public final void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        CertificateException defaultTrustException;
        try {
            defaultTrustManager.checkServerTrusted(chain, authType);
            return;
        } catch (CertificateException exception) {
            exception.printStackTrace();
            // Kept so that any failure in the reordering path surfaces as this original exception.
            defaultTrustException = exception;
        }

        try {
            List<X509Certificate> certificateChain = Arrays.asList(chain);

            final X509Certificate[] orderedCertificateChain = new X509Certificate[chain.length];

            // The ordered array is filled from the end backwards. The chain top goes in the last
            // slot, and each certificate it issued goes one slot earlier. Example: [leaf, root,
            // intermediate] becomes [leaf, intermediate, root].
            int caCertificatePosition = chain.length - 1;

            // searching for the top of the chain: a certificate whose issuer is absent or itself
            X509Certificate currentCertificate = null;
            // The top is the first certificate whose issuer matches no subject in the chain, or
            // matches itself. If none qualifies, currentCertificate stays null and the walk below
            // fails into the catch.
            for (final X509Certificate certificate : certificateChain) {
                X509Certificate possibleClientCertificate = certificate;

                X509Certificate possibleCACertificate = null;

                for (final X509Certificate c : certificateChain) {
                    if (c.getSubjectDN().equals(possibleClientCertificate.getIssuerDN())) {
                        possibleCACertificate = c;
                        break;
                    }
                }

                if (possibleCACertificate == null || possibleCACertificate.equals(possibleClientCertificate)) {
                    currentCertificate = possibleClientCertificate;
                    break;
                }
            }

            orderedCertificateChain[caCertificatePosition] = currentCertificate;

            while (true) {
                X509Certificate newCertificate = null;

                Principal issuer = currentCertificate.getSubjectDN();

                // search for a certificate issued by the current certificate
                for (final X509Certificate c : certificateChain) {
                    // Excluding the current certificate stops a self-signed root from being picked
                    // as its own child.
                    if (c.getIssuerDN().equals(issuer) && !c.equals(currentCertificate)) {
                        newCertificate = c;
                        break;
                    }
                }

                // The walk stops when nothing was issued by the current certificate or the first
                // slot is filled. Any slots not reached stay null.
                if (newCertificate == null || caCertificatePosition <= 0) {
                    break;
                }

                currentCertificate = newCertificate;

                caCertificatePosition--;
                orderedCertificateChain[caCertificatePosition] = currentCertificate;
            }

            CertPathValidator validator = CertPathValidator.getInstance("PKIX");

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");

            // creating cert path to be validated
            CertPath certPath = certificateFactory.generateCertPath(Arrays.asList(orderedCertificateChain));

            // The keystore entries become the trust anchors. Revocation is off, so validation
            // needs no CRL or OCSP access.
            PKIXParameters params = new PKIXParameters(trustStore);

            params.setRevocationEnabled(false);

            validator.validate(certPath, params);

        } catch (Exception ignored) {
            ignored.printStackTrace();
            throw defaultTrustException;
        }
    }
}
