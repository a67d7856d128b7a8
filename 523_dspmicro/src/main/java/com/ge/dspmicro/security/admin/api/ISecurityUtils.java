package com.ge.dspmicro.security.admin.api;

/**
 * Security helpers shared by the parts: binding configurations to bundles and keeping
 * configuration properties (such as passwords) encrypted in the configuration admin.
 */
public interface ISecurityUtils {

    /** Binds the configuration of the given PID to the bundle at the given location. */
    void bindConfigurationToBundle(String pid, String bundleLocation);

    /**
     * The plain value of a property that {@link #encryptConfigProperty} encrypted in the
     * configuration of the given PID; null when the property is absent or not encrypted.
     */
    char[] getDecryptedConfigProperty(String pid, String key);

    /**
     * Replaces the plain value of the property in the configuration of the given PID by its
     * encrypted form; a value already encrypted, empty or absent is left as it is.
     */
    void encryptConfigProperty(String pid, String key);
}
