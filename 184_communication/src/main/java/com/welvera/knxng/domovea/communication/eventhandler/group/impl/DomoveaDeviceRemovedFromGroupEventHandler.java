/*
 * Handles devices removed from a group: the device leaves the group as a channel or a product,
 * then DeviceMover gives it a new location only if it was located in that group.
 */
package com.welvera.knxng.domovea.communication.eventhandler.group.impl;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.device.group.DeviceGroupManager;
import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.knxng.domovea.communication.exception.DomoveaCommunicationException;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;

import java.util.Arrays;
import java.util.Collection;

public class DomoveaDeviceRemovedFromGroupEventHandler extends
		AbstractDomoveaGroupEventHandler implements TopicsEventHandler {

	private DeviceMover deviceMover;

	public DomoveaDeviceRemovedFromGroupEventHandler(
			DeviceIdentifierMapper deviceIdentifierMapper,
			DeviceGroupManager deviceGroupManager, DeviceMover deviceMover) {
		super(deviceIdentifierMapper, deviceGroupManager);
		this.deviceMover = deviceMover;
	}

	@Override
	protected void updateGroupWithDevice(Long groupId, Long txa100Id)
			throws DomoveaCommunicationException {
		try {
			// The move picks the first other group still holding the device, or the topology root
			// when none is left; a channel located in group 7 and also in group 9 is moved to 9
			// when it leaves 7.
			if(deviceIdentifierMapper.isChannel(txa100Id)) {
				deviceGroupManager.removeChannelFromGroup(txa100Id, groupId);
				deviceMover.moveChannelToOtherLocation(txa100Id, groupId);
			} else {
				deviceGroupManager.removeProductFromGroup(txa100Id, groupId);
				deviceMover.moveProductToOtherLocation(txa100Id, groupId);
			}
		} catch (DeviceGroupException e) {
			throw new DomoveaCommunicationException(e);
		}
	}

	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/domovea/group/device/REMOVED");
	}

}
