/*
 * Holds the event topic strings and event property keys shared by publishers and handlers of
 * download-manager events. Every topic is built by appending a suffix to one common prefix, so
 * changing the prefix moves all topics together.
 */
package com.welvera.utils.request;

public final class DownloadManagerConstants {

	public static final String TOPIC_DLMANAGER_PREFIX = "com/welvera/knxng/services/downloadManagerEvent/";

	public static final String TOPIC_DOWNLOAD_STARTED 							= TOPIC_DLMANAGER_PREFIX + "DOWNLOAD_STARTED";
	public static final String TOPIC_DOWNLOAD_FINISHED 							= TOPIC_DLMANAGER_PREFIX + "DOWNLOAD_FINISHED";
	public static final String TOPIC_DOWNLOAD_CANCELED 							= TOPIC_DLMANAGER_PREFIX + "DOWNLOAD_CANCELED";
	/**
	 * Unlike its neighbours, this suffix has no DOWNLOAD_ part, so the full topic ends in
	 * downloadManagerEvent/UPDATED.
	 */
	public static final String TOPIC_DOWNLOAD_UPDATED 							= TOPIC_DLMANAGER_PREFIX + "UPDATED";
	public static final String TOPIC_ERROR_PRODUCT_FULL 						= TOPIC_DLMANAGER_PREFIX + "DOWNLOAD_ERROR_PRODUCT_FULL";
	public static final String TOPIC_DOWNLOADABLEITEM_DONE 						= TOPIC_DLMANAGER_PREFIX + "DOWNLOADABLEITEM_DONE";
	public static final String TOPIC_DOWNLOADABLEITEM_CREATED 				= TOPIC_DLMANAGER_PREFIX + "DOWNLOADABLEITEM_CREATED";
	public static final String TOPIC_DOWNLOADABLEITEM_UPDATED 				= TOPIC_DLMANAGER_PREFIX + "DOWNLOADABLEITEM_UPDATED";
	public static final String TOPIC_DOWNLOADABLEITEM_REMOVED 				= TOPIC_DLMANAGER_PREFIX + "DOWNLOADABLEITEM_REMOVED";
	public static final String TOPIC_DOWNLOADABLEITEM_CANCELED 				= TOPIC_DLMANAGER_PREFIX + "DOWNLOADABLEITEM_CANCELED";
	/**
	 * The constant name says DOWNLOAD, but the topic string ends in
	 * DOWNLOADABLEITEM_CANCELED_FINISHED, and subscribers must match that exact string.
	 */
	public static final String TOPIC_DOWNLOAD_CANCELED_FINISHED					= TOPIC_DLMANAGER_PREFIX + "DOWNLOADABLEITEM_CANCELED_FINISHED";
	/**
	 * This suffix is mixed case, unlike the upper-case suffixes above, and topic matching is
	 * exact.
	 */
	public static final String TOPIC_DOWNLOADING_ON_PRODUCT_FINISHED = TOPIC_DLMANAGER_PREFIX + "RequestingFinished";
	
	/** event properties */
	
	public static final String STATE = "state";
	public static final String ID = "id" ;
	public static final String ITEMID = "itemid";
	public static final String TYPE = "type";
	
	public static final String LASTFLUSHDATE = "lastflushdate";
	public static final String NBITEMSFLUSHED = "nbitemsflushed";
	public static final String NBITEMSPENDING = "nbitemspending";
	public static final String NBITEMSERROR = "nbitemserror";

	public static final String REQUEST_PROCESSING_MODE = "mode";
	public static final String REQUEST_PROCESSING_MODE_NAME = "request.processing.mode.name";
	public static final String ITEM_STATE = "itemstate";
	
	public static final String PRODUCT_ID = "productId";

	/**
	 * Declared among the property keys but built from the same prefix, so it is a topic like those
	 * above rather than a property key.
	 */
	public static final String TOPIC_ROLLBACK_LINK = TOPIC_DLMANAGER_PREFIX + "ROLLBACK_LINK";
	public static final String UPDATED_REQUESTS = "updatedRequests";
	
	/**
	 * A private constructor keeps the class a holder of constants that is never instantiated.
	 */
	private DownloadManagerConstants() {
	    // prevent from instanciation
	}
}
