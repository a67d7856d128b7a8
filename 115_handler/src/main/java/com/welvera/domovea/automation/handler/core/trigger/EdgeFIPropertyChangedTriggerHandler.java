package com.welvera.domovea.automation.handler.core.trigger;

import com.welvera.domovea.automation.handler.type.trigger.EdgeFIPropertyChangedTriggerConstants;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.automation.handler.RuleEngineCallback;
import org.eclipse.smarthome.config.core.Configuration;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * This implements the EventHandler interface for edge FunctionalItem property changed trigger type.
 * 
 */
public class EdgeFIPropertyChangedTriggerHandler extends AbstractTriggerHandler implements EdgeFIPropertyChangedTriggerConstants, EventHandler {

	private BundleContext bundleContext;
	private ServiceRegistration<?> eventHandlerReg;

	private String uid;
	private String propertyName;
	private int edgeOperator;

	private String thresholdValueString;

	/**
	 * The constructor of the new trigger handler.
	 * 
	 * @param module
	 *            the configuration description regarding this trigger.
	 * @param bc
	 *            the bundle context
	 */
	public EdgeFIPropertyChangedTriggerHandler(Trigger module, BundleContext bc) {
		super(module);
		this.bundleContext = bc;
		verifyConfigurationModule(module.getConfiguration());
	}

	/**
	 * Validates the trigger
	 * 
	 * @param configuration
	 *            of the trigger
	 */
	private void verifyConfigurationModule(Configuration configuration) {
		String confUID = (String) configuration.get("uid");
		if (confUID == null) {
			throw new IllegalArgumentException(getMessageForParameterNull("uid"));
		} else {
			this.uid = confUID;
		}

		String confPropertyName = (String) configuration.get("propertyName");
		if (confPropertyName == null) {
			throw new IllegalArgumentException(getMessageForParameterNull("propertyName"));
		} else {
			this.propertyName = confPropertyName;
		}

		Object confEdgeOperator = configuration.get("edgeOperator");
		if (confEdgeOperator == null) {
			throw new IllegalArgumentException(getMessageForParameterNull("edgeOperator"));
		} else {
			// validate the operator
			this.edgeOperator = getOperator(configuration.get("edgeOperator"), module.getId());
		}

		String confThresholdValue = (String) configuration.get("thresholdValue");
		if (confThresholdValue == null) {
			throw new IllegalArgumentException(getMessageForParameterNull("thresholdValue"));
		} else {
			this.thresholdValueString = confThresholdValue;
		}
	}

	/**
	 * Process the occurred event.
	 */
	@Override
	public void handleEvent(Event event) {
		// Events with a missing old or new value never fire the trigger.
		Object oldValue = event.getProperty("property.value.old");
		Object newValue = event.getProperty("property.value.new");

		if (oldValue != null && newValue != null) {
			// The threshold string is parsed into the runtime type of the new value on every
			// event, so the same configuration can compare against Integer, Double, Boolean or
			// enum properties.
			Class<?> clazz = newValue.getClass();
			Object thresholdValue = castValue(thresholdValueString, clazz);
			// A threshold that cannot be parsed into that type, or a type not listed in castValue,
			// silently skips the event after logging.
			if (thresholdValue != null) {
				if (isEdgeSatisfied(oldValue, newValue, thresholdValue)) {
					Map<String, ?> context = getOutputsContext(event);
					callRuleEngineCallback(context);
				}
			}
		}
	}

	private void callRuleEngineCallback(Map<String, ?> context) {
		synchronized (this) {
			if (this.ruleEngineCallback != null) {
				this.ruleEngineCallback.triggered(this.module, context);
			}
		}

	}

