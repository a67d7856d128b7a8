package com.welvera.domovea.users.permissions.services;

import com.welvera.domovea.users.constants.UsersConstants;
import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Map;
import java.util.Set;

import org.osgi.framework.InvalidSyntaxException;

/**
 * The functional item for per-role access to other functional items. It is registered under
 * USER_PERMISSION_MANAGER_UID, and its operation ids carry the given prefix.
 */
@Item
@Name("User Permission Manager")
@Description("Manage user permissions")
@Version("1.0.0")
@SwaggerUID(value = UsersConstants.USER_PERMISSION_MANAGER_UID, prefixOperationId = "userPermissionManager")
public interface UserPermissionManager extends FunctionalItem {

    /**
     * PROPERTY of list of functional Items uid per restricted user
     */
    @Property
    @Description("List of restricted Functional Items UIDs per restricted user")
    public static final String PROPERTY_RESTRICTED_ITEMS_BY_ROLE = "restrictedItemsByRole";

    /**
     * Retrieve the list of restricted Fis Uid per role.
     *
     * @return a map of restricted functional Item uids per restricted role
     */
    @Getter(PROPERTY_RESTRICTED_ITEMS_BY_ROLE)
    public Map<String, Set<String>> getRestrictedItemsByRole();

    /**
     * Creates a new role with a set of permissions
     *
     * @param permissions a map containing uids as keys and access rules as
     * values
     * @param role role associated with.
     * @throws InvalidSyntaxException if one of the FI uid is
     * invalid
     */
    @Operation
    @Description("Creates a new function with a set of permissions")
    void grantFIPermissions(@Description("A Map containing as key the uid of the Functional Item, the value is the decision true or false") Map<String, String> permissions, @Description("Role") String role) throws InvalidSyntaxException;

}
