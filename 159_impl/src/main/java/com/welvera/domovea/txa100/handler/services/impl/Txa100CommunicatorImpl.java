/*
 * Translates Domovea functional-item events into events on the com/welvera/domovea group and
 * device topics, for items tied to the TXA100. The base class registers this handler with the two
 * topics and the LDAP filter built here, then passes each matching event, on its single-thread
 * executor and only once the service is active and configured, to handleEventInner.
 * handleEventInner dispatches by topic, then by operation or property, and looks items up through
 * Txa100Utils and homeItemAdmin. It publishes the result through customPostEvent, and for devices
 * it also updates KNX group addresses through the device manager.
 */
package com.welvera.domovea.txa100.handler.services.impl;

import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.homeitems.HomeItem;
import com.welvera.domovea.homeitems.HomeItemGroup;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.welvera.domovea.mapping.service.MappingService;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.enums.ExternalSourceEnum;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.welvera.domovea.utils.services.FunctionalItemWithExternalId;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;

/**
 * Class that sends generic Events on Domovea TXA100 topic.
 */
@Component(service = Txa100CommunicatorImpl.class, immediate = true)
public class Txa100CommunicatorImpl extends AbstractTxa100Synchronizer {
	/** Reference to device manager */
	@Reference
	protected DeviceManager deviceManager;
	/** Reference to Home Item Admin */
	@Reference
	protected HomeItemAdmin homeItemAdmin;
	/** Reference to mapping service */
	@Reference
	private MappingService mappingV1Service;
	/** Reference to event admin service */
	@Reference
	private EventAdmin eventAdmin;

	/** Constructor. */
	public Txa100CommunicatorImpl() {
		// Nothing to do
	}
	
	/**
	 * These topics become the EVENT_TOPIC registration property, so the handler only sees these
	 * two topics; getEventFilter then narrows each topic to the relevant operations and
	 * properties.
	 */
	@Override
	protected String[] constructEventsToListenTo() {
		return new String[]{
			"com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED",
			"com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED"};
	}

	@Override
	protected String getEventFilter() {
		// The OR joins one sub-filter per topic, and each of them starts with its own topic test,
		// so an event passes only the branch written for its topic. A HashSet leaves the order of
		// the operands unspecified, which LDAP OR ignores.
		Set<String> conditions = new HashSet<String>();
		conditions.add(getOperationExecutedEventFilter());	
		conditions.add(getPropertyChangedEventFilter());
		return LdapFilterUtils.stringWithOperatorOr(conditions);
	}

	/**
	 * Builds (topic == OPERATION_EXECUTED) AND ((operation.name in
	 * remove/CHILD_ADDED/CHILD_REMOVED AND externalSourceId == TXA100) OR (operation.name ==
	 * create AND functionalItemType == GROUP)). Group creation is not tied to TXA100 because a
	 * group created in Domovea has no external source yet; handleFiCreatedEvent checks that
	 * itself.
	 */
	private String getOperationExecutedEventFilter() {
		// event.topics == OPERATION_EXECUTED
		String topicFilter = LdapFilterUtils.stringEqual(EventConstants.EVENT_TOPIC, "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED");	
		// operation.name == remove || operation.name == CHILD_ADDED || operation.name == CHILD_REMOVED
		String[] operations = {"remove", "CHILD_ADDED", "CHILD_REMOVED"};
		String operationFilter = LdapFilterUtils.stringWithOperatorOrForPropertyWithValues("operation.name", Arrays.asList(operations));
		
		// Each stage gets a fresh set, so conditions from one sub-filter never leak into the next.
		Set<String> conditions = new HashSet<>();
		conditions.add(operationFilter);
		// externalSourceId == TXA100
		conditions.add(LdapFilterUtils.stringEqual("externalSourceId", ExternalSourceEnum.TXA100.toString()));
		String operationTxa100Filter = LdapFilterUtils.stringWithOperatorAnd(conditions);
		
		// operation.name == create && functionalItemType == GROUP
		conditions = new HashSet<>();
		conditions.add(LdapFilterUtils.stringEqual("operation.name", "create"));
		conditions.add(LdapFilterUtils.stringEqual("functionalItemType", FunctionalItemTypeEnum.GROUP.toString()));
		String createGroupFilter = LdapFilterUtils.stringWithOperatorAnd(conditions);
		
		conditions = new HashSet<>();
		conditions.add(operationTxa100Filter);
		conditions.add(createGroupFilter);
		String filter = LdapFilterUtils.stringWithOperatorOr(conditions);
		
		conditions = new HashSet<>();
		conditions.add(topicFilter);
		conditions.add(filter);
		return LdapFilterUtils.stringWithOperatorAnd(conditions);	
	}
	
