package com.welvera.domovea.users.permissions.utils;

import com.hg.osgi.fwk.services.permissionext.PermissionExt;
import com.zalnoren.mbs.services.fim.FunctionalItemPermission;
import com.zalnoren.mbs.services.policy.Function;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.IdentityGroup;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.policy.PolicyElement;
import com.zalnoren.mbs.services.policy.PolicyException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osgi.service.permissionadmin.PermissionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class managing FI permissions through the {@link PolicyAdmin} service.
 * 
 */
public class FiPermissionManager {

    /** The policy server service */
    private PolicyAdmin policyAdmin;

    /** Logger */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** Prefix of generated permission names */
    public static final String GENERATED_PERMISSION_TOKEN = "GENERATED_";

    /** PolicyAdmin useradmin custom database name */
    private static final String USERADMIN_CUSTOM_DB_NAME = "useradmin";

    /**
     * Constructor
     * 
     * @param policyara The {@link PolicyAdmin} service.
     */
    public FiPermissionManager(PolicyAdmin policyara) {
        policyAdmin = policyara;
    }

    /**
     * Constructor
     */
    public FiPermissionManager() {
    }

    /**
     * Checks if a permission is a FI Permission.
     * 
     * @param permission The permission to check.
     * @return True if the given permission is a valid FI Permission, else false.
     */
    public boolean checkFIPermission(PermissionExt permission) {
        // Class name associated to FI Permission
        String fiPermissionClass = FunctionalItemPermission.class.getName();
        String[] permissionPolicies = permission.getPolicies();

        if (permissionPolicies == null || permissionPolicies.length == 0) {
            return false;
        }

        // Only process FI permissions
        if (fiPermissionClass.equals(permissionPolicies[0])) {
            // scope field must contain a valid FI filter
            if (permission.getScope() != null && FiFilterProcessor.isValidFiFilter(permission.getScope())) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Find the existing function whose FI permission matches the given permission.
     */
    private Function getFunctionByFilter(PermissionExt perm) throws PolicyException {
        // Searches all functions in the "perms" group, so cost grows with the number of functions
        // times their permissions.
        List<Function> functions = policyAdmin.listFunctions("perms");

        for (Function func : functions) {
            PermissionInfo[] permissions = func.getPermissions();
            // format : (<permission class> "<scope>")
            String encodedFiPermission = "(" + perm.getPolicies()[0] + " \"" + perm.getScope() + "\")";

            for (PermissionInfo pi : permissions) {
                // Compare the parsed filter values
                if (new FiFilter(encodedFiPermission).equals(new FiFilter(pi.getEncoded()))) {
                    return func;
                }
            }
        }
        // No function, return null
        return null;
    }

    /**
     * Process the FI Permission to set the new role access for the FI Filter.
     */
    public void processFIPolicies(PermissionExt perm, String role) throws PolicyException {
        // A new function is created only when no function already covers an equivalent filter;
        // otherwise the role's policy on it is adjusted.
        Function function = getFunctionByFilter(perm);

        // Function doesn't exist, create it
        if (function == null) {
            createFIFunction(perm, role);

            // Function exist
        } else {
            updateFIFunction(function, role, perm);
        }
    }

    /**
     * Update (add/delete) a complete policy element for an identity.
     * 
     * The method keeps the policies owned by the identity, and then adds/removes the given parameter
     * 
     * @param identity element to update
     * @param policy the {@link PolicyElement} to use for the update
     * @param add a flag to indicate the mode adding/removing
     * @throws PolicyException
     */
    private void updatePolicyByIdentity(Identity identity, PolicyElement policy, boolean add) throws PolicyException {
        // list of the current owned policy elements of the group
        List<PolicyElement> ownPolicies = new ArrayList<PolicyElement>();
        // list of all the current policy set for the group
        List<PolicyElement> allPolicies = policyAdmin.getPolicy(identity);

        // Remove the policy (if we are in delete mode)
        if (!add) {
            // Removal relies on PolicyElement equality with the element from PolicyAdmin.
            allPolicies.remove(policy);
        }

        // Keep only the policies owned by the identity (not inherited)
        for (PolicyElement pe : allPolicies) {
            // Inherited elements are dropped because updatePolicy is given only the identity's own
            // elements; passing inherited ones would make them owned.
            if (!pe.isInherited()) {
                ownPolicies.add(pe);
            }
        }

        // Create the PolicyElements to be given to the PolicyAdmin service
        List<PolicyElement> updatableCollection = new ArrayList<PolicyElement>();
        if (add) {
            // The new element is placed ahead of the existing owned ones.
            updatableCollection.add(policy);
        }
        updatableCollection.addAll(ownPolicies);

        policyAdmin.updatePolicy(identity, updatableCollection);
    }

    /**
     * Allows updating a Function.
     * 
     * @param func existing function to update.
     * @param role name of the identity concerned by the function. If it doesn't exist, nothing is done.
     * @param perm contains the permission information (access decision, name, scope and action)
     * @throw PolicyException in case of a policy Error.
     */
    private void updateFIFunction(Function func, String role, PermissionExt perm) throws PolicyException {

        // Identity looked up in the useradmin database
        Identity identity = policyAdmin.getIdentity(role, USERADMIN_CUSTOM_DB_NAME);

        // Nothing to do when the identity is not found
        if (identity != null) {

            // get potential user policy already set for this function
            PolicyElement concernedPolicy = policyAdmin.getPolicyElement(identity, func);
            // Built eagerly but used only on the deny path below.
            PolicyElement peToAdd = new PolicyElement(func, perm.isAccessDecision(), false, false);

            // Policy doesn't exist
            if (concernedPolicy == null) {

                // only a deny decision (false) can be added
                if (!perm.isAccessDecision()) {
                    // update and add the new policy to the existing owned ones
                    updatePolicyByIdentity(identity, peToAdd, true);
                } else {
                    // Only deny policies are stored; granting access with no existing deny has
                    // nothing to remove.
                    logger.error("updateFIFunction - Invalid access decision parameter sent : {}", perm.isAccessDecision());
                }
            } else {
                // Update the current policy element
                if (perm.isAccessDecision()) {
                    // An allow request removes the existing deny element instead of storing an
                    // allow.
                    updatePolicyByIdentity(identity, concernedPolicy, false);
                } else {
                    logger.error("updateFIFunction - Invalid access decision parameter sent : {}", perm.isAccessDecision());
                }
            }
        }
    }

    /**
     * Create a function based on {@link PermissionExt} object and a role for the FI permission.
     * 
     * @param permission object containing every information for the permission
     * @param role the role for the new role function
     * @throw PolicyException
     */
    private void createFIFunction(PermissionExt permission, String role) throws PolicyException {

        // check if the access decision is false
        if (permission.isAccessDecision()) {
            // An allow request is only logged; nothing is created since there is no deny to
            // remove.
            logger.error("createFIFunction - Invalid access decision parameter sent : {}", permission.isAccessDecision());
            return;
        }
        // Identity looked up in the useradmin database; nothing to do when the role is not found.
        Identity idt = policyAdmin.getIdentity(role, USERADMIN_CUSTOM_DB_NAME);
        if (idt == null) {
            return;
        }

        // create the corresponding function
        Function createdfunction = policyAdmin.createFunction(permission.getName(), "perms", permission.getEncoded());

        Set<Identity> identities = new HashSet<Identity>();

        // check if the role is a role or a user.

        if (idt instanceof IdentityGroup) {
            // For a group, policies go to each current member, not the group itself; later members
            // are not covered.
            List<Identity> groupMembers = ((IdentityGroup) idt).getMembers();
            identities.addAll(groupMembers);
        } else {
            identities.add(idt);
        }

        // Update all the identities set with the newly created function
        for (Identity identity : identities) {
            // Only a deny reaches this point, so the element is a deny.
            updatePolicyByIdentity(identity, new PolicyElement(createdfunction, false, false, false), true);
        }
    }

    /**
     * Delete all the FI permissions for a specific role.
     * 
     * @param name role to remove permissions from.
     */
    public void deleteByRoleName(String name) {
        try {
            Identity identity = policyAdmin.getIdentity(name, USERADMIN_CUSTOM_DB_NAME);
            if (identity != null) {
                List<PolicyElement> allPolicies = policyAdmin.getPolicy(identity);
                for (PolicyElement p : allPolicies) {
                    // If the policy is owned by the user (it's not inherited) and the function is not used by anybody else, we can delete the concerned
                    // policy.
                    if (!p.isInherited() && !checkUsedFunction(name, p.getFunction())) {
                        // Clears the function's permissions rather than deleting it or the policy
                        // element.
                        policyAdmin.updateFunction(p.getFunction(), null);
                    }
                }
            }
        } catch (PolicyException e) {
            logger.error("Error deleteByRoleName method :", e);
        }
    }

    /**
     * Allows to know if a specified function is used by another identity. The identity with the given name is ignored.
     * 
     * @param name name of the identity to ignore
     * @param func the function to check for references.
     * @return true if another identity uses the function, or if an error occurred
     */
    private boolean checkUsedFunction(String name, Function func) {
        try {
            // Lists every identity in the useradmin database, so each check costs one lookup per
            // identity.
            List<Identity> identities = policyAdmin.listIdentities(USERADMIN_CUSTOM_DB_NAME, null);
            for (Identity ident : identities) {
                if (!ident.getName().equals(name) && policyAdmin.getPolicyElement(ident, func) != null) {
                    return true;
                }
            }
        } catch (PolicyException e) {
            logger.error("Error checkUsedFunction method :", e);
            // Consider the function as used in the case of an Exception.
            return true;
        }
        return false;
    }

    /**
     * Return existing FI permissions by role.
     * 
     * @param role the specific role
     * @return the list of functional items in {@link PermissionExt} format.
     */
    public List<PermissionExt> getByRole(String role) {
        List<PermissionExt> perms = new ArrayList<PermissionExt>();
        try {
            Identity identity = policyAdmin.getIdentity(role, USERADMIN_CUSTOM_DB_NAME);
            if (identity != null) {
                List<PolicyElement> allPolicies = policyAdmin.getPolicy(identity);
                for (PolicyElement pex : allPolicies) {
                    PermissionExt pExt = new PermissionExt();
                    pExt.setDescription(pex.getFunction().getDescription(null));
                    pExt.setName(pex.getFunction().getUID());
                    pExt.setAccessDecision(pex.getAccessDecision());
                    PermissionInfo[] pInfos = pex.getFunction().getPermissions();
                    // When a function has several permissions, only the last one's action, type
                    // and scope remain.
                    for (PermissionInfo pi : pInfos) {
                        pExt.setAction(pi.getActions());
                        pExt.setPolicies(new String[] { pi.getType() });
                        pExt.setScope(pi.getName());
                    }
                    perms.add(pExt);
                }
            }
        } catch (PolicyException e) {
            logger.error("Error while getting permissions by role : ", e);
        }
        return perms;
    }
}
