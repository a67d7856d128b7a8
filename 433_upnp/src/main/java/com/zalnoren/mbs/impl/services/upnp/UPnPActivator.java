package com.zalnoren.mbs.impl.services.upnp;

import com.zalnoren.mbs.impl.services.upnp.config.UPnPConfigService;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.PropertiesAccess;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPConstants;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPWatchdog;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

/**
 * Class for activating the base UPnP Driver Bundle. It initializes the properties
 * access and logger classes, starts the config management service of the UPnP
 * base driver and initializes the shared parts of the base driver.
 */
public class UPnPActivator implements BundleActivator, FrameworkListener {
	private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.upnp.UPnPActivator");
	
	private UPnPConfigService cs;

	private ServiceRegistration csSr;

	private UPnPWatchdog watchDog;

	/**
	 * Activates the driver immediately or defers the activation until the framework has started.
	 */
	public void start(BundleContext bc) throws BundleException {
		// The activation is deferred only when the property is set and the system bundle (id 0) is
		// not yet ACTIVE; otherwise activate runs inline.
		final boolean startAfterFW = PropertiesAccess.getBoolean("mbs.upnp.startAfterFramework"); 
		if(startAfterFW && !isFrameworkStarted(bc)) {
			if(Logger.DEBUG && Logger.dbgProps[___dbgindex]){
				Logger.trace(0, "UPnPActivator.java", 45, "UPnPActivator", "start", "Start after the framework.");
			}
			// Save the start bc of the defered activation
			Shared.bc = bc;
			// frameworkEvent finishes the start on STARTED, using the context saved in Shared.bc
			// because the listener receives no context.
			bc.addFrameworkListener(this);
		} else {
			if(Logger.DEBUG && Logger.dbgProps[___dbgindex]){
				Logger.trace(0, "UPnPActivator.java", 50, "UPnPActivator", "start", "Start immediately.");
			}
			activate(bc);
		}
	}

	/**
	 * Actual activation code
	 */
	private void activate(BundleContext bc) throws BundleException {
		if(Logger.DEBUG && Logger.dbgProps[___dbgindex]){
			Logger.trace(0, "UPnPActivator.java", 55, "UPnPActivator", "activate", "Starting UPnP activation");
		}
		// PropertiesAccess and Logger are initialised before anything else, since the rest of
		// activate reads properties and traces through them.
		PropertiesAccess.init(bc);
		Logger.init(bc);
		Shared.bc = bc;
		try {
			// Export UPnP version
			Shared.upnpVersion = bc.getBundle().getVersion().toString();
			cs = new UPnPConfigService();
			Hashtable csProps = new Hashtable(1, 1.0f);
			csProps.put(Constants.SERVICE_PID, UPnPConfigService.PID);
			// The config service is registered before Shared.init so the first updated call can
			// set ports and bind addresses that init reads.
			csSr = bc.registerService(ManagedService.class.getName(), cs, csProps);
			// Wait for the initial configuration
			cs.waitForInitialUpdate(10000L);
			Shared.init();
			// Requires Shared.usedPorts to be set by Shared.init; the value is published for other
			// code to read.
			PropertiesAccess.getProperties().put("mbs.upnp.used.ports", getUsedPortsSystemPropertyValue());
			
			// Start the UPnP Watchdog
			if(UPnPConstants.propValWatchdog) {
				watchDog = new UPnPWatchdog();
			}
		} catch (Throwable e) {
			// On any failure the published port property is withdrawn so no stale ports remain
			// visible.
			PropertiesAccess.removeProperty("mbs.upnp.used.ports");
			throw new BundleException("An error while activating UPnP Driver bundle.", e);
		}
	}
	
	/**
	 * Stop the config service
	 */
	public void stop(BundleContext bc) {
		// Also covers a stop that happens before STARTED arrived, when the listener is still
		// registered.
		Shared.bc.removeFrameworkListener(this);
		
		PropertiesAccess.removeProperty("mbs.upnp.used.ports");
		
		if(null != watchDog) {
			watchDog.close();
			watchDog = null;
		}
		// The config service is unregistered before terminate so no new update can begin after the
		// defaults are restored.
		csSr.unregister();
		cs.terminate();
		Shared.free();
		Logger.free();
	}

	/**
	 * To receive notification for framework started state
	 */
	public void frameworkEvent(FrameworkEvent event) {
		if(FrameworkEvent.STARTED != event.getType())
			return;
		// The listener is no longer needed
		Shared.bc.removeFrameworkListener(this);
		try {
			// Errors here cannot reach the framework as a failed start, so they are only traced.
			this.activate(Shared.bc);
		} catch (BundleException be) {
			Logger.trace(1, "UPnPActivator.java", 117, "UPnPActivator", "frameworkEvent", 
							"An error while activating UPnP on framework started.", be);
		}
	}
	
	/**
	 * To check if the Framework is started
	 * @param bc Any valid access bc
	 * @return true if the framework bundle is active!
	 */
	private static boolean isFrameworkStarted(BundleContext bc) {
		return Bundle.ACTIVE == bc.getBundle(0L).getState(); 
	}

	/**
	 * Generates the value for the 'mbs.upnp.used.ports' system property.
	 * 
	 * @return the ports array if the format is "int", otherwise a String with the ports delimited by comma (,)
	 */
	private static Object getUsedPortsSystemPropertyValue() {
		String usedPortsFormat = PropertiesAccess.getProperty("mbs.upnp.used.ports.format");
		if ("int".equals(usedPortsFormat)) {
			// The shared array itself is published, not a copy.
			return Shared.usedPorts;
		} else {
			StringBuilder usedPortsStrBuffer = new StringBuilder();
			// Assumes at least one port; an empty array makes lastIndex -1 and line 148 throws.
			// Example: {40044, 40045} gives "40044,40045".
			int lastIndex = Shared.usedPorts.length - 1;
			for (int i = 0; i < lastIndex; i++) {
				usedPortsStrBuffer.append(Shared.usedPorts[i]);
				usedPortsStrBuffer.append(',');
			}
			usedPortsStrBuffer.append(Shared.usedPorts[lastIndex]);
			return usedPortsStrBuffer.toString();
		}
	}
}
