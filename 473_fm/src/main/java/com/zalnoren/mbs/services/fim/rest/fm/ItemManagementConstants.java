package com.zalnoren.mbs.services.fim.rest.fm;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface ItemManagementConstants {

	static final String BASE_RESOURCE_PATH = "/m2m/fim"; //$NON-NLS-1$

	static final String VERSION_RESOURCE_PATH = BASE_RESOURCE_PATH + "/version"; //$NON-NLS-1$

	static final String ITEMS_RESOURCE_PATH = BASE_RESOURCE_PATH + "/items"; //$NON-NLS-1$

	static final String METADATA_RESOURCE_PATH = BASE_RESOURCE_PATH + "/metadata"; //$NON-NLS-1$

	static final String METADATA_ITEMS_RESOURCE_PATH = METADATA_RESOURCE_PATH + "/items"; //$NON-NLS-1$

	static final String METADATA_ITEMS_CREATION_RESOURCE_PATH = METADATA_ITEMS_RESOURCE_PATH + "/creation"; //$NON-NLS-1$

	static final String METADATA_BEANS_RESOURCE_PATH = METADATA_RESOURCE_PATH + "/beans"; //$NON-NLS-1$

	static final String METADATA_BEANS_CREATION_RESOURCE_PATH = METADATA_BEANS_RESOURCE_PATH + "/creation"; //$NON-NLS-1$

	// for remote client

	static final String BASE_RESOURCE_PATH_REMOTE = "/m2m/{gatewayID}/fim"; //$NON-NLS-1$

	/**
	 * Remote paths mirror the local ones one for one, with a {gatewayID} template segment that
	 * must be filled before use.
	 */
	static final String VERSION_RESOURCE_PATH_REMOTE = BASE_RESOURCE_PATH_REMOTE + "/version"; //$NON-NLS-1$

	static final String ITEMS_RESOURCE_PATH_REMOTE = BASE_RESOURCE_PATH_REMOTE + "/items"; //$NON-NLS-1$

	static final String METADATA_RESOURCE_PATH_REMOTE = BASE_RESOURCE_PATH_REMOTE + "/metadata"; //$NON-NLS-1$

	static final String METADATA_ITEMS_RESOURCE_PATH_REMOTE = METADATA_RESOURCE_PATH_REMOTE + "/items"; //$NON-NLS-1$

	static final String METADATA_ITEMS_CREATION_RESOURCE_PATH_REMOTE = METADATA_ITEMS_RESOURCE_PATH_REMOTE + "/creation"; //$NON-NLS-1$

	static final String METADATA_BEANS_RESOURCE_PATH_REMOTE = METADATA_RESOURCE_PATH_REMOTE + "/beans"; //$NON-NLS-1$

	static final String METADATA_BEANS_CREATION_RESOURCE_PATH_REMOTE = METADATA_BEANS_RESOURCE_PATH_REMOTE + "/creation"; //$NON-NLS-1$

	/*
	 * Query parameters
	 */

	/*
	 * Query parameters used in functional items REST management API
	 * 
	 * depth - indicates the depth of searching for reference items:
	 * depth = -1 - all references, depth = 0 - no references, depth = n - n
	 * depths (n>0)
	 */

	static final String DEPTH_QUERY_PARAMETER = "depth"; //$NON-NLS-1$

	/**
	 * Any depth below -1 is outside the documented range; only -1, 0 and positive counts have a
	 * meaning.
	 */
	static final int DEPTH_LEVEL_ALL = -1;

	static final int DEPTH_LEVEL_NONE = 0;

	static final String OBJECT_CLASS_QUERY_PARAMETER = "objectClass"; //$NON-NLS-1$

	/*
	 * Query parameters used in metadata REST management API
	 */

	static final String CLASS_NAME_QUERY_PARAMETER = "className"; //$NON-NLS-1$
	
	/**
	 * Unlike the other names, this constant carries no NON-NLS marker.
	 */
	static final String OPTIMIZE_QUERY_PARAMETER = "optimize";

	
	/*
	 * Query parameter used for synchronizing items cache
	 * with the current state of the items in the framework.
	 * sync = false - disable items cache synchronization,
	 * do not refresh items directly from the framework, return
	 * items information from the items cache
	 * sync = true - enable items cache synchronization, refresh items
	 * directly from the framework and return result immediately
	 */
	static final String SYNC_QUERY_PAREMETR = "sync"; //$NON-NLS-1$
	/**
	 * Both names hold the same value "sync"; the alias keeps existing callers of the misspelt name
	 * compiling.
	 */
	static final String SYNC_QUERY_PARAMETER = SYNC_QUERY_PAREMETR;
	
}