	/**
	 * Builds (topic == PROPERTY_CHANGED) AND (property.name is itemName or itemDescription) AND
	 * (externalSourceId == TXA100), which lets only name and description edits of TXA100 items
	 * through.
	 */
	private String getPropertyChangedEventFilter() {
		// event.topics == PROPERTY_CHANGED
		String topicFilter = LdapFilterUtils.stringEqual(EventConstants.EVENT_TOPIC, "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED");	
		// property.name == itemName || property.name == itemDescription
		String[] properties = {"itemName", "itemDescription"};
		String propertyFilter = LdapFilterUtils.stringWithOperatorOrForPropertyWithValues("property.name", Arrays.asList(properties));
		
		// externalSourceId == TXA100
		String sourceFilter = LdapFilterUtils.stringEqual("externalSourceId", ExternalSourceEnum.TXA100.toString());
		
		Set<String> conditions = new HashSet<>();
		conditions.add(topicFilter);
		conditions.add(propertyFilter);
		conditions.add(sourceFilter);
		
		String filter = LdapFilterUtils.stringWithOperatorAnd(conditions);		
		
		return filter;
	}

	@Override
	protected void handleEventInner(final Event event) {
		// Only the two subscribed topics are handled; any other topic falls through with no
		// effect.
		switch(event.getTopic()) {
		case "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED":
				handleFiOperationExecutedEvent(event);
				break;
		case "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED":
				handleFiPropertyChangedEvent(event);
				break;
		}
	}
 
	 //========== Handle operation create / remove events =========
	
	 /**
	  * Handling FI Operation executed.
	  */
	 private void handleFiOperationExecutedEvent(Event event) {
		// Events whose uid and factory.uid match neither the home item admin nor the device
		// factory are ignored, whatever their operation.
		if (!isEventFromMatchingFactory(event)) {
			return;
		}
		
		String operationName = (String) event.getProperty("operation.name");
		
		// Operation names other than these four fall to default and are ignored.
		switch (operationName) {
		case "create":
			handleFiCreatedEvent(event);
			break;
		case "remove" :
			handleFiRemovedEvent(event);
			break;
		case "CHILD_ADDED" :
			handleHomeItemGroupChildAddedEvent(event);
			break;
		case "CHILD_REMOVED" :
			handleHomeItemGroupChildRemovedEvent(event);
			break;
		default :
			break;
		}
	}
	
	/**
	 * When a group is created in Domovea (no external source), handle the group creation.
	 */
	private void handleFiCreatedEvent(Event event) {
		// The create event carries the new item's UID under the "create" key. Only a group found
		// with no external source, meaning one created in Domovea itself, is passed on.
		String functionalItemUID = (String) event.getProperty("create");
		HomeItemGroup homeItemGroup = Txa100Utils.getItemByUid(functionalItemUID, HomeItemGroup.class, bundleContext, logger);
		if (homeItemGroup != null && homeItemGroup.getExternalSourceId() == null) {
			// Group created in Domovea :
			// handle event group created
			handleGroupCreatedEvent();
		}
	}

	private void handleGroupCreatedEvent() {
		// Group created from domovea : this is not yet possible
	}

