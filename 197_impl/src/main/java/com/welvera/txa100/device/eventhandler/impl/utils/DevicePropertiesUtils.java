/*
 * Builds flat property maps that describe devices mapped from stored products and their channels.
 * getAllDevicesProperties walks every product. A product the mapper exports as a device yields one
 * map per mapped device; otherwise each exported channel of that product yields one map.
 * getProperties supplies the shared keys, and the public methods add identifiers and a location
 * that falls back to the topology root. A mapping failure is logged and drops only that product's
 * maps.
 */
package com.welvera.txa100.device.eventhandler.impl.utils;

import com.google.common.base.Objects;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.ChannelUseEnum;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.knxng.domovea.mapping.DeviceMapper;
import com.welvera.knxng.domovea.mapping.entity.Device;
import com.welvera.knxng.domovea.mapping.entity.GroupAddress;
import com.welvera.knxng.domovea.mapping.entity.MetaDataProperty;
import com.welvera.knxng.domovea.mapping.exception.DomoveaMappingException;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.hg.osgi.fwk.services.topology.TopologyConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevicePropertiesUtils {
	private Logger logger = LoggerFactory.getLogger(getClass());
	private DeviceMapper deviceMapper;
	private ProductDAO productDAO;
	private ChannelDAO channelDAO;
	private DeviceIdentifierMapper deviceIdentifierMapper;

	public DevicePropertiesUtils(DeviceMapper deviceMapper, ProductDAO productDAO, ChannelDAO channelDAO,
			DeviceIdentifierMapper deviceIdentifierMapper) {
		this.deviceMapper = deviceMapper;
		this.productDAO = productDAO;
		this.channelDAO = channelDAO;
		this.deviceIdentifierMapper = deviceIdentifierMapper;
	}

	/**
	 * Returns an empty collection when there are no products. Maps from all products are appended
	 * in the order the DAO returns the products.
	 */
	public Collection<Map<String, Object>> getAllDevicesProperties() {
		Collection<Map<String, Object>> devicesProperties = new ArrayList<Map<String, Object>>();
		Collection<Product> products = productDAO.findAll();
		for (Product product : products) {
			try {
				if (deviceMapper.isAnExportedDevice(product)) {
					devicesProperties.addAll(getProductDevicesProperties(product));
				} else {
					devicesProperties.addAll(getChannelDevicesOfProductProperties(product));
				}
			} catch (DomoveaMappingException e) {
				logger.error("product of id {} can not be converted to device", product.getId(), e);
			}
		}
		return devicesProperties;
	}

	private Collection<Map<String, Object>> getChannelDevicesOfProductProperties(Product product)
			throws DomoveaMappingException {
		Collection<Map<String, Object>> devicesProperties = new ArrayList<Map<String, Object>>();
		// The filter limits the channel query to this single product's id.
		Map<String, Object> filters = new ChannelFilterBuilder().withProductIds(Arrays.asList(product.getId()))
				.build();
		Collection<Channel> channels = channelDAO.getChannels(filters);
		for (Channel channel : channels) {
			if (deviceMapper.isAnExportedDevice(channel)) {
				devicesProperties.add(getChannelDeviceProperties(channel, product));
			}
		}
		return devicesProperties;
	}

	/**
	 * For a null channel, only the base keys from the mapped device are returned.
	 */
	public Map<String, Object> getChannelDeviceProperties(Channel channel, Product product)
			throws DomoveaMappingException {
		Map<String, Object> properties = getProperties(deviceMapper.getChannelDevice(product, channel));
		if (channel != null) {
			properties.put("deviceId", deviceIdentifierMapper.getChannelDomoveaV2Id(channel.getId()));
			properties.put("channelId", channel.getId());
			properties.put("deviceLocation", getLocationId(channel.getLocation()));

			// The deviceUse key is left out both when no use is set and when it is OTHER.
			// Otherwise it holds the enum constant's name.
			if (channel.getUse() != null && !Objects.equal(ChannelUseEnum.OTHER, channel.getUse())) {
				properties.put("deviceUse", channel.getUse().name());
			}
		}
		return properties;
	}

	public Collection<Map<String, Object>> getProductDevicesProperties(Product product)
			throws DomoveaMappingException {
		Collection<Map<String, Object>> devicesProperties = new ArrayList<Map<String, Object>>();
		Collection<Device> productDevices = deviceMapper.getProductDevices(product);
		for (Device device : productDevices) {
			Map<String, Object> properties = getProperties(device);
			if (product != null) {
				// Product devices get their ids through getDomoveaV2Id, whereas channels use
				// getChannelDomoveaV2Id. All maps from one product share its productId and
				// deviceLocation.
				properties.put("deviceId", deviceIdentifierMapper.getDomoveaV2Id(device.getId()));
				properties.put("productId", product.getId());
				properties.put("deviceLocation", getLocationId(product.getLocation()));
			}
			devicesProperties.add(properties);
		}
		return devicesProperties;
	}

	private String getLocationId(String locationId) {
		// For example, a null location becomes the string form of TopologyConstants.ROOT_ID, so
		// the maps built above always carry a deviceLocation.
		return locationId == null ? String.valueOf(TopologyConstants.ROOT_ID) : locationId;
	}

	/**
	 * A null device gives an empty HashMap, which callers still fill with their own keys. Entries
	 * for group addresses and metadata are keyed by a prefix plus the entry name, so a repeated
	 * name overwrites the earlier value. For example, two group addresses named "switch" leave
	 * only the last value under "GroupAddresses.switch".
	 */
	protected Map<String, Object> getProperties(Device device) {
		Map<String, Object> properties = new HashMap<>();
		if (device != null) {
			properties.put("deviceName", device.getName());
			properties.put("deviceDescription", device.getDescription());
			properties.put("deviceBasicType", device.getBasicType());
			// Only the wrapper object is checked for null; its inner list is iterated directly.
			if (device.getGroupAddresses() != null) {
				for (GroupAddress groupAddress : device.getGroupAddresses().getGroupAddress()) {
					properties.put("GroupAddresses." + groupAddress.getName(), groupAddress.getValue());
				}
			}
			if (device.getMetadataProperties() != null) {
				for (MetaDataProperty metaDataProperty : device.getMetadataProperties().getMetaDataProperty()) {
					properties.put("MetadataProperties." + metaDataProperty.getName(), metaDataProperty.getValue());
				}
			}
		}
		return properties;
	}
}
