/*
 * Represents a group of Sonos players as one home device. The device takes its UID from the
 * GroupInfo it is created with, is marked with equipment and music-group properties, and carries a
 * play control item and a playlist control item. Its name comes from the group coordinator, and
 * the group UID is used as a fallback when the coordinator cannot be queried.
 */
package com.zalnoren.mbs.impl.services.sonos.adapter;

import com.zalnoren.mbs.impl.services.sonos.adapter.items.GroupPlayControlImpl;
import com.zalnoren.mbs.impl.services.sonos.adapter.items.GroupPlaylistControlImpl;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.sonos.Group;
import com.zalnoren.mbs.services.sonos.adapter.ProtocolAdapterConstants;
import com.zalnoren.mbs.services.sonos.da.items.GroupInfo;
import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;

public class GroupDeviceImpl extends DeviceSpi {

	private final Group driverGroup;
	private GroupInfo groupInfo;

	/**
	 * Creates a device representing a group of Sonos players, with play and
	 * playlist control items.
	 */
	public GroupDeviceImpl(GroupInfo groupInfo, Group driverGroup,
			HomeDeviceAdminSpi homeDeviceAdminSpi) {
		// The UID is fixed here, so a later setGroupInfo does not change the device's identity.
		super(groupInfo.getGroupUID(), homeDeviceAdminSpi,
				SonosType.GROUP_PLAYER);
		this.driverGroup = driverGroup;
		this.groupInfo = groupInfo;

		props.put("da.equipment",
				ProtocolAdapterConstants.AttributeValue.EQUIPMENT.getName());
		props.put("da.operates",
				ProtocolAdapterConstants.AttributeValue.OPERATES_MUSIC_GROUP
						.getName());
		// Only the playlist item is given a driver object, namely the group's playlist control.
		dcos.add(new GroupPlayControlImpl(homeDeviceAdminSpi, this));
		dcos.add(new GroupPlaylistControlImpl(homeDeviceAdminSpi, this,
				driverGroup.getPlayListControl()));
	}

	public String getName() {
		String name;
		// A coordinator named "Kitchen" yields "Kitchen:Group". If the driver throws, the group
		// UID is used instead.
		try {
			name = driverGroup.getCordinator().getDeviceName() + ":"
					+ "Group";
		} catch (SonosControllerException e) {
			logger.error("Could not get name of device", e);
			name = uid;
		}
		return name;
	}

	public Group getDriverGroupDevice() {
		return driverGroup;
	}

	public GroupInfo getInfo() {
		return groupInfo;
	}

	public void setGroupInfo(GroupInfo groupInfo) {
		// When the new info equals the current one, the existing instance is kept.
		if (!this.groupInfo.equals(groupInfo)) {
			this.groupInfo = groupInfo;
		}
	}

}
