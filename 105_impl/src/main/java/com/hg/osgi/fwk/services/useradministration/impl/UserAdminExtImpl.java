/*
 * Extends the OSGi UserAdmin service with users and roles, storing each user as a User role and
 * each role as a Group role. On activation it makes sure a root group named "roles" exists. It
 * then loads role and user JSON resources from the bundle, creating missing entries and updating
 * older ones. A user or group counts in lookups only if it can be reached through that root group.
 * Queries turn maps into LDAP filters, and deletions walk the parent/child user tree. Creates and
 * updates validate input, call the bound provider hooks for users, write properties and
 * credentials, and post EventAdmin events.
 */
package com.hg.osgi.fwk.services.useradministration.impl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hg.osgi.fwk.services.useradministration.IdentityExt;
import com.hg.osgi.fwk.services.useradministration.RoleExt;
import com.hg.osgi.fwk.services.useradministration.UserAdminExt;
import com.hg.osgi.fwk.services.useradministration.UserAdminExtProvider;
import com.hg.osgi.fwk.services.useradministration.UserExt;
import com.hg.osgi.fwk.services.useradministration.exception.InvalidPasswordException;
import com.hg.osgi.fwk.services.useradministration.exception.UserAdminExtException;
import com.hg.osgi.fwk.utils.validation.ValidationHelper;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.IdentityGroup;
import com.zalnoren.mbs.services.policy.PolicyAdmin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.service.useradmin.UserAdminEvent;
import org.osgi.service.useradmin.UserAdminListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an immediate service that is both the UserAdminExt API and a UserAdminListener, so
 * the framework delivers role events to roleChanged.
 */
@Service
@Component(
        immediate = true,
        metatype = true)
@Properties({
        // The defaults come from the package-visible constants below. Of these properties,
        // activate reads back only name.maxLength, which becomes the limit passed to
        // UserExt.validate.
        @Property(name = "useradminext.maxusers", intValue = UserAdminExtImpl.DEFAULT_MAX_USERS),
        @Property(name = "useradminext.maxroles", intValue = UserAdminExtImpl.DEFAULT_MAX_ROLES),
        @Property(name = "useradminext.loginpattern", value = UserAdminExtImpl.DEFAULT_LOGIN_PATTERN),
        @Property(name = "useradminext.passwordpattern", value = UserAdminExtImpl.DEFAULT_PASSWORD_PATTERN),
        @Property(
                name = "name.maxLength",
                intValue = 40,
                description = "The max size for name property."), })
public class UserAdminExtImpl implements UserAdminExt, UserAdminListener {

    // Keys and values of the options map that delete takes. "type" limits deletion to "users" or
    // "roles", "children" set to "delete" removes whole subtrees, and otherwise "newParent" names
    // the user who adopts orphaned children.
    private static final String DELETE_OPTION_TYPE = "type";
    private static final String DELETE_OPTION_TYPE_USERS = "users";
    private static final String DELETE_OPTION_TYPE_ROLES = "roles";
    private static final String DELETE_OPTION_CHILDREN = "children";
    private static final String DELETE_OPTION_CHILDREN_DELETE = "delete";
    private static final String DELETE_OPTION_NEW_PARENT = "newParent";

    // Serves both as the credential key under which the password hash is stored and as the
    // algorithm name handed to MessageDigest.
    private static final String SHA1 = "SHA1";
    // The user property used for unique lookups through getUser. It is also the key under which
    // name errors are reported during validation.
    private static final String UNIQUE_KEY = "name";
    // Name of the root group. Its direct members are the "custom" roles, and users belonging to
    // those roles are the "custom" users.
    private static final String ROOT_ROLES = "roles";
    // Folder inside the bundle that is searched first for the JSON seed files.
    private static final String FRAGMENT_FOLDER = "ext/";
    private static final String DEFAULT_ROLES_RESOURCE_FILE = "Roles.json";
    private static final String DEFAULT_USERS_RESOURCE_FILE = "Users.json";

    // Compile-time constants so that the component property annotations above can refer to them.
    static final int DEFAULT_MAX_USERS = 50;
    static final int DEFAULT_MAX_ROLES = 5;
    static final String DEFAULT_LOGIN_PATTERN = ".*";
    static final String DEFAULT_PASSWORD_PATTERN = ".*";

    private static final Logger LOGGER = LoggerFactory.getLogger(UserAdminExtImpl.class);
    // Stays at 40 when the configuration gives no name.maxLength or gives it as a non-Integer
    // value.
    private int nameMaxLength = 40;
    // These static references can be cleared by the matching unbind methods at the end of the
    // class.
    @Reference
    private UserAdmin userAdmin;
    @Reference
    private PolicyAdmin policyAdmin;
    @Reference
    EventAdmin eventAdmin;

