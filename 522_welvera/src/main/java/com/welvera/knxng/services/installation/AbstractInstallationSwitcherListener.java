/*
 * Gives all six switch callbacks a default body that writes the installation id at debug level and
 * returns; a null id is just logged as null.
 */
package com.welvera.knxng.services.installation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the installation switcher listeners: each step only logs, so a listener overrides just
 * the steps it cares about.
 */
public abstract class AbstractInstallationSwitcherListener implements InstallationSwitcherListener {

	/**
	 * Built from getClass(), so log lines carry the concrete subclass's name rather than this base
	 * class.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public void onBeforeOpening(Long installationId) {
		logger.debug("onBeforeOpening called for installationId:{}", installationId);
	}

	@Override
	public void onAfterOpening(Long installationId) {
		logger.debug("onAfterOpening called for installationId:{}", installationId);
	}

	@Override
	public void onBeforeClosing(Long installationId) {
		logger.debug("onBeforeClosing called for installationId:{}", installationId);
	}

	@Override
	public void onAfterClosing(Long installationId) {
		logger.debug("onAfterClosing called for installationId:{}", installationId);
	}

	/**
	 * Failures are only logged at debug level too, so reacting to a failed open or close needs an
	 * override.
	 */
	@Override
	public void onOpenFailed(Long installationId) {
		logger.debug("onOpenFailed called for installationId:{}", installationId);
	}

	@Override
	public void onCloseFailed(Long installationId) {
		logger.debug("onCloseFailed called for installationId:{}", installationId);
	}
}
