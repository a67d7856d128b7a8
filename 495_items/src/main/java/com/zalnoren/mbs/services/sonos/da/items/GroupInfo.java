/*
 * Describes a group of Sonos devices by its coordinator's UID and the set of member device UIDs,
 * and derives a group UID by appending a fixed suffix to the coordinator UID. The constructor
 * computes the group UID, copies the member set and adds the coordinator, so the coordinator is
 * always a member of its own group. The static helpers convert between group and coordinator UIDs,
 * and equals, hashCode and toString use the same three fields.
 */
package com.zalnoren.mbs.services.sonos.da.items;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds information for a group of Sonos Devices.
 */
@Version("1.0.0")
public class GroupInfo {

	/**
	 * Appended by toGroupUID and stripped by toCoordinatorUID; changing it changes every group UID
	 * built from here.
	 */
	public static final String UID_SUFIX = ":Group";
	
	private final String groupUID;
	
	// The coordinator of the group's UID
	private final String coordinatorDeviceUID;
	
	// The UIDs of the Sonos Devices that are currently part of the group
	private final Set<String> deviceUIDList;
	
	/**
	 * The names listed match the constructor's parameters in order.
	 */
	@Constructor({"coordinatorDeviceUID", "deviceUIDList"})
	public GroupInfo(String coordinatorDeviceUID, Set<String> deviceUIDList) {
		groupUID = toGroupUID(coordinatorDeviceUID);
		this.coordinatorDeviceUID = coordinatorDeviceUID;
		// The set is copied into a new HashSet, so later changes to the caller's set don't reach
		// this group; a null set makes the HashSet constructor throw NullPointerException. The
		// coordinator is added after copying, so a set that already holds it gains no duplicate.
		this.deviceUIDList = new HashSet<String>(deviceUIDList);
		this.deviceUIDList.add(coordinatorDeviceUID);
	}
	
	public String getGroupUID() {
		return groupUID;
	}
	
	public String getCoordinatorDeviceUID() {
		return coordinatorDeviceUID;
	}
	
	public Set<String> getDeviceUIDList() {
		return deviceUIDList;
	}
	
	
	public static String toGroupUID(String coordinatorDeviceUID) {
		return coordinatorDeviceUID + UID_SUFIX;
	}
	
	/**
	 * Inverse of toGroupUID: "X:Group" gives "X", and a UID without the suffix is returned
	 * unchanged, so passing a coordinator UID gives the same string back.
	 */
	public static String toCoordinatorUID(String groupUID) {
		String coordinatorUID = groupUID;
		if (groupUID.endsWith(UID_SUFIX)) {
			coordinatorUID = groupUID.substring(0, coordinatorUID.length() - UID_SUFIX.length());
		}
		return coordinatorUID; 
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Compares exact classes, so a subclass instance is never equal to a GroupInfo.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		GroupInfo groupInfo = (GroupInfo)o;
		return groupUID.equals(groupInfo.groupUID)
				&& coordinatorDeviceUID.equals(groupInfo.coordinatorDeviceUID)
				&& deviceUIDList.equals(groupInfo.deviceUIDList);
	}
	
	@Override
	public int hashCode() {
		int result = 11;
		result = 17 * result + groupUID.hashCode();
		result = 17 * result + coordinatorDeviceUID.hashCode();
		result = 17 * result + deviceUIDList.hashCode();
		return result;
	}
	
    public String toString() {
        StringBuilder strBuilder = new StringBuilder("[GroupInfo] ");
        strBuilder.append("groupUID").append(" =").append(groupUID);
        strBuilder.append(", ").append("coordinatorSonosDeviceUID").append(" =").append(coordinatorDeviceUID);
        strBuilder.append(", ").append("sonosDeviceUIDList").append("= ").append(deviceUIDList);
        return strBuilder.toString();
    }
}
