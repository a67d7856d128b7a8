package com.hg.osgi.fwk.services.secureconnection;

import java.util.Map;

/**
 * Service contract for the gateway HTTPS setup: enabling the service, installing or reading the
 * certificate, exporting the public key and redirecting HTTP to HTTPS.
 */
public interface HttpsAdmin {

    /**
     * @return true if the https service if enabled, false otherwise.
     */
    boolean isHttpsServiceEnabled();

    /**
     * Enables or disables the https service.
     * 
     * @param isEnabled
     *            true if enabled, false otherwise.
     */
    void setHttpsServiceState(boolean isEnabled);

    /**
     * Imports the password protected certificate (expected formats: X509 or pkcs12).
     * 
     * @param certificateData
     *            Byte array read from a certificate file store.
     * @param certificateProperties
     *            Properties of the certificate. Examples: Password, keystore password, alias... See more in
     *            SecureConnectionConstants.
     * @return The data of the installed certificate.
     */
    CertificateData importCertificate(byte[] certificateData,
            Map<String, String> certificateProperties);

    /**
     * @return the gateway public key, its format is in PEM.
     */
    String exportPublicKey();

    /**
     * @return the data of the installed certificate.
     */
    CertificateData getCertificateData();

    /**
     * This method returns true if the gateway http stream will be redirected to https.
     * 
     * @return true if the http stream is redirected to https, false otherwise.
     */
    boolean isHttpRedirected();

    /**
     * This method sets if the http stream has to be redirected to the https stream.
     * 
     * @param enabled
     *            true if enabled, false otherwise.
     */
    void redirectHttp(boolean enabled);

    /**
     * This method resets the https module.
     */
    void reset();
}
