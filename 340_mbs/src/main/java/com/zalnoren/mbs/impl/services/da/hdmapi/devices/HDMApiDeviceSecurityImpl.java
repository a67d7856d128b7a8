/*
 * Checks Java permissions for Home Device Admin and Home Device actions when
 * DACore.isSecurityEnabled is set, and routes privileged calls, selected by the integer IDs
 * declared below, to the matching *Secure methods of the device, admin, manager and DCO
 * implementations. The per-device checks borrow HomeDeviceProperties and HomeDevicePermission
 * objects from the pools held by the CorePoolManager. They hand each borrowed object back in a
 * finally block, so the pools are shared state that every check must leave balanced. The list
 * checks fill one permission with the properties of all devices and make a single checkPermission
 * call. They then read a per-index boolean array to filter or split the list. The privileged*
 * overloads forward to SecurityImpl with this instance and the pool manager.
 * dispatchPrivilegedThrowable then casts the packed arguments and calls the target for each ID.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.common.hdm.device.properties.HomeDeviceProperties;
import com.zalnoren.mbs.impl.services.da.common.hdm.device.properties.pool.HomeDevicePropertiesPool;
import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedActionArguments;
import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedDispatcherThrowable;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.SecurityImpl;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.mbs.impl.services.da.internal.pool.HomeDevicePermissionPool;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.HomeDeviceAdminPermission;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.HomeDevicePermission;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;

/**
 * Performs the Device Access security checks and dispatches the privileged
 * actions of the HDM API devices.
 */
public class HDMApiDeviceSecurityImpl implements PrivilegedDispatcherThrowable {
    /**
     * Define HDA privileged Method IDs
     */
    public static final int HDA_ADD = 1,
            HDA_REMOVE = 2,
            HDA_REMOVE_ARGUMENTS = 3,
            HDA_SEARCH = 4,
            HDA_SEARCH_ARGUMENTS = 5,
            HDA_GET_DEVICE = 7,
            HDA_GET_DEVICES = 8,
            HDA_GET_DEVICES_ADAPTER = 9,
            HDA_CANCEL_REMOVE = 10,
            HDA_GET_ADAPTER = 12,
            HDA_GET_ADAPTERS = 13;

    /**
     * Define Home Device privileged Method IDs
     */
    public static final int HD_SET_UID = 100,
            HD_SET_NAME = 101,
            HD_SET_VENDOR = 102,
            HD_SET_VERSION = 103,
            HD_SET_TYPE = 104,
            HD_SET_PROPERTY = 105,
            HD_SET_PROPERTIES = 106,
            HD_REFRESH = 107,
            HD_GET_PA_INFO = 108,
            HD_GET_DCO = 110,
            HD_GET_PARENT = 111,
            HD_GET_CHILDREN = 112,
            HD_GET_PROPERTY = 113;

    /**
     * Define DCO privileged Method IDs
     */
    public static final int DCO_GET = 200,
            DCO_SET = 201,
            DCO_OPERATION = 202,
            DCO_OTHER = 203,
            DCO_GET_PROPERTY_META = 204,
            DCO_GET_OPERATION_META = 205,
            DCO_SET_INTERVAL = 206,
            DCO_GET_INTERVAL = 207,
            DCO_REFRESH = 208;

    /**
     * Define Config Device Events privileged Method IDs
     */
    public static final int MANAGED_SERVICE_DEVICE_EVENTS = 300;

    /**
     * Security permission for the Home Device Admin service.
     */
    private HomeDeviceAdminPermission hdaPermission;

    /**
     * Core implementation.
     */
    private DACore da;

    /**
     * Used pools.
     */
    private CorePoolManager poolManager;

    /**
     * Create dispatcher
     *
     * @param da
     *            DACore to keep
     */
    public HDMApiDeviceSecurityImpl(DACore da) {
        this.da = da;
        // The pool manager is cached once here and reused by the instance checks and by every
        // privileged* forwarding call.
        poolManager = da.getPoolManager();
        // A single admin permission, built with null arguments, is reused for every admin check;
        // nothing in this code changes it after construction.
        hdaPermission = new HomeDeviceAdminPermission(null, null);
    }

