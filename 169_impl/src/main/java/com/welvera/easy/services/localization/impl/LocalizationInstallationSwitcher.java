/*
 * Stops localization mode whenever an installation has been opened. The installation callback
 * hands this object, as a Runnable, to the thread pool, whose worker then calls the localization
 * manager's stop; both services are injected through the bind methods.
 */
package com.welvera.easy.services.localization.impl;

import com.welvera.easy.services.localization.LocalizationManager;
import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component(immediate=true)
@Service(InstallationSwitcherListener.class)
public class LocalizationInstallationSwitcher extends AbstractInstallationSwitcherListener  implements InstallationSwitcherListener,Runnable{

	@Reference
	private LocalizationManager localizationManager;
	
	@Reference
	private ThreadPoolManager threadPoolManager;

	public void onAfterOpening(Long installationId) {
		super.onBeforeOpening(installationId);
		// The stop runs on a pool thread, so the opening callback returns without waiting for the
		// stop request to be processed.
		threadPoolManager.execute(this,"stops localization after opening installation");
	}

	@Override
	public void run() {
		localizationManager.stopLocalization();
	}

	protected void bindLocalizationManager(LocalizationManager localizationManager) {
		this.localizationManager=localizationManager;
	}
	
	protected void unbindLocalizationManager(LocalizationManager manager) {
		// Clears the field only if it still holds the departing service, so an unbind that arrives
		// after a newer bind keeps the replacement.
		if(localizationManager==manager){
			this.localizationManager=null;
		}
	}
	
	protected void bindThreadPoolManager(ThreadPoolManager threadPoolManager) {
		this.threadPoolManager=threadPoolManager;
	}
	
	protected void unbindThreadPoolManager(ThreadPoolManager manager) {
		if(threadPoolManager==manager){
			this.threadPoolManager=null;
		}
	}

}
