/*
 * Keeps the local home model in step with TXA100 by turning TXA100 event-admin events into
 * creations, updates, moves and removals of home item groups and devices. handleEventInner
 * dispatches each topic to a handler. Group handlers go through homeItemAdmin and group membership
 * calls; device handlers build a DeviceInfoV1 from the event, map it to DeviceInfoV2 through the
 * mapping service, and apply it through deviceManager. Every lookup of an existing group or device
 * goes through getEntityByTxa100ExternalId, which matches on the TXA100 id stored as externalId
 * together with the TXA100 external source.
 */
package com.welvera.domovea.txa100.handler.services.impl;

import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.devices.objects.ImportKnxGroupAddressBean;
import com.welvera.domovea.homeitems.HomeItemGroup;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.welvera.domovea.mapping.exception.MappingUnmarshalException;
import com.welvera.domovea.mapping.info.DeviceInfoV1;
import com.welvera.domovea.mapping.info.DeviceInfoV2;
import com.welvera.domovea.mapping.service.MappingService;
import com.welvera.domovea.system.application.enums.InstallationType;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.enums.ExternalSourceEnum;
import com.welvera.domovea.utils.services.FunctionalItemWithExternalId;
import com.zalnoren.mbs.services.knx.KnxUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;

/**
 * Runs as an immediate OSGi component; logger, bundleContext, domoveaService, buildLogEvent and
 * the dispatch into handleEventInner come from AbstractTxa100Synchronizer.
 */
@Component(service = { Txa100MonitorImpl.class }, immediate = true)
public class Txa100MonitorImpl extends AbstractTxa100Synchronizer {
	
	@Reference protected DeviceManager deviceManager;
	@Reference protected HomeItemAdmin homeItemAdmin;
	// Builds empty DeviceInfoV1 objects and maps each one to the DeviceInfoV2 used to create or
	// update devices.
	@Reference private MappingService mappingV1Service;

	@Override
	protected String[] constructEventsToListenTo() {
		// Each topic listed here has a matching case in handleEventInner, so a topic added here
		// needs a case there too.
		return new String[] {"com/hager/txa100/groups/IMPORTED",
							 "com/hager/txa100/group/ADDED",
							 "com/hager/txa100/group/UPDATED",
							 "com/hager/txa100/group/REMOVED",
							 "com/hager/txa100/group/device/ADDED",
							 "com/hager/txa100/group/device/REMOVED",
							 "com/hager/txa100/device/ADDED",
							 "com/hager/txa100/device/UPDATED",
							 "com/hager/txa100/device/REMOVED"};
	}
	
	@Override
	protected String getEventFilter() {
		return null;
	}
	
	@Override
	protected void handleEventInner(Event event) {
		// Logs the whole event at debug level before any handler runs, so an event that fails
		// later is still visible in the log.
		displayEvent(event);
		String topic = event.getTopic();
		// A topic with no case falls through the switch and is dropped without any log.
		switch (topic) {
			case "com/hager/txa100/device/ADDED":
				handleDeviceAddedEvent(event);
				break;
			case "com/hager/txa100/device/UPDATED":
				handleDeviceUpdatedEvent(event);
				break;
			case "com/hager/txa100/device/REMOVED":
				handleDeviceRemovedEvent(event);
				break;
			case "com/hager/txa100/group/ADDED":
				handleGroupAddedEvent(event);
				break;
			case "com/hager/txa100/group/UPDATED":
				handleGroupUpdatedEvent(event);
				break;
			case "com/hager/txa100/group/REMOVED":
				handleGroupRemovedEvent(event);
				break;
			case "com/hager/txa100/group/device/ADDED":
				handleGroupDeviceAddedEvent(event);
				break;
			case "com/hager/txa100/group/device/REMOVED":
				handleGroupDeviceRemovedEvent(event);
				break;
			case "com/hager/txa100/groups/IMPORTED":
				// A bulk group import marks the installation as TXA100 before the groups are
				// created.
				domoveaService.setInstallationType(InstallationType.TXA100);
				handleGroupImportedEvent(event);
				break;
		}
	}

