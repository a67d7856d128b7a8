package com.zalnoren.mbs.services.hdm.config;

/**
 * Identifies a home device configuration: its name and version.
 */
public interface ConfigurationID {

    String getName();

    /**
     * Together with the name, tells one version of a configuration from another.
     */
    int getVersion();
}
