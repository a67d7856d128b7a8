package com.welvera.easy.services.productdiscovery.impl;

import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.services.productdiscovery.manager.DiscoveryManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Map;

/**
 * Runs start() on the caller's thread and the long discovery loop on the pool.
 */
public class DiscoveryManagerLauncher {

	private ThreadPoolManager threadPoolManager;
	private DiscoveryManager discoveryManager;
	
	public DiscoveryManagerLauncher(ThreadPoolManager threadPoolManager){
		this.threadPoolManager = threadPoolManager;
	}

	public ThreadPoolManager getThreadPoolManager() {
		return threadPoolManager;
	}

	public void setThreadPoolManager(ThreadPoolManager threadPoolManager) {
		this.threadPoolManager = threadPoolManager;
	}

	/**
	 * Launches the discovery in an independent thread when the start method returns an idle state.
	 * 
	 * @param discoveryManager
	 *            - the manager which runs the discovery
	 * @param params
	 *            - the parameters which are used by the discovery
	 */
	public void launch(DiscoveryManager discoveryManager, Map<String, Object> params) {

		// Kept so that cancel() stops the most recently launched manager.
		this.discoveryManager = discoveryManager;

		DiscoveryState stateAfterStart = discoveryManager.start(params);

		// Only IDLE means start succeeded; RUNNING or FAILED results are not scheduled.
		if (stateAfterStart == DiscoveryState.IDLE) {
			this.threadPoolManager.execute(discoveryManager, "Discovery manager");
		}

	}

	public void cancel() {
		if (discoveryManager != null) {
			discoveryManager.stop();
		}	
	}
}
