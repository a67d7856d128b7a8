package com.zalnoren.mbs.services.policy.eventadmin.remote;

import com.zalnoren.mbs.services.eventadmin.remote.AbstractSubscriptionHandler;
import com.zalnoren.mbs.services.eventadmin.remote.AbstractSubscriptionsManager;
import com.zalnoren.mbs.services.eventadmin.remote.RemoteEventsConfiguration;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.util.acc.ACCAdmin;

import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A subscriptions manager whose subscriptions get only the events that the caller may see: the
 * security ID handed to each new subscription names the access control context of the
 * identities the {@link PolicyAdmin} holds as current for the call. The context is registered
 * with the {@link ACCAdmin} under the UID of the first of those identities with a "re:" prefix (the
 * bare UID is the key of a request's context, taken away when the request ends), and the event
 * admin checks each event against it. Without a PolicyAdmin, or without current identities, a
 * subscription has no security ID.
 *
 * @param <H> the subscription handlers
 * @param <C> the configuration
 */
public abstract class PolicySubscriptionManager<H extends AbstractSubscriptionHandler<?>, C extends RemoteEventsConfiguration>
		extends AbstractSubscriptionsManager<H, C> {

	private ServiceTracker<PolicyAdmin, PolicyAdmin> policyAdminTracker;
	private ServiceTracker<ACCAdmin, ACCAdmin> accAdminTracker;

	@SuppressWarnings("unchecked")
	public PolicySubscriptionManager(BundleContext context, RemoteEventsConfiguration conf) {
		// This cast is unchecked. A conf that is not a C fails only where it is used as one.
		super(context, (C) conf);
	}

	@Override
	protected void activate() {
		// Both trackers are open before super.activate() runs, so getSecurityID finds them in
		// place from the start.
		policyAdminTracker = new ServiceTracker<PolicyAdmin, PolicyAdmin>(context, PolicyAdmin.class, null);
		policyAdminTracker.open();
		accAdminTracker = new ServiceTracker<ACCAdmin, ACCAdmin>(context, ACCAdmin.class, null);
		accAdminTracker.open();
		super.activate();
	}

	@Override
	protected void deactivate() {
		// The trackers are closed after super.deactivate() and then set to null. getSecurityID
		// checks for null, so it gives no ID before activation or after deactivation.
		super.deactivate();
		if (policyAdminTracker != null) {
			policyAdminTracker.close();
			policyAdminTracker = null;
		}
		if (accAdminTracker != null) {
			accAdminTracker.close();
			accAdminTracker = null;
		}
	}

	@Override
	protected String getSecurityID() {
		PolicyAdmin policyAdmin = policyAdminTracker != null ? policyAdminTracker.getService() : null;
		ACCAdmin accAdmin = accAdminTracker != null ? accAdminTracker.getService() : null;
		if (policyAdmin == null || accAdmin == null) {
			return null;
		}
		List<Identity> identities = policyAdmin.getCurrentIdentities();
		// Without current identities the subscription gets no security ID, and nothing is
		// registered.
		if (identities == null || identities.isEmpty()) {
			return null;
		}
		// The "re:" prefix keeps this key apart from the request's bare-UID key, which is taken
		// away when the request ends. Only the first identity names the key, but the context
		// covers all of them. Calls whose first identity is the same use the same ID.
		String securityID = "re:" + identities.get(0).getUID();
		accAdmin.addSecurityId(securityID, policyAdmin.getComplexACC(identities));
		return securityID;
	}
}
