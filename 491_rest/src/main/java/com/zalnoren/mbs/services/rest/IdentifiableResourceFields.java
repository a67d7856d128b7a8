package com.zalnoren.mbs.services.rest;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This constants class contains constants that provide access to the resource
 * representation fields names.
 */
@ProviderType
public interface IdentifiableResourceFields {

	/** The name of href field. */
	public static final String HREF = "href";

	/** The name of id field. */
	public static final String ID = "id";

	/** The name of name field. */
	public static final String NAME = "name";

	/** The name of tags field. */
	public static final String TAGS = "tags";

	/** The name of gateway identifier field. */
	public static final String GATEWAY_ID = "gatewayId";

}
