/*
 * Turns functional-item events into history variables for a handler fixed at construction as
 * either property-changed or operation-executed. setConfiguration checks the value property
 * against that type and fills in a default namespace and token patterns before passing everything
 * to the superclass. For each event, collectVariables finds the item's metadata, from the live
 * item with the event's UID or else from its first object class. Event values whose metadata is
 * bean or item are converted to maps through the helper's invoker, and all other values are copied
 * as they are.
 */
package com.zalnoren.mbs.impl.services.history.producers;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.core.tracker.FunctionaItemTrackerAccess;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemEvent;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.history.HistoryAdmin;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;

public final class ItemEventingProducerHandler extends AbstractEventingProducerHandler {
	
	/**
	 * Selects the event shape the handler expects; each value brings its own value-property rule,
	 * default tokens and metadata source.
	 */
	enum HandlerType {
		PROPERTY_CHANGED, OPERATION_EXECUTED;
	}

	private final HandlerType type;
	private final FunctionalItemHelper fiHelper;

	/**
	 * The superclass receives the helper's converter, while the helper itself is kept for metadata
	 * lookup and value conversion in collectVariables.
	 */
	public ItemEventingProducerHandler(HandlerType type, HistoryAdmin historyAdmin, FunctionalItemHelper fiHelper) {
		super(historyAdmin, fiHelper.getConverter());
		this.type = type;
		this.fiHelper = fiHelper;
	}
	
	/**
	 * A null namespace or null token patterns fall back to defaults, but an invalid value property
	 * throws IllegalArgumentException before anything reaches the superclass.
	 */
	public void setConfiguration(String id, String group, String valueProperty, String namespacePattern, Map<String, String> tokenPatterns) {
		List<String> valueReferencePath = validateValueProperty(type, valueProperty);

		if (namespacePattern == null) {
			namespacePattern = "mbs/history/eventing/fim";
		}

		// Example: a PROPERTY_CHANGED handler given no patterns gets uid -> ${uid} and
		// property.name -> ${property.name}.
		if (tokenPatterns == null) {
			tokenPatterns = getDefaultTokenPatterns(type);
		}

		super.setConfiguration(id, group, valueReferencePath, namespacePattern, tokenPatterns);
	}

	@Override
	protected Map<String, ?> collectVariables(Event event) {
		// Maps event property names to the metadata of their values; it stays empty when no
		// metadata is found, and every property is then copied unchanged.
		Map<String, TypeMetadata> metadataLookup = new HashMap<String, TypeMetadata>();
		switch (type) {
			case PROPERTY_CHANGED: {
				PropertyMetadata propMetadata = getPropertyMetadata(event);
				// Old and new values belong to the same property, so both keys share its metadata;
				// the raw Map casts let the PropertyMetadata be stored in the TypeMetadata-typed
				// map.
				if (propMetadata != null) {
					((Map) metadataLookup).put("property.value.old", propMetadata);
					((Map) metadataLookup).put("property.value.new", propMetadata);
				}
				break;
			}
			case OPERATION_EXECUTED: {
				Map<String, TypeMetadata> opEventMetadata = getOperationEventMetadata(event);
				if (opEventMetadata != null) {
					metadataLookup.putAll(opEventMetadata);
				}
				break;
			}
		}
		String[] propertyNames = event.getPropertyNames();
		// Sized to the property count with load factor 1, so the map holds every property without
		// resizing.
		Map<String, Object> variables = new HashMap<String, Object>(propertyNames.length, 1f);
		for (String prop : propertyNames) {
			TypeMetadata typeMetadata = metadataLookup.get(prop);
			// Only bean and item values are converted; any other metadata type, or no metadata,
			// keeps the raw event value.
			if (typeMetadata != null && (typeMetadata.getType() == TypeMetadata.Type.BEAN || typeMetadata.getType() == TypeMetadata.Type.ITEM)) {
				Object value;
				try {
					value = this.fiHelper.getInvoker().containerToMap(event.getProperty(prop), typeMetadata);
				} catch (InvocationTargetException e) {
					// The invoked code's own exception becomes the cause, so the reflective
					// wrapper does not hide it.
					throw Util.newIllegalArgumentException("Unable to process event property '"+prop+"' with metadata '"+typeMetadata.getName()+'\'', e.getCause());
				}
				variables.put(prop, value);
			} else {
				variables.put(prop, event.getProperty(prop));
			}
		}
		return variables;
	}
	
