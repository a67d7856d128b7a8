/*
 * Starts and stops the network manager bundle. start creates the bundle log, caches its debug
 * flag, starts a NetworkManagerImpl and registers it as the NetworkManager service; stop undoes
 * those steps. The static debug and error helpers write to the log while it exists and fall back
 * to standard output before start or after stop.
 */
package com.zalnoren.mbs.impl.services.network.manager;

import com.zalnoren.mbs.services.network.NetworkManager;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;

public class ManagerActivator implements BundleActivator {
	
	private static Log log;
	/**
	 * Set once in start; other classes check it before building debug strings.
	 */
	public static boolean debug;
	private NetworkManagerImpl networkManager;
	private ServiceRegistration networkManagerService;
	
	public void start(BundleContext bc) throws InvalidSyntaxException {
		log = new Log(bc);
		debug = log.getDebug();
		
		networkManager = new NetworkManagerImpl();
		networkManager.start(bc);
		// The manager is started first, so the service is registered with its provider tracker
		// already open.
		networkManagerService =
			bc.registerService(
				NetworkManager.class.getName(), 
				networkManager, 
				null);
	}

	public void stop(BundleContext bc) {
		if (networkManagerService != null) {
			networkManagerService.unregister();
			networkManagerService = null;
			networkManager.stop();
			networkManager = null;
		}
		// The static field is cleared before close, so concurrent debug or error calls fall back
		// to standard output instead of using a closed log.
		Log localLog = log;
		log = null;
		localLog.close();
	}
	
	public static void debug(String message) {
		debug(message, null);
	}
	
	public static void debug(String message, Throwable ex) {
		// A local copy keeps a concurrent stop from nulling the field between the check and the
		// call.
		Log localLog = log;
		if (localLog != null) {
			localLog.debug(message, ex);
		} else {
			System.out.println(message);
			if (ex != null) {
				ex.printStackTrace();
			}
		}
	}
	
	public static void error(String message) {
		error(message, null);
	}

	public static void error(String message, Throwable error) {
		Log localLog = log;
		if (localLog != null) {
			localLog.error(message, error);
		} else {
			System.out.println(message);
			if (error != null) {
				error.printStackTrace();
			}
		}
	}
}
