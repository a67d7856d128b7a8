/*
 * Applies configuration updates to the UPnP base driver by writing validated values into static
 * settings held by Shared, UPnPConstants, SSDPServer, SSDPClient, EventManager and SubMan, and
 * restarting the driver (Shared.free then Shared.init) when a setting that needs it changes. An
 * update enters through updated, runs updated0 as this object's privileged dispatch, and calls
 * setConfigProperties. The activator calls waitForInitialUpdate right after registering, so
 * startup blocks until the first update or the timeout, and calls terminate on stop. The flags
 * guarded by sync coordinate these threads, and an update that finishes after terminate resets the
 * defaults and frees Shared again.
 */
package com.zalnoren.mbs.impl.services.upnp.config;

import com.zalnoren.mbs.impl.services.upnp.cp.SSDPServer;
import com.zalnoren.mbs.impl.services.upnp.cp.SubMan;
import com.zalnoren.mbs.impl.services.upnp.export.EventManager;
import com.zalnoren.mbs.impl.services.upnp.export.SSDPClient;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPConstants;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.time.Time;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Class providing ManagedService configuration mechanism for the UPnP base driver.
 */
public class UPnPConfigService implements ManagedService, PrivilegedDispatcher {
	/**
	 * The service PID of the service 
	 */
	public static final String PID = "mbs.upnp.pid";

	private static final String HTTP_MIN_PORT = "upnp.http.minport";

	private static final String HTTP_MAX_PORT = "upnp.http.maxport";

	private static final String MULTICAST_PORT = "upnp.multicast.port";
	
	private static final String M_SEARCH_MX = "m-search.mx";

	private static final String SUBSCRIBE_TIME_OUT = "subscribe.time.out";

	private static final String SUBSCRIBE_TIME_OUT_CP = "subscribe.time.out.cp";

	private static final String DEVICE_MAX_AGE = "mbs.upnp.em.max_age";

	private static final String DEVICE_READVERTISE_TIMEOUT = "mbs.upnp.em.readvertise_timeout";

	/**
	 * waitInitialUpdate stays true until the first updated0 completes or terminate runs; inconfig
	 * is true only while updated0 is applying properties and makes the initial wait outlast its
	 * timeout. Both are read and written only under sync.
	 */
	private boolean waitInitialUpdate = true, inconfig = false;

	/**
	 * Set by terminate so that an update still in progress can reset the defaults and free the
	 * driver once it finishes.
	 */
	private boolean isTerminated;

	private final Object sync = new Object();

	public UPnPConfigService() {
	}
	
	/**
	 * This object is passed as the dispatcher; its dispatchPrivileged casts the first argument to
	 * Dictionary and runs updated0. ConfigurationException passes through unchanged, and any other
	 * exception is wrapped in one.
	 */
	public void updated(Dictionary props) throws ConfigurationException {
		// Start config in an isolated doAsPrivileged block
		try {
			PrivilegedRunner.doPrivileged(null, this, 0, props);
		} catch (ConfigurationException ce) {
			throw ce;
		} catch (Exception e) {
			throw new ConfigurationException(null, "Configuration update fail.", e);
		}
	}
	
