/*
 * Starts and stops the bundle's ZCL controller support. On start it builds the bundle log and a
 * ZigBeeLogConfiguration registered under its own PID. It then creates a ClustersManager and
 * publishes it, wrapped by SecurityDelegate, as a ManagedService under the PID
 * zigbee.zcl.app.controller.pid, so configuration updates reach it. Stop undoes these steps: the
 * registration goes first, then the manager is disposed and the log configuration unregistered.
 */
package com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller;

import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.ClustersManager;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeLogConfiguration;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.SecurityDelegate;
import com.zalnoren.util.security.SecurityUtil;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

/**
 * ZigBee application zcl bundle activator.
 */
public class Activator implements BundleActivator {

	/** Bundle log configuration PID. */
	private static final String LOG_CONFIGURATION_PID = "zigbee.log.zcl.app.controller.pid";
	/** Bundle log configuration. */
	private ZigBeeLogConfiguration	logConfiguration;
	/** Bundle log. */
	private Log						log;
	/** ZCL Manager. */
	private ClustersManager			zclManager;
	/** Managed service registration. */
	private ServiceRegistration		sReg;
	
	public static final SecurityUtil security = new SecurityUtil(false);

	/**
	 * Bunlde activator start
	 * 
	 * @param bc
	 *            bundle context
	 */
	public void start(BundleContext bc) throws Exception {
		log = new Log(bc);
		logConfiguration = new ZigBeeLogConfiguration(bc, log, LOG_CONFIGURATION_PID, ManagedService.class.getName());
		zclManager = new ClustersManager(bc, log);
		// Capacity 1 with load factor 1 fits the single service property.
		Hashtable properties = new Hashtable(1, 1f);
		properties.put(Constants.SERVICE_PID, "zigbee.zcl.app.controller.pid");
		sReg = bc.registerService(ManagedService.class.getName(), SecurityDelegate.wrap(ManagedService.class, zclManager, null, bc), properties);
	}

	/**
	 * Bundle activator stop method.
	 * 
	 * @param bc
	 *            bundle context
	 */
	public void stop(BundleContext bc) throws Exception {
		// Unregistering before dispose means the configuration service can no longer reach the
		// manager through this registration once it is torn down.
		if (sReg != null) {
			sReg.unregister();
			sReg = null;
		}
		zclManager.dispose();
		logConfiguration.unregister();
		logConfiguration = null;
	}
}
