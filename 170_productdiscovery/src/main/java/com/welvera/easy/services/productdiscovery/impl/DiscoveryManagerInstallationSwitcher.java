/*
 * Ties the discovery manager to the installation lifecycle. Before an installation opens, it
 * clears the manager's state and its persistence; after opening, it reloads the last discovery
 * date. Before closing, it stops any discovery, and when an open or close fails, it resets the
 * manager state.
 */
package com.welvera.easy.services.productdiscovery.impl;

import com.welvera.easy.services.productdiscovery.manager.DiscoveryManager;
import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate=true)
@Service(InstallationSwitcherListener.class)
public class DiscoveryManagerInstallationSwitcher extends AbstractInstallationSwitcherListener
	implements InstallationSwitcherListener {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private DiscoveryManager discoveryManager;

	@Override
	public void onBeforeOpening(Long installationId) {
		// The base listener's handling runs first; the manager state is reset before its
		// persistence is cleaned.
		super.onBeforeOpening(installationId);
		discoveryManager.cleanManager();
		discoveryManager.cleanPersistence();
	}

	public void onAfterOpening(Long installationId) {
		logger.debug("onAfterOpening method called for installationId:{0}", installationId);
		discoveryManager.reloadManager();
	}

	public void onBeforeClosing(Long installationId) {
		logger.debug("onBeforeClosing method called for installationId:{0}", installationId);
		discoveryManager.stop();
	}

	public void onOpenFailed(Long installationId) {
		logger.debug("onOpenFailed method called for installationId:{0}", installationId);
		discoveryManager.cleanManager();
	}

	public void onCloseFailed(Long installationId) {
		logger.debug("onCloseFailedm method called for installationId:{0}", installationId);
		discoveryManager.cleanManager();
	}

	protected void bindDiscoveryManager(DiscoveryManager discoveryManager) {
		this.discoveryManager = discoveryManager;
	}

	protected void unbindDiscoveryManager(DiscoveryManager manager) {
		// Cleared only if it is the same instance, so a late unbind does not drop a newer manager.
		if (this.discoveryManager == manager) {
			this.discoveryManager = null;
		}
	}
}
