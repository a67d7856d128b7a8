package com.zalnoren.mbs.services.rest;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This constants class contains constants that provide access to the generic
 * query parameter names.
 */
@ProviderType
public interface QueryParameters {

	/** The name of expand parameter: parts of the representation which should
	 * be added to the response.
	 */
	public static final String EXPAND = "expand";

	/**
	 * The name of include parameter: parts of the representation which have
	 * to be included in the response.
	 */
	public static final String INCLUDE = "include";

	/** The name of exclude parameter: parts of the representation which should
	 * be omitted from the response. It has the opposite meaning of the
	 * {@link #INCLUDE} parameter.
	 */
	public static final String EXCLUDE = "exclude";

	/**
	 * The name of arguments parameter: the arguments used to invoke the
	 * targeted operation.
	 */
	public static final String ARGUMENTS = "arguments";

	/** The name of offset parameter. */
	public static final String OFFSET = "offset";

	/** The name of limit parameter. */
	public static final String LIMIT = "limit";

	/** The name of filter parameter. */
	public static final String FILTER = "filter";

	/** The name of recursive parameter. */
	public static final String RECURSIVE = "recursive";

	/** The name of timeout parameter. */
	public static final String TIMEOUT = "timeout";

	/** The name of name parameter. */
	public static final String NAME = "name";

	/** The name of tags parameter. */
	public static final String TAGS = "tags";

	/**
	 * Offset used when the request gives none: the first element of the collection.
	 */
	public static final int DEFAULT_OFFSET_VALUE = 0;
	/**
	 * Page size used when the request gives no limit; with offset 0 a request returns at most the
	 * elements at positions 0 to 19.
	 */
	public static final int DEFAULT_LIMIT_VALUE = 20;

}
