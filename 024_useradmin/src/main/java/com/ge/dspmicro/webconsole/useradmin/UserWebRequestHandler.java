/*
 * Handles user management (listing, creating and deleting users, and changing passwords);
 * ActivatorComponent registers it with these method names exported for JSON-RPC. Roles and groups
 * live in the UserAdmin service, while passwords are checked and stored through the login service.
 * Only users authorized for the administration group are listed, new users join that group, and
 * deletion is refused while the list holds one user or none. Failures are raised as
 * IllegalArgumentException or IllegalStateException, with messages taken from the resource bundle.
 */
package com.ge.dspmicro.webconsole.useradmin;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/**
 * Handler for User requests. Enables retrieving, creating and deleting users.
 */
public class UserWebRequestHandler {

    /**
     * Can be null if the reference was unbound before construction; of the methods here, only
     * getUsers checks for that.
     */
    private UserAdmin userAdmin;
    private com.zalnoren.mbs.services.useradmin.SimpleLogin loginService;
    private static final UserAdminWebResources _resources = UserAdminWebResources
            .getInstance();

    private static final String ADMIN_GROUP = "administration";
    /**
     * Two to thirty ASCII letters or digits: "ab12" passes, while "a" and "bob.smith" fail.
     */
    private static final String VALID_USERNAME_FORMAT = "^[a-zA-Z0-9]{2,30}$";

    // Must match JSONRPC registration for method call.
    public static final String SERVICE_PID = "UserWeb";

    public UserWebRequestHandler(UserAdmin ua,
            com.zalnoren.mbs.services.useradmin.SimpleLogin login) {
        userAdmin = ua;
        loginService = login;
    }

    /**
     * Each entry is the service PID, a slash and a method name, for example "UserWeb/getUsers";
     * ActivatorComponent publishes the list under remote.exported.methods.
     */
    public static final String[] EXPORTED_METHODS = {
            SERVICE_PID + "/getUsers",
            SERVICE_PID + "/createUser",
            SERVICE_PID + "/changePassword",
            SERVICE_PID + "/deleteUser" };

    /**
     * The wildcard exports every interface the service is registered under.
     */
    public static final String[] EXPORTED_INTERFACES = { "*" };

    public List<String> getUsers() {
        Role[] roles;
        if (userAdmin == null) {
            throw new IllegalStateException(
                    _resources.getString("UserWebRequestHandler.no_service"));
        }

        try {
            // A null filter asks UserAdmin for every role.
            roles = userAdmin.getRoles(null);
        } catch (InvalidSyntaxException ise) {
            throw new IllegalStateException(_resources
                    .getString("UserWebRequestHandler.invalid_filter"), ise);
        }
        List<String> userNames = new ArrayList<String>();
        for (Role r : roles) {
            // Group roles are skipped; only plain user roles are candidates.
            if (r.getType() == Role.USER) {
                // a member of the group as the console logins read it: directly or through a
                // group of its own, such as the shipped admin through the administrator role
                if (userAdmin.getAuthorization((User) r).hasRole(ADMIN_GROUP)) {
                    userNames.add(r.getName());
                }
            }
        }

        // May be empty when no user holds the administration role.
        return userNames;

    }

    public void changePassword(String username, String oldPassword,
            String newPassword, String verifyPassword) throws Exception {
        // Any null argument leads to the null_parameters error.
        if ((username != null) && (oldPassword != null)
                && (newPassword != null) && (verifyPassword != null)) {
            // The mismatch check runs before the old password is verified.
            if (!newPassword.equals(verifyPassword))
                throw new IllegalArgumentException(
                        _resources
                                .getString("UserWebRequestHandler.new_passwords_must_match"));
            try {
                // The login service signals rejection by throwing, and any exception from it is
                // reported as an invalid password.
                loginService.login(username, oldPassword);
            } catch (Exception e) {
                throw new IllegalArgumentException(
                        _resources
                                .getString("UserWebRequestHandler.invalid_password"));
            }
            // The user is looked up only after the old password has been accepted, and then
            // newPassword becomes that user's credential.
            User u = (User) userAdmin.getRole(username);
            loginService.createCredential(u, newPassword);
        } else
            throw new IllegalArgumentException(
                    _resources
                            .getString("UserWebRequestHandler.null_parameters"));
    }

    public void createUser(String username, String pass, String verifyPass) {
        // A null or empty username or password gives null_parameters; a null verifyPass instead
        // fails the match check.
        if ((username != null) && (pass != null)) {
            if (!username.isEmpty() && !pass.isEmpty()) {
                if (!pass.equals(verifyPass)) {
                    throw new IllegalArgumentException(
                            _resources
                                    .getString("UserWebRequestHandler.new_passwords_must_match"));
                }
                // Existence is checked before format, so a taken name is reported as existing
                // whatever its form.
                if (userAdmin.getRole(username) != null) { // user already exists
                    throw new IllegalArgumentException(
                            _resources
                                    .getString("UserWebRequestHandler.user_exists"));
                }
                if (!username.matches(VALID_USERNAME_FORMAT)) {
                    throw new IllegalArgumentException(
                            _resources
                                    .getString("UserWebRequestHandler.username_invalid"));
                }
                // The role is created, added to the administration group and then given its
                // credential; the group membership is what makes getUsers list the new user.
                User newUser = (User) userAdmin.createRole(username,
                        Role.USER);
                Group administration = (Group) userAdmin.getRole(ADMIN_GROUP);
                administration.addMember(newUser);
                loginService.createCredential(newUser, pass);
            } else
                throw new IllegalArgumentException(
                        _resources
                                .getString("UserWebRequestHandler.null_parameters"));
        } else
            throw new IllegalArgumentException(
                    _resources
                            .getString("UserWebRequestHandler.null_parameters"));
    }

    /**
     * Checks run in a fixed order: argument, role existence, role type, then the remaining-user
     * count.
     */
    public void deleteUser(String username) {
        if ((username == null) || username.isEmpty()) {
            throw new IllegalArgumentException(_resources
                    .getString("UserWebRequestHandler.null_parameters"));
        }

        Role role = userAdmin.getRole(username);

        if (role == null) {
            throw new IllegalArgumentException(
                    _resources
                            .getString("UserWebRequestHandler.no_user"));
        } else if (role.getType() != Role.USER) {
            throw new IllegalArgumentException(_resources
                    .getString("UserWebRequestHandler.delete_nonuser_role"));
        }

        // Counts the users getUsers lists. For example, with users a and b listed, deleting a goes
        // ahead; with only a listed, the deletion is refused.
        if (getUsers().size() <= 1) {
            throw new IllegalArgumentException(_resources
                    .getString("UserWebRequestHandler.delete_only_user"));
        }
        // Removes the role by name; this runs only after every check has passed.
        userAdmin.removeRole(username);
    }
}
