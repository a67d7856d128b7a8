package com.zalnoren.mbs.impl.services.sonos.adapter.items;

import com.zalnoren.mbs.impl.services.sonos.adapter.AdapterImpl;
import com.zalnoren.mbs.impl.services.sonos.adapter.DCOSpi;
import com.zalnoren.mbs.impl.services.sonos.adapter.DeviceSpi;
import com.zalnoren.mbs.impl.services.sonos.adapter.GroupDeviceImpl;
import com.zalnoren.mbs.impl.services.sonos.adapter.GroupManagerDeviceImpl;
import com.zalnoren.mbs.impl.services.sonos.adapter.SonosControl;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.sonos.Group;
import com.zalnoren.mbs.services.sonos.SonosDevice;
import com.zalnoren.mbs.services.sonos.SonosEventGroupListener;
import com.zalnoren.mbs.services.sonos.SonosManager;
import com.zalnoren.mbs.services.sonos.da.items.GroupInfo;
import com.zalnoren.mbs.services.sonos.da.items.GroupManagerControl;
import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;
import com.zalnoren.mbs.services.sonos.modulus.SonosServices;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is responsible to expose DA property and operation from the Sonos system to the external world.
 * This functionality is GroupManager related.
 */
public class GroupManagerControlImpl extends DCOSpi implements GroupManagerControl, SonosEventGroupListener {
    /**
     * Only index 0 is read back in this class: propertyChanged and changeGroupList both key on
     * "groups" through PROPERTY_NAMES[0], so that entry must stay first.
     */
    private static final String[] PROPERTY_NAMES = new String[]{"groups"};
    private static final String[] OPERATION_NAMES = new String[]{"createGroup", "deleteGroup",
            "addToGroup", "removeFromGroup"};
    /**
     * Shared by every instance and handed to the superclass as is; nothing in this class fills it.
     */
    private static final Map<String, Object> ATTRIBUTES = new HashMap<String, Object>();
    private final SonosManager driverManager;
    private final AdapterImpl sonosAdapter;
    /**
     * Holds a copy of the last published group set, so a later comparison against a freshly built
     * set can tell whether the group list really changed.
     */
    private Set<GroupInfo> groupList = new HashSet<GroupInfo>();
    /**
     * Keyed by driver group UID, not the display form. Callers that receive display UIDs convert
     * them with Util.fromDisplayUID before the lookup.
     */
    private Map<String, GroupDeviceImpl> idToGroupSpi;
    /**
     * Serialises group add, update and remove events with the create, delete, add and remove
     * operations, so the map and the published list change together.
     */
    private Object lock = new Object();
    private Logger logger = LoggerFactory.getLogger(GroupManagerControl.class);
    private static final String MODULE_NAME = "[" + GroupManagerControl.class.getName() + "]";

    /**
     * Default constructor.
     *
     * @param adapter            the Sonos adapter
     * @param homeDeviceAdminSpi the HDM object
     * @param device             the DCO parent
     */
    public GroupManagerControlImpl(AdapterImpl adapter, HomeDeviceAdminSpi homeDeviceAdminSpi,
                                   GroupManagerDeviceImpl device) {

        super(homeDeviceAdminSpi, device, SonosControl.GROUP_MANAGER_CONTROL, PROPERTY_NAMES, OPERATION_NAMES, ATTRIBUTES);
        this.idToGroupSpi = new HashMap<String, GroupDeviceImpl>();
        this.sonosAdapter = adapter;
        this.driverManager = device.getDriverManager();
    }

    /**
     * Register the listener and add the groups already known to the driver.
     */
    public void init() {
        // The listener is registered before the existing groups are read, so a group that appears
        // between the two steps is still reported through an event.
        this.driverManager.addGroupListener(this);

        Set<Group> driverSonosGroups = this.driverManager.getAllGroups();
        for (Group driverGroup : driverSonosGroups) {
            this.addSonosGroup(driverGroup);
        }
    }

