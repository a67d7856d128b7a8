/*
 * Adds or removes one device's share of a device group's group addresses on the bus, inside a link
 * session. For each addressed group, addGroupAddress reuses the stored address, or generates a
 * supervision address and writes it back to the group. It then asks the link request manager to
 * attach that address to every datapoint of the group owned by the given device.
 * removeGroupAddress mirrors this for groups that already hold an address, swapping in the
 * address's first translation for RF channels. Both public methods open a session before looping
 * and flush it in finally, so queued requests are flushed even when addressing fails; only the add
 * path returns the flush result.
 */
package com.welvera.knxng.device.group.addressing.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.MediaType;
import com.welvera.knxng.device.group.addressing.DeviceGroupAddresser;
import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.knxng.device.group.model.AddressedDeviceGroup;
import com.welvera.knxng.device.group.model.DeviceGroup;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.welvera.txa100.link.session.LinkSessionManager;

import java.util.Arrays;
import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(DeviceGroupAddresser.class)
public class DeviceGroupAddresserImpl implements DeviceGroupAddresser {

	@Reference
	private ChannelDAO channelDAO;
	@Reference
	private LinkSessionManager linkSessionManager;
	@Reference
	private GroupAddressRepository groupAddressRepository;

	@Override
	public boolean addGroupAddress(DeviceGroup newDeviceGroup, Long addedDeviceId) throws DeviceGroupException {
		// Stays false when the group is null, because no session is then opened or flushed.
		boolean isGroupAddressAdded = false;
		if (newDeviceGroup != null) {
			try {
				linkSessionManager.open("add device to group");
				for(AddressedDeviceGroup addressedDeviceGroup : newDeviceGroup.getAddressedDeviceGroups()){
					// A missing stored address becomes null here, so that a new one is generated
					// just below instead of wrapping a null.
					GroupAddress groupAddress = addressedDeviceGroup.getGroupAddress() == null ? null : new GroupAddress(addressedDeviceGroup.getGroupAddress()); 
					if (groupAddress == null){
						groupAddress = groupAddressRepository.generateGroupSupervisionGroupAddress();
						// The generated address is kept on the group; DeviceGroupManagerImpl saves
						// the group after this call, so later adds and removals reuse the same
						// address.
						addressedDeviceGroup.setGroupAddress(groupAddress.getAddress());
					}
					//add the group address on bus for the device
					addGroupAddressOnBus(addressedDeviceGroup, groupAddress, Arrays.asList(addedDeviceId));
				}
			} catch (AddressingException e) {
				// The finally block still flushes what was queued before the failure, but its
				// result is lost because the exception propagates.
				throw new DeviceGroupException(e);
			} finally {
				// The flush result is the method's result; DeviceGroupManagerImpl treats false as
				// a device that is not commanded yet.
				isGroupAddressAdded = linkSessionManager.flush();
			}
		}
		return isGroupAddressAdded;
	}

	private void addGroupAddressOnBus(AddressedDeviceGroup addressedGroup, GroupAddress groupAddress, Collection<Long> deviceIds)
			throws AddressingException {
		// The group lists datapoints of all its devices, so the device-id filter below keeps other
		// devices' datapoints untouched.
		for (String datapointId : addressedGroup.getDatapointIds()) {
			Long deviceId = addressedGroup.getDeviceId(datapointId);
			if (deviceIds.contains(deviceId)) {
				// Device ids are used directly as channel ids; a device with no channel is skipped
				// without error.
				Channel channel = channelDAO.getChannel(deviceId);
				if (channel != null) {
					// Datapoint ids are stored as strings and parsed here, so a non-numeric id
					// throws NumberFormatException.
					DataPoint dataPoint = channel.getDataPoint(Long.valueOf(datapointId));
					linkSessionManager.getLinkRequestManager().addAddressToDatapointWithTranslation(channel, dataPoint,
							groupAddress, "addGroupAddress");
				}
			}
		}
	}

	@Override
	public void removeGroupAddress(DeviceGroup currentDeviceGroup, Long removedDeviceId) throws DeviceGroupException {
		if (currentDeviceGroup != null) {
			try {
				linkSessionManager.open("remove device from group");
				for(AddressedDeviceGroup addressedDeviceGroup : currentDeviceGroup.getAddressedDeviceGroups()){
					// A group with no address has nothing on the bus for this device, so it is
					// skipped rather than wrapped as null.
					if (addressedDeviceGroup.getGroupAddress() != null){
						GroupAddress groupAddress = new GroupAddress(addressedDeviceGroup.getGroupAddress());
						removeGroupAddressOnBus(addressedDeviceGroup, groupAddress, Arrays.asList(removedDeviceId));
					}
				}
			} catch (AddressingException e) {
				throw new DeviceGroupException(e);
			} finally {
				// Unlike the add path, the flush result is not reported to the caller.
				linkSessionManager.flush();
			}
		}
	}

	private void removeGroupAddressOnBus(AddressedDeviceGroup addressedGroup, GroupAddress groupAddress, Collection<Long> deviceIds) throws AddressingException {
		for (String datapointId : addressedGroup.getDatapointIds()) {
			Long deviceId = addressedGroup.getDeviceId(datapointId);
			if (deviceIds.contains(deviceId)) {
				Channel channel = channelDAO.getChannel(deviceId);
				if (channel != null) {
					DataPoint dataPoint = channel.getDataPoint(Long.valueOf(datapointId));
					//in case of RF, the group address has a translation: the translation is removed for the product
					//and it is the translated address that is removed from the datapoint
					GroupAddress groupAddressToRemove = groupAddress;
					if (MediaType.RF.equals(channel.getMediaType()) ){
						// The translation must be looked up from the original address before
						// removeTranslation runs, since that call deletes it for this product.
						groupAddressToRemove = linkSessionManager.getLinkRequestManager().getFirstTranslation(groupAddress);
						linkSessionManager.getLinkRequestManager().removeTranslation(groupAddressToRemove, channel.getProductId());
					}
					linkSessionManager.getLinkRequestManager().removeAddressFromDatapoint(groupAddressToRemove, channel, dataPoint);
				}
			}
		}
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	/**
	 * Clears the field only if the departing service is the one held, so a replacement bound
	 * before the old one is unbound stays in place; the other unbind methods follow the same rule.
	 */
	protected void unbindChannelDAO(ChannelDAO dao) {
		if (channelDAO == dao) {
			channelDAO = null;
		}
	}

	protected void bindLinkSessionManager(LinkSessionManager linkSessionManager) {
		this.linkSessionManager = linkSessionManager;
	}

	protected void unbindLinkSessionManager(LinkSessionManager manager) {
		if (linkSessionManager == manager) {
			linkSessionManager = null;
		}
	}

	protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		this.groupAddressRepository = groupAddressRepository;
	}

	protected void unbindGroupAddressRepository(GroupAddressRepository repository) {
		if (groupAddressRepository == repository) {
			groupAddressRepository = null;
		}
	}

}
