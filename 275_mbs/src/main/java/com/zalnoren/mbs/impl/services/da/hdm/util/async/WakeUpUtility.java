package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import com.zalnoren.mbs.impl.services.da.hdm.util.LoadClassImpl;
import com.zalnoren.mbs.impl.services.da.hdm.util.Log;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.HomeDeviceAdmin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The WakeUp utility for the different WakeUp requests as set wake up, getting the state of the wake up,
 * send the sleep operation and send the awake operation.
 */
public class WakeUpUtility {

    /**
     * The ~WakeUp Device Class.
     */
    public static final String WAKE_UP_DC = "com.zalnoren.mbs.services.hdm.deviceclasses.WakeUp";

    /**
     * The ~WakeUp device class awake property.
     */
    public static final String PROPERTY_AWAKE = "awake";

    /**
     * The ~WakeUp device class goToSleep operation.
     */
    public static final String OPERATION_GO_TO_SLEEP = "goToSleep";

    /**
     * Call the goToSleep operation of the WakeUp device class.
     * @param device
     *            the device that invoke the operation of the device class
     * @exception Throwable
     *                If the goToSleep operation get an exception.
     */
    public static void goToSleep(HomeDevice device) throws Throwable {
        // Returns quietly when neither the device nor any ancestor carries the WakeUp device
        // class, so callers cannot tell "not supported" from "sent".
        DeviceClassObject dco = getWakeUp(device);
        if ( dco == null ) {
            if (Log.getDebugAsync()) {
                Log.debugAsync("The device " + device.getUID() + " or its parent doesn't support WakeUp");
            }
            return;
        }

        // The operation is called only if the device class object advertises it by name; a missing
        // or null name list falls through to the debug message below.
        String[] operations = dco.getOperationNames();
        if ( operations != null ) {
            for (int i = 0; i < operations.length; i++) {
                if ( operations[i].equals(OPERATION_GO_TO_SLEEP) ) {
                    try {
                        // Looked up by reflection with no arguments, so only a public no-argument
                        // goToSleep on the object's runtime class is found; a
                        // NoSuchMethodException propagates to the caller.
                        Method method = dco.getClass().getMethod(OPERATION_GO_TO_SLEEP);
                        method.invoke(dco);
                        return;
                    } catch (InvocationTargetException ex) {
                        // The exception thrown by goToSleep itself is rethrown unwrapped, so
                        // callers see the device's own failure rather than the reflection wrapper.
                        throw ex.getTargetException();
                    }
                }
            }
        }
        if (Log.getDebugAsync()) {
            Log.debugAsync("The device " + device.getUID() + " or its parent doesn't support operation "
                + OPERATION_GO_TO_SLEEP + " of device class WakeUp");
        }
    }

    /**
     * Checks whether the device or one of its parents supports the WakeUp device class
     * with property awake.
     *
     * @param device the device
     * @return true if the WakeUp device class is found and has property awake
     */
    public static boolean hasWakeUp(HomeDevice device) {
        DeviceClassObject dco = getWakeUp(device);
        // Both conditions are needed: a device can carry the WakeUp class yet lack the awake
        // property, and then it counts as not having WakeUp.
        return dco != null && isAwakeSupported(dco);
    }

