package com.zalnoren.mbs.services.philipshue.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Set;

/**
 * Functional item for Hue device groups; the operation constants must match the method names
 * below.
 */
@Item
@Name("GroupManagement")
@Description(value = "Group Management")
@Version("1.0.0")
public interface GroupManagement extends FunctionalItem {

    String OPERATION_CREATE_GROUP = "createGroup";
    String OPERATION_DELETE_GROUP = "deleteGroup";
    String OPERATION_ADD_TO_GROUP = "addToGroup";
    String OPERATION_REMOVE_FROM_GROUP = "removeFromGroup";

    /**
     * No access is given here, unlike the other items' properties, which state theirs explicitly.
     */
    @Property
    @Description(value = "Existing Groups of Hue Devices")
    String PROPERTY_GROUPS = "groups";

    /**
     * Gets the Groups of Hue Devices
     * 
     * @return Existing Groups of Hue Devices
     */
    @Getter(PROPERTY_GROUPS)
    public Set<GroupInfo> getGroups();

    /**
     * Creates group of Hue Devices.
     * 
     * @param groupName
     *            the name of the group
     * @param deviceUIDs
     *            the Hue devices UIDs which form the group
     */
    @Description(value = "Creates a Group of Hue Devices.")
    @Operation
    public void createGroup(@Description(value = "Group name") String groupName,
            @Description(value = "Hue device UIDs") String... deviceUIDs) throws IOException;

    /**
     * Deletes existing Group of Hue Devices.<br>
     * 
     * @param groupUID
     *            the UID of the group
     */
    @Description(value = "Deletes an existing Group of Hue Devices.")
    @Operation
    public void deleteGroup(@Description(value = "Group UID") String groupUID) throws IOException;

    /**
     * Add more Hue devices to existing Group of Hue Devices.<br>
     * 
     * @param groupUID
     *            the UID of the group
     * @param deviceUIDs
     *            the Hue devices UIDs
     */
    @Description(value = "Add more Hue devices to an existing Group of Hue Devices")
    @Operation
    public void addToGroup(@Description(value = "Group UID") String groupUID,
            @Description(value = "Hue device UIDs") String... deviceUIDs) throws IOException;

    /**
     * Remove Hue devices from existing Group of Hue Devices.<br>
     * 
     * @param groupUID
     *            the UID of the group
     * @param deviceUIDs
     *            the Hue devices UIDs
     */
    @Description(value = "Remove Hue devices from an existing Group of Hue Devices.")
    @Operation
    public void removeFromGroup(@Description(value = "Group UID") String groupUID,
            @Description(value = "Hue device UIDs") String... deviceUIDs) throws IOException;

}