    /**
     * Function needed to remove the registered listeners.
     */
    public void dispose() {
        this.driverManager.removeGroupListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChanged(String name, Object value) {
        // The polling system reports the "groups" property here, and the answer is to rebuild the
        // list from the known group devices.
        if (GroupManagerControlImpl.PROPERTY_NAMES[0].equals(name)) {
            this.changeGroupList();
        }
    }

    /**
     * Rebuilds the group list from the current group devices and posts a change event only when
     * the result differs from the stored set. An empty map yields an empty set.
     */
    private void changeGroupList() {

        Collection<GroupDeviceImpl> groupDevices = this.idToGroupSpi.values();
        Set<GroupInfo> newGroupList = new HashSet<GroupInfo>();

        for (GroupDeviceImpl groupDeviceSpi : groupDevices) {

            newGroupList.add(Util.toGroupInfoDisplay(groupDeviceSpi.getInfo()));
        }

        if (!newGroupList.equals(this.groupList)) {
            // A copy is stored so the set passed out in the event is a different object from the
            // one used in later comparisons.
            this.groupList = new HashSet<GroupInfo>(newGroupList);
            this.deviceClassObjectPropertyChanged(GroupManagerControlImpl.PROPERTY_NAMES[0], newGroupList);
        }
    }

    /**
     * Return the groups.
     *
     * @return the current groups.
     */
    public Set<GroupInfo> getGroups() {
        return this.groupList;
    }

    /**
     * The method will create a new Sonos group with the given coordinator and devices.
     *
     * @param coordinatorSonosDeviceUID UID of the device that will be the new coordinator.
     * @param sonosDeviceUID            the UID of the devices that need to be added to the new group.
     * @throws IOException     if there is a problem communicating with Sonos.
     */
    public void createGroup(String coordinatorSonosDeviceUID, String... sonosDeviceUID) throws IOException {
        // The driver call runs under the lock so it cannot overlap an add, update or remove that
        // is still being handled for the same groups.
        synchronized (this.lock) {
            try {
                // Device UIDs arrive in display form and are converted one by one into driver
                // UIDs; an empty varargs list yields an empty array.
                String[] sonosDriverDeviceUID = new String[sonosDeviceUID.length];
                for (int i = 0; i < sonosDeviceUID.length; i++) {
                    sonosDriverDeviceUID[i] = Util.fromDisplayUID(sonosDeviceUID[i]);
                }
                this.logger.debug(MODULE_NAME + "[createGroup] Creating group uid="
                        + Util.fromDisplayUID(coordinatorSonosDeviceUID) + " devices= "
                        + Arrays.asList(sonosDriverDeviceUID));
                this.driverManager.createGroup(Util.fromDisplayUID(coordinatorSonosDeviceUID), sonosDriverDeviceUID);
            } catch (SonosControllerException e) {
                // Driver failures are rethrown as IOException with the coordinator UID as it was
                // received, in display form.
                throw new IOException(MODULE_NAME + "[createGroup] Could not create Group with coordinator= "
                        + coordinatorSonosDeviceUID, e);
            }
        }
    }

    /**
     * The method asks the driver to remove the group whose coordinator is derived from the given group UID.
     *
     * @param groupUID the UID of the group to remove.
     */
    public void deleteGroup(String groupUID) {
        synchronized (this.lock) {
            this.logger.debug(MODULE_NAME + "[deleteGroup] Trying to remove group with UID= " + groupUID);
            // The display UID is first converted to a driver group UID, and the coordinator UID is
            // then derived from that; the driver deletes groups by coordinator.
            String coordinatorUID = GroupInfo.toCoordinatorUID(Util.fromDisplayUID(groupUID));
            this.logger.debug(MODULE_NAME + "[deleteGroup] Sending remove group to driver UID= " + coordinatorUID);

            this.driverManager.deleteGroup(coordinatorUID);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void notifySonosPEventGroup(String groupId, SonosServices serviceId, Map<String, Object> data) {
        this.logger.debug(MODULE_NAME + "[notifySonosPEventGroup] groupId=" + groupId);
        this.logger.debug(MODULE_NAME + "[notifySonosPEventGroup] serviceId=" + serviceId);
        this.logger.debug(MODULE_NAME + "[notifySonosPEventGroup] map=" + data);
        // Group lifecycle events keep the group device map up to date. Every other service event
        // is sent on to the adapter for the matching group device.
        switch (serviceId) {
            case GROUP_ADDED_SERVICE:
                this.addSonosGroup((Group) data.get("Group"));
                break;
            case GROUP_REMOVED_SERVICE:
                this.removeSonosGroup((Group) data.get("Group"));
                break;
            case GROUP_UPDATE_SERVICE:
                this.updateSonosGroup((Group) data.get("Group"));
                break;
            default:
                // The event carries a raw group id, and it must be turned into the group UID used
                // as the map key. If no group matches, a null device is passed to the adapter.
                String groupUID = GroupInfo.toGroupUID(groupId);
                DeviceSpi groupDeviceSpi;
                // This lookup locks the map object itself, not this.lock, so it does not wait for
                // a group update that is in progress.
                synchronized (this.idToGroupSpi) {
                    groupDeviceSpi = this.idToGroupSpi.get(groupUID);
                }
                this.sonosAdapter.handleSonosEvent(groupDeviceSpi, serviceId, data);
        }
    }

    /**
     * The method is responsible to update an existing Group SPI device.
     * It handles these changes in the group:
     * 1. new members are added to the group
     * 2. members are removed from the group
     *
     * @param group the Sonos driver representation of the group to update.
     */
    private void updateSonosGroup(Group group) {
        synchronized (this.lock) {
            GroupInfo newGroupInfo = Util.toGroupInfo(group);
            String groupUID = newGroupInfo.getGroupUID();
            // The group must already be in the map; an update for an unknown group UID fails on
            // the getInfo call on the next line.
            GroupDeviceImpl groupDevice = this.idToGroupSpi.get(groupUID);
            // get the existing group info.
            GroupInfo oldGroupInfo = groupDevice.getInfo();
            // An equal info means nothing has changed, so no device is added, no device is
            // ungrouped and no event is posted.
            if (!newGroupInfo.equals(oldGroupInfo)) {
                // in the case which there is a new device added to the group.

                Set<String> newDeviceMemberList = new HashSet<String>(newGroupInfo.getDeviceUIDList());
                Set<String> oldDeviceMemberList = new HashSet<String>(oldGroupInfo.getDeviceUIDList());
                // What is left is the set of members that are new to the group. For example, old
                // {A,B} and new {B,C} leave {C}.
                newDeviceMemberList.removeAll(oldDeviceMemberList);

                // add for all newDeviceMemberList new Grouped Sonos Device
                Set<SonosDevice> groupDeviceMemberList = group.getDevices();

                // Each new UID is matched to its driver SonosDevice so the adapter can register it
                // under the display UID of this group.
                for (String newGroupMemberUID : newDeviceMemberList) {
                    for (SonosDevice groupMember : groupDeviceMemberList) {
                        if (groupMember.getDeviceId().equals(newGroupMemberUID)) {
                            this.sonosAdapter.addSonosDevice(groupMember, Util.toDisplayUID(groupUID));
                            break;
                        }
                    }
                }

                // Ungroup the devices that are no longer part of the new group.
                newDeviceMemberList = new HashSet<String>(newGroupInfo.getDeviceUIDList());
                oldDeviceMemberList = new HashSet<String>(oldGroupInfo.getDeviceUIDList());
                // What is left is the set of members that have gone. For example, old {A,B} and
                // new {B,C} leave {A}.
                oldDeviceMemberList.removeAll(newDeviceMemberList);
                for (String oldDeviceMember : oldDeviceMemberList) {
                    this.sonosAdapter.ungroupDevice(oldDeviceMember);
                }
                // The new info is stored before changeGroupList runs, because that method reads
                // the info of every group device.
                groupDevice.setGroupInfo(newGroupInfo);
                this.changeGroupList();
            }
        }
    }

    /**
     * Registers the group device with the home device admin before its member devices are added,
     * then publishes the new group list.
     */
    private void addSonosGroup(Group sonosGroup) {
        synchronized (this.lock) {
            GroupDeviceImpl groupDevice = new GroupDeviceImpl(Util.toGroupInfo(sonosGroup), sonosGroup, this.homeDeviceAdminSpi);
            String groupUID = groupDevice.getInfo().getGroupUID();
            // A group UID that is already present is overwritten, and the old device is never
            // reported as removed.
            this.idToGroupSpi.put(groupUID, groupDevice);
            groupDevice.notifyHDMAdminSpiDeviceAdded();

            Set<SonosDevice> groupDevices = sonosGroup.getDevices();
            for (SonosDevice sonosDevice : groupDevices) {
                this.sonosAdapter.addSonosDevice(sonosDevice, Util.toDisplayUID(groupUID));
            }
            this.changeGroupList();
        }
    }

    private void removeSonosGroup(Group sonosGroup) {
        synchronized (this.lock) {

            GroupInfo groupInfo = Util.toGroupInfo(sonosGroup);
            // The map entry is removed first. A group that is not known leaves the state unchanged
            // and posts no event.
            GroupDeviceImpl removedGroup = this.idToGroupSpi.remove(groupInfo.getGroupUID());

            if (removedGroup != null) {

                // Members are taken from the stored info, not from the event, so the devices that
                // get ungrouped are the ones registered earlier.
                Set<String> deviceUIDList = removedGroup.getInfo().getDeviceUIDList();
                for (String deviceUID : deviceUIDList) {
                    this.sonosAdapter.ungroupDevice(deviceUID);
                }

                // The group device is reported as removed only after its members have been
                // ungrouped.
                removedGroup.notifyHDMAdminSpiDeviceRemoved();
                this.changeGroupList();
            }
        }
    }

    /**
     * The method will remove the list of devices from the group specified.
     * <p>
     * If a group that does not exist is specified an IOException is thrown.
     *
     * @param groupUID      the group from which the devices will be removed.
     * @param sonosDeviceUID the array holding the UIDs of the devices that need to be removed.
     * @throws IOException if the group does not exist.
     */
    public void removeFromGroup(String groupUID, String... sonosDeviceUID) throws IOException {
        synchronized (this.lock) {
            String driverGroupUID = Util.fromDisplayUID(groupUID);

            GroupDeviceImpl groupDevice = this.idToGroupSpi.get(driverGroupUID);
            if (groupDevice == null) {
                throw new IOException("There is no Sonos Group with uid=" + groupUID);
            }

            String[] driverDeviceUIDList = new String[sonosDeviceUID.length];
            for (int i = 0; i < sonosDeviceUID.length; i++) {
                driverDeviceUIDList[i] = Util.fromDisplayUID(sonosDeviceUID[i]);
            }

            // Only the driver is asked here; the local info changes later, through a
            // GROUP_UPDATE_SERVICE event.
            groupDevice.getDriverGroupDevice().removeDevices(driverDeviceUIDList);

        }
    }

    /**
     * The method will add the list of devices to the group specified.
     * <p>
     * If a group that does not exist is specified an IOException is thrown.
     *
     * @param groupUID      the group id to which the devices will be added.
     * @param sonosDeviceUID the array holding the IDs of the devices that need to be added.
     * @throws IOException if the group does not exist.
     */
    public void addToGroup(String groupUID, String... sonosDeviceUID) throws IOException {
        synchronized (this.lock) {
            String driverGroupUID = Util.fromDisplayUID(groupUID);

            GroupDeviceImpl groupDevice = this.idToGroupSpi.get(driverGroupUID);
            if (groupDevice == null) {
                throw new IOException("There is no Sonos Group with uid=" + groupUID);
            }

            String[] driverDeviceUIDList = new String[sonosDeviceUID.length];
            for (int i = 0; i < sonosDeviceUID.length; i++) {
                driverDeviceUIDList[i] = Util.fromDisplayUID(sonosDeviceUID[i]);
            }

            // Only the driver is asked here; the local info changes later, through a
            // GROUP_UPDATE_SERVICE event.
            groupDevice.getDriverGroupDevice().addDevices(driverDeviceUIDList);
        }
    }
}
