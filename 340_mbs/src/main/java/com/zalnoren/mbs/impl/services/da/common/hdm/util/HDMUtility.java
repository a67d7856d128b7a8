/*
 * Defines the integer status and error codes of home devices and turns raw int codes back into
 * Integer objects. For each known code the conversion returns the shared constant, so every caller
 * gets the same instance. The getFullDeviceClasses overloads reduce arrays and collections of
 * device class objects to the single-object form. That form walks the interfaces each object's
 * runtime class implements and passes each one to CommonUtility.getClassInterfaces, together with
 * the caller's ClassArray, list and deep flag.
 */
package com.zalnoren.mbs.impl.services.da.common.hdm.util;

import com.zalnoren.mbs.impl.services.da.common.util.ClassArray;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDevice;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Utility class for the HomeDeviceManager.
 */
public final class HDMUtility
{
	/* Home Devices Statuses */
	public static final Integer STATUS_INTEGER_REMOVED = new Integer (-1);

	public static final Integer STATUS_INTEGER_NOT_INITIALIZED = new Integer (0);

	public static final Integer STATUS_INTEGER_OFFLINE = new Integer (1);

	public static final Integer STATUS_INTEGER_ONLINE = new Integer (2);

	public static final Integer STATUS_INTEGER_INITIALIZING = new Integer (5);

	public static final Integer STATUS_NOT_CONFIGURED = new Integer (6);

	public static final Integer STATUS_INTEGER_REMOVING = new Integer (7);

	/**
	 * The status of the device when its firmware is being updated.
	 */
	public static final Integer STATUS_FIRMWARE_UPDATING = new Integer (8);

	/* Home Devices Errors */

	public static final Integer ERROR_DEVICE_NOT_ACCESSIBLE = new Integer (2002);

	public static final Integer ERROR_DEVICE_BROKEN = new Integer (2004);

	public static final Integer ERROR_DEVICE_DATA_INSUFFICIENT = new Integer (2006);

	public static final Integer ERROR_DEVICE_COMMUNICATION_ERROR = new Integer (2007);

	public static final Integer ERROR_NO_PROTOCOL_ADAPTER = new Integer (2008);

	public static final Integer ERROR_IN_DUTY_CYCLE = new Integer (2009);

	public static final Integer ERROR_CONFIGURATION_NOT_APPLIED = new Integer (2011);

	public static final Integer ERROR_CONFIGURATION_NOT_VALID = new Integer (2013);

	public static final Integer ERROR_DEVICE_REMOVED_LOCALLY = new Integer (2014);

	private HDMUtility() {}

	public static void getFullDeviceClasses (HomeDevice homeDevice, ClassArray classes) {
		DeviceClassObject[] deviceClassObjects = homeDevice.getDeviceClassObjects ();
		// A device with no class objects leaves classes unchanged; otherwise the walk runs with
		// deep set and no string list.
		if (deviceClassObjects == null) {
			return;
		}
		getFullDeviceClasses (deviceClassObjects, classes, null, true);
	}

	public static void getFullDeviceClasses (DeviceClassObject[] dcos, ClassArray classes, ArrayList<String> arrayList, boolean deep) {
		for (DeviceClassObject dco : dcos) {
			getFullDeviceClasses (dco, classes, arrayList, deep);
		}
	}

	public static void getFullDeviceClasses (Collection<? extends DeviceClassObject> dcos, ClassArray classes, ArrayList<String> arrayList, boolean deep) {
		for (DeviceClassObject dco : dcos) {
			getFullDeviceClasses (dco, classes, arrayList, deep);
		}
	}

	/**
	 * An ArrayList argument binds here rather than to the Collection overload because this
	 * parameter type is more specific; both loops behave the same.
	 */
	public static void getFullDeviceClasses (ArrayList<DeviceClassObject> dcos, ClassArray classes, ArrayList<String> arrayList, boolean deep) {
		for (DeviceClassObject dco : dcos) {
			getFullDeviceClasses (dco, classes, arrayList, deep);
		}
	}

	public static void getFullDeviceClasses (DeviceClassObject dco, ClassArray classes, ArrayList<String> arrayList, boolean deep) {
		// getInterfaces returns only the interfaces declared directly by the runtime class, not
		// those inherited through its superclasses.
		Class<?>[] interfaces = dco.getClass().getInterfaces();
		for (int i = 0, length = interfaces.length; i < length; i++) {
			CommonUtility.getClassInterfaces (interfaces[i], classes, arrayList, deep);
		}
	}

	public static String[] getFullDeviceClassesAsStringArray(DeviceClassObject dco)
	{
		ArrayList<String> classes = getFullDeviceClassesAsArrayList (dco);
		// A null device class object yields null rather than an empty array.
		if (classes == null) {
			return null;
		}
		return CommonUtility.toStringArray (classes);
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<String> getFullDeviceClassesAsArrayList (DeviceClassObject dco) {
		if (dco == null) {
			return null;
		}
		return CommonUtility.getFullClassesAsArrayList (dco.getClass ());
	}

	/**
	 * Codes -1, 0, 1, 2 and 5 through 8 return the shared constants; any other code, such as 3 or
	 * 4, falls to the default branch.
	 */
	public static Integer getStatus(int status)
	{
		switch (status)
		{
			case -1: return STATUS_INTEGER_REMOVED;
			case 0: return STATUS_INTEGER_NOT_INITIALIZED;
			case 1: return STATUS_INTEGER_OFFLINE;
			case 2: return STATUS_INTEGER_ONLINE;
			case 5: return STATUS_INTEGER_INITIALIZING;
			case 6: return STATUS_NOT_CONFIGURED;
			case 7: return STATUS_INTEGER_REMOVING;
			case 8 : return STATUS_FIRMWARE_UPDATING;
			// The default branch builds a fresh Integer on each call, so callers should compare
			// results with equals rather than ==.
			default: return new Integer (status);
		}
	}

	/**
	 * Only the nine listed codes return constants; for example, 2002 gives
	 * ERROR_DEVICE_NOT_ACCESSIBLE, while 2003 or 2005 falls to the default branch.
	 */
	public static Integer getError(int error)
	{
		switch (error)
		{
			case 2002: return ERROR_DEVICE_NOT_ACCESSIBLE;
			case 2004: return ERROR_DEVICE_BROKEN;
			case 2006: return ERROR_DEVICE_DATA_INSUFFICIENT;
			case 2007: return ERROR_DEVICE_COMMUNICATION_ERROR;
			case 2008: return ERROR_NO_PROTOCOL_ADAPTER;
			case 2009: return ERROR_IN_DUTY_CYCLE;
			case 2011: return ERROR_CONFIGURATION_NOT_APPLIED;
			case 2013: return ERROR_CONFIGURATION_NOT_VALID;
			case 2014: return ERROR_DEVICE_REMOVED_LOCALLY;
			// As with statuses, unknown error codes yield a new Integer on each call rather than a
			// shared instance.
			default: return new Integer (error);
		}
	}
}
