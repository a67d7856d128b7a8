/*
 * Reacts to platform state changes for the installation services. At Integer.MAX_VALUE it stops
 * work in progress. At 100, if an installation is current, it launches the after-opening switchers
 * with that installation's id. getTimeout returns 0 for every state, and any other state is
 * ignored.
 */
package com.welvera.txa100.easy.installation.platform.impl;

import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.InstallationSwitcher;
import com.zalnoren.mbs.services.platform.PlatformStateListener;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service
public class InstallationPlatformStateListener implements PlatformStateListener {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private InstallationManagerAdmin installationManagerAdmin;

	@Reference
	private InstallationSwitcher switcher;

	@Override
	public long getTimeout(int state) {
		// The same zero is returned whatever the state value.
		return 0;
	}
	@Override
	public void stateChanged(int state) {
		// Any state other than these two values does nothing.
		if (state == Integer.MAX_VALUE) {
			logger.info("server is stopping : stopping work in progress");
			installationManagerAdmin.stopWorkInProgress();
		} else if (state == 100
				&& installationManagerAdmin.getCurrentInstallation() != null) {
			// The null check above keeps getId from being called when no installation is current.
			logger.debug("launch operations after installation opening as an installation is current but not loaded");
			switcher.launchSwitchersInThreads("com/welvera/knxng/services/installation/InstallationEvent/AFTER_OPENING", installationManagerAdmin.getCurrentInstallation().getId());
		}
	}

	protected void bindInstallationManagerAdmin(InstallationManagerAdmin installationManagerAdmin) {
		this.installationManagerAdmin = installationManagerAdmin;
	}

	protected void unbindInstallationManagerAdmin(InstallationManagerAdmin svc) {
		if (this.installationManagerAdmin == svc) {
			// Clears only when the departing service is the one held, so a newer binding is not
			// lost.
			this.installationManagerAdmin = null;
		}
	}

	protected void bindSwitcher(InstallationSwitcher switcher) {
		this.switcher = switcher;
	}

	protected void unbindSwitcher(InstallationSwitcher svc) {
		if (this.switcher == svc) {
			this.switcher = null;
		}
	}
}
