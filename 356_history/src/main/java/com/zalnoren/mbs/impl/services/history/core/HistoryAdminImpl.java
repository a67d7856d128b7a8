/*
 * Exposes history storage as a functional item by delegating to a HistoryAdminSpi. Each public
 * operation first checks an EXEC permission named after the operation, then logs the request at
 * debug level. It brackets the SPI call with a benchmark begin and end, and ends the benchmark in
 * a finally block. The write operations addEntry and removeEntries also post an operation-executed
 * event after the SPI call succeeds. The getQueryInfo builders supply both the benchmark records,
 * as plain HashMaps, and the event payloads, as EventProperties. The component creates and
 * registers the instance, and unregister closes the benchmark as well.
 */
package com.zalnoren.mbs.impl.services.history.core;

import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.fim.FunctionalItemPermission;
import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemEvents;
import com.zalnoren.mbs.services.history.HistoryAdmin;
import com.zalnoren.mbs.services.history.HistoryEntry;
import com.zalnoren.mbs.services.history.HistoryException;
import com.zalnoren.mbs.services.history.HistoryQuery;
import com.zalnoren.mbs.services.history.spi.HistoryAdminSpi;
import com.zalnoren.mbs.services.history.spi.HistoryUtil;
import com.zalnoren.util.benchmark.BenchmarkUtil;

