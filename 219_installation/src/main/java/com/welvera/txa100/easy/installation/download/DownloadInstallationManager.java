/*
 * Declares a single no-argument method that starts the download installation process.
 */
package com.welvera.txa100.easy.installation.download;

public interface DownloadInstallationManager {
    void startDownloadInstallationProcess();
}
