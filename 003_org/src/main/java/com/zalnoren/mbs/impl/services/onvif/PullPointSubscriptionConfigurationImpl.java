/*
 * Holds the current values of one pull-point subscription configuration and refreshes them
 * whenever the configuration admin calls updated(). Each property is read by name and converted by
 * Configurable to its type, with the matching default. The fields are assigned only after all nine
 * conversions finish, so a conversion that throws leaves every field as it was. A null dictionary
 * resets all fields to the defaults. Until the first updated() call, the fields hold Java's
 * defaults (null and 0), not the configured defaults.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;
import java.util.List;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class PullPointSubscriptionConfigurationImpl implements ManagedService, PullPointSubscriptionConfiguration {

	// deviceFilter
	private String deviceFilter;
	private static String deviceFilterDefault = null;
		
	// label
	private String label;
	private static String labelDefault = null;
	
	// initialTerminationTime
	private int initialTerminationTime;
	/**
	 * These defaults match the deflt values in the interface annotations: 60, 60, 60 and 100.
	 */
	private static int initialTerminationTimeDefault = 60;
	
	// renewTerminationTime
	private int renewTerminationTime;
	private static int renewTerminationTimeDefault = 60;
	
	// pullMessagesTimeout
	private int pullMessagesTimeout;
	private static int pullMessagesTimeoutDefault = 60;
	
	// pullMessagesLimit
	private int pullMessagesLimit;
	private static int pullMessagesLimitDefault = 100;
	
	// concreteTopicExpressions
	private List<String> concreteTopicExpressions;
	/**
	 * The list defaults are null, so a missing list property yields null rather than an empty
	 * list.
	 */
	private static List<String> concreteTopicExpressionsDefault = null;
	
	// concreteSetTopicExpressions
	private List<String> concreteSetTopicExpressions;
	private static List<String> concreteSetTopicExpressionsDefault = null;
	
	// messageContentFilters
	private List<String> messageContentFilters;
	private static List<String> messageContentFiltersDefault = null;

	@Override
    public void updated(Dictionary properties) throws ConfigurationException {
		// The configuration admin passes null when no configuration exists for this service; the
		// else branch handles that case.
		if (properties != null) {
			// deviceFilter
			Object _deviceFilter = Configurable.get("deviceFilter", properties, false);
			String __deviceFilter = Configurable.STRING.convert(_deviceFilter,  deviceFilterDefault);
			
			// label
			Object _label = Configurable.get("label", properties, false);
			String __label = Configurable.STRING.convert(_label,  labelDefault);
			
			// initialTerminationTime
			Object _initialTerminationTime = Configurable.get("initialTerminationTime", properties, false);
			int __initialTerminationTime = Configurable.INTEGER.convert(_initialTerminationTime, new Integer(initialTerminationTimeDefault)).intValue();
			
			// renewTerminationTime
			Object _renewTerminationTime = Configurable.get("renewTerminationTime", properties, false);
			int __renewTerminationTime = Configurable.INTEGER.convert(_renewTerminationTime, new Integer(renewTerminationTimeDefault)).intValue();
			
			// pullMessagesTimeout
			Object _pullMessagesTimeout = Configurable.get("pullMessagesTimeout", properties, false);
			int __pullMessagesTimeout = Configurable.INTEGER.convert(_pullMessagesTimeout, new Integer(pullMessagesTimeoutDefault)).intValue();
			
			// pullMessagesLimit
			Object _pullMessagesLimit = Configurable.get("pullMessagesLimit", properties, false);
			int __pullMessagesLimit = Configurable.INTEGER.convert(_pullMessagesLimit, new Integer(pullMessagesLimitDefault)).intValue();
			
			// concreteTopicExpressions
			Object _concreteTopicExpressions = Configurable.get("concreteTopicExpressions", properties, false);
			List<String> __concreteTopicExpressions = Configurable.asList(_concreteTopicExpressions, Configurable.STRING, concreteTopicExpressionsDefault);
			
			// concreteSetTopicExpressions
			Object _concreteSetTopicExpressions = Configurable.get("concreteSetTopicExpressions", properties, false);
			List<String> __concreteSetTopicExpressions = Configurable.asList(_concreteSetTopicExpressions, Configurable.STRING, concreteSetTopicExpressionsDefault);
			
			// messageContentFilters
			Object _messageContentFilters = Configurable.get("messageContentFilters", properties, false);
			List<String> __messageContentFilters = Configurable.asList(_messageContentFilters, Configurable.STRING, messageContentFiltersDefault);
			
			deviceFilter = __deviceFilter;
			label = __label;
			initialTerminationTime = __initialTerminationTime;
			renewTerminationTime = __renewTerminationTime;
			pullMessagesTimeout = __pullMessagesTimeout;
			pullMessagesLimit = __pullMessagesLimit;
			concreteTopicExpressions = __concreteTopicExpressions;
			concreteSetTopicExpressions = __concreteSetTopicExpressions;
			messageContentFilters = __messageContentFilters;
		
		} else {
			deviceFilter = deviceFilterDefault;
			label = labelDefault;
			initialTerminationTime = initialTerminationTimeDefault;
			renewTerminationTime = renewTerminationTimeDefault;
			pullMessagesTimeout = pullMessagesTimeoutDefault;
			pullMessagesLimit = pullMessagesLimitDefault;
			concreteTopicExpressions = concreteTopicExpressionsDefault;
			concreteSetTopicExpressions = concreteSetTopicExpressionsDefault;
			messageContentFilters = messageContentFiltersDefault;
		}
    }

	/**
	 * The accessors return the stored values directly; the list getters hand out the stored list
	 * itself, not a copy.
	 */
	@Override
	public String deviceFilter() {
		return deviceFilter;
	}

	@Override
	public String label() {
		return label;
	}

	@Override
	public int initialTerminationTime() {
		return initialTerminationTime;
	}

	@Override
	public int renewTerminationTime() {
		return renewTerminationTime;
	}

	@Override
	public int pullMessagesTimeout() {
		return pullMessagesTimeout;
	}

	@Override
	public int pullMessagesLimit() {
		return pullMessagesLimit;
	}

	@Override
	public List<String> concreteTopicExpressions() {
		return concreteTopicExpressions;
	}

	@Override
	public List<String> concreteSetTopicExpressions() {
		return concreteSetTopicExpressions;
	}

	@Override
	public List<String> messageContentFilters() {
		return messageContentFilters;
	}
}
