/*
 * Base for measure items tied to one property of one device, identified by deviceUid and
 * devicePropertyName, from which the target id is built. It listens for property-changed events.
 * When this is requested at construction, it also listens for aggregator ITEM_ADDED events
 * filtered on its own target. handleEvent sends aggregator events to handleAggregatorEvent, which
 * subclasses override, and passes every other event to the parent class.
 */
package com.welvera.domovea.measures.services.impl;

import com.welvera.domovea.measures.services.DeviceMeasureItem;
import com.welvera.domovea.measures.services.admin.impl.MeasuresAdminImpl;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Base class of all the device based measures Items (MinMax or binary).
 */
public abstract class AbstractDeviceMeasureItem extends AbstractMeasureItem implements DeviceMeasureItem {

	// device unique identifier
	@PropertyOption(name = "deviceUid", isPersistable = true, isRegistrationProperty = true)
	private String deviceUid;

	// name of the property that is handled by the measure
	@PropertyOption(name = "devicePropertyName", isPersistable = true, isRegistrationProperty = true)
	private String devicePropertyName;

	/**
	 * Fixed at construction; it decides whether getEventHandlerProperties adds the aggregator
	 * subscription.
	 */
	private boolean subscribeToAggregate;

	protected AbstractDeviceMeasureItem(String uid, String measureFamily, Map<String, ?> properties, MeasuresAdminImpl factory, boolean subscribeToAggregate,
			boolean subscribeToDateChange) {
		super(uid, measureFamily, properties, factory, subscribeToDateChange);
		this.subscribeToAggregate = subscribeToAggregate;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Map<String, String> getEventHandlerProperties() {
		Map<String, String> properties = super.getEventHandlerProperties();

		if(subscribeToAggregate) {
			// Subscribes to aggregator ITEM_ADDED events only for this item's target, through an
			// LDAP equality filter on the target property.
			properties.put("com/welvera/services/datahistory/AggregatorEvent/ITEM_ADDED",
					LdapFilterUtils.stringEqual("target", getTargetId()));
		}

		return properties;
	}

	@Override
	public String getEventTopic() {
		return "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED";
	}

	@Override
	public String[] getObjectsNames() {
		return new String[] {"property.value.new"};
	}

	@Override
	protected String createTarget() {
		// For example, uid m1, device d7 and property temp give the target m1/d7/temp.
		return this.uid + "/" + this.getDeviceUid() + "/" + this.getDevicePropertyName();
	}

	public String getDeviceUid() {
		return deviceUid;
	}

	public String getDevicePropertyName() {
		return devicePropertyName;
	}

	@Override
	public final void handleEvent(final Event event) {
		if ("com/welvera/services/datahistory/AggregatorEvent/ITEM_ADDED".equals(event.getTopic()))	{
			this.handleAggregatorEvent(event);
		}	else	{
			super.handleEvent(event);
		}
	}

	@CoverageIgnore(reason = "non-deterministic")
	protected void handleAggregatorEvent(final Event event) {
		// only logs the event by default
		logDebug("handleAggregatorEvent default : {}.", new Object[] {event.toString()});
	}
}
