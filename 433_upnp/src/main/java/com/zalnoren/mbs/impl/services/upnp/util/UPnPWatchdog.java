package com.zalnoren.mbs.impl.services.upnp.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a watchdog thread that monitors for changes in network interfaces config.
 */
public final class UPnPWatchdog extends Thread {

    private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.util.UPnPWatchdog");

	/**
	 * Used to reflectively access java.net.NetworkInterface.getNetworkInterfaces() method
	 */
    private static final String METHOD_NAME_NET_INTERFACES = "getNetworkInterfaces";

	/**
	 * Used to reflectively access java.net.NetworkInterface.getNetworkInterfaces() method
	 */
    private static final String CLASS_NAME_NET_INTERFACE = "java.net.NetworkInterface";

	private static final String THREAD_NAME = "UPnPWatchdog Thread";

	/**
	 * number of errors after which listing the network interfaces fails with the error
	 */
    private static final int MAX_ERROR_NUMBER = 5;

	/**
	 * used for reflective manipulation with java.net.NetworkInterface.getNetworkInterfaces()
	 */
    private Method networkInterfacesMethod;

	/**
	 * map with previous network interfaces
	 */
    private Map prevNetInterfaces;

	/**
	 * map with current networkInterfaces
	 */
    private Map newNetInterfaces;

	/**
	 * number of encountered exception during getNetworkInterfaces method invocation
	 */
    private int errorsNumber = 0;

    /**
     * Starts itself from the constructor, so the thread runs as soon as it is created.
     */
    public UPnPWatchdog() {
		super(THREAD_NAME);
		this.newNetInterfaces = new HashMap();
		start();
    }

    public void run() {
		// Without java.net.NetworkInterface the watchdog exits at once.
		if (!initNetworkInterfacesMethod()) {
			return;
		}
		try {
			initNetworkInterfaces();
			while (true) {
				if (updateNetworkInterfaces()) {
					updateUPnPAddresses();
				}

				// Checked after each pass; an interrupt during sleep instead arrives as
				// InterruptedException.
				if (isInterrupted()) {
					return;
				}
				//wait for a next check
				Thread.sleep(UPnPConstants.propValWatchdogTimeout);
			}
		}
		catch  (InterruptedException ie) {
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
				Logger.trace(0, "UPnPWatchdog.java", 60, "UPnPWatchdog", "run", "InterruptedException", ie);
			}
			return; // if the execution is interrupted (when method close is called)
		}
		catch (Throwable e) {
            Logger.trace(1, "UPnPWatchdog.java", 63, "UPnPWatchdog", "run", "An error in watchdog operation.", e);
		}
		finally {
             // Runs on every exit after the method is resolved, including interrupt via close, so
             // it shares Shared state with whatever else calls free and init.
             Shared.free();
		}
	}

    private boolean initNetworkInterfacesMethod() {
		try {
			networkInterfacesMethod =
					   Class.forName(CLASS_NAME_NET_INTERFACE).getMethod(METHOD_NAME_NET_INTERFACES, null);
			return true;
		}
		catch (ClassNotFoundException e) {
			/* ignore the exception, java.net.NetworkInterface is optional
			*/
			return false;
		}
		catch (Exception e2) {
			Logger.trace(1, "UPnPWatchdog.java", 78, "UPnPWatchdog", "initNetworkInterfacesMethod", "An error while trying to access the network interfaces.", e2);
			return false;
		}
	}

	/**
	 * updates the UPnP addresses based on the currently available network interfaces
	 */
    private void updateUPnPAddresses() {
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(0, "UPnPWatchdog.java", 84, "UPnPWatchdog", "updateUPnPAddresses", prevNetInterfaces + "", null);
		}
		try {
				// Changes trigger a full restart: free first, then init against the new
				// interfaces.
				Shared.free();
				Shared.init();
		}
		catch (Exception e) {

		Logger.trace(1, "UPnPWatchdog.java", 89, "UPnPWatchdog", "updateUPnPAddresses", "An error while restarting UPnP", e);
		}
	}

    public void close() {
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(0, "UPnPWatchdog.java", 94, "UPnPWatchdog", "close", "");
		}
		interrupt();
    }

	/**
	 * loads the currently available network interfaces to newNetInterfaces map and
	 * checks if this is the first call
	 * and check if the previous and this network interfaces are the same
	 * @return true if the network interfaces have changed
	 */
    private boolean updateNetworkInterfaces() throws Throwable {
		final Enumeration enumeration = getNetworkInterfaces();
		// First successful listing after a null baseline counts as a change and triggers a
		// restart.
		if (null == prevNetInterfaces) {
			if (null == enumeration) {
				return false;
			}
			prevNetInterfaces = convertToMap(enumeration);
			return true;
		}

		// Losing the listing counts as a change, and the next successful listing counts as one
		// again.
		if (null == enumeration) {
			prevNetInterfaces = null;
			return true;
		}

		int foundNetInterfacesCount = 0;
		Object currentNetInterface;

		while (enumeration.hasMoreElements()) {
			currentNetInterface = enumeration.nextElement();
			newNetInterfaces.put(currentNetInterface, currentNetInterface);
			if (null != prevNetInterfaces.get(currentNetInterface)) {
				foundNetInterfacesCount++;
			}
		}

		// Equal only if every previous interface was seen again and no new one appeared;
		// duplicates from the enumeration collapse in the map keys.
		if (foundNetInterfacesCount == prevNetInterfaces.size() && foundNetInterfacesCount == newNetInterfaces.size()) {
			newNetInterfaces.clear();
			return false;
		}

		// Swaps the maps so both are reused instead of allocated on each pass.
		final Map tmpMap = prevNetInterfaces;
		prevNetInterfaces = newNetInterfaces;
		newNetInterfaces = tmpMap;
		newNetInterfaces.clear();

		return true;
    }

	/**
	 * loads the network interfaces in the prevNetInterfaces map
	 */
    private void initNetworkInterfaces() throws Throwable {
		final Enumeration elements = getNetworkInterfaces();
		prevNetInterfaces = null == elements ? null : convertToMap(elements);
	}

	/**
	 * invoke getNetworkInterfaces on java.net.NetworkInterface
	 * @return the network interfaces, or null if they cannot be listed
	 */
    private Enumeration getNetworkInterfaces() throws Throwable {
		try {
			return (Enumeration) networkInterfacesMethod.invoke(null, null);
		}
		catch (final InvocationTargetException ite) {
			final Throwable targetException = ite.getTargetException();
			// Up to six failures are logged and treated as no listing; the seventh is rethrown and
			// ends the watchdog thread.
			if (errorsNumber > MAX_ERROR_NUMBER) {
				throw targetException;
			}
			errorsNumber++;

			Logger.trace(2, "UPnPWatchdog.java", 146, "UPnPWatchdog", "getNetworkInterfaces", "Cannot list network interfaces.", targetException);
		}

		return null;
	}

    private static Map convertToMap(final Enumeration enumeration) {
		final Map result = new HashMap();
		Object currentElement;
		while (enumeration.hasMoreElements()) {
			currentElement = enumeration.nextElement();
			result.put(currentElement, currentElement);
		}

		return result;
    }
}
