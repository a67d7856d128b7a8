package com.zalnoren.mbs.services.policy.spi;

import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.IdentityGroup;
import com.zalnoren.mbs.services.policy.PolicyElement;
import com.zalnoren.mbs.services.policy.PolicyException;

import java.util.List;

import org.osgi.framework.Filter;

/**
 * Service that makes and keeps the identities and identity groups of one type for the policy
 * admin, and is told when an identity's policy changes.
 */
public interface IdentityProvider {

	/**
	 * @return the type of the identities this provider keeps
	 */
	String getType();

	/**
	 * @param uid the identity's id
	 * @param encoded the encoded identity
	 * @return the new identity
	 * @throws PolicyException when the id exists or the encoding is bad
	 */
	Identity createIdentity(String uid, String encoded) throws PolicyException;

	/**
	 * @param uid the group's id
	 * @param encoded the encoded group
	 * @return the new group
	 * @throws PolicyException when the id exists or the encoding is bad
	 */
	IdentityGroup createIdentityGroup(String uid, String encoded) throws PolicyException;

	/**
	 * @param identity an identity of this provider
	 * @param encoded its new encoding, or null to remove it
	 * @throws PolicyException when the encoding is bad or it cannot be stored
	 */
	void updateIdentity(Identity identity, String encoded) throws PolicyException;

	/**
	 * @param filter a filter on the identities' properties, or null
	 * @return the identities that are not groups
	 */
	List<Identity> listIdentities(Filter filter);

	/**
	 * @param filter a filter on the groups' properties, or null
	 * @return the groups
	 */
	List<IdentityGroup> listIdentityGroups(Filter filter);

	/**
	 * @param uid an identity's id, or null for all
	 * @param filter a filter on the identities' properties, or null
	 * @return the matching identities (for an id: the identity, or the groups it belongs to)
	 */
	List<Identity> findIdentities(String uid, Filter filter);

	/**
	 * @param identity an identity of this provider
	 * @param elements its policy as it now stands, inherited entries included
	 */
	void policyUpdated(Identity identity, List<PolicyElement> elements);
}
