package com.hg.osgi.fwk.services.useradministration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;

/**
 * The Class RoleExt.
 */
public class RoleExt extends AbstractIdentityExt {

    /** The Constant DESCRIPTION_KEY. */
    public static final String DESCRIPTION_KEY = "description";

    /** The Constant VERSION_KEY. */
    public static final String VERSION_KEY = "version";

    /** The Constant MANAGEABLE_ROLES_KEY. */
    public static final String MANAGEABLE_ROLES_KEY = "manageableRoles";

    /** The users. */
    private List<String> users = new ArrayList<>();

    /** The manageable roles. */
    private List<String> manageableRoles = new ArrayList<>();

    /**
     * Instantiates a new role ext.
     *
     * @param group the group
     */
    public RoleExt(final Group group) {
        // If the group is null, the name stays null and both lists stay empty and mutable.
        if (group != null) {
            name = group.getName();
            Dictionary<String, String> prop = group.getProperties();
            if (prop != null) {
                description = prop.get(DESCRIPTION_KEY);
                version = prop.get(VERSION_KEY);
                String manageableRolesList = prop.get(MANAGEABLE_ROLES_KEY);
                // The value is a comma-separated list with no trimming. "a,b" gives [a, b], but
                // "a, b" gives [a, " b"]. If the key is absent the list is immutable, and
                // otherwise it is fixed-size.
                manageableRoles = manageableRolesList == null ? Collections.emptyList()
                        : Arrays.asList(manageableRolesList.split(","));
                // Every key is copied, including description, version and manageableRoles, so
                // those keys also appear in properties.
                Enumeration<String> e = prop.keys();
                while (e.hasMoreElements()) {
                    String key = e.nextElement();
                    properties.put(key, prop.get(key));
                }
            }

            Role[] members = group.getMembers();
            if (members != null) {
                for (Role role : members) {
                    // Only members whose runtime class simple name is exactly "UserImpl" are
                    // counted. Any other member, such as a nested group, is skipped.
                    if ("UserImpl".equals(role.getClass().getSimpleName())) {
                        users.add(role.getName());
                    }
                }
            }
        }
    }

    /**
     * Instantiates a new role ext.
     */
    public RoleExt() {

    }

    /**
     * Gets the users.
     *
     * @return the users
     */
    public List<String> getUsers() {
        return users;
    }

    /**
     * Sets the users.
     *
     * @param users the new users
     */
    public void setUsers(final List<String> users) {
        this.users = users;
    }

    /**
     * Gets the manageable roles.
     *
     * @return the manageable roles
     */
    public List<String> getManageableRoles() {
        // This returns the list itself, not a copy. When it was built from a Group, calling add or
        // remove throws UnsupportedOperationException.
        return manageableRoles;
    }

    /**
     * Sets the manageable roles.
     *
     * @param manageableRoles the new manageable roles
     */
    public void setManageableRoles(final List<String> manageableRoles) {
        this.manageableRoles = manageableRoles;
    }

}