	private void handleGroupImportedEvent(Event event) {
		String[] properties = event.getPropertyNames();
		List<Map<String, Object>> groups = new ArrayList<>();
		
		// Every property except "event.topics" is cast to a group map, so an import event must
		// carry only group maps besides its topic.
		for (String property : properties) {
			if(!"event.topics".equals(property)) {
				@SuppressWarnings("unchecked")
				Map<String, Object> group = (Map<String, Object>) event.getProperty(property);
				groups.add(group);
			}
		}
		if(!groups.isEmpty()) {
			handleGroupImportedEventRecursive(groups);
		}
	}

	// Creates groups parents-first whatever order they arrive in, by deferring each group whose
	// parent does not exist yet to another pass. Example: input C (parent B), B (parent A), A
	// (parent -1). The first pass creates A and defers C and B. The second pass defers C again,
	// because B comes after it, and creates B. The third pass creates C.
	private void handleGroupImportedEventRecursive(List<Map<String, Object>> groups) {
		List<Map<String, Object>> uncreatedGroups = new ArrayList<>();
		 
		for (Map<String, Object> group : groups) {
	 		// The parent id is read as any Number, so both Integer and Long values are accepted
	 		// here.
	 		Long groupParentId = ((Number)group.get("groupParentId")).longValue();
	 		HomeItemGroup parentGroup = getHomeItemGroupByTxa100ExternalId(groupParentId);
	 		
	 		// verify that the parent group exists except if groupId == -1 (no parent)
			if(groupParentId!=-1 && parentGroup == null) {
				uncreatedGroups.add(group);
				continue;
			} else {
				Long groupId = (Long) group.get("groupId");
				String groupName = (String) group.get("groupName");
				String groupDescription = (String) group.get("groupDescription");
				handleGroupAddedEvent(groupId, groupName, groupParentId, groupDescription);
			}
		}
		
		// A pass that creates nothing would recurse forever, so it stops and logs instead. Groups
		// whose parent never appears are then left uncreated.
		if(uncreatedGroups.size() == groups.size()) {
			// avoid looping
			logger.error("Txa100Monitor: Recursing looping spotted on method handleGroupImportedEventRecursive: {}", groups.toString());
		} else {
			if(!uncreatedGroups.isEmpty()) {
				handleGroupImportedEventRecursive(uncreatedGroups);
			}
		}
	}

	// Handles one group added event, outside the bulk import.
	private void handleGroupAddedEvent(Event event) {
		Long txa100GroupId = (Long) event.getProperty("groupId");
		String originalGroupId = (String) event.getProperty("originalId");
		
		String groupName = (String) event.getProperty("groupName");
		Long groupParentId = (Long) event.getProperty("groupParentId");
		String groupDescription = (String) event.getProperty("groupDescription");

		// An "originalId" means the group already exists locally and only needs to be linked to
		// its TXA100 id, so nothing is created.
		if (originalGroupId!=null) {
			handleGroupAssociatedEvent(event);
		} else {
			// Skips creation when the event has no groupId or when a group with that TXA100 id
			// already exists, so a repeated event does not create a duplicate group.
			if (txa100GroupId != null && getHomeItemGroupByTxa100ExternalId(txa100GroupId) == null) {
				handleGroupAddedEvent(txa100GroupId, groupName, groupParentId, groupDescription);
			}
		}
	}
	
	// Builds the properties of the new group with its TXA100 id as a string, for example 12L
	// becomes "12", so later lookups by external id can find it.
	private void handleGroupAddedEvent(Long groupId, String groupName, Long groupParentId, String groupDescription) {
		Map<String, Object> itemProperties = new HashMap<>();
		itemProperties.put("externalId", Long.toString(groupId));
		itemProperties.put("externalSourceId", ExternalSourceEnum.TXA100);
		itemProperties.put("itemName", groupName);
		itemProperties.put("itemDescription", groupDescription);
		
		// A parent id of -1 marks a top-level TXA100 group, which is mapped onto the home root
		// group.
		if (groupParentId==-1) {
			handleGroupAddedEventRoot(itemProperties, groupId, groupName, groupDescription);
		} else {
			handleGroupAddedEventNormal(itemProperties, groupParentId);
		}	
	}

