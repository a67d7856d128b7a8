/*
 * Authorises a user for a camera through the PolicyAdmin service. initPolicyInvoker must run
 * first: it fetches ACCAdmin once and opens a tracker that keeps the pa field pointing at the
 * current PolicyAdmin, and deInitPolicyInvoker closes that tracker. checkPolicyAdmin looks up the
 * user's identities and builds an access control context from them. It then checks a
 * CameraPermission by camera ID and after that by address, and on success registers the context
 * with ACCAdmin and marks the identities as current.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import com.zalnoren.mbs.services.cameras.CameraPermission;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.util.acc.ACCAdmin;
import com.zalnoren.util.security.PrivilegedDispatcher;

import java.security.AccessControlContext;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Encapsulate PolicyAdmin interaction
 * 
 */
public class PolicyInvoker {

	/**
	 * Set and cleared only by the tracker callbacks: it holds the service added last, and removing
	 * any tracked service sets it to null.
	 */
	private PolicyAdmin pa;

	/**
	 * Looked up once at init and not tracked, so it stays null if ACCAdmin was absent at that
	 * moment.
	 */
	private ACCAdmin accAdmin;

	private ServiceTracker<PolicyAdmin, PolicyAdmin> paTracker;

	private static final String ID_TYPE_ROLE = "useradmin";

	PolicyInvoker() {

	}

	public void deInitPolicyInvoker() {
		if (paTracker != null) {
			paTracker.close();
			paTracker = null;
		}
	}

	public void initPolicyInvoker(final BundleContext context) {
		ServiceReference<ACCAdmin> accRef = context.getServiceReference(ACCAdmin.class);
		if (accRef != null) {
			accAdmin = context.getService(accRef);
		} else {
			accAdmin = null;
		}
        paTracker = new ServiceTracker<PolicyAdmin, PolicyAdmin>(context, PolicyAdmin.class, new ServiceTrackerCustomizer<PolicyAdmin, PolicyAdmin>() {

            @Override
            public void removedService(ServiceReference<PolicyAdmin> reference, PolicyAdmin paAdmin) {
                PolicyInvoker.this.pa = null;
            }

            @Override
            public void modifiedService(ServiceReference<PolicyAdmin> reference, PolicyAdmin pAdmin) {
                // Do nothing
            }

            @Override
            public PolicyAdmin addingService(ServiceReference<PolicyAdmin> sr) {
                PolicyAdmin _pa = context.getService(sr);
                PolicyInvoker.this.pa = _pa;
                return _pa;
            }

        });
        paTracker.open();
	}

	/**
	 * check policy for camera ID with given user. if fail try for the camera
	 * address
	 */
	public Object checkPolicyAdmin(long cameraID, String cameraAddress, String user, PrivilegedDispatcher dispatcher) throws Exception {
		Logger.debug("checkPolicy for camera ID=" + cameraID + ", IP=" + cameraAddress + " and user " + user, null);
		if (user != null) {
			AccessControlContext acc = null;
			// Only identities of the "useradmin" type are requested for the user name.
			List<Identity> identities = pa.findIdentities(user, ID_TYPE_ROLE, null);
			Logger.debug("Identities: " + identities, null);
			if (identities != null && identities.size() > 0) {
				acc = pa.getComplexACC(identities);
				// check first by camera ID
				try {
					// The ID is checked first, as a decimal string with the wildcard action; for
					// example, camera 42 is checked as CameraPermission("42", "*").
					CameraPermission perm = new CameraPermission(cameraID + "", "*");
					acc.checkPermission(perm);
					Logger.debug("Authorized for camera ID=" + cameraID + " and user " + user, null);
				} catch (SecurityException se) {
					Logger.debug("Unauthorized for camera ID=" + cameraID + ", then check for camera IP=" + cameraAddress, se);
					// if fail, check by IP
					try {
						CameraPermission perm = new CameraPermission(cameraAddress, "*");
						acc.checkPermission(perm);
						Logger.debug("Authorized for camera IP=" + cameraAddress + " and user " + user, null);
					} catch (SecurityException se2) {
						Logger.debug("Unauthorized for camera IP=" + cameraAddress, se2);
						// Rethrows the ID failure, not the address failure, so callers see the
						// first denial.
						throw se;
					}
				}
				// authorized. add mapping between user and acc
				for (Identity id : identities) {

					// Only the first identity of the role type gets the context registered.
					if (id.getType().equals(ID_TYPE_ROLE)) {

						if (accAdmin != null) {
							accAdmin.addSecurityId(id.getUID(), acc);
						}
						break;
					}
				}
				pa.updateCurrentIdentities(identities);

				// Success is signalled by returning normally; every denial surfaces as a
				// SecurityException.
				return null;
			} else {
				throw new SecurityException("No Identity for User: " + user);
			}

		} else {
			throw new SecurityException("No User ID in the request!");
		}
	}

}
