/*
 * Ties discovery to installation switching callbacks: before an installation closes, the discovery
 * manager is told to stop discovery, and before opening or after a failed open or close it is told
 * to clean. Each callback calls the superclass implementation first.
 */
package com.welvera.txa100.easy.installation.discovery.impl;

import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;
import com.welvera.txa100.easy.installation.discovery.DiscoveryManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(InstallationSwitcherListener.class)
public class DiscoveryInstallationSwitcher extends AbstractInstallationSwitcherListener implements InstallationSwitcherListener {

	@Reference
	private DiscoveryManager discoveryManager;

	@Override
	public void onBeforeClosing(Long installationId) {
		super.onBeforeClosing(installationId);

		discoveryManager.stopDiscovery();
	}

	@Override
	public void onBeforeOpening(Long installationId) {
		super.onBeforeOpening(installationId);
		discoveryManager.clean();
	}

	@Override
	public void onOpenFailed(Long installationId) {
		super.onOpenFailed(installationId);
		discoveryManager.clean();
	}

	@Override
	public void onCloseFailed(Long installationId) {
		super.onCloseFailed(installationId);
		discoveryManager.clean();
	}

	protected void bindDiscoveryManager(DiscoveryManager discoveryManager) {
		this.discoveryManager = discoveryManager;
	}

	/**
	 * Clears the field only while it still holds the instance being unbound, so a late unbind of a
	 * replaced manager keeps the new one.
	 */
	protected void unbindDiscoveryManager(DiscoveryManager discoveryManager) {
		if (this.discoveryManager == discoveryManager) {
			this.discoveryManager = null;
		}
	}
}
