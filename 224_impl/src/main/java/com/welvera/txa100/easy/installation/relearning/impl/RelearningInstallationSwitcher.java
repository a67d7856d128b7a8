/*
 * Links relearning to installation switching: before an installation opens, or when opening or
 * closing fails, the relearning manager is cleaned, and before an installation closes a running
 * relearning is stopped. Each hook calls the superclass handler first.
 */
package com.welvera.txa100.easy.installation.relearning.impl;

import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;
import com.welvera.txa100.easy.installation.relearning.RelearningManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Registered as an installation switcher listener.
 */
@Component(immediate = true)
@Service(InstallationSwitcherListener.class)
public class RelearningInstallationSwitcher extends AbstractInstallationSwitcherListener
		implements InstallationSwitcherListener {

	@Reference
	private RelearningManager relearningManager;

	@Override
	public void onBeforeOpening(Long installationId) {
		super.onBeforeOpening(installationId);
		relearningManager.clean();
	}

	@Override
	public void onOpenFailed(Long installationId) {
		super.onOpenFailed(installationId);
		relearningManager.clean();
	}

	@Override
	public void onCloseFailed(Long installationId) {
		super.onCloseFailed(installationId);
		relearningManager.clean();
	}

	/**
	 * Closing stops the relearning instead of cleaning it.
	 */
	@Override
	public void onBeforeClosing(Long installationId) {
		super.onBeforeClosing(installationId);
		relearningManager.stopRelearning();
	}

	protected void bindRelearningManager(RelearningManager relearningManager) {
		this.relearningManager = relearningManager;
	}

	/**
	 * Clears the reference only when the removed manager is the bound one.
	 */
	protected void unbindRelearningManager(RelearningManager manager) {
		if (relearningManager == manager) {
			relearningManager = null;
		}
	}
}
