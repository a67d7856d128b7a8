/*
 * Routes integer action IDs to the "Secure" methods of DeviceAdminImpl, DeviceImpl and
 * FunctionalItemKernel. The privileged and privilegedThrowable overloads do no work themselves:
 * each passes the action ID, this object as the dispatcher, the pool manager and the raw arguments
 * to SecurityImpl. dispatchPrivilegedThrowable implements PrivilegedDispatcherThrowable and
 * performs the matching call. It unpacks a PrivilegedActionArguments by slot, casts each slot and
 * returns the method's result, or null for void methods.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedActionArguments;
import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedDispatcherThrowable;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.SecurityImpl;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.mbs.services.da.DeviceDescriptor;
import com.zalnoren.mbs.services.da.RemoveArgument;

import java.util.Map;
import java.util.Set;

public class DAApiDevicesSecurityImpl
implements PrivilegedDispatcherThrowable {
    /**
     * IDs 1 to 8 act on a DeviceAdminImpl, 101 to 103 on a DeviceImpl and 200 to 205 on a
     * FunctionalItemKernel. The dispatch switch casts argument1 to that type, so an ID paired with
     * the wrong target object fails with a ClassCastException.
     */
    public static final int DA_SET_NAME = 1;
    public static final int DA_SET_TAGS = 2;
    public static final int DA_GET_ADAPTER = 3;
    public static final int DA_REMOVE = 4;
    public static final int DA_REMOVE_ARGUMENTS = 5;
    public static final int DA_CANCEL_REMOVE = 6;
    public static final int DA_CREATE = 7;
    public static final int DA_CREATE_DEVICE = 8;
    public static final int D_SET_NAME = 101;
    public static final int D_SET_TAGS = 102;
    public static final int D_GET_ITEMS = 103;
    public static final int DI_GET = 200;
    public static final int DI_SET = 201;
    public static final int DI_OPERATION = 202;
    public static final int DI_OTHER = 203;
    public static final int DI_SET_NAME = 204;
    public static final int DI_SET_TAGS = 205;
    /**
     * Read once from DACore in the constructor and handed unchanged to every SecurityImpl call.
     */
    private CorePoolManager poolManager;

    public DAApiDevicesSecurityImpl(DACore da) {
        this.poolManager = da.getPoolManager();
    }

    /**
     * The one-, two- and three-argument overloads differ only in how many plain argument slots
     * they forward.
     */
    public Object privileged(int actionID, Object argument1) {
        return SecurityImpl.privileged(actionID, this, this.poolManager, argument1);
    }

    public Object privileged(int actionID, Object argument1, Object argument2) {
        return SecurityImpl.privileged(actionID, this, this.poolManager, argument1, argument2);
    }

    public Object privileged(int actionID, Object argument1, Object argument2, Object argument3) {
        return SecurityImpl.privileged(actionID, this, this.poolManager, argument1, argument2, argument3);
    }

    /**
     * This two-argument throwable form goes through SecurityImpl.privilegedException, while the
     * seven-argument form below goes through SecurityImpl.privilegedThrowable.
     */
    public Object privilegedThrowable(int actionID, Object argument1, Object argument2) throws Throwable {
        return SecurityImpl.privilegedException(actionID, this, this.poolManager, argument1, argument2);
    }

    /**
     * Only this overload carries a boolean and an int along with four objects, matching the wider
     * argument sets that the DI_ cases read.
     */
    public Object privilegedThrowable(int actionID, Object argument1, Object argument2, Object argument3, Object argument4, boolean argument5, int argument6) throws Throwable {
        return SecurityImpl.privilegedThrowable(actionID, this, this.poolManager, argument1, argument2, argument3, argument4, argument5, argument6);
    }

    @Override
    public Object dispatchPrivilegedThrowable(int actionID, PrivilegedActionArguments arguments) throws Throwable {
        // In every case argument1 is the target object; most cases also take a name, UID or tag
        // set from argument2.
        switch (actionID) {
            case DA_SET_NAME: {
                ((DeviceAdminImpl)arguments.getArgument1()).setNameSecure((String)arguments.getArgument2());
                return null;
            }
            case DA_SET_TAGS: {
                ((DeviceAdminImpl)arguments.getArgument1()).setTagsSecure((Set)arguments.getArgument2());
                return null;
            }
            case DA_GET_ADAPTER: {
                return ((DeviceAdminImpl)arguments.getArgument1()).getAdapterInfoSecure((String)arguments.getArgument2());
            }
            case DA_REMOVE: {
                ((DeviceAdminImpl)arguments.getArgument1()).removeSecure((String)arguments.getArgument2());
                return null;
            }
            case DA_REMOVE_ARGUMENTS: {
                ((DeviceAdminImpl)arguments.getArgument1()).removeDeviceSecure((String)arguments.getArgument2(), (RemoveArgument)arguments.getArgument3());
                return null;
            }
            case DA_CANCEL_REMOVE: {
                ((DeviceAdminImpl)arguments.getArgument1()).cancelRemoveSecure((String)arguments.getArgument2());
                return null;
            }
            case DA_CREATE: {
                return ((DeviceAdminImpl)arguments.getArgument1()).createSecure((String)arguments.getArgument2(), (Map)arguments.getArgument3());
            }
            case DA_CREATE_DEVICE: {
                return ((DeviceAdminImpl)arguments.getArgument1()).createDeviceSecure((DeviceDescriptor)arguments.getArgument2());
            }
            case D_SET_NAME: {
                ((DeviceImpl)arguments.getArgument1()).setNameSecure((String)arguments.getArgument2());
                return null;
            }
            case D_SET_TAGS: {
                ((DeviceImpl)arguments.getArgument1()).setTagsSecure((Set)arguments.getArgument2());
                return null;
            }
            case D_GET_ITEMS: {
                return ((DeviceImpl)arguments.getArgument1()).getItemsSecure((String)arguments.getArgument2());
            }
            case DI_GET: {
                return ((FunctionalItemKernel)arguments.getArgument1()).getPropertySecure((String)arguments.getArgument2());
            }
            // DI_SET, DI_OPERATION and DI_OTHER also read argument8 as their first parameter and
            // argument6 as their last, so the caller must have filled those slots when packing the
            // arguments.
            case DI_SET: {
                ((FunctionalItemKernel)arguments.getArgument1()).setPropertySecure(arguments.getArgument8(), (String)arguments.getArgument2(), arguments.getArgument3(), arguments.getArgument6());
                return null;
            }
            case DI_OPERATION: {
                // argument4 must be an Object[] here and in DI_OTHER, or the cast fails.
                return ((FunctionalItemKernel)arguments.getArgument1()).invokeOperationSecure(arguments.getArgument8(), (String)arguments.getArgument2(), arguments.getArgument3(), (Object[])arguments.getArgument4(), arguments.getArgument6());
            }
            case DI_OTHER: {
                return ((FunctionalItemKernel)arguments.getArgument1()).otherMethodSecure(arguments.getArgument8(), (String)arguments.getArgument2(), arguments.getArgument3(), (Object[])arguments.getArgument4(), arguments.getArgument6());
            }
            case DI_SET_NAME: {
                ((FunctionalItemKernel)arguments.getArgument1()).setNameSecure((String)arguments.getArgument2());
                return null;
            }
            case DI_SET_TAGS: {
                ((FunctionalItemKernel)arguments.getArgument1()).setTagsSecure((Set)arguments.getArgument2());
                return null;
            }
        }
        // An unrecognised action ID falls through to here and returns null without an error, the
        // same result a void action gives.
        return null;
    }
}