	/**
	 * Extracts the output properties of the trigger from the event properties.
	 * 
	 * @param event
	 *            as event properties source
	 * @return the extracted outputs
	 */
	private Map<String, ?> getOutputsContext(Event event) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("uid", event.getProperty("uid"));
		properties.put("propertyValueOld", event.getProperty("property.value.old"));
		properties.put("propertyValueNew", event.getProperty("property.value.new"));
		properties.put("timestamp", event.getProperty("timestamp"));
		return properties;
	}

	/**
	 * Check the edge conditions.
	 * Rising edge: the old value was below the threshold value and the new one is greater/equal the threshold value.
	 * Falling edge: the old value was above the threshold value and the new one is less/equal the threshold value.
	 * @param oldValue the old property value
	 * @param newValue the new property value
	 * @param thresholdValue the trigger threshold value
	 * @return if the edge condition holds
	 */
	private boolean isEdgeSatisfied(Object oldValue, Object newValue, Object thresholdValue) {
			boolean result = false;

			// The old value is cast to the threshold's kind, so an old value of a different type
			// than the new one throws ClassCastException.
			if (thresholdValue instanceof Number) {
				result = isEdgeSatisfied(((Number) oldValue).doubleValue(), ((Number) newValue).doubleValue(), ((Number) thresholdValue).doubleValue());
			} else if (thresholdValue instanceof Boolean) {
				// Booleans map to -1 and 1 so that a rising edge with threshold true means false
				// to true, and a falling edge with threshold false means true to false.
				double dOldValue = (Boolean) oldValue ? 1 : -1;
				double dNewValue = (Boolean) newValue ? 1 : -1;
				double dThresholdValue = (Boolean) thresholdValue ? 1 : -1;
				result = isEdgeSatisfied(dOldValue, dNewValue, dThresholdValue);
			} else if (thresholdValue instanceof Enum) {
				// Enums are compared by ordinal, so reordering enum constants changes which
				// transitions count as edges.
				double dOldValue = ((Enum) oldValue).ordinal();
				double dNewValue = ((Enum) newValue).ordinal();
				double dThresholdValue = ((Enum) thresholdValue).ordinal();
				result = isEdgeSatisfied(dOldValue, dNewValue, dThresholdValue);
			}
			return result;
	}

	private boolean isEdgeSatisfied(double oldValue, double newValue, double thresholdValue) {
		// Operator 1 is a rising edge and 0 a falling edge; e.g. threshold 20 fires rising for 19
		// to 20 but not 20 to 21.
		if (edgeOperator == 1) {
			return oldValue < thresholdValue && newValue >= thresholdValue;
		} else if (edgeOperator == 0) {
			return oldValue > thresholdValue && newValue <= thresholdValue;
		} else {
			return false;
		}
	}

	/**
	 * Cast the source string to destination class.
	 * 
	 * @param valueString
	 *            as value of the trigger threshold
	 * @param clazz
	 *            destination class
	 * @return casted value or null if some error occurred
	 */
	private Object castValue(String valueString, Class<?> clazz) {
		Object result = null;

		try {
			if (clazz == null) {
				result = null;
			} else if (clazz == String.class) {
				// A String threshold reaches no numeric branch in isEdgeSatisfied, so String
				// properties never fire.
				result = valueString;
			} else if (clazz == Boolean.class) {
				result = Boolean.valueOf(valueString);
			} else if (clazz == Integer.class) {
				result = Integer.valueOf(valueString);
			} else if (clazz == Long.class) {
				result = Long.valueOf(valueString);
			} else if (clazz == Double.class) {
				result = Double.valueOf(valueString);
			} else if (clazz == Float.class) {
				result = Float.valueOf(valueString);
			} else if (clazz.isEnum()) {
				result = Enum.valueOf(clazz.asSubclass(Enum.class), valueString);
			}
		} catch (IllegalArgumentException ex) {
			this.logger.error("It is not possible to cast " + valueString + " to " + clazz + ".", ex);
		}
		return result;
	}

	@Override
	public void setRuleEngineCallback(RuleEngineCallback ruleCallback) {
		// Registration happens only once a callback is set, so no events are received before the
		// rule engine is attached; a later call does not register again.
		super.setRuleEngineCallback(ruleCallback);
		registerEventHandler();
	}

	/**
	 * Registers this handler as an EventHandler service listening for
	 * FunctionalItem property changed events.
	 */
	private void registerEventHandler() {
		if (eventHandlerReg == null) {
			this.eventHandlerReg = bundleContext.registerService(EventHandler.class, this, createServiceRegistrationProperties());
			logger.debug("Registered EventHandler: TypeUID: {}, Id: {}, Topic: {}", new Object[] { this.module.getTypeUID(), this.module.getId(), getEventTopic() });
		}
	}

	/**
	 * Performs validation of the value operator.
	 * 
	 * @param operator
	 *            the value operator
	 * @param moduleID
	 *            the ID of the module
	 * @return the validated operator
	 */
	private int getOperator(Object operator, String moduleID) {
		int value = 0;
		switch (((Number) operator).intValue()) {
		case 0:
			value = 0;
			break;
		case 1:
			value = 1;
			break;
		default:
			throw new IllegalArgumentException(String.format("Unsupported operator '%s', in EdgeFIPropertyChangedTriggerHandler, for module: %s.", operator, moduleID));
		}
		return value;
	}

	private Dictionary<String, String> createServiceRegistrationProperties() {
		Dictionary<String, String> props = new Hashtable<>();
		props.put("event.topics", getEventTopic());
		props.put("event.filter", getEventFilter());
		return props;
	}

	/**
	 * Creates event filter from the needed event types as a properties of the
	 * event.
	 * 
	 * @return the event filter.
	 */
	private String getEventFilter() {
		Collection<String> conditions = new ArrayList<>();
		// The filter narrows delivery to the configured item uid and property name, so handleEvent
		// does not check them itself.
		conditions.add(LdapFilterUtils.stringEqual("uid", this.uid));
		conditions.add(LdapFilterUtils.stringEqual("objectClass", FunctionalItem.class.getName()));
		conditions.add(LdapFilterUtils.stringEqual("property.name", this.propertyName));

		return LdapFilterUtils.stringWithOperatorAnd(conditions);
	}

	/**
	 * @return the event topic which is processed by this event handler.
	 */
	private String getEventTopic() {
		return "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED";
	}

	@Override
	public void dispose() {
		// Unregistering first stops new events before the callback is cleared under the lock.
		if (this.eventHandlerReg != null) {
			this.eventHandlerReg.unregister();
			this.eventHandlerReg = null;
		}

		synchronized (this) {
			super.dispose();
		}

		this.bundleContext = null;
	}
}