	// Either creates a group when homeItemAdmin reports no root UID, or reuses the existing root.
	private void handleGroupAddedEventRoot(Map<String, Object> itemProperties, Long groupId, String groupName, String groupDescription) {
		String rootUID = homeItemAdmin.getRootUid();
		if (rootUID==null) {
			handleGroupAddedEventRootNew(itemProperties);
		} else {
			handleGroupAddedEventRootAlreadyExisting(rootUID, groupId, groupName, groupDescription);
		}
	}

	private void handleGroupAddedEventRootNew(Map<String, Object> itemProperties) {
		homeItemAdmin.create(HomeItemGroup.class.getName(), itemProperties);
	}

	// The existing root is claimed for this TXA100 group when it has no external source yet. It is
	// only renamed when it is already linked to this same TXA100 id. A root linked to anything
	// else is left untouched and a warning is logged.
	private void handleGroupAddedEventRootAlreadyExisting(String rootUID, Long groupId, String groupName, String groupDescription) {
		HomeItemGroup existingGroup = (HomeItemGroup) homeItemAdmin.getItemByUid(rootUID);
		String existingGroupExternalId = existingGroup.getExternalId();
		ExternalSourceEnum existingGroupExternalIdType = existingGroup.getExternalSourceId();
		
		if (existingGroupExternalIdType==null) {
			setEntityNameAndDescription(existingGroup, groupName, groupDescription);
			existingGroup.setExternalId(Long.toString(groupId));
			existingGroup.setExternalSourceId(ExternalSourceEnum.TXA100);
		} else if (ExternalSourceEnum.TXA100.equals(existingGroupExternalIdType)
						&& existingGroupExternalId.equals(Long.toString(groupId))) {
			setEntityNameAndDescription(existingGroup, groupName, groupDescription);
		} else {		
			logger.warn("Txa100Monitor: Root group already associated to {} ({}) !", existingGroupExternalId, existingGroupExternalIdType);
			
			// TODO create another instance of itself ?
		}
	}
	
	@SuppressWarnings("deprecation")
	private void handleGroupAddedEventNormal(Map<String, Object> itemProperties, Long groupParentId) {
		// The group is created before its parent is looked up. If the parent is missing, the new
		// group still exists but is not attached to any group.
		HomeItemGroup newGroup = (HomeItemGroup) homeItemAdmin.create(HomeItemGroup.class.getName(), itemProperties);
		HomeItemGroup parentGroup = getHomeItemGroupByTxa100ExternalId(groupParentId);

		if (parentGroup != null && newGroup != null) {
			addEntityToGroupIfNotAlreadyThere(parentGroup, newGroup.getUID());
		} else {
			logger.warn("Txa100Monitor: Parent not found for group parent ID {} !", groupParentId);
		}
	}
	
