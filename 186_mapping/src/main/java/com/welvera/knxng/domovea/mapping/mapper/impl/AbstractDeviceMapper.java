/*
 * Turns a channel into Domovea device content by following catalog Mapping rules.
 * readParameterOrGroupAddress resolves one value from a datapoint address, a parameter, the
 * channel name or its export flag, then adds it to the Device as a group address or a metadata
 * property. To pick an address, the code first looks for one inside the configured ranges. Failing
 * that, it takes the address used by the fewest channels and caches those counts per address.
 * Before any DPT mapping is read, init must have created the count cache and setGroupAddressRanges
 * must have supplied the ranges. Subclasses also use the helpers here to group devices by location
 * and to name products.
 */
package com.welvera.knxng.domovea.mapping.mapper.impl;

import com.google.common.base.Strings;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.knxng.domovea.mapping.catalog.DomoveaDevice;
import com.welvera.knxng.domovea.mapping.catalog.DomoveaMapping;
import com.welvera.knxng.domovea.mapping.catalog.Function;
import com.welvera.knxng.domovea.mapping.catalog.InputValue;
import com.welvera.knxng.domovea.mapping.catalog.Mapping;
import com.welvera.knxng.domovea.mapping.constants.DomoveaMapperConstants;
import com.welvera.knxng.domovea.mapping.entity.Device;
import com.welvera.knxng.domovea.mapping.entity.MetaDataProperty;
import com.welvera.knxng.domovea.mapping.entity.ObjectFactory;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDeviceMapper {

	protected Logger logger = LoggerFactory.getLogger(DeviceMapperImpl.class);

	protected ObjectFactory objectFactory = new ObjectFactory();

	private DomoveaCatalogLoader domoveaCatalogLoader;

	private KnxCouplerDAO knxCouplerDAO;

	private ChannelDAO channelDao;

	/**
	 * Number of channels using each group address, filled lazily by getChannelCountForAddress; it
	 * stays null until init runs.
	 */
	private Map<GroupAddress, Integer> mapAddressChannelCount;

	/**
	 * Each entry maps an inclusive lower bound to an inclusive upper bound, so an entry 100 -> 200
	 * accepts addresses 100 through 200.
	 */
	private Map<Integer, Integer> groupAddressRanges;

	private CatalogService catalogService;

	public AbstractDeviceMapper(ChannelDAO channelDao,
			CatalogService catalogService, KnxCouplerDAO knxCouplerDAO,
			DomoveaCatalogLoader domoveaCatalogLoader) {
		this.knxCouplerDAO = knxCouplerDAO;
		this.channelDao = channelDao;
		this.catalogService = catalogService;
		this.domoveaCatalogLoader = domoveaCatalogLoader;
	}

	/**
	 * A device is returned only when the function lists exactly one; zero or several devices both
	 * give null.
	 */
	protected DomoveaDevice getFirstDomoveaDevice(Function fct) {
		DomoveaDevice device = null;
		if (fct != null && fct.getDomoveaDevices() != null
				&& fct.getDomoveaDevices().getDomoveaDevice() != null
				&& fct.getDomoveaDevices().getDomoveaDevice().size() == 1) {
			device = fct.getDomoveaDevices().getDomoveaDevice().get(0);
		}
		return device;
	}

	protected boolean readParameterOrGroupAddress(Device device, Channel channel,
			Mapping mapping) {

		String key = mapping.getOutputKey();
		final String value = getValue(channel, mapping);
		// A required mapping whose value is null or empty leaves the device untouched and reports
		// false; an optional null value still returns true but adds nothing.
		if (mapping.isRequired() && Strings.isNullOrEmpty(value)) {
			return false;
		} else {
			setParameterOrAddressToDevice(device, key, value,
					mapping.getOutput());
			return true;
		}
	}

	private String getValue(Channel channel, Mapping mapping) {
		// The default value is kept when the input is null or unrecognized, or when a DPT finds no
		// usable address; PARAM, CHANNEL and ACTIVATION overwrite it, even with null.
		String value = mapping.getOutputDefaultValue();
		if (mapping.getInput() != null) {
			if (mapping.getInput().equals("DPT")) {
				DataPoint dpt = getMappingDatapoint(channel, mapping);
				int addr = -1;
				if (dpt != null
						&& (addr = getFirstDomoveaAddress(dpt.getAddressSet())) != -1) {
					// The address becomes lowercase hex without a prefix, so 2305 gives "901".
					value = Integer.toHexString(addr);
				}
			} else if (mapping.getInput().equals("PARAM")) {
				value = getParameterValue(channel.getParameterList(),
						mapping.getInputKey(), mapping.getInputValue());
			} else if (mapping.getInput().equals("CHANNEL")) {
				value = channel.isExportable() ? channel.getName() : null;
			} else if (mapping.getInput().equals(DomoveaMapperConstants.ACTIVATION)) {
				value = channel.isExportable() ? Boolean.TRUE.toString() : null;
			}
		}
		return value;
	}

	private DataPoint getMappingDatapoint(Channel channel, Mapping mapping) {

		// The input key must parse as an int, otherwise NumberFormatException is thrown; the
		// catalog id is tried before the datapoint number.
		int dtpId = Integer.parseInt(mapping.getInputKey());
		DataPoint dpt = channel.getDataPointByCatalogId(dtpId);
		if (dpt == null) {
			dpt = channel.getDataPointByNumber(dtpId);
		}
		return dpt;
	}

	private void setParameterOrAddressToDevice(Device device, String key,
			String value, String kind) {
		// A kind other than DPT or PARAM adds nothing to the device.
		if (value != null && kind != null) {
			if (kind.equals("DPT")) {
				com.welvera.knxng.domovea.mapping.entity.GroupAddress grpAddress = objectFactory.createGroupAddress();
				grpAddress.setName(key);
				grpAddress.setValue(value);
				device.getGroupAddresses().getGroupAddress().add(grpAddress);
			} else if (kind.equals("PARAM")) {
				MetaDataProperty metaProperty = objectFactory
						.createMetaDataProperty();
				metaProperty.setName(key);
				metaProperty.setValue(value);
				device.getMetadataProperties().getMetaDataProperty()
						.add(metaProperty);
			}
		}
	}

	/**
	 * Return the first GA which is in the appropriate Domovea range. If no such
	 * GA is found, take the least used one.
	 * 
	 * @param groupAddresses
	 *            the list of group addresses matching the datapoint
	 * @return a number which represents the associated Domovea address
	 */
	private int getFirstDomoveaAddress(Collection<GroupAddress> groupAddresses) {
		if (groupAddresses != null && !groupAddresses.isEmpty()) {
			int groupAddress = -1;
			for (GroupAddress grpAddress : groupAddresses) {

				// The first address in collection order that falls inside a range wins.
				groupAddress = getGroupAddressInDomoveaRange(grpAddress);
				if (groupAddress != -1) {
					break;
				}
			}
			if (groupAddress == -1) {
				// When no address is in range, fall back to the sole or least used address,
				// translated through the coupler if extended; a null translation is logged and -1
				// returned.
				GroupAddress selectedGrpAddr = selectAddress(groupAddresses);
				if (selectedGrpAddr instanceof ExtendedGroupAddress) {
					selectedGrpAddr = knxCouplerDAO
							.getFirstTranslation(selectedGrpAddr);
				}
				if (selectedGrpAddr != null) {
					groupAddress = selectedGrpAddr.getAddress();
				} else {
					logger.error("DeviceMapper : The group address is null");
				}
			}
			return groupAddress;
		} else {
			return -1;
		}
	}

	/**
	 * Return the group address if this one is in a Domovea v1 range of
	 * addresses.
	 * 
	 * @param groupAddress
	 *            : the group Address
	 * @return the address if in range, else -1
	 */
	private int getGroupAddressInDomoveaRange(GroupAddress groupAddress) {

		int groupAddressValue = -1;
		// Extended addresses are checked by their first translation; if there is none, the result
		// is -1.
		if (groupAddress instanceof ExtendedGroupAddress) {
			groupAddress = knxCouplerDAO.getFirstTranslation(groupAddress);
		}
		if (groupAddress != null) {
			for (Map.Entry<Integer, Integer> minMax : groupAddressRanges
					.entrySet()) {
				if (groupAddress.getAddress() >= minMax.getKey()
						&& groupAddress.getAddress() <= minMax.getValue()) {
					groupAddressValue = groupAddress.getAddress();
					break;
				}
			}
		}
		return groupAddressValue;
	}

	private String getParameterValue(List<Parameter> parameters,
			String parameterKey, List<InputValue> possibleValues) {
		String value = null;
		if (parameters != null && parameterKey != null) {
			// There is no break, so when several parameters share the name, the last one decides
			// the value.
			for (Parameter parameter : parameters) {
				if (parameter.getName().equals(parameterKey)) {
					value = String.valueOf(parameter.getValue());
					if (possibleValues != null && !possibleValues.isEmpty()) {
						value = getValue(possibleValues, value);
					}
				}
			}
		}
		return value;
	}

	private GroupAddress selectAddress(Collection<GroupAddress> emaGroupAddresses) {

		GroupAddress selectedAddress;
		// A single candidate is taken without querying channel counts.
		if (emaGroupAddresses.size() == 1) {
			selectedAddress = emaGroupAddresses.iterator().next();
		} else {
			selectedAddress = getLessUsedAddress(emaGroupAddresses);
		}

		return selectedAddress;
	}

	private GroupAddress getLessUsedAddress(
			Collection<GroupAddress> emaGroupAddresses) {
		GroupAddress groupAddressWithLessChannels = null;
		int minChannelCountForAddress = -1;

		for (GroupAddress emaGroupAddress : emaGroupAddresses) {

			int channelCountForAddress = getChannelCountForAddress(emaGroupAddress);
			// If we have only 1 channel for this address, return immediately
			if (channelCountForAddress == 1) {
				return emaGroupAddress;
			} else {
				if (minChannelCountForAddress == -1
						|| channelCountForAddress < minChannelCountForAddress) {
					minChannelCountForAddress = channelCountForAddress;
					groupAddressWithLessChannels = emaGroupAddress;
				}
			}
		}

		return groupAddressWithLessChannels;
	}

	private int getChannelCountForAddress(GroupAddress groupAddress) {
		// Each address is counted through the DAO once and reused until init replaces the map.
		if (!mapAddressChannelCount.containsKey(groupAddress)) {
			mapAddressChannelCount.put(groupAddress, channelDao
					.getChannelsByAddress(groupAddress).size());
		}
		return mapAddressChannelCount.get(groupAddress);
	}

	private String getValue(List<InputValue> possibleValues, String value) {
		for (InputValue inputValue : possibleValues) {
			// The raw parameter value is translated through the catalog list; for example, val "1"
			// with value "ON" gives "ON", and an unmatched value is returned unchanged.
			if (inputValue.getVal().equals(value)) {
				value = inputValue.getValue();
				break;
			}
		}
		return value;
	}

	protected int addDevicesToGroup(String location, Map<Integer, List<Device>> devicesInGroups,
			Collection<Device> devices) {
		int devicesCount = 0;
		if (devicesInGroups != null) {
			for (Device device : devices) {
				if (hasGroupAddresses(device)) {
					// Group number is 1 when no location is given
					int groupId = (location == null) ? 1 : Long.valueOf(Long.parseLong(location)).hashCode();
					if (!devicesInGroups.containsKey(groupId)) {
						devicesInGroups.put(groupId, new ArrayList<Device>());
					}
					devicesInGroups.get(groupId).add(device);
					devicesCount++;
				}
			}
		}
		return devicesCount;
	}

	private boolean hasGroupAddresses(Device device) {
		return device != null && device.getGroupAddresses() != null
				&& device.getGroupAddresses().getGroupAddress() != null
				&& !device.getGroupAddresses().getGroupAddress().isEmpty();
	}

	protected String generateName(Product product) {
		String prdName = product.getName();
		// A blank name is replaced by the catalog commercial reference plus the product index,
		// such as "REF - 2"; if the catalog has no match, the blank or null name is returned.
		if (prdName == null || prdName.trim().isEmpty()) {
			final ProductCatalog productCatalog = catalogService
					.getProduct(product.getDD2ProductCatalogReference()
							.toString(), product.getDD2().getRawChannelInfo());
			if (productCatalog != null) {
				prdName = productCatalog.getCommercialReference() + " - "
						+ product.getIndex();
			}
		}
		return prdName;
	}

	public final void setGroupAddressRanges(
			Map<Integer, Integer> groupAddressRanges) {

		if (groupAddressRanges == null) {
			logger.error("DeviceMapper: The groupAddressRanges parameter can not be null.");
			throw new InvalidParameterException(
					"DeviceMapper: The groupAddressRanges parameter can not be null.");
		}
		this.groupAddressRanges = groupAddressRanges;
	}

	protected List<DomoveaMapping> getDomoveaMapping() {
		// An empty list is returned while the catalog has not been loaded.
		if (domoveaCatalogLoader.getDomoveaCatalog() != null) {
			return domoveaCatalogLoader.getDomoveaCatalog().getDomoveaMapping();
		} else {
			return new ArrayList<DomoveaMapping>();
		}
	}

	public void init() {
		// Calling this again discards every cached channel count.
		mapAddressChannelCount = new HashMap<>();
	}

}
