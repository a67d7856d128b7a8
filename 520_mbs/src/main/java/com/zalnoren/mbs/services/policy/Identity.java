package com.zalnoren.mbs.services.policy;

/**
 * An identity of the policy admin (a user or role of an identity provider type such as
 * "useradmin").
 */
public interface Identity {

	/**
	 * @return the unique id of the identity
	 */
	String getUID();

	/**
	 * @return the name of the identity
	 */
	String getName();

	/**
	 * @return the identity provider type
	 */
	String getType();
}