	// Updates name and description and, when needed, moves the group. The group must already exist
	// locally, found by its TXA100 id.
	private void handleGroupUpdatedEvent(Event event) {
		Long groupId = (Long) event.getProperty("groupId");
		String groupName = (String) event.getProperty("groupName");
		Long groupParentId = (Long) event.getProperty("groupParentId");
		String groupDescription = (String) event.getProperty("groupDescription");
		
		HomeItemGroup matchingGroup = getHomeItemGroupByTxa100ExternalId(groupId);
		if (matchingGroup != null) {
			String matchingGroupUID = matchingGroup.getUID();
			setEntityNameAndDescription(matchingGroup, groupName, groupDescription);

			HomeItemGroup originalGroupParent = Txa100Utils.getParentHomeItemGroupByGroupUID(homeItemAdmin, matchingGroupUID, bundleContext, logger);
			if (originalGroupParent != null) {
				String parentExternalEntityId = originalGroupParent.getExternalId();
				ExternalSourceEnum parentExternalEntityType = originalGroupParent.getExternalSourceId();
				// A move is done only when the current parent is itself a TXA100 group whose
				// external id differs from the event's parent id. Example: the current parent has
				// external id "5" and the event says 8, so the group moves under the group with id
				// 8.
				if (ExternalSourceEnum.TXA100.equals(parentExternalEntityType)
						&& parentExternalEntityId != null
						&& !parentExternalEntityId.equals(Long.toString(groupParentId))) {
					// group parent has changed, we need to move the group
					moveGroupToNewGroupParent(matchingGroupUID, groupParentId);
				}
			}
		} else {
			logger.warn("Txa100Monitor: Group for update can't be found for id [{}]!", groupId);
		}		
	}

	private void moveGroupToNewGroupParent(String childGroupDomoveaUID, Long parentGroupTxa100UID) {
		HomeItemGroup newParentGroup = getHomeItemGroupByTxa100ExternalId(parentGroupTxa100UID);
		// A missing new parent is logged and the group is left where it is.
		if (newParentGroup == null) {
			logger.warn("Txa100Monitor: New parent group can't be found for id [{}]!", parentGroupTxa100UID);
			return;
		}
		// If the new parent already lists the group, the move is skipped. A false result from
		// moveGroupToGroupParent is logged and not retried.
		Set<String> currentGroupContent = getChildrenUIDsNotNull(newParentGroup);
		if (!currentGroupContent.contains(childGroupDomoveaUID)) {
			if(!homeItemAdmin.moveGroupToGroupParent(childGroupDomoveaUID, newParentGroup.getUID())) {
				logger.warn("Txa100Monitor: Group [{}] can't be moved to group [{}]!", childGroupDomoveaUID, newParentGroup.getUID());
			}
		}
	}

	// Detaches the group from its parent before removing the item itself, so the parent keeps no
	// UID of a removed group. An unknown id is logged at debug level only.
	private void handleGroupRemovedEvent(Event event) {
		Long groupId = (Long) event.getProperty("groupId");		
		HomeItemGroup matchingGroup = getHomeItemGroupByTxa100ExternalId(groupId);
		if (matchingGroup != null) {
			String matchingGroupUID = matchingGroup.getUID();
		
			HomeItemGroup groupParent = Txa100Utils.getParentHomeItemGroupByGroupUID(homeItemAdmin, matchingGroupUID, bundleContext, logger);
			removeEntityFromGroupIfThere(groupParent, matchingGroupUID);
		
			homeItemAdmin.remove(matchingGroupUID);
		} else {
			logger.debug("Txa100Monitor: Event ignored, group can't be removed because [{}] doesn't exist anymore.", groupId);
		}
	}
	
	// use both with triggers to handle the 'already existing' case after the import
	private void handleGroupAssociatedEvent(Event event) {
		// "originalId" is a local item UID, not a TXA100 id. The group found by it gets the
		// event's groupId as its TXA100 external id.
		String originalGroupId = (String) event.getProperty("originalId");
		HomeItemGroup matchingGroup = Txa100Utils.getItemByUid(originalGroupId, HomeItemGroup.class, bundleContext, logger);
		
		if (matchingGroup != null) {
			Long groupId = (Long) event.getProperty("groupId");
			// TODO Retrieve these values directly from the domoveaService ?
			matchingGroup.setExternalId(Long.toString(groupId));
			matchingGroup.setExternalSourceId(ExternalSourceEnum.TXA100);
		} else {
			logger.warn("Txa100Monitor: Group for association can't be found for id [{}]!", originalGroupId);
		}
	}

	
	private void handleGroupDeviceAddedEvent(Event event) {		
		Long groupId = (Long) event.getProperty("groupId");
		
		// Fix needed in TXA100 : Change "int"/Integer to "long"/Long (see ProfKeyListForGroup) ?
		Integer deviceIdTemp = (Integer) event.getProperty("deviceId");
		Long deviceId = deviceIdTemp.longValue();

		HomeItemGroup matchingGroup = getHomeItemGroupByTxa100ExternalId(groupId);	
		CommonDeviceFunctional matchingDevice = getCommonDeviceFunctionalByTxa100ExternalId(deviceId);
		// Only the device is checked here. A missing group makes addEntityToGroupIfNotAlreadyThere
		// do nothing, with no warning.
		if (matchingDevice!=null) {
			addEntityToGroupIfNotAlreadyThere(matchingGroup, matchingDevice.getUID());
		} else {
			logger.warn("Txa100Monitor: Can't add device to group because one of them is missing!");
		}
	}
	
