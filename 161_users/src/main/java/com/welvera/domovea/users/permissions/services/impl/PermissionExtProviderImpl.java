/*
 * Exposes functional-item permissions to the permission-extension framework by handing each call
 * to an FiPermissionManager built over the PolicyAdmin service. activate must run before any other
 * method, since it creates that manager from the injected PolicyAdmin. add, getPermissions and
 * delete(String) then go through the manager. add acts only on permissions whose first policy is
 * FunctionalItemPermission and whose scope yields a uid or objectClass, and it logs policy
 * failures instead of throwing them.
 */
package com.welvera.domovea.users.permissions.services.impl;

import com.welvera.domovea.users.permissions.utils.FiPermissionManager;
import com.hg.osgi.fwk.services.permissionext.PermissionExt;
import com.hg.osgi.fwk.services.permissionext.PermissionExtProvider;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.policy.PolicyException;

import java.util.List;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link PermissionExtProvider} service.
 * 
 */
@Component(service = PermissionExtProvider.class, immediate = true)
public class PermissionExtProviderImpl implements PermissionExtProvider {

    // ///////////////////////////
    // Private members
    // ///////////////////////////

    private FiPermissionManager fiPermissionManager;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** The {@link PolicyAdmin} service */
    @Reference
    private PolicyAdmin policyAdmin;

    // ///////////////////////////
    // Activation management
    // ///////////////////////////

    /**
     * This method is called by OSGI-DS just when the component is started.
     */
    @Activate
    protected void activate() {
        logger.debug("PermissionExtProviderImpl activation");
        // The manager is built here, not at field initialisation, because the PolicyAdmin
        // reference is only set by the component runtime; calling any method before activation
        // would dereference a null manager.
        fiPermissionManager = new FiPermissionManager(policyAdmin);
    }

    // //////////////////////
    // Public Methods
    // //////////////////////

    /** {@inheritDoc} */
    @Override
    public void add(String role, PermissionExt perm) {
        // checkFIPermission returns false for null or empty policies, other permission types, or
        // scopes without a uid or objectClass term, so such permissions are silently ignored.
        if (fiPermissionManager.checkFIPermission(perm)) {
            try {
                // Reuses the function whose parsed filter matches this scope, or creates one; a
                // new function is only created for a deny, and an allow with nothing to undo is
                // just logged.
                fiPermissionManager.processFIPolicies(perm, role);
            } catch (PolicyException e) {
                logger.error("Error while setting FI permissions : ", e);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<PermissionExt> getPermissions(String role) {
        // Yields an empty list when the role is unknown or the policy service fails.
        return fiPermissionManager.getByRole(role);
    }

    /** {@inheritDoc} */
    @Override
    public void delete(String name) {
        // Only functions owned by the identity and referenced by no other identity are cleared;
        // errors are logged, not thrown.
        fiPermissionManager.deleteByRoleName(name);
    }

    /**
     * Not supported. Always throws a {@link UnsupportedOperationException}.
     */
    @Override
    public void delete(String role, PermissionExt perm) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getApplication() {
        return null;
    }

    @Override
    public String getDomain() {
        return null;
    }

}
