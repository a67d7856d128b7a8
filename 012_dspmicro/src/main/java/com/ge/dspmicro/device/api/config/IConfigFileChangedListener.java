package com.ge.dspmicro.device.api.config;

/**
 * <code>IConfigFileChangedListener</code>
 * 
 * Interface for notifying when a configuration file changes. Should be implemented by any application that find config files useful, not just applications looking for configuration files from the cloud (From Predix Cloud or otherwise).
 * 
 * Types of changes:
 * <pre>
 *     ADDED
 *     REPLACED
 *     DELETED
 * </pre>
 * **Note**
 * Clients MUST copy file in the callback, it might be gone once the callback returns.
 * Clients should NOT consume a lot of time in the callback
 *
 */
public interface IConfigFileChangedListener 
{

    /**
     * A configuration file has been added/deleted/replaced.
     *
     * @param folderName The folder name.
     * @param fileName The file name.
     * @param changeType The change type.
     */
    public void configFileChanged(String folderName, String fileName, ConfigFileChangeType changeType);
}
