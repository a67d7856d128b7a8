package com.welvera.knxng.domovea.communication.eventhandler.group.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.knxng.device.group.DeviceGroupManager;
import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.knxng.device.group.model.DeviceGroup;
import com.welvera.knxng.device.group.persistence.DeviceGroupDAO;
import com.welvera.knxng.domovea.communication.exception.DomoveaCommunicationException;
import com.welvera.knxng.domovea.mapping.DeviceMapper;
import com.welvera.txa100.easy.channel.ChannelManager;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.product.ProductManagerExposed;
import com.hg.osgi.fwk.services.topology.TopologyConstants;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a device's location consistent with the groups it belongs to. When its location group goes
 * away, the device moves to another of its groups, or to the topology root if it has none.
 */
public class DeviceMover {

	private ChannelDAO channelDAO;
	private DeviceMapper deviceMapper;
	private ProductDAO productDAO;
	private DeviceGroupManager deviceGroupManager;
	private ChannelManager channelManager;
	private DeviceGroupDAO deviceGroupDAO;
	private ProductManagerExposed productManager;

	public DeviceMover(ChannelDAO channelDAO, DeviceMapper deviceMapper,
			ProductDAO productDAO, DeviceGroupManager deviceGroupManager,
			ChannelManager channelManager, DeviceGroupDAO deviceGroupDAO,
			ProductManagerExposed productManager) {
		this.channelDAO = channelDAO;
		this.deviceMapper = deviceMapper;
		this.productDAO = productDAO;
		this.deviceGroupManager = deviceGroupManager;
		this.channelManager = channelManager;
		this.deviceGroupDAO = deviceGroupDAO;
		this.productManager = productManager;
	}

	/**
	 * Scans every product, not only those in the group. Location ids are compared as strings, so
	 * the removed id must be written the same way the product stores it.
	 */
	public void moveProducts(String removedLocationId)
			throws DomoveaCommunicationException {
		for (Product product : productDAO.findAll()) {
			// move product that are located on the removed group
			if (removedLocationId.equals(product.getLocation())) {
				// remove the device from the group
				if (deviceMapper.isAnExportedDevice(product)) {
					try {
						// Membership is removed first, so getAnotherGroup no longer returns the
						// removed group for this product.
						deviceGroupManager.removeProductFromGroup(
								product.getId(), Long.valueOf(removedLocationId));
					} catch (NumberFormatException | DeviceGroupException e) {
						// A non-numeric location id ends the whole loop, and products not yet
						// visited stay where they are.
						throw new DomoveaCommunicationException(e);
					}
				}
				moveProductToOtherLocation(product);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void moveChannels(String removedLocationId)
			throws DomoveaCommunicationException {
		// The DAO returns a raw list, hence the double cast and the suppressed warnings.
		for (Channel channel : (List<Channel>) (List) channelDAO.getChannels(new ChannelFilterBuilder()
				.withLocations(Arrays.asList(removedLocationId))
				.build())) {
			// remove the device from the group
			if (deviceMapper.isAnExportedDevice(channel)) {
				try {
					// Same order as for products: drop the membership before choosing the new
					// location.
					deviceGroupManager.removeChannelFromGroup(channel.getId(),
							Long.valueOf(removedLocationId));
				} catch (NumberFormatException | DeviceGroupException e) {
					throw new DomoveaCommunicationException(e);
				}
			}
			moveChannelToOtherLocation(channel);
		}
	}

	private void moveProductToOtherLocation(Product product)
			throws DomoveaCommunicationException {
		try {
			Map<String, Object> properties = new HashMap<>();
			// The location must parse as a Long. Example: location "12" with another group 7 gives
			// "7", and with no other group the root id.
			properties.put("product.location",
					getAnotherGroup(product.getId(),
							Long.valueOf(product.getLocation())));
			// The false flag is passed unchanged to the product manager.
			productManager.updateProductLight(product.getId(), properties, false);
		} catch (ProductException e) {
			throw new DomoveaCommunicationException(e);
		}
	}

	private void moveChannelToOtherLocation(Channel channel)
			throws DomoveaCommunicationException {
		try {
			Map<String, Object> properties = new HashMap<>();
			// Channels use the "Location" key, while products use "product.location".
			properties.put("Location", getAnotherGroup(channel.getId(),
					Long.valueOf(channel.getLocation())));
			channelManager.updateChannelLabel(channel.getId(),
					properties);
		} catch (ChannelException e) {
			throw new DomoveaCommunicationException(e);
		}
	}

	/**
	 * Retrieve another group assigned to the same device as the one given as a
	 * parameter. Return ROOT_ID as String if there is no other one
	 */
	private String getAnotherGroup(Long deviceId, Long groupId) {

		// get all groups with this device
		for (DeviceGroup groupWithDevice : deviceGroupDAO.getGroupsWithDevice(deviceId)) {
			
			// return group if it is not the group handled
			if(!groupId.equals(groupWithDevice.getId())) {
				// Returns the first group that differs, so the result depends on the DAO's
				// iteration order.
				return String.valueOf(groupWithDevice.getId());
			}
		}

		// no other group has been found (except the current location removed)
		return String.valueOf(TopologyConstants.ROOT_ID);
	}

	/**
	 * Moves the channel only if it still sits in locationId, so a device already placed elsewhere
	 * keeps its location. A missing channel or location fails here.
	 */
	public void moveChannelToOtherLocation(Long channelId, Long locationId)
			throws DomoveaCommunicationException {

		Channel channel = channelDAO.getChannel(channelId);

		// move only if the location corresponds to the location removed
		if (Long.valueOf(channel.getLocation()).equals(locationId)) {
			moveChannelToOtherLocation(channel);
		}
	}

	/**
	 * Same rule as for channels. A missing product gives a NullPointerException rather than being
	 * skipped.
	 */
	public void moveProductToOtherLocation(Long productId, Long locationId)
			throws DomoveaCommunicationException {

		Product product = productDAO.findById(productId);

		// move only if the location corresponds to the location removed
		if (Long.valueOf(product.getLocation()).equals(locationId)) {
			moveProductToOtherLocation(product);
		}
	}

	/**
	 * Unlike the removal path, a missing channel is silently ignored.
	 */
	public void moveChannelToAGroupLocation(Long channelId) throws DomoveaCommunicationException {
		Channel channel = channelDAO.getChannel(channelId);
		
		// move only if channel does not belong to one of the device's groups
		if(channel != null && !isLocationInGroups(channelId, Long.valueOf(channel.getLocation()))) {
			moveChannelToOtherLocation(channel);
		}
	}

	public void moveProductToAGroupLocation(Long productId) throws DomoveaCommunicationException {
		Product product = productDAO.findById(productId);
		
		// move only if product does not belong to one of the device's groups
		if(product != null && !isLocationInGroups(productId, Long.valueOf(product.getLocation()))) {
			moveProductToOtherLocation(product);
		}
	}

	/**
	 * Used for both channels and products; the first argument is any device id.
	 */
	private boolean isLocationInGroups(Long channelId, Long channelLocation) {
		
		// get all groups with this device
		Collection<DeviceGroup> groupsWithDevice = deviceGroupDAO.getGroupsWithDevice(channelId);
		
		for (DeviceGroup deviceGroup : groupsWithDevice) {
			if(channelLocation.equals(deviceGroup.getId())) {
				return true;
			}
		}
		
		return false;
	}
}
