/*
 * Uses OSGi configuration admin for three jobs: binding a configuration to a bundle location,
 * encrypting and decrypting single string properties in place with AES-GCM, and building a TLS
 * server context from the configured default keystore. Every configuration lookup goes through
 * configuration, which needs a registered ConfigurationAdmin service. secretKey makes the AES key
 * on first use and stores it raw in the bundle's data file, so encryptConfigProperty and
 * getDecryptedConfigProperty depend on that same file; replacing or deleting it leaves earlier
 * encrypted values undecryptable.
 */
package com.ge.dspmicro.security.admin.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Dictionary;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

/**
 * The security admin's service: binds configurations to bundles, keeps configuration properties
 * encrypted (AES, with a key kept in the bundle's data area) and makes server SSL contexts from
 * the default keystore of its {@link SecurityAdminConfig}.
 */
public class SecurityUtilsImpl implements ISecurityUtils, ISSLContextFactoryService {

    /** Marks a property value that encryptConfigProperty encrypted. */
    static final String ENCRYPTED_PREFIX = "{aes}";
    private static final String KEY_FILE = "config.key";
    /**
     * GCM nonce size in bytes; each stored value begins with this many nonce bytes.
     */
    private static final int IV_LENGTH = 12;

    private final BundleContext context;
    private final SecurityAdminConfig cfg;
    /**
     * Cached after the first secretKey call and guarded by that method's lock.
     */
    private SecretKey key;

    public SecurityUtilsImpl(BundleContext context, SecurityAdminConfig cfg) {
        this.context = context;
        this.cfg = cfg;
    }

    /** @return the security admin's settings */
    public SecurityAdminConfig getCfg() {
        return cfg;
    }

    @Override
    public void bindConfigurationToBundle(String pid, String bundleLocation) {
        try {
            Configuration conf = configuration(pid);
            // Writes only when the location differs, so rebinding to the same bundle changes
            // nothing.
            if (!bundleLocation.equals(conf.getBundleLocation())) {
                conf.setBundleLocation(bundleLocation);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot bind configuration " + pid, e);
        }
    }

    @Override
    public char[] getDecryptedConfigProperty(String pid, String propertyKey) {
        try {
            Dictionary<String, Object> props = configuration(pid).getProperties();
            Object value = props == null ? null : props.get(propertyKey);
            // An absent value, a non-string value and an unprefixed (plain) value all give null
            // rather than an error.
            if (!(value instanceof String) || !((String) value).startsWith(ENCRYPTED_PREFIX)) {
                return null;
            }
            byte[] data = Base64.getDecoder().decode(((String) value).substring(ENCRYPTED_PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first IV_LENGTH bytes are the nonce and the rest is ciphertext plus the 128-bit
            // tag; a wrong key or altered text fails the tag check and surfaces as
            // IllegalStateException.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
            Arrays.fill(plain, (byte) 0);
            // The decoded CharBuffer's backing array can be longer than the text, so only the
            // first limit chars are copied out.
            return Arrays.copyOf(chars.array(), chars.limit());
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot decrypt " + propertyKey + " of " + pid, e);
        }
    }

    @Override
    public void encryptConfigProperty(String pid, String propertyKey) {
        try {
            Configuration conf = configuration(pid);
            Dictionary<String, Object> props = conf.getProperties();
            Object value = props == null ? null : props.get(propertyKey);
            // Skipping values that already carry the prefix keeps a second call from encrypting
            // the stored ciphertext again; empty and non-string values stay as they are.
            if (!(value instanceof String) || ((String) value).isEmpty()
                    || ((String) value).startsWith(ENCRYPTED_PREFIX)) {
                return;
            }
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random nonce on every call means the same plaintext encrypts to different
            // text each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(((String) value).getBytes(StandardCharsets.UTF_8));
            // The layout is nonce then ciphertext: a 5-byte value gives 21 bytes from doFinal (5
            // plus a 16-byte tag), 33 bytes in all, stored as "{aes}" followed by 44 Base64
            // characters.
            byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            props.put(propertyKey, ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(data));
            // update stores the changed dictionary through configuration admin.
            conf.update(props);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt " + propertyKey + " of " + pid, e);
        }
    }

    @Override
    public SSLContext createServerSSLContext() {
        try {
            KeyStore keyStore = KeyStore.getInstance(cfg.getDefaultKeystoreType());
            try (InputStream in = new FileInputStream(cfg.getDefaultKeystorePath())) {
                keyStore.load(in, cfg.getDefaultKeystorePassword());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, cfg.getDefaultKeyStoreAliasPassword());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Only key managers are set; passing null trust managers and a null random source
            // makes JSSE use its defaults.
            sslContext.init(kmf.getKeyManagers(), null, null);
            return sslContext;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot make an SSL context from " + cfg.getDefaultKeystorePath(), e);
        }
    }

    private Configuration configuration(String pid) throws IOException {
        ServiceReference<ConfigurationAdmin> ref = context.getServiceReference(ConfigurationAdmin.class);
        if (ref == null) {
            throw new IOException("No configuration admin");
        }
        // getConfiguration with a null location creates the configuration if it does not yet exist
        // and leaves its location to be set later.
        return context.getService(ref).getConfiguration(pid, null);
    }

    /** The encryption key, made at first use and kept in the bundle's data area. */
    private synchronized SecretKey secretKey() throws IOException, GeneralSecurityException {
        if (key == null) {
            File file = context.getDataFile(KEY_FILE);
            // An existing file is read as the raw key bytes; otherwise a new 128-bit key is
            // generated and written to the file.
            if (file.exists()) {
                key = new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
            } else {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                key = generator.generateKey();
                Files.write(file.toPath(), key.getEncoded());
            }
        }
        return key;
    }
}
