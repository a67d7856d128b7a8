package com.welvera.txa100.easy.requestresponse.provider;

import java.util.List;

/**
 * Lookup of request providers, either all of them or the one matching a request name.
 */
public interface RequestProviderFactory {

	/**
	 * Returns the list of request providers
	 * @return list of RequestProviders
	 */
	List<RequestProvider> getRequestProviders();
	
	/**
	 * Return the request provider corresponding to the given request name
	 * @param requestName : request name to match the RequestProvider
	 * @return the matching request provider
	 */
	RequestProvider getRequestProvider(String requestName);
}
