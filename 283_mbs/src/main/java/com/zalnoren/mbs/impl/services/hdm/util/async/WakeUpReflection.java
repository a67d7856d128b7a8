package com.zalnoren.mbs.impl.services.hdm.util.async;

import com.zalnoren.mbs.impl.services.hdm.util.LoadClassImpl;
import com.zalnoren.mbs.impl.services.hdm.util.Log;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.HomeDeviceAdmin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.osgi.util.tracker.ServiceTracker;

/**
 * This class allows the user to access the DeviceClassObject of the WakeUp device class via reflection.
 */
public class WakeUpReflection {
	/**
	 * The UID of the WakeUp device class, used for accessing DeviceClassObject of type WakeUp.
	 */
	public static final String WAKE_UP_DC = "com.zalnoren.mbs.services.hdm.deviceclasses.WakeUp";
	
	/**
	 * The name of the property for getting whether the device is awake
	 */
	public static final String PROPERTY_AWAKE = "awake";
	
	/**
	 * The method to force WakeUp devices to sleep.
	 */
	public static final String OPERATION_GO_TO_SLEEP = "goToSleep";
	
	/**
	 * If there is WakeUp for the device or its parent or any of the ancestors, the method forces the device to go to
	 * sleep
	 * @param device The device, should be registered, i.e. be in the database
	 * @throws Throwable A targetException wrapped by the InvocationTargetException, if the method to be invoked via
	 * reflection invoked an unknown exception
	 */
	public static void goToSleep(/*NOT @Nullable*/HomeDevice device) throws Throwable {
		// Null means the WakeUp class cannot be loaded, or neither the device nor any ancestor has
		// a WakeUp object.
		DeviceClassObject dco = getWakeUp(device);
		if (dco == null) {
			if (Log.getDebugAsync()) {
				Log.debugAsync("The device " + device.getUID() + " or its parent doesn't support WakeUp");
			}
			return;
		}
		String[] operations = dco.getOperationNames();
		if (operations != null) {
			for (int i = 0; i < operations.length; i++) {
				if (operations[i].equals(OPERATION_GO_TO_SLEEP)) {
					try {
						// The operation is named in the descriptor, but it is called as a public
						// no-argument Java method on the object's own class; a descriptor entry
						// with no matching method ends in NoSuchMethodException.
						Method method = dco.getClass().getMethod(OPERATION_GO_TO_SLEEP, null);
						method.invoke(dco, null);
						return;
					} catch (InvocationTargetException e) {
						// Rethrows the exception thrown by goToSleep itself, so callers see it
						// rather than the reflection wrapper.
						throw e.getTargetException();
					}
				}
			}
		}
		// Reached when the descriptor has no operations or none is named goToSleep; the device is
		// left as it is.
		if (Log.getDebugAsync()) {
			Log.debugAsync("The device " + device.getUID() + " or its parent doesn't support operation " +
					OPERATION_GO_TO_SLEEP + " of device class WakeUp");
		}
	}

	/**
	 * Returns whether the WakeUp device class is applied to the device or to any of its ancestors, and whether the
	 * WakeUp descriptor supports the awake property.
	 * @param device The device, should be registered, i.e. be in the database
	 * @return true, if the WakeUp device class is applied to the device or to any of its ancestors and the WakeUp
	 * descriptor supports the awake property otherwise false
	 */
	public static boolean hasWakeUp(/*NOT @Nullable*/HomeDevice device) {
		DeviceClassObject dco = getWakeUp(device);
		return dco != null && isAwakeSupported(dco);
	}
	
	/**
	 * Check whether the awake property is declared in descriptor
	 * @param dco the WakeUp device class object
	 * @return true if the awake property is declared in descriptor, or false otherwise
	 */
	public static boolean isAwakeSupported(/*NOT @Nullable*/DeviceClassObject dco) {
		// A null array is treated like an empty one.
		String[] property = dco.getPropertyNames();
		if (property != null) {
			for (int i = 0; i < property.length; i++) {
				if (PROPERTY_AWAKE.equals(property[i])) { 
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Looks up the WakeUp device class object of the device or, if it has none, of its nearest ancestor.
	 * @param device the device
	 * @return the WakeUp device class object, or null if none is found
	 */
	private static DeviceClassObject getWakeUp(/*NOT @Nullable*/HomeDevice device) {
		HomeDeviceAdmin hdm;
		// If the WakeUp class is not loadable, the ancestor walk is skipped entirely.
		try { // check whether the WakeUp device class can be loaded
			LoadClassImpl.loadClass(WAKE_UP_DC);
		} catch (Throwable t) {
			if (Log.getDebugAsync()) {
				Log.debugAsync("The device class WakeUp doesn't exist", t);
			}
			return null;
		}
		hdm = null;
		// Walks up the parent chain one UID at a time and stops at the first device with a WakeUp
		// object; the loop does not detect a cycle in parent UIDs.
		for (;;) {
			DeviceClassObject dco = device.getDeviceClassObject(WAKE_UP_DC);
			if (dco != null) {
				return dco;
			}
			String parentUID = device.getParentUID();
			if (parentUID == null) {
				return null;
			}
			// The admin service is looked up once, and only when a parent has to be resolved.
			if (hdm == null) {
				ServiceTracker hdmTracker = AsyncDCOImpl.hdmTracker;
				hdm = hdmTracker == null ? null : (HomeDeviceAdmin)hdmTracker.getService();
				if (hdm == null) {
					return null;
				}
			}
			// The parent is fetched by UID from the admin each round, so a parent missing from the
			// admin ends the search with null.
			device = hdm.getHomeDevice(parentUID);
			if (device == null) { // the device is removed
				return null;
			}
		}
	}
}
