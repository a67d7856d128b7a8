/*
 * Starts the download-installation worker on the shared product executor and removes it again once
 * a run reports it has finished. startDownloadInstallationProcess queues the worker. The worker
 * posts the FINISHED event when a run ends without being halted. This component is registered for
 * that topic, and doHandleEvent frees the worker's key so a later start is not refused as a
 * duplicate.
 */
package com.welvera.txa100.easy.installation.download.impl;

import com.welvera.txa100.easy.installation.download.DownloadInstallationManager;
import com.welvera.txa100.easy.installation.download.DownloadInstallationRunnable;
import com.welvera.txa100.easy.installation.executor.ServiceExecutor;
import com.welvera.utils.events.AbstractAsyncEventHandler;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;

@Component
@Service
@Properties({
	// The runnable posts this topic at the end of every run that was not halted; a halted run
	// posts nothing, so its key stays in the executor's map until the executor is stopped.
	@Property(name = EventConstants.EVENT_TOPIC, value = "com/welvera/knxng/services/product/ProductEvent/DOWNLOAD_INSTALLATION/FINISHED") })
public class DownloadInstallationManagerImpl extends AbstractAsyncEventHandler implements DownloadInstallationManager {

	@Reference
	private ServiceExecutor productExecutorService;

	@Reference
	private DownloadInstallationRunnable downloadInstallationService;

	@Override
	public synchronized void startDownloadInstallationProcess() {
		// The boolean from start is dropped, so a refusal (bus check failed or key already mapped)
		// is silent here.
		productExecutorService.start(downloadInstallationService);
	}

	@Override
	public void doHandleEvent(Event event) {
		// Removal is by the worker's exclusive-operation key, so it frees the slot whether the
		// worker is still queued or already done.
		productExecutorService.remove(downloadInstallationService);
	}

	protected void bindProductExecutorService(ServiceExecutor productExecutorService) {
		this.productExecutorService = productExecutorService;
	}

	protected void unbindProductExecutorService(ServiceExecutor svc) {
		// Clears only when the departing service is the one held, so an unbind arriving after a
		// newer bind keeps the newer reference.
		if (this.productExecutorService == svc) {
			this.productExecutorService = null;
		}
	}

	protected void bindDownloadInstallationService(DownloadInstallationRunnable downloadInstallationService) {
		this.downloadInstallationService = downloadInstallationService;
	}

	protected void unbindDownloadInstallationService(DownloadInstallationRunnable svc) {
		if (this.downloadInstallationService == svc) {
			this.downloadInstallationService = null;
		}
	}

}
