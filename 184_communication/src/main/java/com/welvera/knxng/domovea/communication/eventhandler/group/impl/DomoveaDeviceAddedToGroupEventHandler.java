/*
 * Handles devices added to a group: the device is first registered in the group as a channel or a
 * product, then DeviceMover relocates it if its current location is not one of its groups.
 */
package com.welvera.knxng.domovea.communication.eventhandler.group.impl;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.device.group.DeviceGroupManager;
import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.knxng.domovea.communication.exception.DomoveaCommunicationException;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;

import java.util.Arrays;
import java.util.Collection;

public class DomoveaDeviceAddedToGroupEventHandler extends
		AbstractDomoveaGroupEventHandler implements TopicsEventHandler {

	private DeviceMover deviceMover;

	public DomoveaDeviceAddedToGroupEventHandler(
			DeviceIdentifierMapper deviceIdentifierMapper,
			DeviceGroupManager deviceGroupManager, DeviceMover deviceMover) {
		super(deviceIdentifierMapper, deviceGroupManager);
		this.deviceMover = deviceMover;
	}

	@Override
	protected void updateGroupWithDevice(Long groupId, Long txa100Id)
			throws DomoveaCommunicationException {
		try {
			// Adding to the group before moving matters because the mover checks the current
			// location against the groups holding the device; a channel located in 5 and added to
			// group 7 only is moved to 7.
			if(deviceIdentifierMapper.isChannel(txa100Id)) {
				deviceGroupManager.addChannelToGroup(txa100Id, groupId);
				deviceMover.moveChannelToAGroupLocation(txa100Id);
			} else {
				deviceGroupManager.addProductToGroup(txa100Id, groupId);
				deviceMover.moveProductToAGroupLocation(txa100Id);
			}
		} catch (DeviceGroupException e) {
			throw new DomoveaCommunicationException(e);
		}
	}

	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/domovea/group/device/ADDED");
	}

}
