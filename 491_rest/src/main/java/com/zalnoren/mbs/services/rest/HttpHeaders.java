package com.zalnoren.mbs.services.rest;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This constants class contains constants that provide access to the HTTP header
 * names.
 */
@ProviderType
public interface HttpHeaders {

	/**
	 * Used by the Gateways to identify themselves when routing the REST
	 * requests to the other devices.
	 */
	public static final String X_GATEWAY_IDENTIFIER = "X-Gateway-Identifier";

	/**
	 * Header counterpart of the expand query parameter: names parts of the
	 * representation that are not included by default.
	 */
	public static final String X_REPRESENTATION_EXPAND = "X-Representation-Expand";

	/**
	 * Header counterpart of the include query parameter: names parts of the
	 * representation that must be included in the response.
	 */
	public static final String X_REPRESENTATION_INCLUDE = "X-Representation-Include";

	/**
	 * Header counterpart of the exclude query parameter: names parts of the
	 * representation that must be omitted from the response.
	 */
	public static final String X_REPRESENTATION_EXCLUDE = "X-Representation-Exclude";

	/**
	 * Header counterpart of the arguments query parameter: the arguments of
	 * the operation to invoke.
	 */
	public static final String X_OPERATION_ARGUMENTS = "X-Operation-Arguments";

	/**
	 * Names of the standard HTTP range headers, used to request and report a slice of a collection
	 * instead of the offset and limit query parameters.
	 */
	public static final String RANGE = "Range";
	public static final String CONTENT_RANGE = "Content-Range";
	public static final String ACCEPT_RANGES = "Accept-Ranges";

}
