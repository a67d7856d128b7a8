package com.hg.osgi.fwk.utils.http;

import com.hg.osgi.fwk.utils.http.internal.DummyHostnameVerifier;
import com.hg.osgi.fwk.utils.http.internal.DummyTrustManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to disable the Http Certificate check.
 */
public class HttpsTrustManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpsTrustManager.class);

    /*
     * Hide implicit public constructor
     */
    private HttpsTrustManager() {
        // do nothing
    }

    /**
     * Disables the SSL certificate checking for new instances of {@link HttpsURLConnection}.
     */
    public static void disableHttpsCertificateCheck() {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] { new DummyTrustManager() };

        // Install the all-trusting trust manager
        SSLContext sc = null;
        // If no SSL context can be obtained the error is only logged and the defaults stay
        // unchanged.
        try {
            sc = SSLContext.getInstance("SSL");
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Error while trying to disable https certificate check.", e);
        }
        if (sc != null) {
            try {
                sc.init(null, trustAllCerts, new SecureRandom());
            } catch (KeyManagementException e) {
                LOGGER.error("Error while trying to disable https certificate check.", e);
            }
            // These defaults are JVM-wide, so they apply to every HttpsURLConnection created
            // afterwards, in any bundle; connections already created keep their settings.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            // Create all-trusting host name verifier
            HostnameVerifier allHostsValid = new DummyHostnameVerifier();
            // Install the all-trusting host verifier
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
        }
    }

}