    public void checkHomeDeviceAdminPermission() {
        // When security is disabled the check is skipped and the method returns normally, so
        // callers cannot tell a granted check from a skipped one.
        if (DACore.isSecurityEnabled) {
            // check the java permissions
            SecurityManager sm = SecurityImpl.getSecurityManager();

            // A denial surfaces as a SecurityException from checkPermission and propagates
            // unchanged to the caller.
            sm.checkPermission(hdaPermission);
        }
    }

    public void checkHomeDevicePermissionDevice(HomeDevice device) {
        // The action strings "device", "dco.set" and "dco.operation" are passed as given to
        // HomeDevicePermission.setDeviceProperties, which evaluates them; this class adds no
        // meaning to them.
        checkHomeDevicePermission(device, "device");
    }

    public void checkHomeDevicePermissionDCOSet(HomeDevice device) {
        checkHomeDevicePermission(device, "dco.set");
    }

    public void checkHomeDevicePermissionDCOOperation(HomeDevice device) {
        checkHomeDevicePermission(device, "dco.operation");
    }

    /**
     * This method performs the Device Access security check for the specified
     * <code>action</code> for the specified <code>HomeDevice</code>.
     *
     * @param device
     *            Home Device
     * @param action
     *            the action to be checked
     */
    private void checkHomeDevicePermission(HomeDevice device, String action) {
        if (DACore.isSecurityEnabled) {
            HomeDevicePermissionPool permissionPool = poolManager.getHomeDevicePermissionPool();

            HomeDevicePropertiesPool propsPool = poolManager.getHomeDevicePropertiesPool();

            // The properties come from propsPool and are owned by this call until the finally
            // block hands them back.
            HomeDeviceProperties properties = HDMApiUtility.getProperties(device, propsPool);

            // The pooled permission is re-filled by setDeviceProperties on each use, so it must
            // not be kept after release.
            HomeDevicePermission permission = permissionPool.get();

            permission.setDeviceProperties(properties, action);

            SecurityManager sm = SecurityImpl.getSecurityManager();

            // The try/finally returns both pooled objects even when checkPermission throws, and a
            // SecurityException still reaches the caller after the release.
            try {
                sm.checkPermission(permission);

            } finally {
                permissionPool.release(permission);

                propsPool.release(properties);
            }
        }
    }

    /**
     * This method create an instance of <code>HomeDevicePermission</code> with
     * specified <code>deviceProperties</code> and the "get" action.
     *
     * @param deviceProperties
     *            Device properties
     * @return Home device permission
     */
    public static HomeDevicePermission createHomeDevicePermission(Dictionary deviceProperties) {
        // Unlike the pooled checks, this creates a fresh permission that is never released to a
        // pool, so the caller owns it outright.
        HomeDevicePermission permission = new HomeDevicePermission();

        permission.setDeviceProperties(deviceProperties, "get");

        return (permission);
    }

