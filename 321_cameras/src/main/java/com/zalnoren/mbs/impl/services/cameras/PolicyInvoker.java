/*
 * Decides whether a user may use a camera by asking the tracked PolicyAdmin service for the user's
 * "useradmin" identities and testing a CameraPermission against the access control context built
 * from them. initPolicyInvoker must run before any check: it looks up ACCAdmin once and opens a
 * tracker that keeps pa pointing at the most recently added PolicyAdmin. deInitPolicyInvoker
 * closes that tracker. After a check passes, the context is registered with ACCAdmin and
 * PolicyAdmin is told the current identities.
 */
package com.zalnoren.mbs.impl.services.cameras;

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

public class PolicyInvoker {

	private PolicyAdmin pa;
	private ACCAdmin accAdmin;
	private ServiceTracker<PolicyAdmin, PolicyAdmin> paTracker;
	private static final String ID_TYPE_ROLE = "useradmin";
	/**
	 * PolicyInvoker constructor.
	 * Used to prohibit class new instance
	 */
	PolicyInvoker() {
		super(); 
	}
	
	public void deInitPolicyInvoker() {
		if (paTracker != null) {
			paTracker.close();
			paTracker = null;
		}
	}
	
	/**
	 * ACCAdmin is read once here and not tracked, so accAdmin keeps whatever was available at init
	 * time.
	 */
	public void initPolicyInvoker(final BundleContext context) {
		ServiceReference<ACCAdmin> accRef = context.getServiceReference(ACCAdmin.class);
		if(accRef != null){
			accAdmin = context.getService(accRef);
		}else{
			accAdmin = null;
		}
		paTracker = new ServiceTracker<PolicyAdmin, PolicyAdmin>(
				context, PolicyAdmin.class, 
				new ServiceTrackerCustomizer<PolicyAdmin, PolicyAdmin>() {
			// pa holds whichever PolicyAdmin was added last, and any removal clears it.
			public void removedService(final ServiceReference<PolicyAdmin> reference, final PolicyAdmin service) {
				pa = null;
			}
	
			public void modifiedService(final ServiceReference<PolicyAdmin> reference, final PolicyAdmin service) {
			}
	
			public PolicyAdmin addingService(final ServiceReference<PolicyAdmin> reference) {
				PolicyAdmin _pa = context.getService(reference);
				pa = _pa;
				return _pa;
			}
		});
		paTracker.open();
	}
	
	/**
	 * Returns null on success and reports denial only by throwing SecurityException. The camera ID
	 * is tried first and the address only as a fallback, so when both are denied the ID check's
	 * exception is rethrown; for example, ID 42 and address both denied yields the exception from
	 * the "42" check.
	 */
	public Object checkPolicyAdmin(long cameraID, String cameraAddress, String user, PrivilegedDispatcher dispatcher) throws Exception {
		Logger.debug("checkPolicy for camera ID=" + cameraID + ", IP=" + cameraAddress + " and user " + user, null);
		
		// A null user ID is rejected
		if(user != null){
			AccessControlContext acc=null;	

			List<Identity> identities = pa.findIdentities(user, ID_TYPE_ROLE, null);
			Logger.debug("Identities: " + identities, null);
			if(identities!=null && identities.size()>0){
				acc = pa.getComplexACC(identities);
				try{
					// post CameraPermission(camera id, access rights) and check permission
					CameraPermission perm = new CameraPermission(cameraID+"", "*");
					acc.checkPermission(perm);
					Logger.debug("Authorized for camera ID=" + cameraID + " and user " + user, null);
				} catch(SecurityException se){
					Logger.debug("Unauthorized for camera ID=" + cameraID + ", then check for camera IP=" + cameraAddress, se);
					try{
						// post CameraPermission(camera IP, access rights) and check permission
						CameraPermission perm = new CameraPermission(cameraAddress, "*");
						acc.checkPermission(perm);
						Logger.debug("Authorized for camera IP=" + cameraAddress + " and user " + user, null);
					} catch(SecurityException se2){
						Logger.debug("Unauthorized for camera IP=" + cameraAddress, se2);
						// camera ID check cause exception to be thrown
						throw se;
					}
				}
				
				// Only the first identity of type "useradmin" is used, and the loop stops there
				// even when accAdmin is missing.
				for(Identity id: identities){
					if(id.getType().equals(ID_TYPE_ROLE)){
						if (accAdmin != null) {
							accAdmin.addSecurityId(id.getUID(), acc);
						}
						break;
					}
				}
				
				// Reached only when one of the two permission checks passed.
				pa.updateCurrentIdentities(identities);
				
			} else	{
				throw new SecurityException("No Identity for User: " + user);
			}
		} else{
			throw new SecurityException("No User ID in the request!");
		}
		return null;
	}
}