import java.security.AccessController;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HistoryAdminImpl extends AbstractFunctionalItem implements HistoryAdmin {

	/**
	 * Fallback display name, used when loadData leaves the name unset.
	 */
	private static final String			HISTORY_ADMIN_NAME			= "History Admin";													/*-NONLS-*/

	private static final String			OPERATION_COUNT_ENTRIES		= "countEntries";													/*-NONLS-*/
	private static final String			OPERATION_GET_ENTRIES		= "getEntries";														/*-NONLS-*/

	/**
	 * The logger is named after the HistoryAdmin interface, not this implementation class.
	 */
	private static final Logger	    	LOGGER						= LoggerFactory.getLogger(HistoryAdmin.class);

	private final HistoryAdminSpi		historyAdminSpi;
	private final BenchmarkUtil			benchmark;

	public HistoryAdminImpl(BundleContext bc, HistoryAdminSpi historyAdminSpi) {
		// Captures the access control context at construction time, which is inside the
		// component's doPrivileged block.
		super("history:admin", null, AccessController.getContext());
		this.historyAdminSpi = historyAdminSpi;
		// The benchmark is opened per instance and is closed only in unregister.
		this.benchmark = new BenchmarkUtil(bc);
		LOGGER.info("HistoryAdmin created with '{}' as HistoryAdminSpi service", historyAdminSpi.getClass().getName());
	}

	public void unregister() {
		// Unregisters the functional item before closing the benchmark.
		super.unregister();
		benchmark.close();
	}

	protected void loadData() {
		super.loadData();
		// Keeps any name that super.loadData loaded, and applies the default only when none was
		// set.
		if (this.name == null) {
			this.name = HISTORY_ADMIN_NAME;
		}
	}

	public int countEntries(HistoryQuery query) throws HistoryException {
		// The permission check comes first, so a denied caller never reaches logging, the
		// benchmark or the SPI.
		checkFIPermission(OPERATION_COUNT_ENTRIES, "EXEC");
		logQueryRequest("Count entries", query);
		benchmarkBegin(OPERATION_COUNT_ENTRIES, query);
		int result;
		try {
			result = historyAdminSpi.countEntries(query);
		} finally {
			benchmark.end(OPERATION_COUNT_ENTRIES);
		}
		logQueryRequestResult("The result of counting entries", query, result);
		return result;
	}

	public <T> List<HistoryEntry<T>> getEntries(HistoryQuery query) throws HistoryException {
		checkFIPermission(OPERATION_GET_ENTRIES, "EXEC");
		logQueryRequest("Get entries", query);
		benchmarkBegin(OPERATION_GET_ENTRIES, query);
		List<HistoryEntry<T>> entries;
		try {
			entries = historyAdminSpi.getEntries(query);
			// A null result from the SPI becomes a HistoryException, so callers always get a list.
			// The check sits inside the try block, so the benchmark still ends.
			if (entries == null) {
				throw new HistoryException("The used HistoryAdminSpi service returns 'null'");
			}
		} finally {
			benchmark.end(OPERATION_GET_ENTRIES);
		}
		logQueryRequestResult("Returned entries number", query, entries.size());
		return entries;
	}
	
	/**
	 * Returns the id assigned by the SPI. The entry data is validated after the permission check
	 * and the debug log, but before any benchmark or SPI work.
	 */
	public long addEntry(FunctionalItemObject<?> value, long timestamp, String namespace, Map<String, String> tokens)
			throws HistoryException {
		checkFIPermission("addEntry", "EXEC");
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Add entry with '{}' value, '{}' timestamp, '{}' namespace  and '{}' tokens",
				new Object[] { value, new Long(timestamp), namespace, tokens });
		}
		// Bad entry data raises IllegalArgumentException rather than HistoryException, and nothing
		// is stored.
		checkValidEntryData(value, namespace, tokens); 
		benchmarkBegin("addEntry", value, timestamp, namespace, tokens);
		Long entryId;
		try {
			entryId = new Long(historyAdminSpi.addEntry(value, timestamp, namespace, tokens));
			// The event is posted only if the SPI returned normally, and it carries the new entry
			// id under entry.id.
			operationExecuted("addEntry", getQueryInfo(entryId, value, timestamp, namespace, tokens, true));
		} finally {
			benchmark.end("addEntry");
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Entry '{}' added '{}' value, '{}' timestamp, '{}' namespace  and '{}' tokens", 
				new Object[] { entryId, value, new Long(timestamp), namespace, tokens });
		}
		return entryId.longValue();
	}

	public void removeEntries(HistoryQuery query) throws HistoryException {
		checkFIPermission("removeEntries", "EXEC");
		logQueryRequest("Remove entries", query);
		benchmarkBegin("removeEntries", query);
		try {
			historyAdminSpi.removeEntries(query);
			// A null query yields null event properties, because getQueryInfo returns null for it.
			operationExecuted("removeEntries", getQueryInfo(query, true));
		} finally {
			benchmark.end("removeEntries");
		}
	}

	/**
	 * Accepts a value only when it is non-null with GENERIC or NUMERIC type, a namespace that
	 * HistoryUtil accepts, and tokens that are either null or non-empty. For example, an empty
	 * token map is rejected while null passes.
	 */
	private static void checkValidEntryData(FunctionalItemObject<?> value, String namespace, Map<String,String> tokens) {
		if (value == null || !(value.getType() == TypeMetadata.Type.GENERIC || value.getType() == TypeMetadata.Type.NUMERIC)) {
			throw new IllegalArgumentException("Entry value of FIM primary type should be provided");
		}
		if (!HistoryUtil.isValidNamespace(namespace)) {
			throw new IllegalArgumentException("Invalid namespace '" + namespace + '\'');
		}
		if (tokens != null && tokens.isEmpty()) {
			throw new IllegalArgumentException("Valid tokens or null expected");
		}
	}

	/**
	 * Records only the query fields that differ from their unbounded defaults. A query whose only
	 * changes are a start time of 1000 and an empty order list produces a map with the single
	 * entry query.startTime=1000. A null query gives null.
	 */
	private static Map<String,Object> getQueryInfo(HistoryQuery query, boolean isEvent) {
		if (query == null) {
			return null;
		}
		Map<String, Object> properties = isEvent
			? (Map<String, Object>) new EventProperties(16, 1) : (Map<String, Object>) new HashMap<String, Object>(7, 1);
		
		// The defaults are Long.MIN_VALUE for lower bounds, Long.MAX_VALUE for upper bounds and
		// Integer.MAX_VALUE for the limit. Any value equal to its default is left out.
		addValueIfNotDefault(properties, "query.startId", Long.MIN_VALUE, query.getStartId());
		addValueIfNotDefault(properties, "query.endId", Long.MAX_VALUE, query.getEndId());
		addValueIfNotDefault(properties, "query.startTime", Long.MIN_VALUE, query.getStartTime());
		addValueIfNotDefault(properties, "query.endTime", Long.MAX_VALUE, query.getEndTime());
		addValueIfNotDefault(properties, "query.limit", Integer.MAX_VALUE, query.getLimit());
		addNonNullValue(properties, "query.namespaceFilter", query.getNamespaceFilter());
		addNonNullValue(properties, "query.tokensFilter", query.getTokensFilter());
		// Requires getOrderBy to be non-null, because the helper calls isEmpty on it.
		addOrderByIfNotDefault(properties, query.getOrderBy());

		return properties;
	}

	/**
	 * Describes a single entry. The benchmark path passes a null entryId because no id exists yet,
	 * so entry.id is then omitted.
	 */
	private static Map<String,Object> getQueryInfo(Long entryId, FunctionalItemObject<?> value, long timestamp, String namespace,
			Map<String, String> tokens, boolean isEvent) {
		Map<String, Object> properties = isEvent
			? (Map<String, Object>) new EventProperties(14, 1) : (Map<String, Object>) new HashMap<String, Object>(5, 1);

		if (entryId != null) {
			properties.put("entry.id", entryId); 				/*-NONLS-*/
		}
		properties.put("entry.value", value); 					/*-NONLS-*/
		properties.put("entry.timestamp", new Long(timestamp)); /*-NONLS-*/
		properties.put("entry.namespace", namespace); 			/*-NONLS-*/
		if (tokens != null) {
			// Stores a read-only view of the caller's token map, so event consumers cannot modify
			// it through the event.
			properties.put("entry.tokens", Collections.unmodifiableMap(tokens)); /*-NONLS-*/
		}
		return properties;
	}

	/**
	 * Overloaded for long and int, and boxes the value only when it is actually stored.
	 */
	private static void addValueIfNotDefault(Map<String,Object> properties, String key, long defaultValue, long value) {
		if (value != defaultValue) {
			properties.put(key, new Long(value));
		}
	}

	private static void addValueIfNotDefault(Map<String,Object> properties, String key, int defaultValue, int value) {
		if (value != defaultValue) {
			properties.put(key, new Integer(value));
		}
	}
		
	private static <T> void addNonNullValue(Map<String,Object> properties, String key, T value) {
		if (value != null) {
			properties.put(key, value);
		}
	}

	/**
	 * Stores each Order as its toString form in a read-only list. An empty order list adds no key.
	 */
	private static void addOrderByIfNotDefault(Map<String,Object> properties, List<HistoryQuery.Order> orderBy) {
		if (orderBy.isEmpty()) {
			return;
		}
		List<String> orderByStrings = new ArrayList<String>(orderBy.size());
		for (HistoryQuery.Order order : orderBy) {
			orderByStrings.add(order.toString());
		}
		properties.put("query.orderBy", Collections.unmodifiableList(orderByStrings)); /*-NONLS-*/
	}

	/**
	 * Whichever operation is reported, the event is built with a getEntries EXEC
	 * FunctionalItemPermission.
	 */
	private void operationExecuted(String operation, Map<String,Object> eventProperties) {
		super.postEvent(FunctionalItemEvents.operationExecutedEvent(this, operation,
			eventProperties, new Permission[] {
					new FunctionalItemPermission(this, OPERATION_GET_ENTRIES, "EXEC")
			}));
	}

	/**
	 * Both log helpers return immediately unless debug logging is on, so the query getters and
	 * boxing run only when the output is used.
	 */
	private static void logQueryRequest(String request, HistoryQuery query) {
		if (!LOGGER.isDebugEnabled()) {
			return;
		}
		if (query == null) {
			LOGGER.debug("{} with 'null' query", request);
		} else {
			LOGGER.debug("{} in IDs interval ['{}':'{}'], time interval ['{}':'{}'], limit '{}' , matching to '{}' namespace filter and '{}' tokens filter and sorted by {}",
				new Object[] { request, new Long(query.getStartId()) , new Long(query.getEndId()), new Long(query.getStartTime()),
						new Long(query.getEndTime()), new Integer(query.getLimit()), query.getNamespaceFilter(), query.getTokensFilter(), query.getOrderBy() });
		}
	}

	private static void logQueryRequestResult(String request, HistoryQuery query, int result) {
		if (!LOGGER.isDebugEnabled()) {
			return;
		}
		if (query == null) {
			LOGGER.debug("{} with 'null' query is {}", request, new Integer(result));
		} else {
			LOGGER.debug("{} in IDs interval ['{}':'{}'], time interval ['{}':'{}'], limit '{}' , matching to '{}' namespace filter and '{}' tokens filter and sorted by {} is {}",
				new Object[] { request, new Long(query.getStartId()) , new Long(query.getEndId()), new Long(query.getStartTime()),
						new Long(query.getEndTime()), new Integer(query.getLimit()), query.getNamespaceFilter(), query.getTokensFilter(), query.getOrderBy(), 
						new Integer(result) });
		}
	}

	/**
	 * The info map is built only when benchmarking is enabled.
	 */
	private void benchmarkBegin(String event, HistoryQuery query) {
		if (benchmark.isEnabled()) {
			benchmark.begin(event, getQueryInfo(query, false));
		}
	}

	private void benchmarkBegin(String event, FunctionalItemObject<?> value, long timestamp, String namespace,
			Map<String, String> tokens) {
		if (benchmark.isEnabled()) {
			benchmark.begin(event, getQueryInfo(null, value, timestamp, namespace, tokens, false));
		}
	}
}
