/*
 * Base for home items that can be excluded from group actions and that mirror the state of a
 * linked functional item. The exclusion flag is persisted and announced through attributeChanged
 * on every set. updateState is rerun after creation, after start, and whenever the linked item is
 * registered or unregistered. Subclasses name the properties they follow, which restricts the
 * event subscriptions.
 */
package com.welvera.domovea.homeitems.impl;

import com.welvera.domovea.homeitems.HomeItemExcludable;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.welvera.domovea.homeitems.utils.EventPropertiesAggregate;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.zalnoren.mbs.services.fim.groups.GroupAdmin;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.osgi.service.event.Event;

public abstract class AbstractHomeItemExcludableImpl extends HomeItemImpl
	implements HomeItemExcludable {
	/**
	 * Annotated as persistable and as a registration property under the name "isExcluded", the
	 * same key setExcluded stores and reports.
	 */
	@PropertyOption(name = "isExcluded",
		isPersistable = true,
		isRegistrationProperty = true)
	private boolean excluded = false;

	public AbstractHomeItemExcludableImpl(String uid, Map<String, ?> configuration, HomeItemAdmin service,
		GroupAdmin groupAdmin) {
		super(uid, configuration, service, groupAdmin);
	}
	
	/**
	 * Subclasses re-read their state from the linked service here; the hooks below call it after
	 * the superclass work has run.
	 */
	protected abstract void updateState();
	
	@Override
	protected void onCreate() {
		super.onCreate();
		updateState();
	}
	
	@Override
	public void start() {
		super.start();
		updateState();
	}
	
	@Override
	protected void handleRegisteredEvent(Event event) {
		super.handleRegisteredEvent(event);
		updateState();
	}
	@Override
	protected void handleUnregisteredEvent(Event event) {
		super.handleUnregisteredEvent(event);
		updateState();
	}

	@Override
	public boolean getIsExcluded() {
		return excluded;
	}
	/**
	 * There is no comparison with the old value, so setting the same value again still stores and
	 * reports it.
	 */
	public void setExcluded(boolean excluded) {
		this.excluded = excluded;
		storeProperty("isExcluded", this.excluded);
		
		attributeChanged("isExcluded", this.excluded);
	}
	
	@Override
	protected EventPropertiesAggregate getEventPropertiesAggregate() {
		// Filters are added only when a linked UID exists and the subclass follows at least one
		// property. Lifecycle topics filter by UID alone, while property changes filter by both
		// property names and UID. An empty name list, as the thermostat returns, adds nothing.
		EventPropertiesAggregate inheretedAggregate = super.getEventPropertiesAggregate();
		
		Collection<String> propertyNames = getEventPropertyNames();
		if (isNotEmpty(linkedFunctionalItemUid)
			&& isNotEmpty(propertyNames)) {
			String filter;
			
			filter = LdapFilterUtils.stringEqual("uid", linkedFunctionalItemUid);
			inheretedAggregate.addFilterOnTopic(filter, "com/zalnoren/mbs/services/fim/FunctionalItemEvent/REGISTERED");
			inheretedAggregate.addFilterOnTopic(filter, "com/zalnoren/mbs/services/fim/FunctionalItemEvent/UNREGISTERED");
			
			filter = filterWithPropertiesAndUids(propertyNames, Arrays.asList(linkedFunctionalItemUid));
			inheretedAggregate.addFilterOnTopic(filter, "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED");
		}
		
		return inheretedAggregate;
	}
	
	protected abstract Collection<String> getEventPropertyNames();
}
