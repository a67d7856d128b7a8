/*
 * Checks JSON remote calls against PolicyAdmin permissions before dispatching them. The user comes
 * from the session, from HTTP Basic auth through the tracked default HttpContext, or from a
 * request dictionary. Its useradmin identities give a combined AccessControlContext that must
 * grant a RemoteServicePermission for the service and method. For system.listMethods, the result
 * list is filtered to the permitted entries instead of making a call. Under a security manager,
 * the invoker runs itself through doPrivileged, so the call arguments pass through fields that
 * lock and unlock hand over one call at a time.
 */
package com.zalnoren.mbs.impl.services.remote.json.invoker.policy;

import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.remote.RemoteServicePermission;
import com.zalnoren.mbs.services.remote.json.RemoteService;
import com.zalnoren.mbs.services.remote.json.RemoteServiceInvoker;
import com.zalnoren.util.acc.ACCAdmin;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Dictionary;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.service.http.HttpContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Example of "policy" invoker.
 * This invoker depended on PolicyAdmin service and Access Control Context Service.
 * Note: the "useradmin" MUST be one of the providers of the PolicyAdmin service!
 */
public class PolicyInvoker implements RemoteServiceInvoker, PrivilegedExceptionAction<Object> {

	private final PolicyAdmin pa;

	private final ACCAdmin accAdmin;

	private final ServiceTracker<HttpContext, HttpContext> customContextTracker;

	/**
	 * Used both to look up identities and to pick which identity's UID goes to ACCAdmin.
	 */
	private static final String ID_TYPE_ROLE = "useradmin";

	PolicyInvoker(final PolicyAdmin pa, final ACCAdmin accAdmin,
			final ServiceTracker<HttpContext, HttpContext> customContextTracker ) {
		this.pa = pa;
		this.accAdmin = accAdmin;
		this.customContextTracker = customContextTracker;
	}

	@Override
	public Object handleRequest(RemoteService remoteService, String serviceName, String method, JSONArray params, HttpServletRequest request)
	throws Exception {
		HttpSession session = request.getSession();
		String remoteUser = (String) session.getAttribute(HttpContext.REMOTE_USER);
		// try to perform HTTP Basic auth
		if(remoteUser == null && request.getHeader("Authorization") != null) {
			HttpContext defCtx = customContextTracker.getService();
			if(defCtx != null) {
				if(defCtx.handleSecurity(request, null)) {
					remoteUser = (String) session.getAttribute(HttpContext.REMOTE_USER);
				}
			}
		}

		return doHandleRequest(remoteService, serviceName, method, params, request, remoteUser);
	}

	@Override
	public Object handleRequest(RemoteService remoteService, String serviceName, String method, JSONArray params, final Dictionary requestParams)
			throws Exception {
		// No servlet request here, so the service receives null for it.
		return doHandleRequest(remoteService, serviceName, method, params, null, (String) requestParams.get(HttpContext.REMOTE_USER));
	}

	private Object doHandleRequest(RemoteService remoteService, String serviceName, String method, JSONArray params, HttpServletRequest request, String user)
	throws Exception {
		if(user != null) {
			AccessControlContext acc = null;
			List<Identity> identities = pa.findIdentities(user, ID_TYPE_ROLE, null);
			// A null or empty identity list ends in a SecurityException naming the user.
			if(identities != null && identities.size() > 0) {
				acc = pa.getComplexACC(identities);
				// params[0] holds a "result" array of "service/method" strings that is replaced by
				// the permitted subset, and null is returned. Example: ["a/x","b"] keeps "a/x"
				// only if allowed and always drops "b", which has no slash.
				if("system.listMethods".equals(serviceName)) {
					JSONObject rpcCall = params.getJSONObject(0);
					JSONArray allMethods = rpcCall.getJSONArray("result");
					JSONArray allallowedMethods = new JSONArray();
					for (int i=0; i < allMethods.length(); ++i) {
						String m = allMethods.getString(i);
						int slash = m.indexOf('/');
						if (slash != -1) {
							serviceName = m.substring(0, slash);
							method = m.substring(slash + 1);
							RemoteServicePermission perm = new RemoteServicePermission(serviceName, method);
							try {
								acc.checkPermission(perm);
								allallowedMethods.put(m);
							} catch(SecurityException seca) {
								continue;
							}
						}
					}
					rpcCall.put("result", allallowedMethods);
					return null;
				}
				RemoteServicePermission perm = new RemoteServicePermission(serviceName, method);
				// Throws a SecurityException subtype when the combined context denies the call.
				acc.checkPermission(perm);
				// Only the first identity of the useradmin type is registered with ACCAdmin.
				for(Identity id : identities) {
					if(id.getType().equals(ID_TYPE_ROLE)) {
						if(accAdmin != null) {
							accAdmin.addSecurityId(id.getUID(), acc);
						}
						break;
					}
				}

				// Set for the duration of the call and cleared in finally, even when the service
				// throws.
				pa.updateCurrentIdentities(identities);
				try {
					// Without a security manager, the service runs directly on this thread and no
					// context is applied.
					if(System.getSecurityManager() == null) {
						return remoteService.handleRequest(method, params, request);
					} else {
						try {
							// Must come before doPrivileged, because run reads these fields.
							lock(remoteService, method, params, request);
							final Object o = AccessController.doPrivileged(this, acc);
							return o;
						} catch(PrivilegedActionException pea) {
							// Rethrows the checked exception raised by the service itself.
							Exception ex = pea.getException();
							throw ex;
						}
					}
				} finally {
					pa.updateCurrentIdentities(null);
				}
			} else {
				throw new SecurityException("No Identity for User: " + user);
			}
		} else {
			throw new SecurityException("No User ID in the request!");
		}
	}

	// call state handed over to run(); guarded by lock()/unlock()
	RemoteService remoteService;
	String method;
	JSONArray params;
	HttpServletRequest request;
	/**
	 * True from lock until run calls unlock; other callers wait in lock meanwhile.
	 */
	boolean locked = false;
	synchronized void lock(RemoteService remoteService, String method, JSONArray params, HttpServletRequest request) {
		// The loop re-checks after each wakeup because notifyAll wakes every waiter; exceptions
		// from wait, interrupts included, are ignored.
		while(locked) {
			try {
				wait();
			} catch (Exception e) {
			}
		}
		this.remoteService = remoteService;
		this.method =  method;
		this.params = params;
		this.request = request;
		locked = true;
	}
	synchronized void unlock() {
		// Drops the references so that the fields don't keep the last request alive.
		remoteService = null;
		method = null;
		params = null;
		request = null;
		locked = false;
		notifyAll();
	}

	public Object run() throws Exception {
			// Copies into locals before unlock, because the next caller may overwrite the fields
			// while this service call is still running under acc.
			final RemoteService remoteService = this.remoteService;
			final String method = this.method;
			final JSONArray params = this.params;
			final HttpServletRequest request = this.request;
			unlock();
			return remoteService.handleRequest(method, params, request);
	}
}
