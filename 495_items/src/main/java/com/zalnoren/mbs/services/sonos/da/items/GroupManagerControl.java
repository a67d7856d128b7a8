/*
 * Declares the group-management item: a "groups" property holding the current GroupInfo set, plus
 * operations to create, delete, grow and shrink groups. Groups are addressed by group UIDs of the
 * form GroupInfo.toGroupUID builds, the coordinator device UID followed by ":Group". The string
 * constants hold the property name and the operation method names.
 */
package com.zalnoren.mbs.services.sonos.da.items;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Set;

@Item
@Name("GroupManagerControl")
@Description("Group Control")
@Version("1.0.0")
public interface GroupManagerControl {

	/**
	 * The value "groups" matches the getter name getGroups.
	 */
	@Property
	@Description("Existing Groups of Sonos Devices")
	static final String PROPERTY_GROUPS = "groups";
	
	/**
	 * Each OPERATION_ constant equals the name of the method it labels, so a method and its
	 * constant must be renamed together to stay matched.
	 */
	static final String OPERATION_CREATE_GROUP = "createGroup";
	
	static final String OPERATION_DELETE_GROUP = "deleteGroup";
	
	static final String OPERATION_ADD_TO_GROUP = "addToGroup";
	
	static final String OPERATION_REMOVE_FROM_GROUP = "removeFromGroup";
	
	
	// The groups existing at certain point of time
	Set<GroupInfo> getGroups();
	
	/**
	 * Creates a new Sonos Group.
	 * @param coordinatorDeviceUID some existing Sonos Device UID 
	 * @param deviceUIDs existing Sonos Device UIDs that should be part of the Sonos Group.
	 * @throws IOException 
	 */
	@Operation
	@Description("Creates a Group of Sonos Devices.")
	void createGroup(
			@Description("coordinatorDeviceUID of this new Sonos Group. Some existing Sonos Device UID "
					+ "e.g. da:device:Sonos:RINCON_0000000000AA01400")
			String coordinatorDeviceUID, 
			@Description("Array of existing Sonos Device UIDs that should be part of this Sonos Group.")
			String ... deviceUIDs) throws IOException;
	
	/**
	 * Takes a group UID, not a coordinator UID; GroupInfo.toCoordinatorUID recovers the
	 * coordinator from it. Unlike the other operations it declares no IOException.
	 */
	@Operation
	@Description("Deletes an existing Group of Sonos Devices.")
	void deleteGroup(
			@Description("GroupUID to be deleted. e.g. 'da:device:Sonos:RINCON_0000000000AA01400:Group'")
			String groupUID);

	/**
	 * The group UID should be one currently listed by the groups property, as its parameter
	 * description states.
	 */
	@Operation
	@Description("Add more Sonos devices to an existing Group of Sonos Devices") 
	void addToGroup(
			@Description("Existing GroupUID from 'groups' property. "
					+ "e.g. 'da:device:Sonos:RINCON_0000000000AA01400:Group'") 
			String groupUIDM,
			@Description("Array of Sonos Device UIDs that should be added")
			String ... deviceUIDs) throws IOException;
	
	/**
	 * Same parameter shape as addToGroup: the group UID first, then the device UIDs to take out of
	 * that group.
	 */
	@Operation
	@Description("Remove Sonos devices from an existing Group of Sonos Devices.")
	void removeFromGroup(
			@Description("Existing GroupUID from 'groups' property. "
					+ "e.g. 'da:device:Sonos:RINCON_0000000000AA01400:Group'") 
			String groupUIDM,
			@Description("Array of Sonos Device UIDs that should be added")
			String ... deviceUIDs) throws IOException;
}