	private void updated0(Dictionary props) throws ConfigurationException {
		boolean requestRestart = false;
		ConfigurationException configException = null;
		
		synchronized(sync) {
			this.inconfig = true;
		}
		
		// A ConfigurationException from validation also forces a restart, because the fields
		// assigned before the failing check already hold new values. A RuntimeException such as a
		// ClassCastException from a wrongly typed property is reported but does not restart the
		// driver.
		try {
			requestRestart = setConfigProperties(props);
		} catch (ConfigurationException ce) {
			configException = ce;
			requestRestart = true;
		} catch (RuntimeException re) {
			configException = new ConfigurationException(null, "Configuration update fail.", re);
		} finally {
			if(requestRestart) {
				// If the restart fails, the validation error is only traced and the restart error
				// is the one thrown.
				try {
					restart();
				} catch (ConfigurationException ce) {
					// Do not hide previous exception
					if(null != configException) {
						Logger.trace(1, "UPnPConfigService.java", 78, "UPnPConfigService", "updated0", "Configuration update fail.", configException);
					}
					configException = ce;
				}
			}
		}
		boolean isTerminatedLocal = false;
		// This block runs even when the update failed, so a waiting activator is always released
		// after the first update attempt.
		synchronized(sync) {
			this.inconfig = false;
			// Release the thread waiting for the initial configuration
			this.waitInitialUpdate = false;
			isTerminatedLocal = this.isTerminated;
			sync.notifyAll();
		}
		// Checked outside the lock: terminate may have run while this update was applying values,
		// and its reset would otherwise be overwritten.
		if(isTerminatedLocal) {
			// Reset the properties for the last time
			setDefaultConfigProperties();
			// And free the base driver
			Shared.free();
		}
		if(null != configException) {
			throw configException;
		}
	}
	
	/**
	 * Waits while no update has completed and either time remains or an update is in progress.
	 * With a 10000 ms timeout and 4000 ms elapsed, it waits 6000 ms. Once the time has passed but
	 * inconfig is still true, it waits in 100 ms slices. An interrupt ends the wait silently.
	 */
	public void waitForInitialUpdate(long timeOutMiliSeconds) {
		synchronized (sync) {
			try {
				long startTime = Time.getTick();
				long elapsedTime = 0;
				// The check is while, must be repeated when wait notified!
				while ((elapsedTime < timeOutMiliSeconds || this.inconfig) && this.waitInitialUpdate) {
					// Support bad timeout situations result sequence of times which may contain warapper around to zero
					long timeout = timeOutMiliSeconds - elapsedTime; 
					if(timeout <= 0)
						timeout = 100; // 100 miliseconds
					sync.wait(timeout);
					elapsedTime = Time.getTick() - startTime;
				}
			} catch (InterruptedException e) {
				// do nothing here
			}
		}
	}
	
	// Called by the driver activator on stop
	public void terminate() {
		// Defaults are restored before the flag is set. An update running at the same time sees
		// the flag afterwards and repeats the reset itself.
		setDefaultConfigProperties();
		synchronized (sync) {
			this.isTerminated = true;
			this.waitInitialUpdate = false;
			sync.notifyAll();
		}
	}

	private void restart() throws ConfigurationException {
		try {
			//Free all properties and restart with the new
			Shared.free();
			Shared.init();
		} catch (Exception e) {
			throw new ConfigurationException(null, "Cannot restart UPnP base driver!", e);
		}
	}
	
	/**
	 * Passing null makes every value fall back to its default. A failure is only logged, because
	 * callers run on shutdown paths.
	 */
	private void setDefaultConfigProperties() {
		try {
			setConfigProperties(null);
		} catch (ConfigurationException ce) {
			Logger.trace(1, "UPnPConfigService.java", 141, "UPnPConfigService", "setDefaultConfigProperties", "Cannot restore the configuration properties.", ce);
		}
	}
	