	/**
	 * Publishes a group ADDED event. originalId carries the Domovea UID, and groupParentId is the
	 * parsed parent id or null; for example, parent "12" gives 12L.
	 */
	private void handleGroupCreatedEvent(String homeItemUID, String homeItemName, String parentExternalId) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("originalId", homeItemUID);
		properties.put("groupName", homeItemName);
		properties.put("groupParentId", parentExternalId != null ? Long.valueOf(Long.parseLong(parentExternalId)) : null);
		customPostEvent(new Event("com/welvera/domovea/group/ADDED", properties));
	}
	
	/**
	 * Only items with an external id and a TXA100 source are reported. A GROUP id is sent as a
	 * Long and a DEVICE id as an Integer, so "42" becomes 42L or 42. An id that is not numeric
	 * throws NumberFormatException from the parse.
	 */
	private void handleFiRemovedEvent(Event event) {
		String externalId = (String) event.getProperty("externalId");
		ExternalSourceEnum externalIdType = (ExternalSourceEnum) event.getProperty("externalSourceId");
		
		String eventTopic = "";
		if(externalId != null && ExternalSourceEnum.TXA100.equals(externalIdType)){
		
			FunctionalItemTypeEnum type = FunctionalItemTypeEnum.valueOf(event.getProperty("functionalItemType").toString());
			
			Map<String, Object> properties = new HashMap<String, Object>();
			
			switch(type){
			case GROUP:
				eventTopic= "com/welvera/domovea/group/REMOVED";
				properties.put("groupId", Long.parseLong(externalId));
				break;
			case DEVICE:
				eventTopic= "com/welvera/domovea/device/REMOVED";
				properties.put("deviceId", Integer.parseInt(externalId));
				break;
			}
			customPostEvent(new Event(eventTopic, properties));
			
			// A removed device also has its KNX group addresses dropped, keyed by the Domovea UID
			// found under the "remove" key.
			if(type.equals(FunctionalItemTypeEnum.DEVICE)){
				String deviceUID = (String) event.getProperty("remove");
				deviceManager.removeKnxGroupAddressesForDeviceUID(deviceUID);
			}
		}
	}
	
	/**
	 * When a child is added to a group synchronized with the TXA100
	 */
	private void handleHomeItemGroupChildAddedEvent(Event event) {
		// The event's own externalId and externalSourceId describe the parent group; the child
		// comes from CHILD_UID. Only parents synchronized with the TXA100 go further.
		String parentExternalId = (String) event.getProperty("externalId");
		ExternalSourceEnum parentExternalIdType = (ExternalSourceEnum) event.getProperty("externalSourceId");
		if (parentExternalId == null || !ExternalSourceEnum.TXA100.equals(parentExternalIdType)) {
			return;
		}
		
	   	String childUID = (String) event.getProperty("CHILD_UID");
	   	FunctionalItemWithExternalId childAsFI = Txa100Utils.getItemByUid(childUID, FunctionalItemWithExternalId.class, bundleContext, logger);
	   	// A null lookup result fails both instanceof tests, so a missing child is ignored.
	   	if (childAsFI instanceof CommonDeviceFunctional) {
	   		handleHomeItemGroupChildAddedDeviceEvent(parentExternalId, childAsFI);
	   	} else if (childAsFI instanceof HomeItemGroup) {
	   		handleHomeItemGroupChildAddedGroupEvent(parentExternalId, childAsFI);
	   	}
	}

	/**
	 * Only TXA100 devices are reported to the TXA100, as a device ADDED into the parent group.
	 */
	private void handleHomeItemGroupChildAddedDeviceEvent(String parentExternalId, FunctionalItemWithExternalId childAsFI) {
		if (ExternalSourceEnum.TXA100.equals(childAsFI.getExternalSourceId())) {
			//Device moved in Domovea
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("groupId", Long.parseLong(parentExternalId));
			properties.put("deviceId", Integer.parseInt(childAsFI.getExternalId()));
			customPostEvent(new Event("com/welvera/domovea/group/device/ADDED", properties));
		}
	}

	/**
	 * A child group with no external source is new to the TXA100 and is published as ADDED. A
	 * group that already has one was moved, so it is published as UPDATED with its new parent.
	 */
	private void handleHomeItemGroupChildAddedGroupEvent(String parentExternalId, FunctionalItemWithExternalId childAsFI) {
		if (childAsFI.getExternalSourceId() == null) {
			// Group created from Domovea
			handleGroupCreatedEvent(childAsFI.getUID(), childAsFI.getItemName(), parentExternalId);
		} else {
			//Group moved from Domovea
			handleGroupUpdatedEvent(childAsFI.getExternalId(), childAsFI.getItemName(), childAsFI.getItemDescription(), parentExternalId);
		}
	}
	
	/**
	 * When a child is removed from a group synchronized with the TXA100
	 */
	private void handleHomeItemGroupChildRemovedEvent(Event event) {
		String parentExternalId = (String) event.getProperty("externalId");
		ExternalSourceEnum parentExternalIdType = (ExternalSourceEnum) event.getProperty("externalSourceId");
		if (parentExternalId == null || !ExternalSourceEnum.TXA100.equals(parentExternalIdType)) {
			return;
		}
		
		String childUID = (String) event.getProperty("CHILD_UID");
	   	FunctionalItemWithExternalId childAsFI = Txa100Utils.getItemByUid(childUID, FunctionalItemWithExternalId.class, bundleContext, logger);
	   	if (childAsFI instanceof CommonDeviceFunctional) {
	   		handleHomeItemGroupChildRemovedDeviceEvent(parentExternalId, childAsFI);
	   	} else if (childAsFI instanceof HomeItemGroup) {
	   		handleHomeItemGroupChildRemovedGroupEvent(childAsFI);
	   	}
	}
	
	/**
	 * Mirrors the child-added device case, publishing a device REMOVED from the parent group.
	 */
	private void handleHomeItemGroupChildRemovedDeviceEvent(String parentExternalId, FunctionalItemWithExternalId childAsFI) {
		if (ExternalSourceEnum.TXA100.equals(childAsFI.getExternalSourceId())) {
			//Device removed from group in Domovea
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("groupId", Long.parseLong(parentExternalId));
			properties.put("deviceId", Integer.parseInt(childAsFI.getExternalId()));
			customPostEvent(new Event("com/welvera/domovea/group/device/REMOVED", properties));
		}
	}

	/**
	 * A TXA100 group taken out of its parent is reported under the root's external id. If the root
	 * has none, handleGroupUpdatedEvent sends -1 as the parent.
	 */
	private void handleHomeItemGroupChildRemovedGroupEvent(FunctionalItemWithExternalId childAsFI) {
		if (ExternalSourceEnum.TXA100.equals(childAsFI.getExternalSourceId())) {
			//Group moved back to Domovea Root
			String rootUid = homeItemAdmin.getRootUid();
			HomeItem root = homeItemAdmin.getItemByUid(rootUid);
			handleGroupUpdatedEvent(childAsFI.getExternalId(), childAsFI.getItemName(), childAsFI.getItemDescription(), root.getExternalId());
		}
	}
	
	//============================================================= 
	
	 //===================== Handle property changed event ======================

	 /**
	  * Handling FI property changed.
	 */
	private void handleFiPropertyChangedEvent(Event event) {
		// The checks run in turn: factory, property name, an actual value change, then the item
		// type. Each failed check returns without posting anything.
		if (!isEventFromMatchingFactory(event)) {
			return;
		}
		
		String propertyChanged = (String) event.getProperty("property.name");
		
		// If name or description changed
		if (!"itemName".equals(propertyChanged)
				&& !"itemDescription".equals(propertyChanged)) {
			return;
		}
		
		String propertyValueOld = (String) event.getProperty("property.value.old");
		String propertyValueNew = (String) event.getProperty("property.value.new");
		
		// From old and new value, description or name has changed ?
		if (Objects.equals(propertyValueOld, propertyValueNew)) {
			return;
		}

		// Check if Event has functionalItemType property
		if (!event.containsProperty("functionalItemType")) {
			return;
		}
		
		// Types other than GROUP and DEVICE match no case and post nothing.
		FunctionalItemTypeEnum type = FunctionalItemTypeEnum.valueOf(event.getProperty("functionalItemType").toString());

		switch(type){
		case GROUP:
			handleGroupUpdatedEvent(event);
			break;
		case DEVICE:
			handleDeviceUpdatedEvent(event);
			break;
		}
	}

	/**
	 * The parent is looked up before the item is checked. A group with no parent group passes
	 * null, which becomes -1 in the posted event.
	 */
	private void handleGroupUpdatedEvent(Event event) {
		String homeItemUID = (String) event.getProperty("uid");
		HomeItem homeItem = Txa100Utils.getItemByUid(homeItemUID, HomeItem.class, bundleContext, logger);
		HomeItemGroup parentGroup = Txa100Utils.getParentHomeItemGroupByGroupUID(homeItemAdmin, homeItemUID, bundleContext, logger);
		if (homeItem != null && ExternalSourceEnum.TXA100.equals(homeItem.getExternalSourceId())) {
			handleGroupUpdatedEvent(homeItem.getExternalId(), homeItem.getItemName(), homeItem.getItemDescription(), (parentGroup != null ? parentGroup.getExternalId() : null));
		}
	}

	/**
	 * Without an external id nothing is posted. For example, ("7", "Kitchen", desc, null) posts
	 * groupId 7L, groupName "Kitchen" and groupParentId -1L.
	 */
	private void handleGroupUpdatedEvent(String externalId, String name, String description, String parentExternalId) {
		if(externalId!= null){
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("groupId", Long.parseLong(externalId));
			properties.put("groupName", name);
			properties.put("groupDescription", description);
			properties.put("groupParentId", parentExternalId != null ? Long.parseLong(parentExternalId) : -1L );
				
			customPostEvent(new Event("com/welvera/domovea/group/UPDATED", properties));
		}
	}

	/**
	 * The KNX address list is renamed before the UPDATED event is posted. The event carries the
	 * name and description read from the looked-up device, not the values in the incoming event.
	 */
	private void handleDeviceUpdatedEvent(Event event) {
		String deviceUID = (String) event.getProperty("uid");
		CommonDeviceFunctional device = Txa100Utils.getItemByUid(deviceUID, CommonDeviceFunctional.class, bundleContext, logger);
		if (device != null && ExternalSourceEnum.TXA100.equals(device.getExternalSourceId())) {
			changeDeviceNameKnxGroupAddressList(event, device);
			
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("deviceId", Integer.parseInt(device.getExternalId()));
			properties.put("deviceName", device.getItemName());
			properties.put("deviceDescription", device.getItemDescription());
			customPostEvent(new Event("com/welvera/domovea/device/UPDATED", properties));
		}
	}
	
	private void changeDeviceNameKnxGroupAddressList(Event event, CommonDeviceFunctional device) {
		// Only GENERIC devices and itemName changes are renamed. The old and new names come from
		// the event, so description edits leave the KNX addresses untouched.
		if("GENERIC".equals(device.getDeviceFamily())){
			String propertyChanged = (String) event.getProperty("property.name");
			if ("itemName".equals(propertyChanged)){
				String propertyValueOld = (String) event.getProperty("property.value.old");
				String propertyValueNew = (String) event.getProperty("property.value.new");
				deviceManager.changeDeviceNameKnxGroupAddressList(device.getUID(), propertyValueOld, propertyValueNew);
			}
		}
	}
	
	//========== Other usefull methods ==========
	
	/**
	 * Quick check to know if this FI is part of what we are interested in.
	 */
	private boolean isEventFromMatchingFactory(Event event) {
		// A null event yields false, so callers return early.
		boolean result = false;
		if (event != null) {
			String uid = (String) event.getProperty("uid");
			String factoryUID = (String) event.getProperty("factory.uid");
			result = "fim:homeitems:admin".equals(uid) 
					|| "fim:homeitems:admin".equals(factoryUID)
					|| "fim:device:factory".equals(uid) 
					|| "fim:device:factory".equals(factoryUID);
		}
		return result;
	}

   /**
     * Logs the sent events and sends the given post event.
     */
    private void customPostEvent(Event postEvent) {
    	// EventAdmin.postEvent delivers asynchronously, so this returns before subscribers run.
    	// The log text is built only when debug logging is on, which avoids walking every property
    	// of each event.
    	eventAdmin.postEvent(postEvent);
    	if (logger.isDebugEnabled()) {
			StringBuilder logString = new StringBuilder("New event thrown to TXA100: ");
			buildLogEvent(postEvent, logString);
			logger.debug(logString.toString());
    	}
    }
}
