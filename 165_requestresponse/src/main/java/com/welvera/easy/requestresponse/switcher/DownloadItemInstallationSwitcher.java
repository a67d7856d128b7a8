/*
 * OSGi Declarative Services component, registered as an InstallationSwitcherListener, that ties
 * request handling to the installation's opening and closing. Before opening, it clears the
 * request manager. After opening, it hands itself to the thread pool, whose run() loads persisted
 * requests and then resumes the consumer. Before closing, it pauses the consumer, and a failed
 * open or close clears the requests again. Each callback calls the superclass first.
 */
package com.welvera.easy.requestresponse.switcher;

import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * With immediate = true, the component activates as soon as its references are satisfied, not on
 * first use, so it catches the first installation switch.
 */
@Component(immediate = true)
@Service(InstallationSwitcherListener.class)
public class DownloadItemInstallationSwitcher extends
		AbstractInstallationSwitcherListener implements
		InstallationSwitcherListener, Runnable {
	@Reference
	private RequestManager requestManager;
	@Reference
	private ConsumerManager consumerManager;
	@Reference
	private ThreadPoolManager threadPoolManager;

	@Override
	public void onAfterOpening(Long installationId) {
		super.onAfterOpening(installationId);
		// Loading runs off the callback thread, so onAfterOpening returns without waiting for
		// persistence.
		this.threadPoolManager.execute(this, "load requests of persistence");

	}

	@Override
	public void run() {
		this.requestManager.loadFromPersistence();
		// Requesting resumes only after loading, so the consumer starts with the persisted
		// requests in place.
		this.consumerManager.resumeRequesting();
	}

	@Override
	public void onBeforeOpening(Long installationId) {
		super.onBeforeOpening(installationId);
		this.requestManager.clear();
	}

	@Override
	public void onBeforeClosing(Long installationId) {
		super.onBeforeClosing(installationId);
		this.consumerManager.pauseRequesting();
	}

	@Override
	public void onOpenFailed(Long installationId) {
		super.onOpenFailed(installationId);
		this.requestManager.clear();
	}

	@Override
	public void onCloseFailed(Long installationId) {
		super.onCloseFailed(installationId);
		this.requestManager.clear();
	}

	protected void bindRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}

	protected void unbindRequestManager(RequestManager manager) {
		// The field is cleared only when the instance being unbound is the bound one, so a late
		// unbind of an old service does not erase a newer binding.
		if (this.requestManager == manager)
			this.requestManager = null;
	}

	protected void bindConsumerManager(ConsumerManager consumerManager) {
		this.consumerManager = consumerManager;
	}

	protected void unbindConsumerManager(ConsumerManager manager) {
		if (this.consumerManager == manager)
			this.consumerManager = null;
	}

	protected void bindThreadPoolManager(ThreadPoolManager threadPoolManager) {
		this.threadPoolManager = threadPoolManager;
	}

	protected void unbindThreadPoolManager(ThreadPoolManager manager) {
		if (this.threadPoolManager == manager)
			this.threadPoolManager = null;
	}

}