	HandlerType getType() {
		return type;
	}
	
	private static List<String> validateValueProperty(HandlerType type, String valueProperty) {
		switch (type) {
			case PROPERTY_CHANGED: {
				return validatePropertyChangedValueProperty(valueProperty);
			}
			case OPERATION_EXECUTED: {
				return validateOperationExecutedValueProperty(valueProperty);
			}
			default : {
				throw new IllegalArgumentException("Unsupported type: "+type);
			}
		}
	}
	
	/**
	 * Without a value property the new value is recorded; a given path must start at the new or
	 * old value, so property.value.old passes as a one-element path while operation.name is
	 * rejected.
	 */
	private static List<String> validatePropertyChangedValueProperty(String valueProperty) {
		if (valueProperty == null) {
			return Collections.singletonList("property.value.new");
		} else {
			List<String> valueReferencePath = Util.validateValueReferencePath(valueProperty);
			String root = valueReferencePath.get(0);
			if (!"property.value.new".equals(root) && !"property.value.old".equals(root)) {
				throw new IllegalArgumentException("The value property should use either 'property.value.new' or 'property.value.old' as root");
			}
			return valueReferencePath;
		}
	}
	
	/**
	 * Unlike property changes there is no default path here, so null is rejected before Util is
	 * called.
	 */
	private static List<String> validateOperationExecutedValueProperty(String valueProperty) {
		if (valueProperty == null) {
			throw new IllegalArgumentException("The value property should be specified for operation-executed configurations.");
		} else {
			return Util.validateValueReferencePath(valueProperty);
		}
	}
	
	private static Map<String, String> getDefaultTokenPatterns(HandlerType type) {
		Map<String, String> result = new HashMap<String, String>(2, 1f); // make sure we have load = 1
		result.put("uid", "${uid}");
		switch (type) {
			case PROPERTY_CHANGED: {
				result.put("property.name", "${property.name}");
				break;
			}
			case OPERATION_EXECUTED: {
				result.put("operation.name", "${operation.name}");
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns null when the item metadata is unknown or the property name is not among its
	 * properties.
	 */
	private PropertyMetadata getPropertyMetadata(Event event) {
		ItemMetadata itemMetadata = getItemMetadata(event);
		if (itemMetadata == null) {
			return null;
		}
		String propName = (String) event.getProperty("property.name");
		return itemMetadata.getProperties().get(propName);
	}
	
	/**
	 * Returns the operation's event-property metadata, or null when the item, its operations or
	 * the named operation cannot be found.
	 */
	private Map<String, TypeMetadata> getOperationEventMetadata(Event event) {
		ItemMetadata itemMetadata = getItemMetadata(event);
		if (itemMetadata == null) {
			return null;
		}
		Map<String, OperationMetadata> operationsMetadata = itemMetadata.getOperations();
		if (operationsMetadata.isEmpty()) {
			return null;
		}
		String opName = (String) event.getProperty("operation.name");
		OperationMetadata opMetadata = operationsMetadata.get(opName);
		//in case opDescr is not found -> try to search for eventName (opDescr might have alias)
		if(opMetadata == null){
			// Example: an event carrying an alias misses the name lookup, then matches the
			// operation whose getEventName equals that alias.
			for (OperationMetadata omd : operationsMetadata.values()) {
				if(opName.equals(omd.getEventName())){
					opMetadata = omd;
					break;
				}
			}
		}
		return (opMetadata != null ? opMetadata.getEventProperties() : null);
	}

	/**
	 * A live item tracked under the event's UID is preferred; otherwise metadata is derived from
	 * the class named first in the event's object class list.
	 */
	private ItemMetadata getItemMetadata(Event event) {
		final FunctionalItemEvent fiEvent = new FunctionalItemEvent(event);
		FunctionalItem functionalItem = FunctionaItemTrackerAccess.getFunctionalItem(fiEvent.getUID());
		if (functionalItem != null) {
			return functionalItem.getItemMetadata();
		} else {
			try {
				List<String> objectClass = fiEvent.getObjectClass();
				// TODO: resolve interfaces as well...
				Class<?> clazz = this.fiHelper.findClass(objectClass.get(0));
				return this.fiHelper.getItemMetadata(clazz);
			} catch (ClassNotFoundException e) {
				// the item class cannot be resolved
				return null;
			}
		}
	}
}