	private void handleGroupDeviceRemovedEvent(Event event) {
		Long groupId = (Long) event.getProperty("groupId");
		Integer deviceIdTemp = (Integer) event.getProperty("deviceId");
		Long deviceId = deviceIdTemp.longValue();
		
		HomeItemGroup matchingGroup = getHomeItemGroupByTxa100ExternalId(groupId);
		CommonDeviceFunctional matchingDevice = getCommonDeviceFunctionalByTxa100ExternalId(deviceId);
		
		// As for adding, a missing group is ignored silently by removeEntityFromGroupIfThere.
		if (matchingDevice!=null) {
			removeEntityFromGroupIfThere(matchingGroup, matchingDevice.getUID());
		} else {
			logger.warn("Txa100Monitor: Can't remove device from group because one of them is missing!");
		}
	}

	private void handleDeviceAddedEvent(Event event) {
		// Extraction and mapping each return null on failure. In that case the event is dropped
		// after their own warning.
		DeviceInfoV1 infoV1 = extractDeviceInfoV1FromEvent(event);
		DeviceInfoV2 infoV2 = extractDeviceInfoV2FromInfoV1(infoV1);
		if(infoV1 != null && infoV2 != null) {
			CommonDeviceFunctional device = getCommonDeviceFunctionalByTxa100ExternalId(infoV1.getExternalId());
			if (device == null) {
				createDevice(infoV1, infoV2);	
			} else {
				// A device has been created from TXA100 with transtyping ON, and some info haven't been transtyped into 'Unknown/generic'
				logger.warn("A TXA100 create event has been received, but device already exists. Event ignored (may be caused by a transtyping device).");
			}
		}
	}
	
	// Creates the device from the mapped adapter, type and properties, then applies its
	// configuration. Only GENERIC devices have their configured KNX group addresses registered.
	// Last, the device is attached to the group whose TXA100 id is the V1 location.
	private void createDevice(DeviceInfoV1 infoV1, DeviceInfoV2 infoV2) {
		try {
			CommonDeviceFunctional deviceV2 = deviceManager.createDevice(infoV2.getAdapter(), infoV2.getType(), infoV2.getProperties());
			if (deviceV2 != null) {
				// Add 'configuration' parameters to the created device
				List<DeviceConfigurationBean> conf = infoV2.getConfiguration();
				if(conf != null && !conf.isEmpty()) {
					deviceV2.setConfigurationInternal(conf);

					if("GENERIC".equals(deviceV2.getDeviceFamily())) {
						addDeviceKnxGroupAddressesToList(deviceV2.getUID(), deviceV2.getItemName(), conf);
					}
				}
				HomeItemGroup parentGroup = getHomeItemGroupByTxa100ExternalId(infoV1.getLocation());
				addEntityToGroupIfNotAlreadyThere(parentGroup, deviceV2.getUID());
			}
		} catch(IllegalArgumentException iae) {
			logger.warn("Txa100Monitor: Impossible to create {} : {}", infoV2.getType(), iae.getMessage(), iae);
		}
	}
	
