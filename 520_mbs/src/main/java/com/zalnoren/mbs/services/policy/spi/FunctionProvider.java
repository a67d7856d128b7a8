package com.zalnoren.mbs.services.policy.spi;

import com.zalnoren.mbs.services.policy.Function;
import com.zalnoren.mbs.services.policy.PolicyException;

import java.util.List;

/**
 * Service that makes and keeps the functions of one type for the policy admin.
 */
public interface FunctionProvider {

	/**
	 * @return the type of the functions this provider makes
	 */
	String getType();

	/**
	 * @param uid the function's id
	 * @return the function, or null
	 */
	Function getFunction(String uid);

	/**
	 * @return all functions of this provider
	 */
	List<Function> listFunctions();

	/**
	 * @param uid the function's id
	 * @param encoded the encoded function
	 * @return the new function
	 * @throws PolicyException when the id exists or the encoding is bad
	 */
	Function createFunction(String uid, String encoded) throws PolicyException;

	/**
	 * @param function a function of this provider
	 * @param encoded its new encoding, or null to remove it
	 * @throws PolicyException when the encoding is bad or it cannot be stored
	 */
	void updateFunction(Function function, String encoded) throws PolicyException;
}
