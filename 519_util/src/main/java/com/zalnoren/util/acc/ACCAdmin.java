package com.zalnoren.util.acc;

import java.security.AccessControlContext;

/**
 * Service that keeps access control contexts under security ids, so that code which knows only
 * the id (for example an event handler registered with a security id property) can check
 * permissions against the context of the identity that the id stands for.
 */
public interface ACCAdmin {

	/**
	 * Keeps the context under the id, replacing any context kept under it before.
	 *
	 * @param securityId the id
	 * @param acc the access control context of the id
	 */
	public void addSecurityId(String securityId, AccessControlContext acc);

	/**
	 * Forgets the context kept under the id.
	 *
	 * @param securityId the id
	 */
	public void removeSecurityId(String securityId);

	/**
	 * Returns the context kept under the id.
	 *
	 * @param securityId the id
	 * @return the context, or null when none is kept under the id
	 */
	public AccessControlContext getACC(String securityId);
}