	// Registers one address entry per configuration entry that has both a name and a value, all in
	// a single addKnxGroupAddressList call. The entry name is the device name and the entry name
	// joined by a dot, for example "Lamp" and "switch" give "Lamp.switch". The value must parse as
	// an int, or NumberFormatException propagates.
	private void addDeviceKnxGroupAddressesToList(String deviceUID, String deviceName, List<DeviceConfigurationBean> conf) {
		if(deviceUID != null && deviceName != null && conf != null) {
			List<ImportKnxGroupAddressBean> knxGroupAddressBeansToAdd = new ArrayList<>();
			for (DeviceConfigurationBean deviceConfiguration : conf) {
				if (deviceConfiguration.getName() != null && deviceConfiguration.getValue() != null) {
					String name = String.format("%s.%s", deviceName, deviceConfiguration.getName());
					// The parsed integer is handed to KnxUtil.toString with 3 and '/' as
					// arguments, and the result is stored as the address text.
					String value = KnxUtil.toString(Integer.parseInt(deviceConfiguration.getValue()), 3, '/');
					ImportKnxGroupAddressBean knxGroupAddress = new ImportKnxGroupAddressBean(name, value, deviceUID);
					knxGroupAddressBeansToAdd.add(knxGroupAddress);
				}
			}
			deviceManager.addKnxGroupAddressList(knxGroupAddressBeansToAdd);
		}
	}
	
	// Returns null when infoV1 is null, when the mapping throws, or when it finds no mapping.
	private DeviceInfoV2 extractDeviceInfoV2FromInfoV1(DeviceInfoV1 infoV1) {
		// Transfer V1 values into V2 + mapping to values
		DeviceInfoV2 infoV2 = null;
		if(infoV1 != null) {
			try {
				infoV2 = mappingV1Service.getDeviceInfoV2(infoV1);
				if(infoV2!=null) {
					// Copies the TXA100 id and source into the V2 properties, so the device
					// created from them carries the same keys that getEntityByTxa100ExternalId
					// filters on.
					infoV2.setProperty("externalId", infoV1.getExternalId());
					infoV2.setProperty("externalSourceId", infoV1.getExternalSourceId().toString());
				}
			} catch (MappingUnmarshalException e) {
				logger.warn("Txa100Monitor: Mapping V1-> V2 error : {}", e.getMessage(), e);
			}
		}
		return infoV2;
	}
	
	private DeviceInfoV1 extractDeviceInfoV1FromEvent(Event event) {
		DeviceInfoV1 infoV1 = null;
		// Read as Number, so both Integer and Long ids work. For example, Integer 42 becomes
		// externalId "42".
		Number deviceTxa100Id = (Number) event.getProperty("deviceId");
		if(deviceTxa100Id!=null) {
			// Extract informations from the event 
			infoV1 = mappingV1Service.createDeviceInfoV1();
			// Default values
			infoV1.setExternalId(Long.toString(deviceTxa100Id.longValue()));
			infoV1.setExternalSourceId(ExternalSourceEnum.TXA100);
			// TXA100 values
			infoV1.setType((String) event.getProperty("deviceBasicType")); //txa100BasicType
			infoV1.setUsage((String) event.getProperty("deviceUsage"));
			infoV1.setLocation((String) event.getProperty("deviceLocation")); // txa100GroupId
			infoV1.setName((String) event.getProperty("deviceName"));
			infoV1.setDescription((String) event.getProperty("deviceDescription"));
		
			processEventIntoDeviceInfoV1(event, infoV1);
		} else {
			logger.warn("Received a TXA100 event without '{}' parameter. Event ignored.", "deviceId");
		}
		return infoV1;
	}

