/*
 * Collects, by reflection, the device-class interfaces that a home device's device class objects
 * implement, and offers small helpers for string arrays and status codes. Both
 * getFullDeviceClasses overloads take each object's directly implemented interfaces and pass them
 * to getDCInterfaces. That method walks up the interface hierarchy into one shared result list,
 * skipping ACTUATOR and SENSOR and rejecting DCO_SPI. getStatus maps the known status ints onto
 * the shared Integer constants below.
 */
package com.zalnoren.mbs.impl.services.hdm;

import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDevice;

import java.util.ArrayList;

public class HDMUtility {

    public static final String ACTUATOR = "com.zalnoren.mbs.services.hdm.Actuator";
    public static final String SENSOR = "com.zalnoren.mbs.services.hdm.Sensor";
    public static final String DCO_SPI = "com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi";
    public static final Integer STATUS_INTEGER_REMOVED = new Integer(-1);
    public static final Integer STATUS_INTEGER_NOT_INITIALIZED = new Integer(0);
    public static final Integer STATUS_INTEGER_OFFLINE = new Integer(1);
    public static final Integer STATUS_INTEGER_ONLINE = new Integer(2);
    public static final Integer STATUS_INTEGER_FAILURE = new Integer(3);
    public static final Integer STATUS_INTEGER_LOCKED = new Integer(4);

    /**
     * Adds dc itself to result, as a Class when isClass is true or as its name otherwise, then
     * recurses into each superinterface. A superinterface already in result is not visited again,
     * so a shared ancestor in a diamond hierarchy is walked only once.
     */
    public static void getDCInterfaces(Class dc, ArrayList result, boolean isClass) {
        if (isClass) {
            result.add(dc);
        } else {
            result.add(dc.getName());
        }
        Class[] interfaces = dc.getInterfaces();
        String name;
        for (int i = 0; i < interfaces.length; i++) {
            // skip the com.zalnoren.mbs.services.hdm.Actuator and com.zalnoren.mbs.services.hdm.Sensor
            name = interfaces[i].getName();
            if (!name.equals(ACTUATOR) && !name.equals(SENSOR)) {
                // When isClass is true the duplicate check compares Class objects; otherwise it
                // compares names, matching what the list holds.
                if ((isClass || !result.contains(name)) && (!isClass || !result.contains(interfaces[i]))) {
                    if (name.equals(DCO_SPI)) {
                        // The exception aborts the whole walk, but entries already added to result
                        // stay in the caller's list.
                        throw new IllegalArgumentException("The device class " + dc.getName() + " must not extend " + DCO_SPI);
                    }
                    getDCInterfaces(interfaces[i], result, isClass);
                }
            }
        }
    }

    /**
     * Returns a Class[] when classObjects is true, otherwise a String[]. It returns null only when
     * the device has no dco array; if nothing is found, the result is an empty array.
     */
    public static Object getFullDeviceClasses(HomeDevice device, boolean classObjects) {
        DeviceClassObject[] dco = device.getDeviceClassObjects();
        if (dco == null) {
            return null;
        }
        ArrayList result = new ArrayList(6);
        Class[] interfaces;
        for (int d = 0; d < dco.length; d++) {
            interfaces = dco[d].getClass().getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    getDCInterfaces(interfaces[i], result, classObjects);
                }
            }
        }
        if (classObjects) {
            Class[] deviceClasses = new Class[result.size()];
            result.toArray(deviceClasses);
            return deviceClasses;
        } else {
            String[] deviceClasses = new String[result.size()];
            result.toArray(deviceClasses);
            return deviceClasses;
        }

    }

    /**
     * Unlike the device overload, returns null rather than an empty array when dco is null or no
     * interface names are collected.
     */
    public static String[] getFullDeviceClasses(DeviceClassObject dco) {
        ArrayList result = new ArrayList(6);
        if (dco == null) {
            return null;
        }
        Class[] interfaces = dco.getClass().getInterfaces();
        if (interfaces == null) {
            return null;
        }
        for (int i = 0; i < interfaces.length; i++) {
            getDCInterfaces(interfaces[i], result, false);
        }
        if (result.size() == 0) {
            return null;
        }
        String[] deviceClasses = new String[result.size()];
        result.toArray(deviceClasses);
        return deviceClasses;
    }


    public static String[] convertStringArrayToLowerCase(String[] arr) {
        if (arr == null) {
            return null;
        }
        String[] lowerArr = new String[arr.length];
        for (int i = 0; i < arr.length; i++) {
            // A null element throws NullPointerException. Lowercasing uses the default locale.
            lowerArr[i] = arr[i].toLowerCase();
        }
        return lowerArr;
    }

    public static boolean containsString(String[] array, String what) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                // A null what throws NullPointerException only when the array is non-empty; a null
                // array returns false first.
                if (what.equals(array[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For -1 through 4 this returns the shared constants, so those results may be compared by
     * identity. Any other value, for example 7, gets a fresh Integer.
     */
    public static Integer getStatus(int status) {
        switch (status) {
            case 3:
                return STATUS_INTEGER_FAILURE;
            case 4:
                return STATUS_INTEGER_LOCKED;
            case 0:
                return STATUS_INTEGER_NOT_INITIALIZED;
            case 1:
                return STATUS_INTEGER_OFFLINE;
            case 2:
                return STATUS_INTEGER_ONLINE;
            case -1:
                return STATUS_INTEGER_REMOVED;
            default:
                return new Integer(status);

        }
    }
}
