/*
 * Gives Jersey a security context whose standard queries pass through to the servlet request held
 * by the filter, and whose doAsSubject runs a resource action under the caller's policy rights.
 * doAsSubject takes the user from the session and looks up that user's identities through the
 * filter's PolicyAdmin. It checks a RemoteServicePermission for the request URI and HTTP method
 * against the combined access control context. It then runs the action with those identities set
 * as current and clears them afterwards. Each failure is reported through ErrorDescriptionUtils as
 * HTTP 403 with code 50050.
 */
package com.zalnoren.mbs.impl.services.rest.invoker.policy;

import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyException;
import com.zalnoren.mbs.services.remote.RemoteServicePermission;
import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.List;

import javax.ws.rs.ProcessingException;

import org.glassfish.jersey.server.SubjectSecurityContext;
import org.osgi.service.http.HttpContext;

public class PolicySecurityContext implements SubjectSecurityContext {

    private static final String IDENTITY_TYPE_USERADMIN = "useradmin";

    /**
     * The request and the PolicyAdmin are read through this filter instance each time they are
     * used, not copied into this object.
     */
    private PolicySecurityContextSetter contextSetter;

    public PolicySecurityContext(PolicySecurityContextSetter contextSetter) {
        this.contextSetter = contextSetter;
    }

    @Override
    public Principal getUserPrincipal() {
        return contextSetter.request.getUserPrincipal();
    }

    @Override
    public boolean isUserInRole(String role) {
        return contextSetter.request.isUserInRole(role);
    }

    @Override
    public boolean isSecure() {
        return contextSetter.request.isSecure();
    }

    @Override
    public String getAuthenticationScheme() {
        return contextSetter.request.getAuthType();
    }

    @Override
    public Object doAsSubject(PrivilegedAction action) {
        // getSession() creates a session if the request has none, and the user comes from the
        // session attribute HttpContext.REMOTE_USER, not from the container principal.
        String user = (String)contextSetter.request.getSession().getAttribute(HttpContext.REMOTE_USER);
        if (user == null) {
            ErrorDescriptionUtils.throwWebApplicationException(403, 50050, "No user is specified in the request context!", null, null, -1, null);
        }
        // For example, a GET to /items/7 is checked as a permission named by that URI with the
        // action GET.
        RemoteServicePermission perm = new RemoteServicePermission(contextSetter.request.getRequestURI(), contextSetter.request.getMethod());
        try {
            List<Identity> identities = contextSetter.policyAdmin.findIdentities(user, IDENTITY_TYPE_USERADMIN, null);
            if (identities == null || identities.isEmpty()) { 
                ErrorDescriptionUtils.throwWebApplicationException(403, 50050, "No identity is found for user " + user, null, null, -1, null);;
    
            }
            // This single context combines all the identities found, and it is checked before any
            // of them become current.
            AccessControlContext acc = contextSetter.policyAdmin.getComplexACC(identities);
            try {
                acc.checkPermission(perm);
            } catch (SecurityException se) {
                ErrorDescriptionUtils.throwWebApplicationException(403, 50050, "Insufficient permissions for user " + user, "The user specified in the request context does not have the required remote permissions for invoking the resource operation!", null, -1, se);
            }

            // The finally block below resets the current identities to null, also when the action
            // throws.
            contextSetter.policyAdmin.updateCurrentIdentities(identities);
            try {
                // Without a security manager the action runs directly, after the explicit
                // permission check above has still been applied.
                if (null != System.getSecurityManager()) {
                    return AccessController.doPrivileged(action, acc);
                } else {
                    return action.run();
                }
            } catch (ProcessingException se) {
                Throwable cause = se.getCause();
                // Only a SecurityException wrapped by Jersey is mapped to a 403, and other
                // processing failures propagate unchanged.
                if (cause instanceof SecurityException) {
                    ErrorDescriptionUtils.throwWebApplicationException(403, 50050, "Insufficient permissions for user " + user, "The user specified in the request context does not have the required permissions for invoking the resource operation!", null, -1, se);
                } else {
                    throw se;
                }
            } finally {
                contextSetter.policyAdmin.updateCurrentIdentities(null);
            }
        } catch (PolicyException pe) {
            // This handles a PolicyException raised by any of the PolicyAdmin calls in the
            // enclosing try block.
            ErrorDescriptionUtils.throwWebApplicationException(403, 50050, "No identity povider is found for user " + user, null, null, -1, pe);;
        }
        return null;
    }
}