	// Copies prefixed event properties into infoV1. For example, "GroupAddresses.switch" becomes
	// KNX property "switch" and "MetadataProperties.color" becomes property "color". Null values
	// and properties with neither prefix are ignored. Matching uses contains, and replace removes
	// every occurrence of the prefix.
	private void processEventIntoDeviceInfoV1(Event event, DeviceInfoV1 infoV1) {
		for(String propertyName : event.getPropertyNames()) {
			Object propertyValue = event.getProperty(propertyName);
			if(propertyValue!=null) {
				if(propertyName.contains("GroupAddresses.")) {
					infoV1.setKnxProperty(propertyName.replace("GroupAddresses.",""), propertyValue.toString());
				} else if (propertyName.contains("MetadataProperties.")) {
					infoV1.setProperty(propertyName.replace("MetadataProperties.",""), propertyValue.toString());
				}
			}
		}
	}
	
	private void handleDeviceUpdatedEvent(Event event) {		
		DeviceInfoV1 infoV1 = extractDeviceInfoV1FromEvent(event);
		DeviceInfoV2 infoV2 = extractDeviceInfoV2FromInfoV1(infoV1);
		if(infoV1 != null && infoV2 != null) {
			CommonDeviceFunctional device = getCommonDeviceFunctionalByTxa100ExternalId(infoV1.getExternalId());
			if (device != null) {
				String type = infoV2.getType();
				// Old KNX addresses are cleared before either branch, because both branches
				// register fresh ones for GENERIC devices.
				removeDeviceKnxGroupAddressesFromList(device);
				if(device.getDeviceType().equals(type)) {
					// Update existing device with the new values/properties
					infoV2.removeProperty("externalId");
					infoV2.removeProperty("externalSourceId");
					device.updateProperties(infoV2.getProperties());
					List<DeviceConfigurationBean> conf = infoV2.getConfiguration();
					// The configuration is replaced even when the new one is null or empty, while
					// addresses are re-registered only for a non-empty GENERIC configuration.
					device.setConfigurationInternal(conf);
					if(conf != null
						&& !conf.isEmpty()
						&& "GENERIC".equals(device.getDeviceFamily())) {
						addDeviceKnxGroupAddressesToList(device.getUID(), device.getItemName(), conf);
					}					
				} else {
					// Device type has been modified from TXA100 side
					// Delete the old device (but cut the link to the external ID in order to not generate an event)
					device.resetExternalId();
					String deviceUid = device.getUID();
					device = null;
					deviceManager.removeDevice(deviceUid);
					createDevice(infoV1, infoV2);
				}
			} else {
				logger.warn("A TXA100 update event has been received, but device does not exist. Event ignored.");
			}							
		}
	}
	
	private void removeDeviceKnxGroupAddressesFromList(CommonDeviceFunctional deviceV2) {
		if(deviceV2 != null && deviceV2.getUID() != null) {
			deviceManager.removeKnxGroupAddressesForDeviceUID(deviceV2.getUID());
		}
	}
	
	// The event is parsed only to recover the TXA100 id. The device's KNX addresses are removed
	// before the device itself, so the address list keeps no entries for a removed device.
	private void handleDeviceRemovedEvent(Event event) {
		DeviceInfoV1 infoV1 = extractDeviceInfoV1FromEvent(event);
		if (infoV1 == null) {
			return;
		}
		CommonDeviceFunctional device = getCommonDeviceFunctionalByTxa100ExternalId(infoV1.getExternalId());
		
		if (device != null) {
			removeDeviceKnxGroupAddressesFromList(device);
			deviceManager.removeDevice(device.getUID());
		} else {
			logger.warn("Received a TXA100 event specifying to delete device with external ID [{}], but this device does not exist.", infoV1.getExternalId());
		}
	}
	
	
	// The log text is built only when debug is enabled, to avoid building it for every event.
	private void displayEvent(Event event) {
		if (logger.isDebugEnabled()) {
			StringBuilder logString = new StringBuilder("New event received from TXA100: ");
			buildLogEvent(event, logString);
			logger.debug(logString.toString());
		}
	}
	
