package com.zalnoren.mbs.services.policy;

/**
 * A function of the policy admin: a named set of permissions that policies grant or deny to
 * identities.
 */
public interface Function {

	/**
	 * @return the unique id of the function
	 */
	String getUID();
}
