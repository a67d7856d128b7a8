package com.welvera.knxng.services.installation;

/**
 * Service told of the steps of an installation switch (closing the current installation and
 * opening another).
 */
public interface InstallationSwitcherListener {

	/**
	 * Each hook gets the id of the installation being switched;
	 * AbstractInstallationSwitcherListener gives logging defaults.
	 */
	void onBeforeOpening(Long installationId);

	void onAfterOpening(Long installationId);

	void onBeforeClosing(Long installationId);

	void onAfterClosing(Long installationId);

	void onOpenFailed(Long installationId);

	void onCloseFailed(Long installationId);
}
