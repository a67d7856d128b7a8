/*
 * Decides whether a user may reach an HTTP URL: the user's identities are looked up in the policy
 * service, turned into one access control context and checked against an HttpPermission for the
 * URL. On success, that context is registered with the ACC admin and the identities are passed
 * back to the policy service. A failed lookup, a denial or a user with no identities ends in a
 * SecurityException, which both HTTP front ends in this module turn into a 403.
 */
package com.hg.osgi.fwk.security.httppermissions;

import com.hg.osgi.fwk.security.httppermissions.filter.HttpPermissionFilter;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.policy.PolicyException;
import com.zalnoren.util.acc.ACCAdmin;

import java.security.AccessControlContext;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpPolicyInvoker {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpPermissionFilter.class); 

	private PolicyAdmin policyAdmin;
	private ACCAdmin accAdmin;
	public static final String ID_TYPE_ROLE = "useradmin";
	

    
	public HttpPolicyInvoker(PolicyAdmin policyAdmin, ACCAdmin accAdmin) {
		this.policyAdmin = policyAdmin;
		this.accAdmin = accAdmin;
	}
	
    public void checkPolicyAdmin(String url, String user) {
        LOGGER.debug("checkPolicy for http url=" + url + " and user " + user);
        
        // A null user returns at once, with no check, registration or update.
        if (user != null) {
            // Determine the set of Identities the given 'user' Id is associated with
            AccessControlContext acc = null;
            List<Identity> identities;
            try {
                identities = policyAdmin.findIdentities(user, ID_TYPE_ROLE, null);
            } catch (PolicyException e) {
                LOGGER.error("An error occured while trying to get user identities.", e);
                throw new SecurityException("Impossible to get Identities for User: " + user );
            }

            LOGGER.debug("Identities: " + identities);

            if (identities != null && !identities.isEmpty()) {
                // Generate an ACC for all the identities found
                acc = policyAdmin.getComplexACC(identities);
                try {
                	HttpPermission perm = new HttpPermission(url, "*");
                    // A denial throws AccessControlException, which is a SecurityException, so
                    // registration and the identity update run only for granted users.
                    acc.checkPermission(perm);
                    LOGGER.debug("Authorized for url=" + url + " and user " + user);
                } catch (SecurityException se) {
                    LOGGER.debug("Unauthorized for url=" + url);
                    throw se;
                }

                // Add the generated ACC to the ACC Admin
                String securityId = null;
                // Only the first identity of the role type keys the context; if none has that
                // type, nothing is registered.
                for (Identity id : identities) {
                    if (id.getType().equals(ID_TYPE_ROLE)) {
                        securityId = id.getUID();
                        accAdmin.addSecurityId(securityId, acc);
                        break;
                    }
                }
            } else {
                throw new SecurityException("No Identity for User: " + user);
            }
            
            // Update the database with the generated new Identities.
            policyAdmin.updateCurrentIdentities( identities );
        }
    }
	

}
