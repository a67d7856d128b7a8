package com.zalnoren.mbs.impl.services.history.producers;

import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.TypeConverter;
import com.zalnoren.mbs.services.history.HistoryAdmin;
import com.zalnoren.mbs.services.history.HistoryException;
import com.zalnoren.mbs.services.history.spi.HistoryUtil;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Describes the base {@linkplain EventHandler} implementation allowing configuration
 * of the entry value, namespace and tokens.
 */
public abstract class AbstractEventingProducerHandler implements EventHandler, PrivilegedDispatcher {
	/** Class logger. */
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	/** The history admin. */
	protected final HistoryAdmin historyAdmin;
	/** The functional item type converter. */
	protected final TypeConverter typeConverter;
	
	/** The handlers current configuration ID. */
	private String id;
	/** The handlers current configuration group. */
	private String group;
	/** The name of the event property holding the entry value as dot separated list of strings. */
	private List<String> valueReferencePath;
	/** The history entry namespace. */
	private String namespacePattern;
	/** The token key/value patterns. */
	private Map<String, String> tokenPatterns;
	/** Configuration access guard. */
	protected final Object lock = new Object();

	/**
	 * Creates a new instance.
	 */
	public AbstractEventingProducerHandler(HistoryAdmin historyAdmin, TypeConverter typeConverter) {
		this.historyAdmin = historyAdmin;
		this.typeConverter = typeConverter;
	}
	
	public final void handleEvent(Event event) {
		try {
			// The dispatcher is this instance and the event travels as arg1; the type code 0 is
			// not read by dispatchPrivileged.
			PrivilegedRunner.doPrivileged(null, this, 0, event);
		} catch (Exception e) {
			// Security failures are rethrown to the caller; every other failure is only logged at
			// debug level, so one bad event never stops delivery of later ones.
			if (e instanceof SecurityException) {
				throw (SecurityException) e;
			}
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(), e);
			}
		}
	}
	
	public final Object dispatchPrivileged(int type, Object arg1, Object arg2,
			Object arg3, Object arg4) throws Exception {
		// Always receives the event from handleEvent, so the cast holds for calls made through
		// this class.
		handleEvent0((Event) arg1);
		return null;
	}
	
	/**
	 * Allows the configuration to be set on this handler. 
	 * 
	 * @param cfgId the configuration's id.
	 * @param cfgGroup the configuration's group
	 * @param valueReferencePath the name of the event property holding the entry value as dot separated list of strings.
	 * @param namespacePattern the entry's namespace. This can be defined using the {@code ${property-name}} syntax to get the value of the given event property.
	 * @param tokenPatterns the key/val patterns of tokens. These can be defined using the {@code ${property-name}} syntax to get the value of the given event property.
	 */
	protected void setConfiguration(String cfgId, String cfgGroup, List<String> valueReferencePath, final String namespacePattern, final Map<String, String> tokenPatterns) {
		// Fields are swapped together under the lock so handleEvent0 never sees a mix of old and
		// new configuration values.
		synchronized (this.lock) {
			this.id = cfgId;
			this.group = cfgGroup;
			this.valueReferencePath = valueReferencePath;
			this.namespacePattern = namespacePattern;
			this.tokenPatterns = tokenPatterns;
		}
	}
	
	/**
	 * Creates the variable map.
	 * The method can be overridden by subclasses if custom implementation is needed.
	 * 
	 * @param event the event
	 * @return the collected variables mapped for their names 
	 */
	protected Map<String, ?> collectVariables(Event event) {
		String[] propertyNames = event.getPropertyNames();
		// Sized to the property count with load factor 1.0, so filling it never triggers a rehash.
		Map<String, Object> variables = new HashMap<String, Object>(propertyNames.length, 1.0f);
		for (int i = 0; i < propertyNames.length; i++) {
			variables.put(propertyNames[i], event.getProperty(propertyNames[i]));
		}
		return variables;
	}
	
	/**
	 * Handles received event
	 */
	private final void handleEvent0(Event event) {
		long entryTimestamp;
		String namespace;
		Map<String, String> tokens;
		FunctionalItemObject<?> entryValue;
		// Everything read from the configuration is resolved under the lock; addEntry is called
		// after releasing it so a slow history store does not block reconfiguration.
		synchronized (this.lock) {
			Object eventTimestamp = event.getProperty("timestamp");
			// Only a Long "timestamp" property is used; any other type or a missing property falls
			// back to the current time.
			if (eventTimestamp instanceof Long) {
				entryTimestamp = ((Long) eventTimestamp).longValue();
			} else {
				entryTimestamp = System.currentTimeMillis();
			}
			
			Map<String, ?> variables;
			try {
				variables = collectVariables(event);				
			} catch (Exception ex) {
				this.logger.error("Failed to process variables in event for configuration with id {} and group {}", 
						this.id, this.group, ex);
				return;
			}
			
			// A null result means the configured path matched nothing, and the event is skipped
			// with no entry written.
			Object eventValue = HistoryUtil.getVariableValue(this.valueReferencePath, variables);
			if (null == eventValue) {
				this.logger.info("History entry adding will be skipped for configuration " +
						"with id {} and group {}. No matching value found for {} while " +
						"processing event with topic {}.", new Object[] {
						this.id, this.group, this.valueReferencePath, event.getTopic()});
				return;
			}
			try {
				namespace = HistoryUtil.replacePatternVariables(this.namespacePattern, variables);
			} catch (IllegalArgumentException iae) {
				this.logger.error("Invalid namespace after variables replacement in pattern '{}' for configuration " +
						"with id {} and group {}", new Object[] {
						this.namespacePattern, this.id, this.group, iae});
				return;
			}
			try {
				tokens = HistoryUtil.replaceTokenVariables(this.tokenPatterns, variables);
			} catch (IllegalArgumentException iae) {
				this.logger.error("Invalid token variables after variables replacement in pattern set '{}' for configuration " +
						"with id {} and group {}", new Object[] {
						this.tokenPatterns, this.id, this.group, iae});
				return;
			}
			// Computed inside the lock because it reads the converter together with the
			// configuration snapshot.
			entryValue = prepareFunctionalItemObject(eventValue);
		}
		
		try {
			// id and group are read here outside the lock, so a concurrent setConfiguration may
			// change what this log line names.
			this.historyAdmin.addEntry(entryValue, entryTimestamp, namespace, tokens);
		} catch (HistoryException he) {
			this.logger.error("An error while adding the history entry for configuration with id {} and group {}", 
					this.id, this.group, he);
		}
	}
	
	/**
	 * Converts the found {@code eventValue} to {@code FunctionalItemObject}.
	 */
	private FunctionalItemObject<?> prepareFunctionalItemObject(Object value) {
		if (value instanceof FunctionalItemObject<?>) {
			FunctionalItemObject<?> fio = (FunctionalItemObject<?>)value;
			// GENERIC and NUMERIC objects are stored as they are; any other type is rebuilt from
			// its raw value by the converter.
			if (fio.getType() == TypeMetadata.Type.GENERIC || fio.getType() == TypeMetadata.Type.NUMERIC) {
				return fio;
			} else {
				return this.typeConverter.toFunctionalItemObject(fio.value(), true);
			}
		} else {			   
			return this.typeConverter.toFunctionalItemObject(value, true);
		}
	}

}
