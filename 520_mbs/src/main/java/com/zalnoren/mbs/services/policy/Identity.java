package com.zalnoren.mbs.services.policy;

import java.util.Map;

import org.osgi.framework.Filter;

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
	 * @return the description of the identity
	 */
	String getDescription();

	/**
	 * @return the identity provider type
	 */
	String getType();

	/**
	 * @return the identity's properties (such as a user's properties), or null
	 */
	Map<String, ?> getProperties();

	/**
	 * @return the object the identity stands for at its provider (such as a user), or null
	 */
	Object getRealObject();

	/**
	 * @param filter a filter on the identity's properties
	 * @return true if the identity's properties match the filter
	 */
	boolean match(Filter filter);
}
