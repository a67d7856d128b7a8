/*
 * Decides, after the system becomes ready, whether the configuration of existing devices must be
 * pushed again. startFallbackKnxBridgeWhenNoKnxBridgeBackupExists schedules a timer notification
 * with event id 10009. When it arrives, timer checks the hasBackupFile flag of
 * KnxBridgeBackupProvider; if no restore has set it, it calls reapplyConfiguration on each
 * CommonDeviceFunctional service matching a filter for accepted, non-camera devices.
 * resetAllBackupProviderExtendedStates lets other components clear those flags beforehand. The
 * BundleContext captured in activate is used for all service lookups.
 */
package com.welvera.domovea.devices.iot.knxbridge.backup;

import com.welvera.domovea.devices.enums.DeviceDiscoveryStatusEnum;
import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.devices.iot.service.BackupProviderExtended;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.concurrent.atomic.AtomicBoolean;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = KnxBridgeFallbackService.class)
public class KnxBridgeFallbackService implements TimerListener {
		
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Set in activate; the lookups below depend on it being set first.
	 */
	private BundleContext bundleContext;
	
	@Reference
	private Timer timer;

	@Activate
    public void activate(ComponentContext ctxt) {
    	logger.debug("{} : activate()",this.getClass());
    	
    	bundleContext = ctxt.getBundleContext();
    }

    @Deactivate
    public void deactivate() {
    	logger.debug("{} : deactivate()",this.getClass());
    }
    
    public void startFallbackKnxBridgeWhenNoKnxBridgeBackupExists() {
    	if (timer != null) {
    		// Schedule a timer notification that triggers the reapply of the device configurations
    		timer.addNotifyListener(this, 5, 0, 100, 10009);    		
    	}
    	else {
    		logger.error("{} : Timer reference is null.",this.getClass());
    	}
    }

	@Override
	public void timer(int event) {
		// 10009 is the event id used when scheduling the notification
		if (event == 10009) {
			callFallbackKnxBridgeWhenNoKnxBridgeBackupExists();	
		}
		else
		{
			// Other ids are only logged, so a notification with any other id never triggers the
			// reapply.
			logger.debug("Received an unexpected event : {}", event);
		}
	}
	
	private void callFallbackKnxBridgeWhenNoKnxBridgeBackupExists() {
		logger.debug("{} : callFallbackKnxBridgeWhenNoKnxBridgeBackupExists", this.getClass());

		// The lambda cannot assign a local variable, so the flag is carried in an AtomicBoolean.
		// It starts false, so if no KnxBridgeBackupProvider is found the devices are reapplied.
		AtomicBoolean hasBackupFileAtomic = new AtomicBoolean();
		FIUtils.withServiceByClass(BackupProviderExtended.class, bundleContext, service -> {
			BackupProviderExtended backupProviderExtended = service;
			// Only the KNX provider's flag counts; other BackupProviderExtended services are
			// ignored here.
			if (backupProviderExtended instanceof KnxBridgeBackupProvider) {
				hasBackupFileAtomic.set(backupProviderExtended.hasBackupFile());
			} 
		});
		
		if (!hasBackupFileAtomic.get()) {
			// Reapply the configuration of every accepted device except cameras
			String filter = LdapFilterUtils.stringWithOperatorAnd(
					LdapFilterUtils.stringNotEqual("deviceType", "CAMERA"), 
					LdapFilterUtils.stringEqual("discoveryState", DeviceDiscoveryStatusEnum.DISCOVERED_AND_ACCEPTED.toString()));
			logger.debug("CallBackFilter : {}",filter);	    
			
	    	try {
	    		// With the filter built above, a device whose deviceType is CAMERA or whose
	    		// discoveryState is anything other than DISCOVERED_AND_ACCEPTED is left untouched.
	    		FIUtils.forEachServiceByFilter(filter, CommonDeviceFunctional.class, bundleContext, service -> {
					CommonDeviceFunctional commonDeviceFunctional = service;
					logger.debug("Reapply Configuration for : {}", commonDeviceFunctional.getName());
					commonDeviceFunctional.reapplyConfiguration();
				});
	    	} catch (InvalidSyntaxException e) {
				logger.debug("Callback filter invalid syntax : {}",e);
			}
		}
		else {
			logger.debug("KNX Bridge Configuration NOT reapplied because there is a backup file.");
		}
		
	}

	public void resetAllBackupProviderExtendedStates() {
		FIUtils.withServiceByClass(BackupProviderExtended.class, bundleContext, service -> {
			BackupProviderExtended backupProviderExtended = service;
			backupProviderExtended.resetHasBackupFile();
		});
	}
}
