/*
 * Describes one group of Hue devices by its UID, its name and the UIDs of its member devices, as
 * returned by GroupManagement.getGroups. The constructor copies the given member set, so later
 * changes to the caller's set don't reach the group. Equality, hashing and toString all cover the
 * three fields.
 */
package com.zalnoren.mbs.services.philipshue.da.items;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.HashSet;
import java.util.Set;

/**
 * Java representation of Groups.
 */
@Version("1.1.0")
public class GroupInfo {

    private final String groupUID;
    private final String groupName;
    private final Set<String> deviceUIDList;

    /**
     * Constructor of the Java representation of Groups.<br>
     * 
     * @param groupUID
     *            the UID of the group
     * @param groupName
     *            the name of the group
     * @param deviceUIDList
     *            the UIDs of Hue devices
     */
    @Constructor({ "groupUID", "groupName", "deviceUIDList" })
    public GroupInfo(String groupUID, String groupName, Set<String> deviceUIDList) {
        this.groupUID = groupUID;
        this.groupName = groupName;
        // HashSet's copy constructor throws NullPointerException on a null argument, so
        // deviceUIDList is never null after construction, and the null branches for it in hashCode
        // and equals are never taken.
        this.deviceUIDList = new HashSet<String>(deviceUIDList);
    }

    public String getGroupUID() {
        return groupUID;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Returns the internal set itself, not a copy, so adding or removing UIDs through it changes
     * this group's hashCode and equality.
     */
    public Set<String> getDeviceUIDList() {
        return deviceUIDList;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A set's hash is the sum of its element hashes, so member order does not affect the
        // result. The fields are folded in the order deviceUIDList, groupName, groupUID.
        result = prime * result + ((deviceUIDList == null) ? 0 : deviceUIDList.hashCode());
        result = prime * result + ((groupName == null) ? 0 : groupName.hashCode());
        result = prime * result + ((groupUID == null) ? 0 : groupUID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GroupInfo other = (GroupInfo) obj;
        if (deviceUIDList == null) {
            if (other.deviceUIDList != null) {
                return false;
            }
        }
        else if (!deviceUIDList.equals(other.deviceUIDList)) {
            return false;
        }
        if (groupName == null) {
            if (other.groupName != null) {
                return false;
            }
        }
        else if (!groupName.equals(other.groupName)) {
            return false;
        }
        if (groupUID == null) {
            if (other.groupUID != null) {
                return false;
            }
        }
        else if (!groupUID.equals(other.groupUID)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder("[GroupInfo] ");
        strBuilder.append("groupUID").append(" =").append(groupUID);
        strBuilder.append(", ").append("groupName").append(" =").append(groupName);
        // The set prints through its own toString, e.g. "deviceUIDList= [a, b]", with element
        // order following the HashSet.
        strBuilder.append(", ").append("deviceUIDList").append("= ").append(deviceUIDList);
        return strBuilder.toString();
    }
}
