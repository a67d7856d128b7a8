/*
 * Maps security ids to access control contexts in a synchronized map, so adds, removals and
 * lookups from different threads each act atomically; adding an id again replaces its context.
 */
package com.zalnoren.util.impl.acc;

import com.zalnoren.util.acc.ACCAdmin;

import java.security.AccessControlContext;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the access control contexts of the {@link ACCAdmin} service in memory.
 */
public class ACCAdminImpl implements ACCAdmin {

	private final Map<String, AccessControlContext> contexts = Collections
			.synchronizedMap(new HashMap<String, AccessControlContext>());

	public void addSecurityId(String securityId, AccessControlContext acc) {
		contexts.put(securityId, acc);
	}

	public void removeSecurityId(String securityId) {
		contexts.remove(securityId);
	}

	/**
	 * Returns null for an id that was never added or has been removed.
	 */
	public AccessControlContext getACC(String securityId) {
		return contexts.get(securityId);
	}
}