	/**
	 * Set the new configuration for the base driver
	 * @param props The new config properties, or null for the defaults.
	 * @return true if the base driver must be restarted
	 * when apply the new properties.
	 * @throws ConfigurationException
	 */
	private boolean setConfigProperties(Dictionary props) throws ConfigurationException {
		// Every value stays null when props is null, which selects the defaults below.
		Integer httpMinPort = null;
		Integer httpMaxPort = null;
		Integer mcPort = null;
		Integer mSearchMX = null;
		Integer sTime = null;
		Integer sTimeCp = null;
		Integer maxAge = null;
		Boolean multiCastless = null;
		Integer rt = null;
		Boolean watchdog = null;
		Long watchdogTimeout = null;
		Integer subscribtionMaxRetries = null;
		Integer serverSocketTimeout = null;
		String bindAddresses[] = null;
		String bindInterfaces[] = null;
		if (null != props) {
			httpMinPort = (Integer) props.get(HTTP_MIN_PORT);
			httpMaxPort = (Integer) props.get(HTTP_MAX_PORT);
			mcPort = (Integer) props.get(MULTICAST_PORT);
			mSearchMX = (Integer) props.get(M_SEARCH_MX);
			sTime = (Integer) props.get(SUBSCRIBE_TIME_OUT);
			sTimeCp = (Integer) props.get(SUBSCRIBE_TIME_OUT_CP);
			maxAge = (Integer) props.get(DEVICE_MAX_AGE);
			multiCastless = (Boolean) props.get("mbs.upnp.multicast.serverless.operation");
			rt = (Integer) props.get(DEVICE_READVERTISE_TIMEOUT);
			watchdog = (Boolean) props.get("mbs.upnp.watchdog");
			watchdogTimeout = (Long) props.get("mbs.upnp.watchdog.timeout");
			subscribtionMaxRetries = (Integer) props.get("mbs.upnp.subscription.maxRetries");
			serverSocketTimeout = (Integer) props.get("mbs.upnp.server.socket.timeout");
			bindAddresses = extractRealElements((String[])props.get("upnp.bind.address"));
			// Support network interfaces
			bindInterfaces = extractRealElements((String[])props.get("mbs.upnp.bind.interfaces"));
		}
		// Each check below compares the old value before overwriting it. Once requestRestart is
		// true, the remaining comparisons short-circuit, but the assignments still happen.
		boolean requestRestart = false;
		// Bind addresses and interfaces that differ only in order do not cause a restart.
		requestRestart = !Shared.equalsIgnoreOrder(Shared.bindAddresses, bindAddresses);
		Shared.bindAddresses = bindAddresses;
		requestRestart = requestRestart || !Shared.equalsIgnoreOrder(Shared.bindInterfaces, bindInterfaces);
		Shared.bindInterfaces = bindInterfaces;
		
		// The socket timeout, retry count, watchdog settings and M-SEARCH MX are applied without
		// requesting a restart.
		int serverSocketTimeoutInt = null == serverSocketTimeout ? 0 : serverSocketTimeout.intValue();
		UPnPConstants.propertyValServerSocketTimeout = serverSocketTimeoutInt;
		
		int subscribtionMaxRetriesInt = null == subscribtionMaxRetries ? 0 : subscribtionMaxRetries.intValue();
		// Set but do not require restart!
		Shared.subscribtionMaxRetries = subscribtionMaxRetriesInt;

		long watchdogTimeoutLong = null == watchdogTimeout ? 30000L : watchdogTimeout.longValue();
		UPnPConstants.propValWatchdogTimeout = watchdogTimeoutLong;
		
		boolean watchdogBoolean = null == watchdog ? false : watchdog.booleanValue();
		UPnPConstants.propValWatchdog = watchdogBoolean;
		
		boolean multiCastlessBoolean = null == multiCastless ? false : multiCastless.booleanValue();
		requestRestart = requestRestart || (Shared.enableMulticastServerlessOperation != multiCastlessBoolean);
		Shared.enableMulticastServerlessOperation = multiCastlessBoolean;
		
		// The checks are nested, so validation stops at the first bad value and throws. Values
		// assigned before that point keep their new settings. Defaults: max port 40144, min port
		// 40044, multicast port 1900, MX 30, max age 1800, re-announce 10, and both subscription
		// times 1800.
		int httpMaxPortInt = null == httpMaxPort ? 40144 : httpMaxPort.intValue();
		if (httpMaxPortInt > 0) {
			requestRestart = requestRestart || (Shared.maxport != httpMaxPortInt);
			Shared.maxport = httpMaxPortInt;
			int httpMinPortInt = null == httpMinPort ? Shared.maxport - 100 : httpMinPort.intValue();
			// The minimum port must be positive and strictly below the maximum. For example, a max
			// of 40144 with a min of 40144 is rejected.
			if (httpMinPortInt > 0 && httpMinPortInt < Shared.maxport) {
				requestRestart = requestRestart || Shared.minport != httpMinPortInt;
				Shared.minport = httpMinPortInt;
				
				int mcPortInt = null == mcPort ? 1900 : mcPort.intValue();
				if (mcPortInt > 0) {
					requestRestart = requestRestart || Shared.multicastPort != mcPortInt;
					Shared.multicastPort = mcPortInt;
					
					int mSearchMXInt = null == mSearchMX ? 30 : mSearchMX.intValue();
					if(mSearchMXInt > 0) {
						SSDPServer.mx = mSearchMXInt;
				
						long maxAgeLong = null == maxAge ? 1800L : maxAge.longValue();
						if(maxAgeLong > 0) {
							requestRestart = requestRestart || SSDPClient.maxAge != maxAgeLong;
							SSDPClient.maxAge = maxAgeLong;				
					
							// The configured value is inverted into a percentage: a value of 90
							// stores 10, and any value of 100 or more gives 0 or less and is
							// rejected. Absent, it stores 10 directly.
							int reanounceBeforePercentInt = null == rt ? 10 : 100 - rt.intValue();
							if(reanounceBeforePercentInt > 0) {
								requestRestart = requestRestart || SSDPClient.reanounceBeforePercent != reanounceBeforePercentInt;
								SSDPClient.reanounceBeforePercent = reanounceBeforePercentInt;
							
								int sTimeInt = null == sTime ? 1800 : sTime.intValue();
								if (sTimeInt > 0) {
									//Override the old value
									requestRestart = requestRestart || EventManager.maxSubscriptionTime != sTimeInt;
									EventManager.maxSubscriptionTime = sTimeInt;
								
									int sTimeIntCp = null == sTimeCp ? 1800 : sTimeCp.intValue();
									if(sTimeIntCp > 0) {
										requestRestart = requestRestart || SubMan.maxSubscriptionTime != sTimeIntCp;
										SubMan.maxSubscriptionTime = sTimeIntCp;
								
										// All properties for the driver are set
										return requestRestart;
									} else {
										throw new ConfigurationException(SUBSCRIBE_TIME_OUT_CP, "The max subscription time for the Control Point must be positive.");
									}
								} else {
									throw new ConfigurationException(SUBSCRIBE_TIME_OUT, "The max subscription time for the Export Manager must be positive.");
								}
							} else {
								throw new ConfigurationException(DEVICE_READVERTISE_TIMEOUT, "The property must be positive.");
							}
						} else {
							throw new ConfigurationException(DEVICE_MAX_AGE, "Max age must be positive.");
						}
					} else {
						throw new ConfigurationException(M_SEARCH_MX, "M-SEARCH MX header value must be positive.");
					}
				} else {
					throw new ConfigurationException(MULTICAST_PORT, "The multicast port must be positive.");
				}
			} else {
				// The casts above throw ClassCastException for wrongly typed values; updated0 turns
				// it into a ConfigurationException.
				throw new ConfigurationException(HTTP_MIN_PORT, "The HTTP min port number is not correct.");
			}
		} else {
			throw new ConfigurationException(HTTP_MAX_PORT,	"The HTTP max port number must be positive.");
		}
	}

	// Support network interfaces: trimmed, non-empty elements only
	private static String[] extractRealElements(String[] array) {
		// For example, {" eth0 ", "", null} becomes {"eth0"}. An array with no non-blank entries
		// becomes null, so it is treated the same as an absent property when compared with the
		// current setting.
		if(null == array) {
			return null;
		}
		List elementsList = new ArrayList(array.length);
		for(int i = 0; i < array.length; i++) {
			String currentElement = array[i];
			if(null != currentElement) {
				currentElement = currentElement.trim();
				if(currentElement.length() != 0) {
					elementsList.add(currentElement);
				}
			}
		}
		
		return elementsList.isEmpty() ? null : (String[])elementsList.toArray(new String[elementsList.size()]);
	}
	
	/**
	 * Internal dispatch method
	 */
	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws ConfigurationException {
		// The type and the other arguments are ignored. The only privileged action is applying the
		// configuration.
		updated0((Dictionary)arg1);
		return null;
	}
}
