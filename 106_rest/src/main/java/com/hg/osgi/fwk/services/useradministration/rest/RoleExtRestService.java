/*
 * Serves roles from the UserAdminExt service as read-only JSON over JAX-RS, registered as an OSGi
 * component with JAX-RS and web-app service properties. The list and by-id endpoints pass a
 * criteria map to userAdminExt.get and keep only RoleExt results, so any other identity the query
 * returns is dropped. The current-role endpoint hands back whatever the service reports. The
 * reference is set by bindUserAdminExt and cleared by unbindUserAdminExt, and every endpoint
 * dereferences it, so calls need a bound service.
 */
package com.hg.osgi.fwk.services.useradministration.rest;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.google.common.collect.ImmutableMap;
import com.hg.osgi.fwk.services.useradministration.IdentityExt;
import com.hg.osgi.fwk.services.useradministration.RoleExt;
import com.hg.osgi.fwk.services.useradministration.UserAdminExt;
import com.hg.osgi.fwk.services.useradministration.exception.UserAdminExtException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.GET;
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
 * Same string as ROLE_API_PATH in UserAdminRestPathConstants, written out here instead of using
 * the constant.
 */
@Path("/API/administration/roles")
@Service(Object.class)
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Properties({
        @Property(name = "javax.ws.rs", boolValue = true),
        @Property(name = "WebAppConfig.Category", value = "REST"),
        @Property(name = "WebAppConfig.FrontAlias", value = "roleadministration"),
        @Property(name = "WebAppConfig.Name", value = "Role administration REST Web Service")
})
public class RoleExtRestService {

    @Reference
    private UserAdminExt userAdminExt;

    @GET
    @Produces(APPLICATION_JSON)
    public List<RoleExt> getRoles() {
        // An empty criteria map goes to get. The loop then keeps only RoleExt instances in the
        // service's order, so non-role identities never reach the response.
        final List<IdentityExt> identityExtList = userAdminExt.get(new HashMap<String, String>(0));
        final List<RoleExt> roles = new ArrayList<RoleExt>();
        for (IdentityExt identityExt: identityExtList) {
            if (identityExt instanceof RoleExt) {
                roles.add((RoleExt) identityExt);
            }
        }
        return roles;
    }

    /**
     * This method does not throw an exception if no role is found but instead returns null.
     *
     * @param id the id of the role to return.
     * @return the found role or null.
     */
    @GET
    @Path("/{id}")
    @Produces(APPLICATION_JSON)
    public RoleExt getRoleById(@PathParam("id") String id) {
        // The path id is matched against the name attribute, so a role's id here is its name.
        final List<IdentityExt> identityExtList = userAdminExt.get(ImmutableMap.of("name", id));
        if (identityExtList.isEmpty()) {
            return null;
        } else if (identityExtList.size() > 1) {
            // Two or more matches are treated as an error rather than picking one; the exception
            // leaves the method unhandled.
            throw new UserAdminExtException("Several roles where found with the same ID/name [" + id + "]");
        } else  {
            final IdentityExt identityExt = identityExtList.get(0);
            // A single match that is not a RoleExt, such as a user sharing the name, gives null
            // just as no match does.
            return identityExt instanceof RoleExt ? (RoleExt) identityExt : null;
        }
    }

    // In JAX-RS matching the literal /current outranks the /{id} template, so a role named current
    // is not reachable through getRoleById.
    @GET
    @Path("/current")
    @Produces(APPLICATION_JSON)
    public IdentityExt getCurrentRole() {
        return userAdminExt.getCurrentRole();
    }

    protected void bindUserAdminExt(UserAdminExt userAdminExt) {
        this.userAdminExt = userAdminExt;
    }

    protected void unbindUserAdminExt(UserAdminExt ext) {
        // Clears the field only when the instance being unbound is the one held, so a late unbind
        // after a rebind to another instance keeps the new reference.
        if (this.userAdminExt == ext) {
            this.userAdminExt = null;
        }
    }
}
