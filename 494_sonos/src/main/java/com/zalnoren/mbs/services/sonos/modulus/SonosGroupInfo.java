/*
 * Holds a group's name, id, coordinator id and member ids, built either from a ready List or,
 * through toMemberList, from a List, a String array, a single String or null. The list is stored
 * by reference, and getZonePlayerUIDInGroup returns a read-only view over it.
 */
package com.zalnoren.mbs.services.sonos.modulus;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Information about a group of devices
 */
public class SonosGroupInfo {
    private final String name;
    private final String cordinatorId;
    private final String id;
    private final List<String> zonePlayerUIDInGroup;

    /**
     * A literal null last argument resolves to this constructor as the more specific overload, so
     * the member list stays null.
     */
    public SonosGroupInfo(String name, String id, String cordinatorId, List<String> zonePlayerUIDInGroup) {
        this.name = name;
        this.id = id;
        this.cordinatorId = cordinatorId;
        this.zonePlayerUIDInGroup = zonePlayerUIDInGroup;
    }

    /**
     * This overload accepts the member list as a List, a String array or a single String id.
     */
    public SonosGroupInfo(String name, String id, String cordinatorId, Object zonePlayerUIDInGroup) {
        this.name = name;
        this.id = id;
        this.cordinatorId = cordinatorId;
        this.zonePlayerUIDInGroup = toMemberList(zonePlayerUIDInGroup);
    }

    /**
     * Null becomes an empty list and a String array becomes a fixed-size view backed by that
     * array. The List cast is unchecked, so its elements are not verified, and any other
     * non-String object fails with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static List<String> toMemberList(Object members) {
        if (members == null) {
            return Collections.emptyList();
        }
        if (members instanceof List) {
            return (List<String>) members;
        }
        if (members instanceof String[]) {
            return Arrays.asList((String[]) members);
        }
        return Collections.singletonList((String) members);
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getCordinatorId() {
        return cordinatorId;
    }

    /**
     * Throws a NullPointerException when the list is null.
     */
    public List<String> getZonePlayerUIDInGroup() {
        return Collections.unmodifiableList(zonePlayerUIDInGroup);
    }

    @Override
    public String toString() {
        return "SonosGroupInfo{" +
                "name=" + name +
                ", id='" + id + '\'' +
                ", cordinatorId='" + cordinatorId + '\'' +
                ", group uri='" + Arrays.toString(zonePlayerUIDInGroup.toArray()) + '\'' +
                '}';
    }
}
