/*
 * Exposes user administration over JAX-RS as JSON, delegating each endpoint to the injected
 * UserAdminExt service. Path ids are treated as user names: reads look users up by name, updates
 * require the body's name to equal the path id, and deletes send a name criteria map plus an
 * options map with type, children handling and, optionally, a new parent. Create uses PUT on the
 * collection path and update uses POST on /{id}. Nothing is cached; each call goes straight to the
 * service, which must be bound through bindUserAdminExt first.
 */
package com.hg.osgi.fwk.services.useradministration.rest;

import static com.hg.osgi.fwk.services.useradministration.rest.constants.UserAdminRestPathConstants.USER_API_PATH;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.google.common.collect.ImmutableMap;
import com.hg.osgi.fwk.services.useradministration.IdentityExt;
import com.hg.osgi.fwk.services.useradministration.UserAdminExt;
import com.hg.osgi.fwk.services.useradministration.UserExt;
import com.hg.osgi.fwk.services.useradministration.exception.UserAdminExtException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Resolves to /API/administration/users.
 */
@Path(USER_API_PATH)
@Service(Object.class)
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Properties({
        @Property(name = "javax.ws.rs", boolValue = true),
        @Property(name = "WebAppConfig.Category", value = "REST"),
        @Property(name = "WebAppConfig.FrontAlias", value = "useradministration"),
        @Property(name = "WebAppConfig.Name", value = "User administration REST Web Service")
})
public class UserExtRestService {

    @Reference
    private UserAdminExt userAdminExt;

    @GET
    @Produces(APPLICATION_JSON)
    public List<UserExt> getUsers() {
        // The list comes from getUsersForCurrent and is returned without further filtering.
        return userAdminExt.getUsersForCurrent();
    }

    @GET
    @Path("/currentwithchildren")
    @Produces(APPLICATION_JSON)
    public List<UserExt> getCurrentUserWithChildren() {
        final List<UserExt> usersWithChildren = new ArrayList<UserExt>();
        // The cast requires the current identity to be a UserExt; any other IdentityExt raises
        // ClassCastException.
        final UserExt currentUser = (UserExt) userAdminExt.getCurrentUser();
        // The current user always comes first, followed by whatever getChildren returns for it
        // with the flag set to true.
        usersWithChildren.add(currentUser);
        usersWithChildren.addAll(userAdminExt.getChildren(currentUser, true));
        return usersWithChildren;
    }

    /**
     * Returns the list of children of the given user.
     *
     * @param id the id of the user to return the children for.
     * @return the list of children.
     */
    @GET
    @Path("/children/{id}")
    @Produces(APPLICATION_JSON)
    public List<UserExt> getChildrenByUserId(@PathParam("id") String id) {
        // The name is resolved first, and its result, null included, is passed straight to
        // getChildren without a check.
        return userAdminExt.getChildren(userAdminExt.getUserExtByName(id), true);
    }

    @GET
    @Path("/{id}")
    @Produces(APPLICATION_JSON)
    public UserExt getUserById(@PathParam("id") String id) {
        return userAdminExt.getUserExtByName(id);
    }

    // The literal /current and /currentwithchildren paths outrank the /{id} template, so users
    // with those names can't be read through getUserById.
    @GET
    @Path("/current")
    @Produces(APPLICATION_JSON)
    public IdentityExt getCurrentUser() {
        return userAdminExt.getCurrentUser();
    }

    @PUT
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public UserExt addUser(UserExt user) {
        // The cast assumes create returns a UserExt for a UserExt input.
        return (UserExt) userAdminExt.create(user);
    }

    @POST
    @Path("/{id}")
    @Consumes(APPLICATION_JSON)
    public UserExt updateUser(@PathParam("id") String id, UserExt user) {
        // Objects.equals lets a body without a name fail this check instead of throwing; for
        // example, path alice with body name bob is rejected before update runs.
        if (!Objects.equals(user.getName(), id)) {
            throw new UserAdminExtException("The given user name does not match the context path");
        }
        return (UserExt) userAdminExt.update(user);
    }

    @POST
    @Path("/{id}/setpassword")
    @Consumes(APPLICATION_JSON)
    public void setPassword(@PathParam("id") String id, PasswordModify passwordModify) {
        // Old and new passwords from the body are passed through with the path id; no checks
        // happen here.
        userAdminExt.setPassword(id, passwordModify.getOldPassword(), passwordModify.getNewPassword());
    }

    @POST
    @Path("/{id}/forgetpassword")
    public void forgetPassword(@PathParam("id") String id) {
        userAdminExt.forgetPassword(id);
    }

    /**
     * Deletes a user and its children.
     *
     * @param id the id of the user to delete.
     * @return the result of the deletion.
     */
    @DELETE
    @Path("/{id}/childrenoption/delete")
    @Produces(APPLICATION_JSON)
    public List<UserExt> deleteUserAndItsChildren(@PathParam("id") String id) {
        // The raw List cast turns the delete result into List<UserExt> unchecked. The options fix
        // type to users and children to delete.
        return (List) userAdminExt.delete(ImmutableMap.of("name", id), ImmutableMap.of("type", "users", "children", "delete"));
    }

    /**
     * Deletes a user.
     *
     * @param id the id of the user to delete.
     * @param childrenOption what to do with the children of the deleted user.
     * @param newParentId the id of children's new parent identity.
     * @return the result of the deletion.
     */
    @DELETE
    @Path("/{id}/childrenoption/{childrenoption}/newparentid/{newparentid}")
    @Produces(APPLICATION_JSON)
    public List<UserExt> deleteUser(@PathParam("id") String id, @PathParam("childrenoption") String childrenOption, @PathParam("newparentid") String newParentId) {
        // Children handling and the new parent come from the path; for example,
        // /bob/childrenoption/X/newparentid/alice sends children=X and newParent=alice for name
        // bob.
        return (List) userAdminExt.delete(
                ImmutableMap.of("name", id),
                ImmutableMap.of("type", "users", "newParent", newParentId, "children", childrenOption));
    }

    protected void bindUserAdminExt(UserAdminExt userAdminExt) {
        this.userAdminExt = userAdminExt;
    }

    protected void unbindUserAdminExt(UserAdminExt ext) {
        // Clears only when the unbound instance is the held one, so an unbind arriving after a
        // rebind leaves the new reference in place.
        if (this.userAdminExt == ext) {
            this.userAdminExt = null;
        }
    }
}
