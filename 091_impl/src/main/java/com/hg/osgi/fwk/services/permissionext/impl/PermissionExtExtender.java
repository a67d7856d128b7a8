/*
 * Watches bundles and, when one is starting and declares a PermissionInfos-Path manifest header,
 * parses the JSON resource at that path with Gson and loads it into PolicyAdmin in two passes. The
 * first pass creates or updates a "perms" function for each declared permission and records its
 * access decision in a map. The second pass finds each role's "useradmin" identity, extends that
 * identity's policy list with elements for the named functions, and writes it back. The second
 * pass depends on the functions and map produced by the first, so the order must hold.
 */
package com.hg.osgi.fwk.services.permissionext.impl;

import com.google.gson.Gson;
import com.hg.osgi.fwk.services.permissionext.PermissionExt;
import com.hg.osgi.fwk.services.permissionext.PermissionPerRole;
import com.hg.osgi.fwk.services.permissionext.PermissionsExtFile;
import com.zalnoren.mbs.services.policy.Function;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.policy.PolicyElement;
import com.zalnoren.mbs.services.policy.PolicyException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.util.tracker.BundleTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The PermissionExtExtender tracks bundles and, when a bundle is starting,
 * imports the JSON file named by its PermissionInfos-Path header into
 * PolicyAdmin.
 */
public class PermissionExtExtender extends BundleTracker {
	/**
	 * These type strings select the namespace PolicyAdmin uses for function and identity lookups.
	 */
	private static final String POLICY_ADMIN_TYPE_PERMISSIONS = "perms";
	private static final String POLICY_ADMIN_TYPE_USERADMIN = "useradmin";

	private static final String PERMISSION_INFOS_PATH = "PermissionInfos-Path";

	Logger logger = LoggerFactory.getLogger(this.getClass());

	private PolicyAdmin policyAdminService;

	public PermissionExtExtender(BundleContext context, PolicyAdmin policyAdminService) {
		// The mask limits tracking to bundles in the UNINSTALLED or STARTING states. Passing a
		// null customizer makes the tracker call this subclass's own addingBundle.
		super(context, Bundle.UNINSTALLED | Bundle.STARTING, null);
		this.policyAdminService = policyAdminService;

	}

	@Override
	public Object addingBundle(Bundle bundle, BundleEvent event) {
		// When the tracker opens, it reports bundles that already match with a null event, so
		// those bundles are tracked without being imported.
		if (bundle != null && event != null) {
			logger.debug("PermissionExtExtender addingBundle: " + bundle.getBundleId() + " " + bundle.getSymbolicName());

			if (event.getType() == BundleEvent.STARTING) {
				// A null header means the bundle declares no permission file, and nothing is
				// imported.
				String permissionInfosPath = bundle.getHeaders().get(PERMISSION_INFOS_PATH);
				if (permissionInfosPath != null) {
					URL resourceRoles = bundle.getResource(permissionInfosPath);
					// Try-with-resources closes the reader whether or not parsing succeeds; only
					// an IOException is caught and logged.
					try (final BufferedReader jsonReader = new BufferedReader(new InputStreamReader(resourceRoles.openStream()))) {
						Gson gson = new Gson();
						PermissionsExtFile permissionsInfos = gson.fromJson(jsonReader, PermissionsExtFile.class);
						extractPermissions(permissionsInfos);
					} catch (IOException e) {
						logger.error("Error while reading json permission file", e);
					}
				}
			} else {
				if (event.getType() == BundleEvent.STOPPING) {
				}
			}
		}
		// Returning a non-null object keeps the bundle tracked, whichever branch ran.
		return bundle;
	}

	private void extractPermissions(PermissionsExtFile permissionsInfos) {
		PermissionExt[] permissionsExt = permissionsInfos.getPermissions();
		HashMap<String, Boolean> accessDecisions = new HashMap<>();

		for (PermissionExt permissionExt : permissionsExt) {
			String functionName = permissionExt.getName();

			// update the function if it exists, otherwise create it
			try {
				// Looking up the function first decides between update and create. A
				// PolicyException is logged and the loop moves on to the next permission.
				Function function = policyAdminService.getFunction(functionName, POLICY_ADMIN_TYPE_PERMISSIONS);
				if (function != null) {
					policyAdminService.updateFunction(function, permissionExt.getEncoded());
				} else {
					policyAdminService.createFunction(functionName, POLICY_ADMIN_TYPE_PERMISSIONS, permissionExt.getEncoded());
				}
			} catch (PolicyException e) {
				logger.warn("Error creating function [" + functionName + "], probably already exists", e);
			}

			// The decision is recorded even when creating the function failed. If two entries
			// share a name, the later decision overwrites the earlier one.
			accessDecisions.put(functionName, permissionExt.isAccessDecision());
		}

		PermissionPerRole[] permissionsPerRole = permissionsInfos.getPermissionsperrole();
		for (PermissionPerRole permissionPerRole : permissionsPerRole) {
			String role = permissionPerRole.getRole();
			Identity identity;
			try {
				// A role whose identity is null, or whose lookup throws, is skipped and no policy
				// is written for it.
				identity = policyAdminService.getIdentity(role, POLICY_ADMIN_TYPE_USERADMIN);
				if (identity != null) {
					updatePolicy(identity, permissionPerRole, accessDecisions);
				}
			} catch (PolicyException e) {
				logger.warn("Role [" + role + "] not found in policyAdmin", e);
			}
		}
	}

	private void updatePolicy(Identity identity, PermissionPerRole perm, HashMap<String, Boolean> accessDecisions) {
		// The existing policy list is changed in place and then written back as a whole.
		List<PolicyElement> policies = policyAdminService.getPolicy(identity);

		String[] permissionsNameToAdd = perm.getPermissions();
		for (String permissionNameToAdd : permissionsNameToAdd) {
			// Each name triggers a full listFunctions scan, so the cost grows with the number of
			// names times the number of functions.
			Function securityFunction = getSecurityFunctionByUID(permissionNameToAdd);
			if (securityFunction != null && accessDecisions.get(permissionNameToAdd) != null) {
				// A name with no recorded decision in this file is skipped.
				if (!containsFunction(policies, permissionNameToAdd, accessDecisions.get(permissionNameToAdd))) {
					policies.add(new PolicyElement(securityFunction, accessDecisions.get(permissionNameToAdd), false, false));
				}
			}
		}

		try {
			// The list is written back even when no element was added.
			policyAdminService.updatePolicy(identity, policies);
		} catch (PolicyException e) {
			logger.warn("Error while importing permission into policyAdmin for role : [" + perm.getRole() + "]", e);
		}
	}

	/**
	 * An element matches only when both the function UID and the access decision are equal, so the
	 * same function with the opposite decision counts as absent.
	 */
	private boolean containsFunction(List<PolicyElement> policies, String functionName, boolean access) {
		boolean found = false;
		for (PolicyElement pEl : policies) {
			if ((pEl.getAccessDecision() == access) && functionName.equals(pEl.getFunction().getUID())) {
				found = true;
				break;

			}
		}
		return found;
	}

	private Function getSecurityFunctionByUID(String uid) {
		// look up the permissions function with the given UID

		try {
			List<Function> securityFunctions = policyAdminService.listFunctions(POLICY_ADMIN_TYPE_PERMISSIONS);

			for (Function securityFunction : securityFunctions) {
				if (uid.equals(securityFunction.getUID())) {
					return securityFunction;
				}
			}
		} catch (PolicyException e) {
			// When the listing fails, the error is logged and null is returned, so the caller
			// skips that name.
			logger.error("Error while importing permission into policyAdmin", e);
		}

		return null;
	}

}
