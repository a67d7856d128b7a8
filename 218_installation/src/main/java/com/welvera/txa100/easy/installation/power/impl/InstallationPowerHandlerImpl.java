/*
 * Reacts to power transitions for the installation service. On power down it asks the installation
 * manager to stop work in progress. On power up it relaunches the after-opening switchers for the
 * current installation, if there is one. Both services are injected by the component runtime
 * through the bind and unbind methods, and each handler reads them from the fields at call time.
 */
package com.welvera.txa100.easy.installation.power.impl;

import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.InstallationSwitcher;
import com.hg.osgi.fwk.services.power.PowerHandler;
import com.hg.osgi.fwk.services.power.PowerServicePriority;
import com.hg.osgi.fwk.services.power.exception.PowerHandlerException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service
public class InstallationPowerHandlerImpl implements PowerHandler {

	private final Logger logger;
	@Reference
	private InstallationManagerAdmin installationManagerAdmin;
	@Reference
	private InstallationSwitcher switcher;
	public InstallationPowerHandlerImpl() {
		logger = LoggerFactory.getLogger(getClass());
	}
	
	
	public void onPowerDown() throws PowerHandlerException {
		
		// Delegates entirely to the installation manager and keeps no state here.
		installationManagerAdmin.stopWorkInProgress();
 
			
	}

	
	/**
	 * Re-runs the after-opening switchers for the current installation. Does nothing if no
	 * installation is current.
	 */
	public void onPowerUp() throws PowerHandlerException {
		if (installationManagerAdmin.getCurrentInstallation() == null) {
			logger.debug("no current installation, after-opening operations skipped");
			return;
		}
		logger.debug("launch operations after installation opening as an installation is current but not loaded");
		// The topic string selects which switchers run, and the installation id is read through a
		// second getCurrentInstallation call.
		switcher.launchSwitchersInThreads("com/welvera/knxng/services/installation/InstallationEvent/AFTER_OPENING", installationManagerAdmin.getCurrentInstallation().getId());
	}
	

	public PowerServicePriority getPriority() {
		
		return PowerServicePriority.MEDIUM;
	}

	protected void bindInstallationManagerAdmin(InstallationManagerAdmin installationManagerAdmin) {
		this.installationManagerAdmin = installationManagerAdmin;
	}

	protected void unbindInstallationManagerAdmin(InstallationManagerAdmin installationManagerAdmin) {
		// Clears the field only when the departing instance is the one held, so an unbind that
		// arrives after a replacement's bind keeps the newer reference; unbindSwitcher follows the
		// same rule.
		if (this.installationManagerAdmin == installationManagerAdmin) {
			this.installationManagerAdmin = null;
		}
	}


	protected void bindSwitcher(InstallationSwitcher switcher) {
		this.switcher = switcher;
	}

	protected void unbindSwitcher(InstallationSwitcher switcher) {
		if (this.switcher == switcher) {
			this.switcher = null;
		}
	}

}