    /**
     * This method check the permission to GET the specified <code>device</code>.
     *
     * @param device
     *            Device to check permission for
     * @return boolean whether has/doesn't have permission to GET
     */
    public boolean hasHomeDevicePermission(HomeDevice device) {
        // With security disabled every device counts as accessible and true is returned without
        // touching the pools.
        if (DACore.isSecurityEnabled) {
            try {
                checkHomeDevicePermission(device, "get");

            } catch (SecurityException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * This method performs the Device Access security check for the "get"
     * action for the specified <code>hds</code>.
     *
     * @param da
     *            Device Access implementation
     * @param hds
     *            Set of the home devices
     * @return Set of the home devices with permission for the "get" action,
     *         or null if there are none.
     */
    public static <H extends HomeDevice> ArrayList<H> getAccessibleHomeDevices(DACore da,
            ArrayList<H> hds) {
        if (DACore.isSecurityEnabled) {
            int size = hds.size();

            CorePoolManager poolManager = da.getPoolManager();

            HomeDevicePermissionPool permissionPool = poolManager.getHomeDevicePermissionPool();

            HomeDevicePropertiesPool propsPool = poolManager.getHomeDevicePropertiesPool();

            // Entry i of the properties array describes hds.get(i), and the flags from
            // getAccessibleDevices are read by the same index, so the order must not change
            // between these steps.
            HomeDeviceProperties[] properties = getHomeDeviceProperties(propsPool, hds, size);

            HomeDevicePermission permission = getHomeDevicePermission(permissionPool, properties,
                    "get");

            SecurityManager sm = SecurityImpl.getSecurityManager();

            boolean[] accessibleDevices;

            try {
                // One checkPermission call covers the whole array. Afterwards the permission holds
                // per-device results that are read before the finally block releases it.
                sm.checkPermission(permission);

                accessibleDevices = permission.getAccessibleDevices();

            } catch (SecurityException e) {
                // A full denial returns null, the same value as "no device accessible", and the
                // finally block still releases the pooled objects before the return.
                return null;

            } finally {
                release(permissionPool, propsPool, permission, properties);
            }

            ArrayList<H> result = new ArrayList<H>(size);

            // Null flags mean no per-device filtering, so a new list holding every input device is
            // returned, not the input list itself.
            if (accessibleDevices == null) {
                result.addAll(hds);

                return result;
            }

            // Example: hds [A, B, C] with flags [true, false, true] gives [A, C]; flags [false,
            // false, false] give an empty list, which becomes null below.
            for (int i = 0; i < size; i++) {
                if (accessibleDevices[i]) {
                    result.add(hds.get(i));
                }
            }

            // Callers must test for null rather than for an empty list; an empty input with
            // non-null flags also ends here as null.
            return (result.size() == 0) ? null : result;
        }

        // With security disabled the input list itself is returned, so later changes by the caller
        // affect the list that was passed in.
        return hds;
    }

    /**
     * This method split the specified <code>hds</code> on accessible and
     * non-accessible for the specified <code>action</code>.
     *
     * @param da
     *            Device Access implementation
     * @param hds
     *            the home devices to be split
     * @param nonAccessibleDevices
     *            the not accessible devices
     * @param action
     *            the action to be checked
     */
    public static void getHomeDevicesByAccess(DACore da, ArrayList<HomeDeviceImpl> hds,
            ArrayList<HomeDeviceImpl> nonAccessibleDevices, String action) {
        // The split happens in place: inaccessible devices are removed from hds, and they are
        // appended to nonAccessibleDevices only when that list is not null.
        if (DACore.isSecurityEnabled) {
            int size = hds.size();

            CorePoolManager poolManager = da.getPoolManager();

            HomeDevicePermissionPool permissionPool = poolManager.getHomeDevicePermissionPool();

            HomeDevicePropertiesPool propsPool = poolManager.getHomeDevicePropertiesPool();

            HomeDeviceProperties[] properties = getHomeDeviceProperties(propsPool, hds, size);

            HomeDevicePermission permission = getHomeDevicePermission(permissionPool, properties,
                    action);

            SecurityManager sm = SecurityImpl.getSecurityManager();

            boolean[] accessibleDevicesIndexes;

            try {
                sm.checkPermission(permission);

                accessibleDevicesIndexes = permission.getAccessibleDevices();

            } catch (SecurityException e) {
                // When the whole check is denied, every device is treated as inaccessible: all are
                // moved to the optional list and hds is emptied.
                if (nonAccessibleDevices != null) {
                    nonAccessibleDevices.addAll(hds);
                }

                hds.clear();

                return;

            } finally {
                release(permissionPool, propsPool, permission, properties);
            }

            // Null flags leave hds untouched and add nothing to nonAccessibleDevices.
            if (accessibleDevicesIndexes == null) {
                return;
            }

            // Walking backwards means removing index i never shifts an index not yet visited, so
            // flags[i] still matches its device. Example: [A, B, C] with flags [true, false,
            // false] removes C, then B, leaving [A]; the optional list receives C before B.
            for (int i = hds.size() - 1; i >= 0; i--) {
                if (!accessibleDevicesIndexes[i]) {
                    HomeDeviceImpl device = hds.remove(i);

                    if (nonAccessibleDevices != null) {
                        nonAccessibleDevices.add(device);
                    }
                }
            }
        }
    }

    /**
     * Release the specified info.
     *
     * @param permissionPool
     *            HomeDevicePermission
     * @param propsPool
     *            HomeDeviceProperties
     * @param permission
     *            HomeDevicePermission
     * @param properties
     *            HomeDeviceProperties
     */
    private static void release(HomeDevicePermissionPool permissionPool,
            HomeDevicePropertiesPool propsPool, HomeDevicePermission permission,
            HomeDeviceProperties[] properties) {
        // Every element of the array is returned, so the array must hold exactly the objects that
        // getHomeDeviceProperties borrowed.
        permissionPool.release(permission);

        for (int i = 0; i < properties.length; i++) {
            propsPool.release(properties[i]);
        }
    }

    /**
     * Initial the HomeDeviceProperties for the specified home devices.
     *
     * @param propsPool
     *            HomeDeviceProperties pool
     * @param hds
     *            Home devices
     * @param size
     *            Size to be used
     * @return HomeDeviceProperties for the specified home devices
     */
    private static HomeDeviceProperties[] getHomeDeviceProperties(
            HomeDevicePropertiesPool propsPool,
            ArrayList<? extends HomeDevice> hds,
            int size) {
        // Callers pass hds.size() as size; a larger value would make hds.get fail with an
        // IndexOutOfBoundsException.
        HomeDeviceProperties[] properties = new HomeDeviceProperties[size];

        for (int i = 0; i < size; i++) {
            properties[i] = HDMApiUtility.getProperties(hds.get(i), propsPool);
        }

        return properties;
    }

    /**
     * Initial the HomeDevicePermission with specified <code>properties</code>
     * and <code>action</code>.
     *
     * @param permissionPool
     *            HomeDevicePermission pool
     * @param properties
     *            HomeDeviceProperties set
     * @param action
     *            Action to check
     * @return HomeDevicePermission Initialized
     */
    private static HomeDevicePermission getHomeDevicePermission(
            HomeDevicePermissionPool permissionPool,
            HomeDeviceProperties[] properties,
            String action) {
        // A single pooled permission carries the whole properties array, which allows the one-call
        // check used by the list methods.
        HomeDevicePermission permission = permissionPool.get();

        permission.setDeviceProperties(properties, action);

        return permission;
    }

    public Object privileged(int privilegedID, Object argument1) {
        // Each overload forwards to SecurityImpl with this instance as the dispatcher and the
        // shared pool manager; only the number of arguments differs.
        return SecurityImpl.privileged(privilegedID, this, poolManager, argument1);
    }

    public Object privileged(int privilegedID, Object argument1, Object argument2) {
        return SecurityImpl.privileged(privilegedID, this, poolManager, argument1, argument2);
    }

    public Object privileged(int privilegedID, Object argument1, Object argument2, Object argument3) {
        return SecurityImpl.privileged(privilegedID, this, poolManager, argument1, argument2, argument3);
    }

    public Object privileged(int privilegedID, Object argument1, Object argument2, Object argument3, Object argument4) {
        return SecurityImpl.privileged(privilegedID, this, poolManager, argument1, argument2, argument3, argument4);
    }

    public Object privilegedSyntax(int privilegedID, Object argument1, Object argument2)
            throws InvalidSyntaxException {
        // These variants declare InvalidSyntaxException, so that checked exception from the
        // privileged call reaches the caller unwrapped.
        return SecurityImpl.privilegedSyntax(privilegedID, this, poolManager, argument1, argument2);
    }

    public Object privilegedSyntax(int privilegedID, Object argument1, Object argument2, Object argument3)
            throws InvalidSyntaxException {
        return SecurityImpl.privilegedSyntax(privilegedID, this, poolManager, argument1, argument2, argument3);
    }

    public Object privilegedHDE(int privilegedID, Object argument1, Object argument2)
            throws HomeDeviceException {
        try {
            // HomeDeviceException and RuntimeException are rethrown unchanged. Any other checked
            // exception is wrapped in a RuntimeException that keeps its message and cause, which
            // keeps the throws clause limited to HomeDeviceException.
            return SecurityImpl.privilegedException(privilegedID, this, poolManager, argument1, argument2);

        } catch (HomeDeviceException e) {
            throw e;

        } catch (RuntimeException e) {
            throw e;

        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public Object privilegedThrowable(
            int privilegedID,
            Object argument1,
            Object argument2,
            Object argument3,
            Object argument4) throws Throwable {
        // Any Throwable from the privileged call passes straight through to the caller.
        return SecurityImpl.privilegedThrowable(privilegedID, this, poolManager,
                argument1, argument2, argument3, argument4);
    }

    public Object privilegedThrowable(int privilegedID, Object argument1, Object argument2,
            Object argument3, Object argument4, boolean argument5,
            int argument6) throws Throwable {
        // This overload also forwards a boolean and an int alongside the four object arguments.
        return SecurityImpl.privilegedThrowable(privilegedID, this, poolManager,
                argument1, argument2, argument3, argument4, argument5, argument6);
    }

    public Object dispatchPrivilegedThrowable(int privilegedID, PrivilegedActionArguments args) throws Throwable {
        // Argument1 is always the target object and is cast to the class expected for the ID; a
        // mismatched target or argument type fails with a ClassCastException here.
        switch (privilegedID) {
            // HDA

            case HDA_ADD:
                return ((HomeDeviceAdminImpl) args.getArgument1()).addHomeDeviceSecure((ProtocolAdapterInfo) args.getArgument2(),
                        (Map) args.getArgument3());

            case HDA_REMOVE:
                // Plain removal passes false and -1; the _ARGUMENTS form passes true and the int
                // taken from argument3. For example, argument3 = 5000 produces
                // removeHomeDeviceSecure(uid, true, 5000).
                return ((HomeDeviceAdminImpl) args.getArgument1()).removeHomeDeviceSecure((String) args.getArgument2(), false, -1);

            case HDA_REMOVE_ARGUMENTS:
                // The Integer is unboxed, so a null argument3 fails with a NullPointerException.
                return ((HomeDeviceAdminImpl) args.getArgument1()).removeHomeDeviceSecure((String) args.getArgument2(), true,
                        ((Integer) args.getArgument3()).intValue());

            case HDA_SEARCH:
                ((HomeDeviceAdminImpl) args.getArgument1()).searchHomeDevicesSecure((ProtocolAdapterInfo) args.getArgument2(),
                        (Map) args.getArgument3(), false, -1);

                // Operations with no result return null, so callers cannot tell them from a lookup
                // that found nothing.
                return null;

            case HDA_SEARCH_ARGUMENTS:
                ((HomeDeviceAdminImpl) args.getArgument1()).searchHomeDevicesSecure((ProtocolAdapterInfo) args.getArgument2(),
                        (Map) args.getArgument3(), true, ((Integer) args.getArgument4()).intValue());

                // Search follows the same pattern as removal: false and -1 without arguments, or
                // true and the int from argument4.
                return null;

            case HDA_GET_DEVICE:
                return ((HomeDeviceAdminImpl) args.getArgument1()).getHomeDeviceSecure(
                        (String) args.getArgument2());

            case HDA_GET_DEVICES_ADAPTER:
                return ((HomeDeviceAdminImpl) args.getArgument1()).getHomeDevicesSecure(
                        (ProtocolAdapterInfo) args.getArgument2(), (String) args.getArgument3());

            // The target for this ID is an HDMApiDeviceManager, not a HomeDeviceAdminImpl as in
            // the other HDA cases.
            case HDA_GET_DEVICES:
                return ((HDMApiDeviceManager) args.getArgument1()).getHomeDevicesSecure(
                        (String) args.getArgument2());

            case HDA_GET_ADAPTER:
                return ((HomeDeviceAdminImpl) args.getArgument1()).getProtocolAdapterInfoSecure((String) args.getArgument2());

            case HDA_GET_ADAPTERS:
                return ((HomeDeviceAdminImpl) args.getArgument1()).getProtocolAdapterInfosSecure();

            case HDA_CANCEL_REMOVE:
                ((HomeDeviceAdminImpl) args.getArgument1()).cancelRemoveHomeDeviceSecure((String) args.getArgument2());

                return null;

            // HD
            case HD_SET_UID:
                ((HomeDeviceImpl) args.getArgument1()).setUIDSecure((String) args.getArgument2());

                return null;

            case HD_SET_NAME:
                ((HomeDeviceImpl) args.getArgument1()).setNameSecure((String) args.getArgument2());

                return null;

            case HD_SET_VENDOR:
                ((HomeDeviceImpl) args.getArgument1()).setVendorSecure((String) args.getArgument2());

                return null;

            case HD_SET_VERSION:
                ((HomeDeviceImpl) args.getArgument1()).setVersionSecure((String) args.getArgument2());

                return null;

            case HD_SET_TYPE:
                ((HomeDeviceImpl) args.getArgument1()).setTypeSecure((String) args.getArgument2());

                return null;

            case HD_SET_PROPERTY:
                ((HomeDeviceImpl) args.getArgument1()).setPropertySecure((String) args.getArgument2(),
                        (String) args.getArgument3());

                return null;

            case HD_SET_PROPERTIES:
                ((HomeDeviceImpl) args.getArgument1()).setPropertiesSecure((Map) args.getArgument2());

                return null;

            case HD_REFRESH:
                ((HomeDeviceImpl) args.getArgument1()).refreshSecure();

                return null;

            case HD_GET_PROPERTY:
                // Property lookups return the *Secure result unchanged, including null.
                return ((HomeDeviceImpl) args.getArgument1()).getPropertySecure((String) args.getArgument2());

            case HD_GET_PA_INFO:
                return ((HomeDeviceImpl) args.getArgument1()).getProtocolAdapterInfoSecure();

            case HD_GET_DCO:
                return ((HomeDeviceImpl) args.getArgument1()).getDeviceClassObjectSecure((String) args.getArgument2());

            case HD_GET_PARENT:
                return ((HomeDeviceImpl) args.getArgument1()).getParentDeviceSecure();

            case HD_GET_CHILDREN:
                return ((HomeDeviceImpl) args.getArgument1()).getChildDevicesSecure();

            // DCO
            case DCO_GET:
                // DCO targets are DeviceClassObjectApiKernel instances.
                return ((DeviceClassObjectApiKernel) args.getArgument1()).getPropertySecure(
                        (String) args.getArgument2());

            case DCO_SET:
                ((DeviceClassObjectApiKernel) args.getArgument1()).setPropertySecure(
                        args.getArgument8(), (String) args.getArgument2(),
                        args.getArgument3(), args.getArgument6());

                return null;

            case DCO_OPERATION:
                // The operation arguments in argument4 must be an Object[], or the cast fails.
                return ((DeviceClassObjectApiKernel) args.getArgument1()).invokeOperationSecure(args.getArgument8(),
                        (String) args.getArgument2(), args.getArgument3(), (Object[]) args.getArgument4(),
                        args.getArgument6());

            case DCO_OTHER:
                return ((DeviceClassObjectApiKernel) args.getArgument1()).otherMethodSecure(
                        args.getArgument8(), args.getArgument2(), (Object[]) args.getArgument3(), args.getArgument6());

            case DCO_GET_PROPERTY_META:
                return ((DeviceClassObjectApiKernel) args.getArgument1()).getPropertyMetaDataSecure((String) args.getArgument2());

            case DCO_GET_OPERATION_META:
                return ((DeviceClassObjectApiKernel) args.getArgument1()).getOperationMetaDataSecure((String) args.getArgument2());

            case DCO_SET_INTERVAL:
                ((DeviceClassObjectApiKernel) args.getArgument1()).setPollingIntervalSecure(
                        (Long) args.getArgument2(), (String) args.getArgument3());

                return null;

            case DCO_GET_INTERVAL:
                // The primitive long is converted by CommonUtility.getLong into an Object so it
                // fits the dispatcher's Object return type.
                long data = ((DeviceClassObjectApiKernel) args.getArgument1()).getPollingIntervalSecure((String) args.getArgument2());
                return CommonUtility.getLong(data);

            case DCO_REFRESH:
                ((DeviceClassObjectApiKernel) args.getArgument1()).refreshSecure((String) args.getArgument2());

                return null;

            // Managed Service
            case MANAGED_SERVICE_DEVICE_EVENTS:
                ((ConfigDeviceEventsImpl) args.getArgument1()).updatedSecure((Dictionary) args.getArgument2());

                // The Dictionary in argument2 is handed to updatedSecure on the
                // ConfigDeviceEventsImpl target.
                return null;
        }

        // Any ID without a case, such as 6 or 109, falls through to this line and returns null
        // without raising an error.
        return null;
    }
}
