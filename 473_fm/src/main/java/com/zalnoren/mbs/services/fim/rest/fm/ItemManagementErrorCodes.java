/*
 * Integer error codes for the functional item REST API, grouped by their last two digits: 5020x
 * for item lookup and validation, 5021x for properties, 5022x for operations, 50230 for a general
 * management error, 5024x for item metadata and object classes, 5025x for bean metadata, then
 * 50260 and 50270 for the optimize and sync query parameters declared in ItemManagementConstants.
 */
package com.zalnoren.mbs.services.fim.rest.fm;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ProviderType means the provider side owns this interface, so adding codes is a minor version
 * change for consumers.
 */
@ProviderType
public interface ItemManagementErrorCodes {

	static final int ITEMS_MANAGEMENT_SERVICE_UNAVAILABLE = 50200;

	static final int ITEM_MANAGEMENT_ERROR = 50230;

	static final int ITEM_NOT_FOUND = 50201;

	static final int ILLEGAL_ITEM_STATE = 50202;

	static final int ILLEGAL_ITEM_IDENTIFIER = 50203;

	static final int ILLEGAL_ITEM_REFERENCES_DEPTH = 50204;

	static final int ILLEGAL_ITEM_REPRESENTATION = 50205;

	static final int ILLEGAL_ITEM_NAME = 50206;

	static final int ILLEGAL_ITEM_TAGS = 50207;

	static final int ITEM_PROPERTY_NOT_SUPPORTED = 50210;

	static final int ILLEGAL_ITEM_PROPERTY_NAME = 50211;

	static final int ILLEGAL_ITEM_PROPERTY_VALUE = 50212;

	static final int ILLEGAL_ITEM_PROPERTY_ACCESS = 50213;

	static final int ITEM_OPERATION_NOT_SUPPORTED = 50220;

	static final int ILLEGAL_ITEM_OPERATION_NAME = 50221;

	static final int ILLEGAL_ITEM_OPERATION_ARGUMENTS = 50222;

	static final int ILLEGAL_ITEM_OBJECT_CLASS_NAME = 50240;

	static final int ITEM_OBJECT_CLASS_NOT_FOUND = 50241;

	static final int ITEM_METADATA_NOT_FOUND = 50242;

	static final int ITEM_CREATION_METADATA_NOT_FOUND = 50243;

	static final int ILLEGAL_BEAN_CLASS_NAME = 50250;

	static final int BEAN_CLASS_NOT_FOUND = 50251;

	static final int BEAN_METADATA_NOT_FOUND = 50252;

	static final int BEAN_CREATION_METADATA_NOT_FOUND = 50253;
	
	static final int ILLEGAL_METADATA_OPTIMIZE_PARAMETER = 50260;
	
	/*
	 * The error code for an illegal sync query parameter.
	 */
	static final int ILLEGAL_ITEM_CACHE_SYNC_PARAMETER = 50270;

}