    /*
     * Contains all userAdminExtProviders.
     */
    @Reference(
            cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
            bind = "bind",
            unbind = "unbind",
            referenceInterface = UserAdminExtProvider.class,
            policy = ReferencePolicy.DYNAMIC)
    private Set<UserAdminExtProvider> userAdminExtProviders = Collections.synchronizedSet(new HashSet<UserAdminExtProvider>());

    // Configuration is read before seeding because user validation during seeding already uses
    // nameMaxLength.
    @Activate
    protected void activate(ComponentContext ctx, Map<String, Object> properties) throws IOException {
        Object nameMaxProp = null;
        // Only an Integer is accepted. A Long or a String, for example, is ignored silently and
        // the default of 40 is kept.
        if ((nameMaxProp = properties.get("name.maxLength")) != null && nameMaxProp instanceof Integer) {
            nameMaxLength = (int) properties.get("name.maxLength");
        }
        // Any IOException from reading the resource lists propagates and makes activation fail.
        initializeRolesAndUsers(ctx);
    }

    // Roles are loaded before users because create(UserExt) rejects any user whose role is not yet
    // a member of the root group.
    private void initializeRolesAndUsers(ComponentContext ctx) throws IOException {

        Group mainGroup = (Group) userAdmin.getRole(ROOT_ROLES);
        if (mainGroup == null) {
            // The root group is created on first start and reused afterwards, so its existing
            // members survive restarts.
            mainGroup = (Group) userAdmin.createRole(ROOT_ROLES, Role.GROUP);
        }

        // Get role files URL
        Enumeration<URL> urlRoles = getFilesEnum(ctx.getBundleContext(), DEFAULT_ROLES_RESOURCE_FILE);
        // Bundle.getResources returns null, not an empty enumeration, when nothing matches, so the
        // null check is needed.
        if (urlRoles != null) {
            List<URL> resourcesRoles = Collections.list(urlRoles);
            for (URL resourceRoles : resourcesRoles) {
                extractRoles(resourceRoles, mainGroup);
            }
        }

        Enumeration<URL> urlUsers = getFilesEnum(ctx.getBundleContext(), DEFAULT_USERS_RESOURCE_FILE);
        if (urlUsers != null) {
            List<URL> resourcesUsers = Collections.list(urlUsers);
            for (URL resourceUsers : resourcesUsers) {
                extractUsers(resourceUsers);
            }
        }
    }

    // The bundle root is used only when no file at all matches under ext/. If any ext/ file
    // exists, root-level files with the same name are not read.
    private Enumeration<URL> getFilesEnum(BundleContext ctx, String fileName) throws IOException {
        Enumeration<URL> res = null;
        res = ctx.getBundle().getResources(FRAGMENT_FOLDER + fileName);
        if (res == null) {
            res = ctx.getBundle().getResources(fileName);
        }
        return res;
    }

