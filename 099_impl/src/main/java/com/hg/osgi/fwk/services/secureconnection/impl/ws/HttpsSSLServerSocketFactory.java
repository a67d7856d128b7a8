/*
 * Serves TLS server sockets built from a keystore file and publishes itself as an OSGi
 * SSLServerSocketFactory service. The constructor only checks and stores the keystore path,
 * password and type. The real JDK factory is built on first use: every cipher-suite or socket call
 * first tries to load the keystore, and while that fails those calls return null. registerService
 * and unregisterService use the stored registration to avoid publishing twice.
 * resetSSLSocketFactory drops the built factory so the next call reloads the keystore.
 */
package com.hg.osgi.fwk.services.secureconnection.impl.ws;

import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class responsibility is to generate the SSL ServerSocket factory, registered as an OSGi service.
 */
public class HttpsSSLServerSocketFactory extends SSLServerSocketFactory {

    private Logger logger = LoggerFactory.getLogger(HttpsSSLServerSocketFactory.class);

    /** SSL type. */
    private static final String SSL_TYPE = "TLSv1.2";

    /**
     * Stays null until a keystore load succeeds. If the file is missing or loading throws, it
     * stays null and the next public call tries again.
     */
    private SSLServerSocketFactory socketFactory = null;
    private BundleContext bundleContext = null;
    private ServiceRegistration sslSocketService;

    /** Path to keystore. */
    private String keyStorePath;

    /** Keystore password. */
    private String keyStorePass;

    /** Keystore type. */
    private String keyStoreType;

    public HttpsSSLServerSocketFactory(BundleContext bundleContext, String keyStorePath, String keyStorePassword, String keyStoreType) {

        // Null and empty strings are both rejected for the three keystore settings, but
        // bundleContext is not checked here.
        if (Strings.isNullOrEmpty(keyStorePath) || Strings.isNullOrEmpty(keyStorePassword) || Strings.isNullOrEmpty(keyStoreType)) {
            logger.error("Invalid parameters to create HttpsSSLServerSocketFactory");
            throw new InvalidParameterException("Invalid parameters to create HttpsSSLServerSocketFactory");
        }

        this.bundleContext = bundleContext;
        this.keyStorePath = keyStorePath;
        this.keyStorePass = keyStorePassword;
        this.keyStoreType = keyStoreType;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Building first means cipher-suite queries made before any socket is created still
        // reflect the keystore. The result is null while no factory could be built.
        initializeSSLSocketFactory();
        String[] cipherSuites = null;
        if (socketFactory != null)
            cipherSuites = socketFactory.getDefaultCipherSuites();

        return cipherSuites;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        initializeSSLSocketFactory();
        String[] cipherSuites = null;
        if (socketFactory != null)
            cipherSuites = socketFactory.getSupportedCipherSuites();

        return cipherSuites;
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // A backlog of 0 asks ServerSocket for its default queue length, and a null address binds
        // to all local interfaces.
        return createServerSocket(port, 0, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return createServerSocket(port, backlog, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
        initializeSSLSocketFactory();
        ServerSocket serverSocket = null;
        // If the keystore cannot be loaded, callers receive null instead of an exception.
        if (socketFactory != null)
            serverSocket = socketFactory.createServerSocket(port, backlog, ifAddress);

        return serverSocket;
    }

    /**
     * Register this service.
     */
    public void registerService() {

        // The stored registration blocks a second registration. The property lets consumers filter
        // for this particular factory.
        if (sslSocketService == null) {

            Dictionary<String, String> properties = new Hashtable<>(1);
            properties.put("httpsadmin.sslfactory", "1");
            sslSocketService = bundleContext.registerService(SSLServerSocketFactory.class.getName(), this, properties);
        }
    }

    /**
     * Unregister this service.
     */
    public void unregisterService() {

        if (sslSocketService != null) {
            sslSocketService.unregister();
            // Clearing the field after unregistering lets registerService publish the service
            // again later.
            sslSocketService = null;
        }
    }

    /**
     * Initialize the SSL server socket factory from the keystore, if not done yet and the keystore exists.
     */
    private void initializeSSLSocketFactory() {

        // A missing keystore file is skipped silently, with no log. Both the file check and the
        // load run again on every public call until one succeeds.
        if (socketFactory == null && Files.exists(Paths.get(keyStorePath))) {
            FileInputStream keyFile = null;
            try {

                keyFile = new FileInputStream(keyStorePath);

                KeyStore keyStore = KeyStore.getInstance(keyStoreType);

                // The same password unlocks both the keystore and its private keys. A key
                // protected by a different password makes init throw UnrecoverableKeyException.
                char[] pwdCharArray = keyStorePass.toCharArray();
                keyStore.load(keyFile, pwdCharArray);

                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(keyStore, pwdCharArray);

                KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

                SSLContext sslContext = SSLContext.getInstance(SSL_TYPE);
                // Passing null trust managers makes the context use the platform default trust
                // managers. Only this server's key material comes from the keystore.
                sslContext.init(keyManagers, null, new SecureRandom());
                socketFactory = sslContext.getServerSocketFactory();

            } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | CertificateException | IOException |
                    KeyManagementException e) {
                // The error is logged and not rethrown, so socketFactory stays null and callers
                // see null results.
                logger.error("Error while trying to activate the SSLServerSocketFactory service", e);
            } finally {
                // The stream is closed whether or not loading succeeded. A failed close is only
                // logged.
                if (keyFile != null)
                    try {
                        keyFile.close();
                    } catch (IOException e) {
                        logger.error("Error while trying to activate the SSLServerSocketFactory service", e);
                    }
            }
        }
    }

    /**
     * Reset the SSL Socket Factory private field to null to force a regeneration of a new SSL Socket Factory.
     * (Since the constructor does not initialize the field, and the initializeSSLSocketFactory method does not force to regenerate
     * the socket factory).
     */
    public void resetSSLSocketFactory() {
        // The next cipher-suite or socket call builds a new factory from the keystore file as it
        // is at that time.
        socketFactory = null;
    }
}
