package com.zalnoren.mbs.services.policy;

import java.security.AccessControlContext;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Filter;

/**
 * Service that keeps the functions, the identities and the policies (which identity is granted or
 * denied which function), and the identities of the current thread.
 */
public interface PolicyAdmin {

	/**
	 * @param uid the function's id
	 * @param type the function provider type
	 * @param encoded the encoded function
	 * @return the new function
	 * @throws PolicyException when the type is unknown, the function exists or is badly encoded
	 */
	Function createFunction(String uid, String type, String encoded) throws PolicyException;

	/**
	 * @param function the function
	 * @param encoded its new encoding, or null to remove it
	 * @throws PolicyException when the encoding is bad
	 */
	void updateFunction(Function function, String encoded) throws PolicyException;

	/**
	 * @param uid the function's id
	 * @param type the function provider type
	 * @return the function, or null
	 * @throws PolicyException when the type is unknown
	 */
	Function getFunction(String uid, String type) throws PolicyException;

	/**
	 * @param type the function provider type, or null for all types
	 * @return the functions
	 * @throws PolicyException when the type is unknown
	 */
	List<Function> listFunctions(String type) throws PolicyException;

	/**
	 * @param uid the identity's id
	 * @param type the identity provider type
	 * @param encoded the encoded identity
	 * @return the new identity
	 * @throws PolicyException when the type is unknown, the identity exists or is badly encoded
	 */
	Identity createIdentity(String uid, String type, String encoded) throws PolicyException;

	/**
	 * @param uid the group's id
	 * @param type the identity provider type
	 * @param encoded the encoded group
	 * @return the new identity group
	 * @throws PolicyException when the type is unknown, the group exists or is badly encoded
	 */
	IdentityGroup createIdentityGroup(String uid, String type, String encoded) throws PolicyException;

	/**
	 * @param identity the identity
	 * @param encoded its new encoding, or null to remove it (and its policy)
	 * @throws PolicyException when the type is unknown or the encoding is bad
	 */
	void updateIdentity(Identity identity, String encoded) throws PolicyException;

	/**
	 * @param uid the identity's id
	 * @param type the identity provider type
	 * @return the identity, or null
	 * @throws PolicyException when the type is unknown
	 */
	Identity getIdentity(String uid, String type) throws PolicyException;

	/**
	 * @param uid the identity's id
	 * @param type the identity provider type
	 * @param filter a filter on the identities' properties, or null
	 * @return the identity and the groups it belongs to
	 * @throws PolicyException when the type is unknown
	 */
	List<Identity> findIdentities(String uid, String type, Filter filter) throws PolicyException;

	/**
	 * @param type the identity provider type, or null for all types
	 * @param filter a filter on the identities' properties, or null
	 * @return the identities that are not groups
	 * @throws PolicyException when the type is unknown
	 */
	List<Identity> listIdentities(String type, Filter filter) throws PolicyException;

	/**
	 * @param type the identity provider type, or null for all types
	 * @param filter a filter on the groups' properties, or null
	 * @return the identity groups
	 * @throws PolicyException when the type is unknown
	 */
	List<IdentityGroup> listIdentityGroups(String type, Filter filter) throws PolicyException;

	/**
	 * @return the identities of the current thread, or null
	 */
	List<Identity> getCurrentIdentities();

	/**
	 * @param identities the identities of the current thread
	 */
	void updateCurrentIdentities(List<Identity> identities);

	/**
	 * @param identities identities
	 * @return the access control context that grants what their policies grant
	 */
	AccessControlContext getComplexACC(List<Identity> identities);

	/**
	 * @param identity an identity
	 * @return its policy
	 */
	List<PolicyElement> getPolicy(Identity identity);

	/**
	 * @param identity an identity
	 * @param policy its new policy
	 * @return the policy as stored
	 * @throws PolicyException when the policy cannot be stored
	 */
	List<PolicyElement> updatePolicy(Identity identity, List<PolicyElement> policy) throws PolicyException;

	/**
	 * @param identity an identity
	 * @param function a function
	 * @return the identity's own (not inherited) entry for the function, or null
	 */
	PolicyElement getPolicyElement(Identity identity, Function function);

	/**
	 * @return the types of the function providers present
	 */
	Set<String> getAvailableFunctionTypes();

	/**
	 * @return the types of the identity providers present
	 */
	Set<String> getAvailableIdentityTypes();
}
