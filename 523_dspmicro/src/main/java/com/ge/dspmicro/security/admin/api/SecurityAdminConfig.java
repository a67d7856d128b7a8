package com.ge.dspmicro.security.admin.api;

/**
 * The security admin's settings: the default keystore (path, type, password) and the key entry
 * in it (alias, password) that the signing and SSL services use.
 */
public class SecurityAdminConfig {

    private final String defaultKeystorePath;
    private final String defaultKeystoreType;
    /**
     * Password arrays are kept as given and returned by the getters without copying, so clearing
     * them from outside clears this configuration too.
     */
    private final char[] defaultKeystorePassword;
    private final String defaultKeyStoreAlias;
    private final char[] defaultKeyStoreAliasPassword;

    public SecurityAdminConfig(String keystorePath, String keystoreType, char[] keystorePassword, String alias,
            char[] aliasPassword) {
        this.defaultKeystorePath = keystorePath;
        this.defaultKeystoreType = keystoreType;
        this.defaultKeystorePassword = keystorePassword;
        this.defaultKeyStoreAlias = alias;
        this.defaultKeyStoreAliasPassword = aliasPassword;
    }

    public String getDefaultKeystorePath() {
        return defaultKeystorePath;
    }

    public String getDefaultKeystoreType() {
        return defaultKeystoreType;
    }

    public char[] getDefaultKeystorePassword() {
        return defaultKeystorePassword;
    }

    public String getDefaultKeyStoreAlias() {
        return defaultKeyStoreAlias;
    }

    public char[] getDefaultKeyStoreAliasPassword() {
        return defaultKeyStoreAliasPassword;
    }
}
