/*
 * Resets the backup flags through KnxBridgeFallbackService when the backup service starts an
 * operation with code 79110004. activate registers this monitor with BackupAdmin and deactivate
 * removes it. The component offers no service of its own and is immediate, so this registration is
 * its only way of receiving callbacks. The per-provider callbacks and setFinishedProviders do
 * nothing.
 */
package com.welvera.domovea.devices.iot.knxbridge.backup;

import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.mbs.services.backup.BackupStatus;
import com.zalnoren.mbs.services.backup.ProgressMonitor;

import java.util.Map;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = {} , immediate = true)
public class KnxBridgeProgressMonitor implements ProgressMonitor {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
    @Reference
    BackupAdmin backupAdmin;
    
    @Reference
    KnxBridgeFallbackService knxBridgeFallbackService;
	
	public KnxBridgeProgressMonitor() {
		logger.debug("{}()",this.getClass());
	}
	
	@Activate
    public void activate(ComponentContext componentContext) {
    	logger.debug("{} : activate()",this.getClass());
    	backupAdmin.addProgressMonitor(this);
    }

    @Deactivate
    public void deactivate() {
    	logger.debug("{} : deactivate()",this.getClass());
    	backupAdmin.removeProgressMonitor(this);
    }
	
	@Override
	public void operationStarted(ServiceReference[] refs, int operation) {
		logger.debug("{} : operationStarted({})",this.getClass(), operation);
		// Clear the backup flags before this operation runs
		if (operation == 79110004) {
			// Clearing before the operation means a flag found set afterwards comes from a restore
			// call made during it; other operation codes leave the flags as they are.
			knxBridgeFallbackService.resetAllBackupProviderExtendedStates();
		}
	}

	@Override
	public void providerStarted(ServiceReference ref) {
	}

	@Override
	public void providerFinished(ServiceReference ref, BackupStatus status) {
	}

	@Override
	public void operationFinished() {
		logger.debug("{} : operationFinished()",this.getClass());
	}

	@Override
	public void setFinishedProviders(Map finished) {
	}

}
