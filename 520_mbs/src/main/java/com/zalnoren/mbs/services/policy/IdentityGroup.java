package com.zalnoren.mbs.services.policy;

import java.util.List;

/**
 * An identity that groups other identities (a role); the members inherit the group's policy.
 */
public interface IdentityGroup extends Identity {

	/**
	 * @return the member identities
	 */
	List<Identity> getMembers();

	/**
	 * @param identities the new member identities
	 * @throws UnsupportedOperationException when the provider keeps the members elsewhere
	 */
	void updateMembers(List<Identity> identities);
}
