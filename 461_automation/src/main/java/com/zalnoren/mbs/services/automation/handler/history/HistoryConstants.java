/*
 * Holds the string constants shared by the history builders, which import them statically: the
 * instruction type ids, the parameter keys they set and the accepted order-by values.
 */
package com.zalnoren.mbs.services.automation.handler.history;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Marks the interface as implemented only by the API provider.
 */
@ProviderType
public interface HistoryConstants {

	// instructions
	
	public static final String HISTORY_ADD_ACTION_UID		= "action.HistoryAddEntry";
	/**
	 * ActionHistoryRemoveEntry passes this id with namespaceFilter as its only listed constructor
	 * field.
	 */
	public static final String HISTORY_REMOVE_ACTION_UID	= "action.HistoryRemoveEntry";
	
	// instruction fields / service method parameter keys

	// action add history entry fields
	public static final String ADD_ENTRY_VALUE				= "value";
	public static final String ADD_ENTRY_NAMESPACE			= "namespace";
	public static final String ADD_ENTRY_TOKENS				= "tokens";
	/**
	 * Key of the output that idOutput references; no setter writes it.
	 */
	public static final String ADD_ENTRY_ID					= "id";
	
	// action remove history entry fields
	public static final String QUERY_START_ID				= "startId";
	public static final String QUERY_END_ID					= "endId";
	public static final String QUERY_START_TIME				= "startTime";
	public static final String QUERY_END_TIME				= "endTime";
	public static final String QUERY_LIMIT					= "limit";
	public static final String QUERY_NAMESPACE_FILTER		= "namespaceFilter";
	public static final String QUERY_TOKENS_FILTER			= "tokensFilter";
	public static final String QUERY_ORDER_BY				= "orderBy";
	
	/**
	 * orderBy accepts only these six values, each at most once, and stores them as a String array.
	 */
	public static final String ORDER_ID_ASC					= "ID ascending";
	public static final String ORDER_ID_DESC				= "ID descending";
	public static final String ORDER_TIMESTAMP_ASC			= "timestamp ascending";
	public static final String ORDER_TIMESTAMP_DESC			= "timestamp descending";
	public static final String ORDER_NAMESPACE_ASC			= "namespace ascending";
	public static final String ORDER_NAMESPACE_DESC			= "namespace descending";
}
