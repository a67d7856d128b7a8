package com.welvera.domovea.homeitems.utils;

import com.google.common.base.Strings;
import com.welvera.domovea.utils.LdapFilterUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.service.event.EventConstants;

/**
 * To aggregate and obtain an LDAP filter for an event that is associated to a
 * HomeItem
 * 
 */
public class EventPropertiesAggregate
{
	private Map<String, String>	filters;



	public EventPropertiesAggregate()
	{
		// Insertion order is kept so the topic array and the OR of conditions list topics in the
		// order they were first added.
		this.filters = new LinkedHashMap<String, String>();
	}



	/**
	 * Add a HomeItem filter on a topic
	 * 
	 * @param filter
	 *            A HomeItem filter
	 * @param topic
	 *            An EventAdmin topic
	 */
	public void addFilterOnTopic(final String filter, final String topic)
	{
		// A null or empty filter or topic is silently ignored rather than stored.
		if (!Strings.isNullOrEmpty(filter) && !Strings.isNullOrEmpty(topic))
		{
			String oldFilter = this.filters.get(topic);

			if (Strings.isNullOrEmpty(oldFilter))
			{
				this.filters.put(topic, filter);
			} else
			{
				// A second filter on the same topic widens it: the stored filter becomes the OR of
				// the old and new ones, so an event matching either passes.
				this.filters.put(topic, LdapFilterUtils.stringWithOperatorOr(Arrays.asList(oldFilter, filter)));
			}
		}
	}



	/**
	 * Get the final array of event topics and associated LDAP filter
	 * 
	 * @return the event properties
	 */
	public Dictionary<String, Object> getEventProperties()
	{
		Dictionary<String, Object> eventProperties = new Hashtable<String, Object>();

		if (!this.filters.isEmpty())
		{
			Collection<String> conditions = new ArrayList<String>();

			for (Map.Entry<String, String> info : this.filters.entrySet())
			{
				Collection<String> subConditions = new ArrayList<String>();
				// Each topic's filter is ANDed with a match on its own topic, so a filter
				// registered for one topic never lets through events from another.
				subConditions.add(LdapFilterUtils.stringEqual(EventConstants.EVENT_TOPIC, info.getKey()));
				subConditions.add(info.getValue());
				conditions.add(LdapFilterUtils.stringWithOperatorAnd(subConditions));
			}

			String filter = LdapFilterUtils.stringWithOperatorOr(conditions);

			if (!Strings.isNullOrEmpty(filter))
			{
				// Topics and filter are only set together; with no filters the dictionary stays
				// empty.
				eventProperties.put(EventConstants.EVENT_TOPIC, filters.keySet().toArray(new String[0]));
				eventProperties.put(EventConstants.EVENT_FILTER, filter);
			}
		}

		return eventProperties;
	}
}