	// Each field is set only when it differs. Objects.equals treats a null name or description in
	// the event as a real value, so it clears an existing one.
	private void setEntityNameAndDescription(FunctionalItemWithExternalId entity, String name, String description) {
		if (entity != null) {
			if (!Objects.equals(name, entity.getItemName())) {
				entity.setItemName(name);
			}

			if (!Objects.equals(description, entity.getItemDescription())) {
				entity.setItemDescription(description);
			}
		}
	}

	// Does nothing for a null group or UID, and leaves membership unchanged when the UID is
	// already present, so repeated events are harmless.
	private void addEntityToGroupIfNotAlreadyThere(HomeItemGroup group, String entityUID) {
		if (group != null && entityUID != null) {
			Set<String> currentGroupContent = getChildrenUIDsNotNull(group);
			if (!currentGroupContent.contains(entityUID)) {
				group.addElement(entityUID);
			} else {
				logger.debug("Txa100Monitor: Event ignored, can't add device to group because it is already contained.");
			} 
		}
	}


	// Mirror of addEntityToGroupIfNotAlreadyThere: removes only a UID the group currently lists.
	private void removeEntityFromGroupIfThere(HomeItemGroup group, String entityUID) {
		if (group != null && entityUID != null) {
			Set<String> currentGroupContent = getChildrenUIDsNotNull(group);
			if (currentGroupContent.contains(entityUID)) {
				group.removeElement(entityUID);
			} else {
				logger.debug("Txa100Monitor: Event ignored, can't remove device from group because it is not there.");
			} 
		}
	}
	
	// Returns an empty set for a null group or null content, so callers can call contains without
	// null checks.
	private Set<String> getChildrenUIDsNotNull(HomeItemGroup group) {
		Set<String> fromGroup = null;
					
		if (group != null) {
			fromGroup = group.getContent();
		}
		return fromGroup==null ? new HashSet<String>() : fromGroup;
	}

	// Each Long overload turns the id into its decimal string, for example 7L to "7", to match how
	// external ids are stored.
	private HomeItemGroup getHomeItemGroupByTxa100ExternalId(Long externalId) {
		return getEntityByTxa100ExternalId(HomeItemGroup.class, Long.toString(externalId));
	}
	
	private HomeItemGroup getHomeItemGroupByTxa100ExternalId(String externalId) {
		return getEntityByTxa100ExternalId(HomeItemGroup.class, externalId);
	}
	
	private CommonDeviceFunctional getCommonDeviceFunctionalByTxa100ExternalId(Long externalId) {
		return getEntityByTxa100ExternalId(CommonDeviceFunctional.class, Long.toString(externalId));
	}
	
	private CommonDeviceFunctional getCommonDeviceFunctionalByTxa100ExternalId(String externalId) {
		return getEntityByTxa100ExternalId(CommonDeviceFunctional.class, externalId);
	}
		
	
	// Finds the single item of the given type whose externalId equals the given id and whose
	// externalSourceId is TXA100. The two conditions are joined with AND into one filter.
	private <T> T getEntityByTxa100ExternalId(Class<T> clazz, String externalId) {
		T result = null;
		logger.debug("getEntityByTxa100ExternalId({})", externalId);
		Set<String> conditions = new HashSet<>();
		conditions.add(LdapFilterUtils.stringEqual("externalId", externalId));
		conditions.add(LdapFilterUtils.stringEqual("externalSourceId", ExternalSourceEnum.TXA100.toString()));

		String filter = LdapFilterUtils.stringWithOperatorAnd(conditions);

		try {
			// The identity function returns the matched item object itself. An
			// InvalidSyntaxException leaves the result null, so callers treat it the same as not
			// found.
			result = FIUtils.runServiceByFilter(filter, clazz, bundleContext, entityInternal -> {
				return entityInternal;
			});
		} catch (InvalidSyntaxException e) {
			logger.warn("Txa100Monitor: Unable to retrieve functional item !", e);
		}
		logger.debug("getEntityByTxa100ExternalId return: {}", result);
		return result;
	}

}