    // Reads a JSON array of RoleExt. Each entry is created if absent, updated if the stored
    // version is lower, and otherwise left alone. For example, stored version 2 with file version
    // 3 leads to an update, while file version 2 is skipped. Any exception stops the rest of this
    // file, keeps the entries already applied, and is only logged.
    private void extractRoles(URL url, Group mainGroup) {
        try (BufferedReader jsonReader = new BufferedReader(new InputStreamReader(url.openStream()))) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<RoleExt>>() {
            }.getType();
            List<RoleExt> roleExtList = gson.fromJson(jsonReader, type);
            for (RoleExt roleExt : roleExtList) {
                RoleExt existingRoleExt = this.getRoleExtByName(roleExt.getName());
                if (existingRoleExt == null) {
                    this.create(roleExt);
                } else if (existingRoleExt.getVersion() < roleExt.getVersion()) {
                    this.update(roleExt);
                }
                // This runs for existing roles too, so roles created outside the seed files are
                // still attached to the root group and become visible to get and isCustomRole.
                mainGroup.addMember(userAdmin.getRole(roleExt.getName()));
            }
        } catch (Exception e) {
            LOGGER.warn("Error while importing custom roles from : " + url.toString(), e);
        }
    }

    // Entries go through the public create and update, so provider hooks and validation run as for
    // API calls. An entry without createdBy makes setCreatedBy ask for the current user, which
    // throws when no user identity is current. That exception ends the import of this file.
    private void extractUsers(URL url) {
        try (BufferedReader jsonReader = new BufferedReader(new InputStreamReader(url.openStream()))) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<UserExt>>() {
            }.getType();
            List<UserExt> userExtList = gson.fromJson(jsonReader, type);
            for (UserExt userExt : userExtList) {
                UserExt existingUserExt = this.getUserExtByName(userExt.getName());
                if (existingUserExt == null) {
                    this.create(userExt);
                } else if (existingUserExt.getVersion() < userExt.getVersion()) {
                    this.update(userExt);
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Error while importing custom users from : " + url.toString(), e);
        }
    }

    // Only removals are republished, under the key identityExtName. Creations and updates made
    // through this class post their own topics from create and update.
    @Override
    public void roleChanged(UserAdminEvent ue) {
        final int type = ue.getType();
        final String name = ue.getRole().getName();
        HashMap<String, String> map = new HashMap<>();
        map.put("identityExtName", name);

        if (type == UserAdminEvent.ROLE_REMOVED) {
            eventAdmin.postEvent(new Event("com/welvera/osgi/fw/useradmin/IDENTITY_DELETED", map));
        }

    }

    // For users, every bound provider's beforeCreate runs before any validation. A provider that
    // throws therefore aborts the creation. A null argument matches neither branch and fails on
    // getClass().
    @Override
    public IdentityExt create(IdentityExt identityExt) {
        if (identityExt instanceof UserExt) {
            final UserExt userExtToCreate = (UserExt) identityExt;
            for (UserAdminExtProvider userAdminExtProvider : userAdminExtProviders) {
                userAdminExtProvider.beforeCreate(userExtToCreate);
            }
            // The static type UserExt selects the private create(UserExt) overload, so this does
            // not recurse back into the public dispatcher.
            return create(userExtToCreate);

        } else if (identityExt instanceof RoleExt) {
            return create((RoleExt) identityExt);
        } else {
            throw new IllegalArgumentException("Unsupported identity type [" + identityExt.getClass().getName() + "]");
        }
    }

    // Mirrors create: providers' beforeUpdate runs for users only, and roles go straight to the
    // private update(RoleExt).
    @Override
    public IdentityExt update(IdentityExt identityExt) {
        if (identityExt instanceof UserExt) {
            UserExt userExt = (UserExt) identityExt;
            for (UserAdminExtProvider userAdminExtProvider : userAdminExtProviders) {
                userAdminExtProvider.beforeUpdate(userExt);
            }
            return update(userExt);

        } else if (identityExt instanceof RoleExt) {
            return update((RoleExt) identityExt);
        } else {
            throw new IllegalArgumentException("Unsupported identity type [" + identityExt.getClass().getName() + "]");
        }
    }

    // A null or empty filter becomes a null filter string, which returns every role. Only users
    // that belong to a custom role and groups that are custom roles are kept, so the root group
    // itself never appears. Each result is a new wrapper built from the current role.
    @Override
    public List<IdentityExt> get(Map<String, String> filter) {
        List<IdentityExt> out = new ArrayList<>();
        final String filterStr = getFilter(filter);
        try {
            final Role[] roles = userAdmin.getRoles(filterStr);
            if (roles == null) {
                return out;
            }
            for (Role role : roles) {
                if (Role.USER == role.getType() && isCustomUser(role.getName())) {
                    final UserExt userExt = new UserExt((User) role);
                    out.add(userExt);
                }
                if (Role.GROUP == role.getType() && isCustomRole(role.getName())) {
                    final RoleExt roleExt = new RoleExt((Group) role);
                    out.add(roleExt);
                }
            }
            return out;
        } catch (InvalidSyntaxException e) {
            String message = "Synthax error in filter [" + filterStr + "] while getting roles !";
            LOGGER.warn(message, e);
            // The syntax exception is logged with its cause, but only the message is carried by
            // the UserAdminExtException.
            throw new UserAdminExtException(message);
        }
    }

    // Builds an AND filter from the map. For example, {parent=bob} gives "(& (parent=bob))". Keys
    // are inserted as given, so they must be plain attribute names. A null value passes through
    // escapeFilterValue unchanged and is concatenated as the text null.
    private String getFilter(Map<String, String> map) {
        String filterStr = null;
        if (map != null && !map.isEmpty()) {
            // Filter: (& (key1=value1)(...)(...))
            filterStr = "(& ";
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                filterStr += "(" + key + "=" + escapeFilterValue(value) + ")";
            }
            filterStr += ")";
        }
        return filterStr;
    }

    // Prefixes each backslash, asterisk and parenthesis with a backslash so the value matches
    // literally. For example, a*(b) becomes a\*\(b\). Without this, an asterisk would act as a
    // wildcard in the filter.
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '*' || c == '(' || c == ')') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // Lookup is by the "name" property, not by role name. create keeps the two equal.
    // UserAdmin.getUser returns null when no user or more than one user matches.
    @Override
    public UserExt getUserExtByName(String name) {
        if (name != null && !name.isEmpty()) {
            final User user = getUser(name);
            return user == null ? null : new UserExt(user);
        } else {
            return null;
        }
    }

    // Lookup is by role name. If the name belongs to a User rather than a Group, the cast inside
    // getGroup throws ClassCastException.
    @Override
    public RoleExt getRoleExtByName(String name) {
        if (name != null && !name.isEmpty()) {
            final Group group = getGroup(name);
            return group == null ? null : new RoleExt(group);
        } else {
            return null;
        }
    }

    /**
     * Delete all roles users and their children in parameter. Delete roles first and then recursively users (and they
     * children).
     * 
     * @param rolesExt
     * @return deleted objects
     */
    private List<IdentityExt> deleteRolesAndTheirUsers(List<RoleExt> rolesExt) {
        List<IdentityExt> deleted = new ArrayList<>();

        for (RoleExt roleExt : rolesExt) {
            // A role's users are removed only when the group itself was removed. Their names come
            // from the RoleExt captured by get, not from a fresh lookup.
            if (userAdmin.removeRole(roleExt.getName())) {
                List<String> usersName = roleExt.getUsers();
                for (String userName : usersName) {
                    deleted.addAll(deleteUserAndItsChildren(userName));
                }
                deleted.add(roleExt);
            }
        }
        return deleted;
    }

    /*
     * Delete one user. Parameter must be an existing user name.
     */
    private boolean deleteUser(String userName) {
        // Providers are notified before removal, even if removeRole then reports that nothing was
        // removed.
        for (UserAdminExtProvider userAdminExtProvider : userAdminExtProviders) {
            userAdminExtProvider.beforeDelete(userName);
        }
        return userAdmin.removeRole(userName);
    }

    /**
     * Delete one user and their children. Parameter must be an existing user name. Recursively delete users children.
     * Node exists if no exception on subchildren and if deletion of current user is succeded
     * 
     * @param userName
     * @return deleted objects
     */
    private List<UserExt> deleteUserAndItsChildren(String userName) {
        // Works depth-first, so descendants are deleted and listed before the user. For a chain
        // a→b→c, deleting a removes c, then b, then a, and returns [c, b, a].
        List<UserExt> deleted = new ArrayList<>();
        UserExt userExt = getUserExtByName(userName); // must exists

        // Delete children
        deleted.addAll(deleteChildren(userExt));

        // Delete current user
        if (deleteUser(userName)) {
            deleted.add(userExt);
        }

        return deleted;
    }

    /*
     * Delete the children of a user (and recursively their children)
     */
    private List<UserExt> deleteChildren(UserExt userExt) {
        // Only direct children are fetched because each child's own subtree is handled by the
        // recursion. Fetching sub-children here would visit grandchildren twice.
        List<UserExt> children = this.getChildren(userExt, false);
        return deleteUsersAndTheirChildren(children);
    }

    /*
     * Delete a list of users (and recursively delete their children)
     */
    private List<UserExt> deleteUsersAndTheirChildren(List<UserExt> usersExt) {
        List<UserExt> deleted = new ArrayList<>();
        for (UserExt userExt : usersExt) {
            deleted.addAll(deleteUserAndItsChildren(userExt.getName()));
        }
        return deleted;
    }

    /*
     * Delete a list of users and affect the new parent to their children
     */
    private List<UserExt> deleteUsersAndReaffectChildrenRole(List<UserExt> usersExt, String newParent) {
        // Each user's direct children are captured before the deletion, because
        // getChildren(String) looks the user up by name and would get null once it is removed.
        // Children are reparented only when the deletion succeeds.
        List<UserExt> reaffected = new ArrayList<>();

        // Loop on a list of Users
        for (UserExt userExt : usersExt) {
            String userName = userExt.getName();

            // Get children (but without sub-children, they are already parents)
            List<UserExt> children = this.getChildren(userName, false);

            // If user delete OK
            if (deleteUser(userName)) {
                reaffected.add(userExt);
                // Update children of deleted User
                for (UserExt childUserExt : children) {
                    childUserExt.setParent(newParent);
                    // Goes through the public update, so beforeUpdate hooks run and setParent
                    // clears a newParent that is not a custom user. A validation failure
                    // propagates and leaves earlier deletions in place.
                    this.update(childUserExt);
                }
            }
        }
        return reaffected;
    }

    // The options map must not be null. A type of "users" deletes only users, "roles" deletes only
    // roles, and any other value, null included, deletes both, with users first. The targets come
    // from get(filter), so only custom users and roles are ever deleted.
    @Override
    public List<IdentityExt> delete(Map<String, String> filter, Map<String, String> options) {
        final String type = options.get(DELETE_OPTION_TYPE);
        final String children = options.get(DELETE_OPTION_CHILDREN);
        List<UserExt> usersToDelete = new ArrayList<>();
        List<RoleExt> rolesToDelete = new ArrayList<>();
        List<IdentityExt> toDelete = get(filter);
        for (IdentityExt identityExt : toDelete) {
            if (identityExt instanceof UserExt) {
                usersToDelete.add((UserExt) identityExt);
            }
            if (identityExt instanceof RoleExt) {
                rolesToDelete.add((RoleExt) identityExt);
            }
        }

        List<IdentityExt> deleted = new ArrayList<>();
        if (!DELETE_OPTION_TYPE_ROLES.equals(type)) {
            if (DELETE_OPTION_CHILDREN_DELETE.equals(children)) {
                // Delete all children
                deleted.addAll(deleteUsersAndTheirChildren(usersToDelete));

            } else {
                // Get new parent for children to Reaffect
                String newParent = options.get(DELETE_OPTION_NEW_PARENT);
                // Check if User does exist
                if (!isCustomUser(newParent)) {
                    newParent = null;
                }

                deleted.addAll(deleteUsersAndReaffectChildrenRole(usersToDelete, newParent));
            }
        }

        // Roles are removed after users, and removing a role also removes the users named in it,
        // together with their descendants.
        if (!DELETE_OPTION_TYPE_USERS.equals(type)) {
            // option Delete roles AND users
            deleted.addAll(deleteRolesAndTheirUsers(rolesToDelete));
        }
        return deleted;
    }

    // Resolves the group named in the current user's "role" property. getCurrentUser throws when
    // no user identity is current.
    @Override
    public IdentityExt getCurrentRole() {
        return getRole(getCurrentUser());
    }

    // Returns the first identity that is not an IdentityGroup. The result is null when that
    // identity has no stored user with the same "name" property.
    @Override
    public IdentityExt getCurrentUser() {
        final List<Identity> currentIdentities = policyAdmin.getCurrentIdentities();

        if (currentIdentities != null) {
            for (Identity identity : currentIdentities) {
                if (!(identity instanceof IdentityGroup)) {
                    return getUserExtByName(identity.getName());
                }
            }
        }
        throw new UserAdminExtException("No user associated to the current thread!");
    }

    // Uses the same scan as getCurrentUser but never throws and does no user lookup.
    @Override
    public boolean hasCurrentUser() {
        final List<Identity> currentIdentities = policyAdmin.getCurrentIdentities();

        if (currentIdentities != null) {
            for (Identity identity : currentIdentities) {
                if (!(identity instanceof IdentityGroup)) {
                    return true;
                }
            }
        }
        return false;
    }

    // administrator and installer see all users, referentUser sees itself plus all descendants,
    // and any other role gets null rather than an empty list.
    @Override
    public List<UserExt> getUsersForCurrent() {
        List<UserExt> usersExt = new ArrayList<>();

        IdentityExt currentRole = getCurrentRole();
        if (currentRole == null) {
            throw new UserAdminExtException("Cannot get user from UserAdmin");
        }
        switch (currentRole.getName()) {

            case "administrator":
            case "installer":
                usersExt = getAllUsers();
                break;

            case "referentUser":
                usersExt = getCurrentUserWithChildren();
                break;

            default:
                usersExt = null;
                break;
        }
        return usersExt;
    }

    // An empty map makes get return everything. Users whose role property is "guest" are left out,
    // and so is the "admin" user when it is disabled.
    private List<UserExt> getAllUsers() {
        List<IdentityExt> identityExtList = get(new HashMap<String, String>(0));

        List<UserExt> users = new ArrayList<>();
        for (IdentityExt identityExt : identityExtList) {
            if (identityExt instanceof UserExt) {
                UserExt userExt = (UserExt) identityExt;
                boolean userExtIsMainAdminAndDisabled = "admin".equals(userExt.getName()) && !userExt.isEnabled();
                if (!"guest".equals(userExt.getRole()) && !userExtIsMainAdminAndDisabled) {
                    users.add(userExt);
                }
            }
        }
        return users;
    }

    // Reads the user's "role" property and wraps the group it names. The result is null when the
    // identity is null or no user has that name.
    @Override
    public RoleExt getRole(IdentityExt userExt) {
        if (userExt == null) {
            return null;
        }

        User user = userAdmin.getUser("name", userExt.getName());
        if (user == null) {
            return null;
        }
        Role role = userAdmin.getRole((String) user.getProperties().get("role"));
        return new RoleExt((Group) role);
    }

    // The stored hash must match the hash of oldPassword. An empty old or new password makes
    // hashPassword throw InvalidPasswordException. Listeners get the key identityName here, while
    // create and update use identityExtName.
    @Override
    public void setPassword(String userName, String oldPassword, String newPassword) {
        final User user = userAdmin.getUser(UNIQUE_KEY, userName);
        if (user != null) {
            byte[] oldHash = (byte[]) user.getCredentials().get(SHA1);
            if (!Arrays.equals(oldHash, hashPassword(oldPassword))) {
                throw new InvalidPasswordException("The current password is incorrect !", null);
            }
            user.getCredentials().put(SHA1, hashPassword(newPassword));

            HashMap<String, String> map = new HashMap<>();
            map.put("identityName", user.getName());
            eventAdmin.postEvent(new Event("com/welvera/osgi/fw/useradmin/IDENTITY_UPDATED", map));
        } else {
            throw new IllegalArgumentException("User [" + userName + "] does not exist!");
        }
    }

    @Override
    public void forgetPassword(String user) {
    }

    /*
     * Utility method to compute the SHA-1 digest of an input string.
     */
    protected byte[] sha1(String input) throws NoSuchAlgorithmException {
        if (input == null || input.isEmpty()) {
            throw new IllegalArgumentException("SHA1 : Cannot hash empty input");
        } else {
            MessageDigest digest = MessageDigest.getInstance(SHA1);
            return digest.digest(input.getBytes(StandardCharsets.UTF_8));
        }
    }

    // Both failure kinds become an InvalidPasswordException, so callers only have to handle one
    // exception type.
    private byte[] hashPassword(String password) {
        try {
            return sha1(password);
        } catch (NoSuchAlgorithmException | IllegalArgumentException e) {
            LOGGER.error("Could not hash user password", e);
            throw new InvalidPasswordException("Could not hash user password", e);
        }
    }

    // UserAdmin.createRole returns null when any role of that name already exists. create(UserExt)
    // checks for that case beforehand.
    private User createUser(String userName) {
        return (User) userAdmin.createRole(userName, Role.USER);
    }

    private User getUser(String userName) {
        return userAdmin.getUser("name", userName);
    }

    // An unknown name yields null, which getChildren rejects with IllegalArgumentException.
    private List<UserExt> getChildren(String userName, boolean withSubChildren) {
        return this.getChildren(this.getUserExtByName(userName), withSubChildren);
    }

    // Children are users whose "parent" property equals this user's name. With sub-children, each
    // child is followed by its own subtree, so a with children b and c, where b has child d, gives
    // [b, d, c] (b/c order as returned). Parent links must not form a cycle, because the recursion
    // keeps no visited set.
    @Override
    public List<UserExt> getChildren(IdentityExt identityExt, boolean withSubChildren) {
        if (identityExt instanceof UserExt) {
            UserExt userExt = (UserExt) identityExt;
            List<UserExt> children = new ArrayList<>();

            HashMap<String, String> filter = new HashMap<>();
            filter.put("parent", userExt.getName());
            List<IdentityExt> filteredList = this.get(filter);
            for (IdentityExt childrenIdentityExt : filteredList) {
                if (childrenIdentityExt instanceof UserExt) {
                    UserExt childrenUserExt = (UserExt) childrenIdentityExt;
                    children.add(childrenUserExt);
                    if (withSubChildren) {
                        children.addAll(this.getChildren(childrenUserExt, true));
                    }
                }
            }
            return children;

        } else {
            String message = "Not a user : no children can be found";
            throw new IllegalArgumentException(message);
        }
    }

    // The given user always comes first in the list, followed by its children in getChildren
    // order.
    @Override
    public List<UserExt> getUserWithChildren(IdentityExt identityExt, boolean withSubChildren) {
        if (identityExt instanceof UserExt) {
            UserExt userExt = (UserExt) identityExt;
            List<UserExt> out = new ArrayList<>();

            out.add(userExt);
            out.addAll(this.getChildren(identityExt, withSubChildren));
            return out;

        } else {
            String message = "Not a user : no children can be found";
            throw new IllegalArgumentException(message);
        }
    }

    // Fails with IllegalArgumentException when getCurrentUser returns null.
    private List<UserExt> getCurrentUserWithChildren() {
        return this.getUserWithChildren(this.getCurrentUser(), true);
    }

    /*
     * Returns the members of the root group role.
     */
    private Role[] getCustomRoles() {
        final Group mainRole = (Group) userAdmin.getRole(ROOT_ROLES);
        return mainRole.getMembers();
    }

    /*
     * Returns true if role name is in the root group role
     */
    private boolean isCustomRole(String name) {
        if (name == null) {
            return false;
        }
        final Role[] customRoles = getCustomRoles();
        if (customRoles == null) {
            return false;
        }
        for (Role role : customRoles) {
            if (name.equals(role.getName())) {
                return true;
            }
        }
        return false;
    }

    // Collects only direct User members of each custom role, without following nested groups. A
    // user in two custom roles is listed twice.
    private List<User> getCustomUsers() {
        List<User> customUsers = new ArrayList<>();
        Role[] customRoles = getCustomRoles();
        if (customRoles == null) {
            return customUsers;
        }
        for (Role role : customRoles) {
            if (role instanceof Group) {
                Role[] members = ((Group) role).getMembers();
                if (members != null) {
                    for (Role member : members) {
                        if (Role.USER == member.getType()) {
                            customUsers.add((User) member);
                        }
                    }
                }
            }
        }
        return customUsers;
    }

    // A null name never matches because user.getName() is compared with equals. This makes null
    // report "not custom".
    private boolean isCustomUser(String name) {
        List<User> customUsers = getCustomUsers();
        for (User user : customUsers) {
            if (user.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    // An existing createdBy is kept. Otherwise the current user's name is filled in, which throws
    // when no user identity is current.
    private void setCreatedBy(final UserExt userExt) {
        String createdBy = userExt.getCreatedBy();
        if (createdBy == null || createdBy.isEmpty()) {
            userExt.setCreatedBy(this.getCurrentUser().getName());
        }
    }

    // An unknown parent is cleared rather than rejected. For example, parent "ghost" becomes null
    // and the user is stored without a parent.
    private void setParent(final UserExt userExt) {
        String parentName = userExt.getParent();
        if (!this.isCustomUser(parentName)) {
            userExt.setParent(null);
        }
    }

    // Records the error instead of throwing, so it is reported together with the other validation
    // errors.
    private void checkCustomRole(Map<String, String> validationErrors, final String roleName) {
        if (!this.isCustomRole(roleName)) {
            String message = "Role [" + roleName + "] does not exist.";
            LOGGER.error(message);
            validationErrors.put("role", message);
        }
    }

    // Every check only adds to validationErrors, and nothing is written to userAdmin before
    // checkErrors. The uniqueness test uses the role name of any role type, so a group with the
    // same name also blocks the user. mapUserFields later stores the name as the "name" property
    // too, which keeps role name and lookup key equal.
    private UserExt create(final UserExt userExt) {
        setCreatedBy(userExt);
        setParent(userExt);
        Map<String, String> validationErrors = userExt.validate(nameMaxLength);
        byte[] hash = null;
        final String password = userExt.getPassword();
        if (Strings.isNullOrEmpty(password)) {
            validationErrors.put("password", "password must not be empty");
        } else {
            // The hash is computed up front, and an empty password is reported as an error without
            // being hashed.
            hash = hashPassword(password);
        }
        final String roleName = userExt.getRole();
        checkCustomRole(validationErrors, roleName);

        final String userName = userExt.getName();
        if (userAdmin.getRole(userName) != null) {
            validationErrors.put(UNIQUE_KEY, "User " + userName + " already exists");
        }
        ValidationHelper.checkErrors(validationErrors);
        final User user = this.createUser(userName);
        // Password
        user.getCredentials().put(SHA1, hash);
        // Role
        final Role role = userAdmin.getRole(roleName);
        ((Group) role).addMember(user);
        // Other mappings
        mapUserFields(userExt, user);

        // The event is posted only after credentials, role membership and properties are all in
        // place.
        HashMap<String, Object> map = new HashMap<>();
        map.put("identityExtName", userName);
        eventAdmin.postEvent(new Event("com/welvera/osgi/fw/useradmin/IDENTITY_CREATED", map));

        return userExt;
    }

    // The previous state is captured first, for the old role and the event. Its fields are read
    // only after checkErrors, so a missing user fails validation instead of a null dereference.
    // Credentials are never changed here, and property keys absent from userExt are left as they
    // were.
    private UserExt update(final UserExt userExt) {
        final String userName = userExt.getName();
        UserExt userExtBeforeUpdate = getUserExtByName(userName);
        setCreatedBy(userExt);
        setParent(userExt);
        Map<String, String> validationErrors = userExt.validate(nameMaxLength);
        final String roleName = userExt.getRole();
        checkCustomRole(validationErrors, roleName);

        User user = this.getUser(userName);
        if (user == null) {
            validationErrors.put(UNIQUE_KEY, "No existing user with name " + userName);
        }
        ValidationHelper.checkErrors(validationErrors);
        // Role
        final String oldRoleName = userExtBeforeUpdate.getRole();
        // Membership moves only when the role actually changes. A missing old group is skipped,
        // and the new group is known to be a custom role because checkCustomRole passed.
        if (roleName != null && !roleName.equals(oldRoleName)) {
            final Role oldRole = userAdmin.getRole(oldRoleName);
            if (oldRole != null) {
                ((Group) oldRole).removeMember(user);
            }
            final Role newRole = userAdmin.getRole(roleName);
            ((Group) newRole).addMember(user);
        }

        // Other mappings
        mapUserFields(userExt, user);

        HashMap<String, Object> map = new HashMap<>();
        map.put("identityExtName", userName);
        // The event carries the pre-update snapshot so listeners can compare old and new values.
        map.put("userExtBeforeUpdate", userExtBeforeUpdate);
        eventAdmin.postEvent(new Event("com/welvera/osgi/fw/useradmin/IDENTITY_UPDATED", map));

        return userExt;
    }

    // Returns null when a role of that name already exists, which create(RoleExt) passes on as
    // null.
    private Group createGroup(String groupName) {
        return (Group) userAdmin.createRole(groupName, Role.GROUP);
    }

    private Group getGroup(String groupName) {
        return (Group) userAdmin.getRole(groupName);
    }

    // Returns null, without an exception, for a null argument or an unknown group. No version
    // comparison is made here.
    private RoleExt update(final RoleExt roleExt) {
        if (roleExt == null) {
            return null;
        } else {
            Group group = this.getGroup(roleExt.getName());
            if (group == null) {
                return null;
            } else {
                updateGroup(group, roleExt);
                return roleExt;
            }
        }
    }

    // A name already in use makes createGroup return null, and this method returns null silently.
    private RoleExt create(final RoleExt roleExt) {
        if (roleExt == null) {
            return null;
        } else {
            Group group = this.createGroup(roleExt.getName());
            if (group == null) {
                return null;
            } else {
                updateGroup(group, roleExt);
                return roleExt;
            }
        }
    }

    // Overwrites name, description, version (stored as text) and manageableRoles, which is
    // comma-joined: [a, b] becomes "a,b", and an empty or null list becomes "". Listed users are
    // added, but existing members are never removed. Unknown users are only logged.
    private void updateGroup(Group group, RoleExt roleExt) {
        if (group == null) {
            return;
        }
        // set properties
        final Dictionary<String, String> properties = group.getProperties();
        if (properties != null) {
            properties.put(UNIQUE_KEY, roleExt.getName());
            properties.put("description", roleExt.getDescription());
            properties.put("version", String.valueOf(roleExt.getVersion()));

            List<String> manageableRoles = roleExt.getManageableRoles();
            if (manageableRoles != null && !manageableRoles.isEmpty()) {
                properties.put("manageableRoles", Joiner.on(",").join(manageableRoles));

            } else {
                properties.put("manageableRoles", "");
            }
        }
        // Add users if any
        for (String userName : roleExt.getUsers()) {
            User user = userAdmin.getUser(UNIQUE_KEY, userName);
            if (user == null) {
                LOGGER.warn("User [" + userName + "] does not exist!");
            } else {
                group.addMember(user);
            }
        }
    }

    // Each standard field is stored through String.valueOf, so a null field is stored as the text
    // "null". Entries from the extra properties map are applied last and override standard keys of
    // the same name.
    private static void mapUserFields(final UserExt from, final User to) {

        final Dictionary<String, String> properties = to.getProperties();
        if (properties != null) {
            updatePropertyIfNecessary(properties, UNIQUE_KEY, String.valueOf(from.getName()));
            updatePropertyIfNecessary(properties, "description", String.valueOf(from.getDescription()));
            updatePropertyIfNecessary(properties, "version", String.valueOf(from.getVersion()));
            updatePropertyIfNecessary(properties, "address", String.valueOf(from.getAddress()));
            updatePropertyIfNecessary(properties, "createdBy", String.valueOf(from.getCreatedBy()));
            updatePropertyIfNecessary(properties, "displayName", String.valueOf(from.getDisplayName()));
            updatePropertyIfNecessary(properties, "email", String.valueOf(from.getEmail()));
            updatePropertyIfNecessary(properties, "enabled", String.valueOf(from.isEnabled()));
            updatePropertyIfNecessary(properties, "phone", String.valueOf(from.getPhone()));
            updatePropertyIfNecessary(properties, "remote", String.valueOf(from.isRemote()));
            updatePropertyIfNecessary(properties, "role", String.valueOf(from.getRole()));
            updatePropertyIfNecessary(properties, "parent", String.valueOf(from.getParent()));
            for (Map.Entry<String, String> property : from.getProperties().entrySet()) {
                updatePropertyIfNecessary(properties, property.getKey(), property.getValue());
            }
        }
    }

    // Writes only when the key is missing or the stored value differs, which leaves equal values
    // untouched.
    private static void updatePropertyIfNecessary(
            Dictionary<String, String> properties, String key, String newValue) {
        String oldValue = properties.get(key);
        if (oldValue == null || oldValue != null && !oldValue.equals(newValue)) {
            properties.put(key, newValue);
        }
    }

    // The reference is dynamic, so providers can appear and disappear while the component runs.
    // The set is synchronized for that reason.
    protected void bind(UserAdminExtProvider userAdminExtProvider) {
        LOGGER.debug(
                "A new userAdminExtProvider service has been bound: {}, hashcode: {}",
                userAdminExtProvider.getClass(), userAdminExtProvider.hashCode());
        userAdminExtProviders.add(userAdminExtProvider);
    }

    protected void unbind(UserAdminExtProvider userAdminExtProvider) {
        LOGGER.debug(
                "A new userAdminExtProvider has been unbound: {}, hashCode: {}",
                userAdminExtProvider.getClass(), userAdminExtProvider.hashCode());
        userAdminExtProviders.remove(userAdminExtProvider);
    }

    @Override
    public int countUsersByRole(String role) {
        final Group group = getGroup(role);
        return group == null || group.getMembers() == null ? 0
                : group.getMembers().length;
    }

    // Injections

    protected void bindUserAdmin(UserAdmin userAdmin) {
        this.userAdmin = userAdmin;
    }

    protected void unbindUserAdmin(UserAdmin admin) {
        // The field is cleared only if the unbound service is the one currently held. A late
        // unbind of a replaced service therefore does not drop its successor.
        if (this.userAdmin == admin) {
            this.userAdmin = null;
        }
    }

    protected void bindPolicyAdmin(PolicyAdmin policyAdmin) {
        this.policyAdmin = policyAdmin;
    }

    protected void unbindPolicyAdmin(PolicyAdmin admin) {
        if (this.policyAdmin == admin) {
            this.policyAdmin = null;
        }
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin) {
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }
}
