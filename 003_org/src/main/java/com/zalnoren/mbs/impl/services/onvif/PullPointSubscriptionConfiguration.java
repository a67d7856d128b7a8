/*
 * Declares the settings for one pull-point subscription as a factory configuration, with metatype
 * annotations giving each attribute's name, default and lower bound. Implementations are
 * ManagedService instances, so the configuration admin pushes values to them through updated().
 * PullMessagesImpl reads the label for its log header and its posted events, and reads the timeout
 * and limit for each PullMessages request. The static clone method turns any implementation into a
 * fixed snapshot.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.services.metatype.annotations.Meta;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * factory = true lets several configurations of this type exist at the same time, all created
 * under the factory id below.
 */
@Meta.OCD(id = PullPointSubscriptionConfiguration.CONFIGURATION_FPID, name = "ONVIF PullPointSubscription Factory Configuration",
	factory = true)
public interface PullPointSubscriptionConfiguration extends ManagedService {

	public static final String CONFIGURATION_FPID = "mbs.onvif.driver.core.pull.point";
	
	public static final String NAME = "ONVIF PullPoint Subscription Factory Configuration";
	
	@Meta.AD(name="Device Filter", required = false,
			description = "An OSGi filter used to filter to which devices to create the subscription." +
					" Example: (&amp;(property=value)(property=value)). Supported properties: address; firmware.version; hardware.id;" +
					" manufacturer; model; serial.number; mac.address.")
	public String deviceFilter();
	
	/**
	 * Also sent as the "label" property of every posted notification event, and shown in log
	 * lines.
	 */
	@Meta.AD(name="Label", required = false,
			description = "An user defined Label (ID) to identify the created subscription." +
					" For example this label is needed as argument when executing SetSynchronizationPoint operation.")
	public String label();
	
	@Meta.AD(name="Initial Termination Time", required = false,
			deflt = "60", 
			min = "1",
			description = "The initial time period in seconds after which the subscription will be terminated by the device, if not renewed.")
	public int initialTerminationTime();
	
	@Meta.AD(name="Renew Termination Time", required = false,
			deflt = "60",
			min = "1", 
			description = "Renew termination time in seconds.")
	public int renewTerminationTime();

	/**
	 * Seconds; PullMessagesImpl sends this value as the timeout duration of each PullMessages
	 * request.
	 */
	@Meta.AD(name="Messages Timeout", required = false,
			deflt = "60",
			min = "1", 
			description = "The time in seconds needed for the device to delay (hold the response of PullMessages request) if no new notification messages are available for pulling.")
	public int pullMessagesTimeout();
	
	/**
	 * Passed as the message limit of each PullMessages request.
	 */
	@Meta.AD(name="Messages Limit", required = false,
			deflt = "100",
			min = "1", 
			description = "The number of messages to be pulled.")
	public int pullMessagesLimit();
	
	@Meta.AD(name="Concrete Topic Filters", required = false,
			description = "Applies Concrete topic expressions based on the [WSTopics] specification."
				+ " URI: http://docs.oasis-open.org/wsn/t-1/TopicExpression/Concrete")
	public List<String> concreteTopicExpressions();
	
	@Meta.AD(required = false, name="ConcreteSet Topic Filters", 
			description = "Applies ConcreteSet topic expressions based on the [WSTopics] specification."
					+ " URI: http://www.pellatec.org/ver10/tev/topicExpression/ConcreteSet")
	public List<String> concreteSetTopicExpressions();

	@Meta.AD(required = false, name="Message Content Filters", 
			description = "Applies MessageContent filter based on the [WSTopics] specification."
				+ " URI: http://www.pellatec.org/ver10/tev/messageContentFilter/ItemFilter")
	public List<String> messageContentFilters();
	
	/**
	 * Reads every value once and copies each non-null list into a new ArrayList, so later changes
	 * to the source's lists do not show through; a null list stays null. The snapshot returns the
	 * same copied list on every call, and its updated() ignores new properties, so it changes only
	 * if a caller edits one of those lists.
	 */
	public static com.zalnoren.mbs.impl.services.onvif.PullPointSubscriptionConfiguration clone (final com.zalnoren.mbs.impl.services.onvif.PullPointSubscriptionConfiguration value) {
		final String deviceFilter = value.deviceFilter();
		final String label = value.label();
		final int initialTerminationTime = value.initialTerminationTime();
		final int renewTerminationTime = value.renewTerminationTime();
		final int pullMessagesTimeout = value.pullMessagesTimeout();
		final int pullMessagesLimit = value.pullMessagesLimit();
		final List<String> concreteTopicExpressions = (value.concreteTopicExpressions() == null) ? null : new ArrayList<String>(value.concreteTopicExpressions());
		final List<String> concreteSetTopicExpressions = (value.concreteSetTopicExpressions() == null) ? null : new ArrayList<String>(value.concreteSetTopicExpressions());
		final List<String> messageContentFilters = (value.messageContentFilters() == null) ? null : new ArrayList<String>(value.messageContentFilters());
		return new com.zalnoren.mbs.impl.services.onvif.PullPointSubscriptionConfiguration() {
			@Override public String deviceFilter() {return deviceFilter;}
			@Override public String label() {return label;}
			@Override public int initialTerminationTime() {return initialTerminationTime;}
			@Override public int renewTerminationTime() {return renewTerminationTime;}
			@Override public int pullMessagesTimeout() {return pullMessagesTimeout;}
			@Override public int pullMessagesLimit() {return pullMessagesLimit;}
			@Override public List<String> concreteTopicExpressions() {return concreteTopicExpressions;}
			@Override public List<String> concreteSetTopicExpressions() {return concreteSetTopicExpressions;}
			@Override public List<String> messageContentFilters() {return messageContentFilters;}
			@Override public void updated(Dictionary<String,?> properties) throws ConfigurationException {}
		};
	}

}
