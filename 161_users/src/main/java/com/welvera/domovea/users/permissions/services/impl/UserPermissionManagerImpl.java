/*
 * Turns a map of functional-item uid to "true"/"false" into generated PermissionExt entries for a
 * user, and reports which items each restricted user has denied. grantFIPermissions snapshots
 * getRestrictedItemsByRole before and after adding the entries, and raises a
 * "restrictedItemsByRole" property change only when the two maps differ. The per-user lookup reads
 * back the user's permissions from PermissionExtAdmin and keeps the uid of each
 * FunctionalItemPermission scope whose name contains "GENERATED_". registerCallback and unregister
 * add and remove this item's UID in the DomoveaFactoryListener, around the superclass's own
 * registration.
 */
package com.welvera.domovea.users.permissions.services.impl;

import com.welvera.domovea.system.application.services.DomoveaFactoryListener;
import com.welvera.domovea.users.permissions.services.UserPermissionManager;
import com.welvera.domovea.users.permissions.utils.FiFilterProcessor;
import com.welvera.domovea.users.permissions.utils.FiPermissionManager;
import com.welvera.domovea.utils.services.impl.AbstractIndependentFunctionalItem;
import com.hg.osgi.fwk.services.permissionext.PermissionExt;
import com.hg.osgi.fwk.services.permissionext.PermissionExtAdmin;
import com.hg.osgi.fwk.services.useradministration.IdentityExt;
import com.hg.osgi.fwk.services.useradministration.UserAdminExt;
import com.hg.osgi.fwk.services.useradministration.UserExt;
import com.hg.osgi.fwk.services.useradministration.exception.UserAdminExtException;
import com.zalnoren.mbs.services.fim.FunctionalItemPermission;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * This class implements the {@link UserPermissionManager} interface.
 *
 */
@Component(service= {})
public class UserPermissionManagerImpl extends AbstractIndependentFunctionalItem implements UserPermissionManager {

    /** The {@link PermissionExtAdmin} service */
    @Reference
    private PermissionExtAdmin permissionExtAdmin;

    /** The {@link UserAdminExt} service */
    @Reference
    private UserAdminExt userAdminExt;

    @Reference
    DomoveaFactoryListener factoryListener;

    /** Public Constructor */
    public UserPermissionManagerImpl() {
        super("fim:users:permission:manager");
    }

    @Override
    protected void registerCallback() {
        super.registerCallback();
        // Runs after the superclass registration so that getUID() is the registered item's UID
        // when handed to the factory listener.
        factoryListener.addFactoryUid(getUID());
    }

    @Override
    public void grantFIPermissions(Map<String, String> permissions, String username) throws InvalidSyntaxException {
        // A null map does nothing and fires no event.
        if (permissions != null) {
            Map<String, Set<String>> initialList = getRestrictedItemsByRole();
            for (Map.Entry<String, String> entry : permissions.entrySet()) {

                // parseBoolean is true only for "true" in any case; any other value, including
                // null, becomes false, a deny.
                boolean accessDecision = Boolean.parseBoolean(entry.getValue());
                // Produces names like "GENERATED_3f2a1_PERM_FIM"; the GENERATED_ prefix is what
                // the per-user lookup filters on to recognise these entries.
                String name = FiPermissionManager.GENERATED_PERMISSION_TOKEN + UUID.randomUUID().toString().substring(0, 5) + "_PERM_FIM";
                String[] policies = { FunctionalItemPermission.class.getName() };
                // Example: key "lamp" gives "(&(|(lifecycle=GET)(access=READ))(uid=lamp))", which
                // the FI filter parser reads as lifecycle GET, access READ, uid lamp.
                String scope = "(&(|(lifecycle=GET)(access=READ))(uid=" + escapeFilterValue(entry.getKey()) + "))";

                PermissionExt pext = new PermissionExt(accessDecision, null, "", name, policies, scope);
                permissionExtAdmin.add(username, pext);
            }
            Map<String, Set<String>> finalList = getRestrictedItemsByRole();
            // HashMap equality compares contents, so the event fires only when some user's set of
            // restricted uids was added, removed or changed.
            if (!finalList.equals(initialList)) {
                propertyChanged("restrictedItemsByRole", finalList, initialList, true);
            }
        }
    }

    /**
     * Escapes the characters that have a special meaning in an OSGi filter value.
     *
     * @param value the raw value
     * @return the value with special characters escaped
     */
    private static String escapeFilterValue(String value) {
        // A null value stays null and is concatenated into the scope as the text "null".
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // These four characters are the special ones in an OSGi filter value; each is prefixed
            // with a backslash, so "a*b" becomes "a\*b".
            if (c == '\\' || c == '*' || c == '(' || c == ')') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public Map<String, Set<String>> getRestrictedItemsByRole() {
        List<IdentityExt> allRestrictedUsers = null;
        Map<String, Set<String>> result = new HashMap<String, Set<String>>();

        // A failing lookup is logged at debug level and treated as no restricted users, giving an
        // empty map.
        try {
            Map<String, String> filter = Collections.singletonMap("role", "restrictedUser");
            allRestrictedUsers = userAdminExt.get(filter);
        } catch (UserAdminExtException e) {
            logDebug("UserAdminExt throw an exception.", e);
        }

        if (allRestrictedUsers != null && !allRestrictedUsers.isEmpty()) {
            for (IdentityExt aUser : allRestrictedUsers) {
                // Only UserExt identities get an entry; other IdentityExt kinds returned for the
                // role are skipped.
                if (aUser instanceof UserExt) {
                    String username = aUser.getName();
                    Set<String> restrictedUids = getRestrictedItemsByRole(aUser.getName());
                    result.put(username,restrictedUids);
                }
            }
        }
        return result;
    }

    /**
     * Return the uids of the functional items restricted by generated FI permissions for a user.
     * 
     * @param username the specific user
     * @return the set of functional item uids.
     */
    private Set<String> getRestrictedItemsByRole(String username) {

        String fiPermissionClassName = FunctionalItemPermission.class.getName();
        List<PermissionExt> permissions = permissionExtAdmin.get(username);
        Set<String> perms = new HashSet<String>();
        for (PermissionExt pext : permissions) {
            // Only the first policy name is checked against the FunctionalItemPermission class.
            if (fiPermissionClassName.equals(pext.getPolicies()[0])) {
                // Gives the text between "uid=" and the first ")" of the first uid term, or null
                // when the scope has none.
                String uid = FiFilterProcessor.getUIDValue(pext.getScope());
                // Entries without a uid or not created through grantFIPermissions are left out.
                if (uid != null && pext.getName().contains("GENERATED_")) {
                    perms.add(uid);
                }
            }
        }
        return perms;
    }

    @Override
    protected void unregister(boolean clean) {
        try {
            // The finally block makes the superclass unregister run even if removing the UID from
            // the listener throws.
            factoryListener.removeFactoryUid(getUID());
        } finally {
            super.unregister(clean);
        }
    }
}
