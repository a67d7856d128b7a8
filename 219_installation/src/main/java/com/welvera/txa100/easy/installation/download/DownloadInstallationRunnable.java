/*
 * Extends ProductWorker with a downloadInstallation operation beside its Runnable run method.
 */
package com.welvera.txa100.easy.installation.download;

import com.welvera.txa100.easy.installation.ProductWorker;

public interface DownloadInstallationRunnable extends ProductWorker {

    void downloadInstallation();
}
