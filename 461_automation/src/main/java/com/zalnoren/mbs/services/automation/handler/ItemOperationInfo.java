package com.zalnoren.mbs.services.automation.handler;

import java.util.List;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * What an item operation action did on one functional item: the item, the operation, its arguments and result.
 */
@ProviderType
public interface ItemOperationInfo {

	String getUid();

	String getName();

	Map<String, ?> getAttributes();

	String getObjectClass();

	/**
	 * Name of the operation the action ran on the item that getUid identifies.
	 */
	String getOperationName();

	List<Object> getOperationArguments();

	Object getOperationResult();
}
