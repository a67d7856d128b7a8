package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

/**
 * Identifies a configuration by its name and version.
 */
public interface ConfigID15 {

    /**
     * Name part of the identifier; the version is read alongside it.
     */
    public String getName();

    public int getVersion();
}