    /**
     * The device supports the WakeUp and has property awake.
     *
     * @param dco The WakeUp device class object.
     * @return true if has WakeUp.
     */
    public static boolean isAwakeSupported(DeviceClassObject dco) {
        String[] property = dco.getPropertyNames();
        if (property != null) {
            for (int i = 0; i < property.length; i++) {
                // The constant is on the left so a null entry in the name array does not throw.
                if ( PROPERTY_AWAKE.equals(property[i]) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This method gets the WakeUp device class of the device or its parents.
     *
     * @param device the device
     * @return the DeviceClassObject
     */
    @SuppressWarnings("deprecation")
    private static DeviceClassObject getWakeUp(HomeDevice device) {
        // If the WakeUp interface cannot be loaded at all, no device can support it, so the walk
        // up the parent chain is skipped.
        try {
            LoadClassImpl.loadClass(WAKE_UP_DC);
        } catch (Throwable exc) {
            // no wake up device class
            if (Log.getDebugAsync()) {
                Log.debugAsync("The device class WakeUp doesn't exist", exc);
            }
            return null;
        }
        // Walks from the device up through its parents and returns the first WakeUp object found,
        // so a child inherits WakeUp from its nearest ancestor that has it.
        do {
            DeviceClassObject dco = device.getDeviceClassObject(WAKE_UP_DC);
            if (dco != null) {
                return dco;
            }
            String parentUID = device.getParentUID();
            if (parentUID == null) {
                return null;
            }
            // Without the device admin the parent cannot be resolved, so the search stops at the
            // current device.
            HomeDeviceAdmin hdm = AsyncUtilityImpl.hdm;
            if (hdm == null) {
                return null;
            }
            // A parent UID that the admin no longer knows ends the loop with null.
            device = hdm.getHomeDevice(parentUID);
        } while (device != null);

        return null;
    }

    /**
     * Awake the device and the children.
     *
     * @param device the device.
     * @return true if successfully awaken the device
     */
    public static boolean awake(HomeDevice device, String deviceUID) {
        // Non-short-circuit OR, so the children are always woken even when the device's own queue
        // was woken or absent.
        boolean result = awakeQueue(deviceUID);
        result = result | awakeChildren(device);
        return result;
    }

    /**
     * Awake the children devices.
     *
     * @param device the parent device
     * @return true if successfuly awaken the children devices.
     */
    private static boolean awakeChildren(HomeDevice device) {
        boolean result = false;

        // A device with no children reports false here even if its own queue was woken; the caller
        // combines both results.
        String[] childUIDs = device.getChildUIDs();
        if ( childUIDs == null ) {
            return false;
        }
        // All direct children's queues are woken before any grandchild is visited, so the wake-up
        // spreads one generation at a time.
        for (int i = 0; i < childUIDs.length; i++) {
            result = result | awakeQueue(childUIDs[i]);
        }
        // Without the device admin the children's subtrees cannot be reached, and the result is
        // false even if some child queues were already woken above.
        HomeDeviceAdmin hdm = AsyncUtilityImpl.hdm;
        if (hdm == null) {
            return false;
        }
        for (int i = 0; i < childUIDs.length; i++) {
            device = hdm.getHomeDevice(childUIDs[i]);
            if (device == null) {
                if (Log.getDebugAsync()) {
                    Log.debugAsync("The child device " + childUIDs[i] + " doesn't exist in the HDM");
                }
            } else {
                result = result | awakeChildren(device);
            }
        }
        return result;
    }

    /**
     * Awake the queue if the device is supported.
     *
     * @param deviceUID the device UID.
     * @return true if the device is supported
     */
    private static boolean awakeQueue(String deviceUID) {
        AsyncRequestQueue queue = null;
        // The closed flag and queue map are read under the shared async lock so the utility cannot
        // close between the check and the lookup.
        synchronized (AsyncUtilityImpl.asyncLock) {
            if (AsyncUtilityImpl.isClosed) {
                if (Log.getDebugAsync()) {
                    Log.debugAsync("The async utility is closed. The queue for device : " + deviceUID
                        + " won't be awaken");
                }
                return false;
            }
            queue =  AsyncUtilityImpl.queuesMap == null ? null : (AsyncRequestQueue)AsyncUtilityImpl.queuesMap
                .get(deviceUID);
            // A device with no queue has nothing pending, which is reported as false rather than
            // an error.
            if (queue == null) {
                return false;
            }
        }
        if (Log.getDebugAsync()) {
            Log.debugAsync("The device " + deviceUID+" is awaken");
        }
        // Called outside the lock, so the queue's own work on waking does not block other threads
        // that need the async lock.
        queue.awake();
        return true;
    }

    /**
     * This method sets that the device have WakeUp and all kind of actions to the supported asynchronous setting WakeUp
     * support  the specific request as remaining requests.
     *
     * @param device the device
     * @param hasWakeUp true if the device supports WakeUp.
     */
    public static void setWakeUp(HomeDevice device, String deviceUID, boolean hasWakeUp) {
        // The device's own queue is updated first, then every descendant's queue gets the same
        // flag.
        setWakeUpQueue(deviceUID, hasWakeUp);
        setWakeUpChildren(device, hasWakeUp);
    }

    /**
     * The Wake up of the children is changed and this method change the remaining requests of the children devices.
     *
     * @param device the parent device
     * @param hasWakeUp true if the device supports WakeUp.
     */
    private static void setWakeUpChildren(HomeDevice device, boolean hasWakeUp) {
        String[] childUIDs = device.getChildUIDs();
        if ( childUIDs == null ) {
            return;
        }
        // Direct children are updated before recursing, in the same order as the wake-up above.
        for (int i = 0; i < childUIDs.length; i++) {
            setWakeUpQueue(childUIDs[i], hasWakeUp);
        }
        // Without the device admin only the direct children are updated, not deeper descendants.
        HomeDeviceAdmin hdm = AsyncUtilityImpl.hdm;
        if (hdm == null) {
            return;
        }
        for (int i = 0; i < childUIDs.length; i++) {
            device = hdm.getHomeDevice(childUIDs[i]);
            if (device == null) {
                if (Log.getDebugAsync()) {
                    Log.debugAsync("The child device " + childUIDs[i] + " doesn't exist in the HDM");
                }
            } else {
                setWakeUpChildren(device, hasWakeUp);
            }
        }
    }

    /**
     * Change the queue and sets if the queue supports WakeUp if the device is supported.
     *
     * @param deviceUID the device UID.
     * @param hasWakeUp true if the device supports WakeUp.
     */
    private static void setWakeUpQueue(String deviceUID, boolean hasWakeUp) {
        AsyncRequestQueue queue = null;
        // Same locking pattern as awakeQueue: the lookup happens under the lock and the flag is
        // changed outside it.
        synchronized (AsyncUtilityImpl.asyncLock) {
            if (AsyncUtilityImpl.isClosed) {
                if (Log.getDebugAsync()) {
                    Log.debugAsync("The async utility is closed. The queue for device : " + deviceUID
                        + " won't be awaken");
                }
                return;
            }
            queue =  AsyncUtilityImpl.queuesMap == null ? null : (AsyncRequestQueue)AsyncUtilityImpl.queuesMap
                .get(deviceUID);
            if (queue == null) {
                return;
            }
        }
        if (Log.getDebugAsync()) {
            if (hasWakeUp) {
                Log.debugAsync("The device " + deviceUID
                    + " WakeUp support is changed and the device supports WakeUp");
            } else {
                Log.debugAsync("The device " + deviceUID
                    + " WakeUp support is changed and the device doesn't support WakeUp");
            }
        }
        // The flag is set only on an existing queue; a device without one is skipped.
        queue.setWakeUp(hasWakeUp);
    }
}
