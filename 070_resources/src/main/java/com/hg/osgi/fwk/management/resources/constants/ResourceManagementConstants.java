package com.hg.osgi.fwk.management.resources.constants;

/**
 * Constants used by resources management stuff
 * 
 */
public final class ResourceManagementConstants {
	/**
	 * UID of the resource admin factory item, also used as its Swagger UID.
	 */
	public static final String RESOURCE_FACTORY_UID = "fim:resources:admin";
	/**
	 * The resource item prefix that is added to the generated item UID to
	 * identify a resource.
	 */
	public static final String RESOURCE_ITEM_UID_PREFIX = "fim:resources:items:";
	/**
	 * Service property key naming the storage type a storage service registers for.
	 */
	public static final String STORAGE_TYPE_SERVICE_PROPERTY = "storageType";

	/**
	 * Root path of the local FILESYSTEM storage.
	 */
	public static final String FILE_SYSTEM_STORAGE_ROOT_PATH_VALUE = "./resources";

	public static final String RESOURCE_METADATA_REQUEST_KEY = "metadata";

	/**
	 * Shared message for rejecting null or empty required fields.
	 */
	public static final String NOT_NULL_NOT_EMPTY_ERROR_MESSAGE = "Field should not be null or empty";

	/**
	 * Query parameter names read from the sorted resources request.
	 */
	public static final String LIMIT_PARAM = "limit";

	public static final String OFFSET_PARAM = "offset";

	public static final String RESOURCE_TYPE_PARAM = "type";

	public static final String ITEM_UID_PARAM = "associatedItemUID";

	public static final String ORDER_BY_PARAM = "orderBy";

	/**
	 * Sort direction values accepted for the orderBy parameter.
	 */
	public static final String ASC_PARAM = "ASC";

	public static final String DESC_PARAM = "DESC";

	private ResourceManagementConstants() {
	}

}
