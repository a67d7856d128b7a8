package com.ge.dspmicro.security.admin.api;

/**
 * Security helpers shared by the parts.
 */
public interface ISecurityUtils {

    /** Binds the configuration of the given PID to the bundle at the given location. */
    void bindConfigurationToBundle(String pid, String bundleLocation);
}
