/*
 * Runs as an immediate component that needs PolicyAdmin. On activation it opens a
 * PermissionExtExtender on this bundle's context with the injected PolicyAdmin, and on
 * deactivation it closes that extender. The extender keeps the PolicyAdmin instance it received at
 * activation.
 */
package com.hg.osgi.fwk.services.permissionext.impl;

import com.zalnoren.mbs.services.policy.PolicyAdmin;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
public class PermissionExtExtenderServiceImpl {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Reference
	private PolicyAdmin policyAdmin;

	private PermissionExtExtender tracker;

	@Activate
	protected void activate(final ComponentContext ctxt) {
		logger.debug("PermissionExt activation");
		// The static reference is injected before activate runs, so the extender receives a bound
		// PolicyAdmin.
		tracker = new PermissionExtExtender(ctxt.getBundleContext(), policyAdmin);
		tracker.open();
	}

	@Deactivate
	protected void deactivate() {
		logger.debug("PermissionExt deactivation");
		// The null check covers a deactivate that has no open extender, and clearing the field
		// stops a second close.
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}

	protected void bindPolicyAdmin(PolicyAdmin policyAdmin) {
		this.policyAdmin = policyAdmin;
	}

	protected void unbindPolicyAdmin(PolicyAdmin admin) {
		// The field is cleared only when the unbound service is the one held, so a stale unbind
		// cannot erase a newer binding.
		if (this.policyAdmin == admin) {
			this.policyAdmin = null;
		}
	}

}
