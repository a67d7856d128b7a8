package com.zalnoren.mbs.impl.services.da.daapi;

import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.SecurityImpl;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemPermission;

/**
 * Internal security class to check accessing to FIM using the DAApi.
 */
public final class DAApiSecurityImpl {
    /**
     * Private constructor to avoid the creation of an instance of this class.
     */
    private DAApiSecurityImpl() {
    }

    /**
     * Checks the register lifecycle permission of FIM with DAApi.
     *
     * @throws SecurityException if the caller hasn't permission for accessing
     */
    public static void checkFunctionalItemPermissionLifecycleRegister(FunctionalItem device) {
        // Permission checks apply only when security is enabled in DACore; otherwise every call
        // passes without a check.
        checkFunctionalItemPermissionLifecycle(device, "REGISTER");
    }

    /**
     * Checks the get lifecycle permission of FIM with DAApi.
     *
     * @throws SecurityException if the caller hasn't permission for accessing
     */
    public static void checkFunctionalItemPermissionLifecycleGet(FunctionalItem device) {
        checkFunctionalItemPermissionLifecycle(device, "GET");
    }

    /**
     * Checks the lifecycle security.
     *
     * @param device the functional item
     * @param lifecycle the lifecycle action
     */
    private static void checkFunctionalItemPermissionLifecycle(FunctionalItem device, String lifecycle) {
        // When security is off no permission object is built, so such calls cost nothing.
        if (DACore.isSecurityEnabled) {
            FunctionalItemPermission p;
            p = new FunctionalItemPermission(device, lifecycle);
            // The security manager is taken from SecurityImpl rather than from System.
            SecurityManager sm = SecurityImpl.getSecurityManager();
            // Throws SecurityException if the caller's protection domains lack the lifecycle
            // permission for this item.
            sm.checkPermission(p);
        }
    }

    /**
     * Checks the read access to a member of FIM with DAApi.
     *
     * @throws SecurityException if the caller hasn't permission for accessing
     */
    public static void checkFunctionalItemPermissionAccessRead(FunctionalItem device, String member) {
        checkFunctionalItemPermissionAccess(device, member, "READ");
    }

    /**
     * Checks the write access to a member of FIM with DAApi.
     *
     * @throws SecurityException if the caller hasn't permission for accessing
     */
    public static void checkFunctionalItemPermissionAccessWrite(FunctionalItem device, String member) {
        checkFunctionalItemPermissionAccess(device, member, "WRITE");
    }

    /**
     * Checks the execute access to a member of FIM with DAApi.
     *
     * @throws SecurityException if the caller hasn't permission for accessing
     */
    public static void checkFunctionalItemPermissionAccessExec(FunctionalItem device, String member) {
        checkFunctionalItemPermissionAccess(device, member, "EXEC");
    }

    /**
     * Checks the security of FIM.
     * @param device the functional item
     * @param member the property/method name
     * @param accessType the access type
     */
    private static void checkFunctionalItemPermissionAccess(FunctionalItem device, String member, String accessType) {
        if (DACore.isSecurityEnabled) {
            FunctionalItemPermission p;
            // This permission names one member of the item, so read, write or exec on one property
            // or method is checked on its own.
            p = new FunctionalItemPermission(device, member, accessType);
            SecurityManager sm = SecurityImpl.getSecurityManager();
            // Throws SecurityException when the caller has no access of this type to the named
            // member.
            sm.checkPermission(p);
        }
    }
}
