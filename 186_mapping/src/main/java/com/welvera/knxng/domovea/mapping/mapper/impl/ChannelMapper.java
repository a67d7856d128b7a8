/*
 * Turns one exportable channel into at most one Domovea device by finding a matching entry in the
 * loaded mapping catalog. Lookup runs three passes over the catalog entries, from strictest to
 * loosest: full catalog-reference bytes, then channel code plus channel version, then channel code
 * alone. Each pass only considers kind-0 entries whose Domovea version is unset or equal to the
 * requested one. Within the matched entry, a non-generic channel takes its device from the first
 * function, while a generic channel takes the function whose AJS value equals its function
 * parameter. createDevice then fills a device through the inherited mapping helpers and discards
 * it if an applicable mapping fails or no group address was gathered.
 */
package com.welvera.knxng.domovea.mapping.mapper.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.knxng.domovea.mapping.catalog.DomoveaDevice;
import com.welvera.knxng.domovea.mapping.catalog.DomoveaMapping;
import com.welvera.knxng.domovea.mapping.catalog.Function;
import com.welvera.knxng.domovea.mapping.catalog.Mapping;
import com.welvera.knxng.domovea.mapping.entity.Device;
import com.welvera.knxng.domovea.mapping.utils.StringFormater;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Mapper to create Domovea devices for channels.
 */
public class ChannelMapper extends AbstractDeviceMapper {

	/**
	 * Name length cap passed to StringFormater.split in generateName; descriptions use their own
	 * literal 200.
	 */
	private static int MAX_NAME_LENGTH = 100;

	public ChannelMapper(ChannelDAO channelDao,
			CatalogService catalogService, KnxCouplerDAO knxCouplerDAO,
			DomoveaCatalogLoader domoveaCatalogLoader) {
		super(channelDao, catalogService, knxCouplerDAO, domoveaCatalogLoader);
	}

	/**
	 * Returns the count reported by addDevicesToGroup for the channel's location. It returns 0
	 * when the product is null, the channel is not exportable, the channel has no catalog
	 * reference, or no device could be built.
	 */
	public int processChannel(Product product, Channel channel,
			Map<Integer, List<Device>> devicesInGroups, String domoveaVersion) {
		int devicesCount = 0;
		if (product != null && isADevice(channel)
				&& (channel.getChannelCatalogReference() != null)) {
			Device device = createDevice(product, channel, domoveaVersion);
			if (device != null) {
				devicesCount = addDevicesToGroup(channel.getLocation(),
						devicesInGroups, Arrays.asList(device));
			}
		}
		return devicesCount;
	}

	/**
	 * Only exportable channels are candidates; a null channel yields false rather than an
	 * exception.
	 */
	protected boolean isADevice(Channel channel) {
		return (channel != null && channel.isExportable());
	}

	/**
	 * Gets the {@link DomoveaDevice} matching the input {@link Channel}
	 * 
	 * @param channel
	 *          the channel
	 * @param domoveaVersion
	 *          the domoveaVersion
	 * @return null if there is no matching DomoveaDevice otherwise the
	 *         {@link DomoveaDevice}
	 */
	protected DomoveaDevice getDomoveaDevice(Channel channel,
			String domoveaVersion) {
		// Each pass scans the whole catalog before the next, looser pass starts, so an exact
		// catalog-reference match anywhere beats a code-and-version match earlier in the list. A
		// match returns at once even if selectDomoveaDevice yields null, and the later passes are
		// then not tried.
		if (channel.getChannelCatalogReference() != null) {
			for (DomoveaMapping channelMapping : getDomoveaMapping()) {
				if (hasSameCatalogReference(channel, channelMapping,
						domoveaVersion)) {
					return selectDomoveaDevice(channel, channelMapping);
				}
			}
			for (DomoveaMapping channelMapping : getDomoveaMapping()) {
				if (hasSameCodeAndVersion(channel, channelMapping,
						domoveaVersion)) {
					return selectDomoveaDevice(channel, channelMapping);
				}
			}
			for (DomoveaMapping channelMapping : getDomoveaMapping()) {
				if (hasSameCode(channel, channelMapping, domoveaVersion)) {
					return selectDomoveaDevice(channel, channelMapping);
				}
			}
		}
		return null;
	}

	/**
	 * Compares the channel code bytes with the entry code by content; a null entry code never
	 * matches, and the version and kind filters are checked first.
	 */
	private boolean hasSameCode(Channel channel,
			DomoveaMapping channelMapping, String domoveaVersion) {
		return isOfDomoveaVersion(channelMapping, domoveaVersion)
				&& isAChannelMapping(channelMapping)
				&& channelMapping.getCode() != null
				&& Arrays.equals(channel.getChannelCatalogReference()
						.getChannelCode(), channelMapping.getCode());
	}

	/**
	 * Stricter than hasSameCode because the channel version bytes must also be equal. An entry
	 * without a version is skipped in this pass, but it can still match in the code-only pass.
	 */
	private boolean hasSameCodeAndVersion(Channel channel,
			DomoveaMapping channelMapping, String domoveaVersion) {
		return hasSameCode(channel, channelMapping, domoveaVersion)
				&& channelMapping.getVersion() != null
				&& Arrays.equals(channel.getChannelCatalogReference()
						.getChannelVersion(), channelMapping.getVersion());
	}

	/**
	 * Matches when the byte form of the channel's whole catalog reference equals the entry's type
	 * bytes.
	 */
	private boolean hasSameCatalogReference(Channel channel,
			DomoveaMapping channelMapping, String domoveaVersion) {
		return isOfDomoveaVersion(channelMapping, domoveaVersion)
				&& isAChannelMapping(channelMapping)
				&& channelMapping.getType() != null
				&& Arrays.equals(channel.getChannelCatalogReference()
						.getBytes(), channelMapping.getType());
	}

	/**
	 * Entries with kind 0 are the only ones this mapper accepts; any other kind is ignored by all
	 * three lookup passes.
	 */
	private boolean isAChannelMapping(DomoveaMapping mapping) {
		return mapping.getKind() == 0;
	}

	/**
	 * An entry with no Domovea version applies to every requested version; otherwise the strings
	 * must be equal, so a null requested version only matches unversioned entries.
	 */
	private boolean isOfDomoveaVersion(DomoveaMapping channelMapping,
			String domoveaVersion) {
		return (channelMapping.getDomoveaVersion() == null || channelMapping
				.getDomoveaVersion().equals(domoveaVersion));
	}

	/**
	 * Returns null when the entry has no functions or an empty function list, whatever kind of
	 * channel it is.
	 */
	private DomoveaDevice selectDomoveaDevice(Channel channel,
			DomoveaMapping domoveaMapping) {
		DomoveaDevice domoveaDevice = null;
		if (domoveaMapping.getFunctions() != null
				&& domoveaMapping.getFunctions().getFunction() != null
				&& !domoveaMapping.getFunctions().getFunction().isEmpty()) {
			if (!channel.isGenericChannel()) {
				domoveaDevice = getDomoveaDeviceByChannel(channel,
						domoveaMapping);
			} else {
				domoveaDevice = getDomoveaDeviceByFunctionParameter(
						domoveaMapping.getFunctions().getFunction(),
						channel.getFunctionParameter());
			}
		}
		return domoveaDevice;
	}

	/**
	 * Only the first function of the entry is used; a single candidate device is taken as is,
	 * while several candidates are told apart by channel parameters.
	 */
	private DomoveaDevice getDomoveaDeviceByChannel(Channel channel,
			DomoveaMapping domoveaMapping) {
		DomoveaDevice device = null;
		Function fct = domoveaMapping.getFunctions().getFunction().get(0);
		if (fct != null && fct.getDomoveaDevices() != null
				&& fct.getDomoveaDevices().getDomoveaDevice() != null) {
			// With exactly one device the parameter check is skipped entirely, even if that device
			// carries required PARAM mappings.
			if (fct.getDomoveaDevices().getDomoveaDevice().size() == 1) {
				device = fct.getDomoveaDevices().getDomoveaDevice().get(0);
			} else {
				device = getDomoveaDeviceByChannelParameter(channel, fct);
			}
		}
		return device;
	}

	/**
	 * Returns the first device in catalog order that has a required mapping with input PARAM whose
	 * key and value match a channel parameter. Devices without mappings are skipped, and null
	 * comes back if none qualify.
	 */
	private DomoveaDevice getDomoveaDeviceByChannelParameter(Channel channel,
			Function fct) {
		for (DomoveaDevice domoveaDevice : fct.getDomoveaDevices()
				.getDomoveaDevice()) {
			if (domoveaDevice.getMappings() == null) {
				continue;
			}
			for (Mapping mapping : domoveaDevice.getMappings().getMapping()) {
				if (mapping.isRequired() && mapping.getInput().equals("PARAM")
						&& isSameParameter(channel, mapping)) {
					return domoveaDevice;
				}
			}
		}
		return null;
	}

	/**
	 * Compares the string form of the parameter value with the first input value of the mapping,
	 * so a parameter value of 3 matches an input value of "3". Parameters with a null value never
	 * match.
	 */
	private boolean isSameParameter(Channel channel, Mapping mapping) {
		for (Parameter parameter : channel.getParameterList()) {
			if (parameter.getName().equals(mapping.getInputKey())
					&& parameter.getValue() != null
					&& parameter.getValue().toString()
							.equals(mapping.getInputValue().get(0).getVal())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first function whose AJS integer equals the parameter's integer value supplies the
	 * device through getFirstDomoveaDevice. A null parameter, a null value or no equal function
	 * gives null.
	 */
	private DomoveaDevice getDomoveaDeviceByFunctionParameter(
			List<Function> functions, Parameter parameter) {
		DomoveaDevice device = null;
		if (functions != null && parameter != null) {
			for (Function fct : functions) {
				if (parameter.getValue() != null
						&& fct.getAJS().intValue() == parameter.getValue()
								.intValue()) {
					device = getFirstDomoveaDevice(fct);
					break;
				}
			}
		}
		return device;
	}

	/**
	 * Creates a KNX device from a Welvera Easy {@link Channel}.
	 * 
	 * @param product
	 *            the {@link Product} used to generate the device name.
	 * @param channel
	 *            the channel.
	 * @param domoveaVersion
	 *            the version of Domovea used for the mapping.
	 * @return the newly created {@link Device} or null if nothing found.
	 */
	protected Device createDevice(Product product, Channel channel,
			String domoveaVersion)
	{
		DomoveaDevice domoveaDevice = getDomoveaDevice(channel, domoveaVersion);
		if (domoveaDevice != null) {
			Device device = initializeDevice(product, channel, domoveaDevice);
			// A mapping applies when it has no product type or its product-type bytes equal the
			// product's DD2 catalog reference. The first applicable mapping that
			// readParameterOrGroupAddress rejects discards the whole device.
			if (domoveaDevice.getMappings() != null
					&& domoveaDevice.getMappings().getMapping() != null) {
				for (Mapping mapping : domoveaDevice.getMappings().getMapping()) {
					if ((mapping.getProductType() == null || Arrays.equals(
							mapping.getProductType(), product
									.getDD2ProductCatalogReference().getBytes()))
							&& !readParameterOrGroupAddress(device, channel,
									mapping)) {
						device = null;
						break;
					}
				}
			}
			// Even when every applicable mapping was read, a device that collected no group
			// address is discarded.
			if (device != null && device.getGroupAddresses().getGroupAddress().isEmpty()) {
				device = null;
			}
			return device;
		}
		return null;
	}

	private Device initializeDevice(Product product, Channel channel,
			DomoveaDevice domoveaDevice) {
		Device device = objectFactory.createDevice();
		device.setGroupAddresses(objectFactory.createGroupAddresses());
		device.setMetadataProperties(objectFactory
				.createMetadataProperties());
		device.setId(getDeviceId(channel));
		device.setBasicType(domoveaDevice.getBasicType());
		device.setName(generateName(product, channel));
		device.setDescription(generateDescription(channel));
		return device;
	}

	/**
	 * The id is the hash code of the channel id; DeviceMapperImpl.getDeviceId returns this same
	 * value, so both paths agree.
	 */
	protected int getDeviceId(Channel channel) {
		return channel.getId().hashCode();
	}

	private String generateName(Product product, Channel channel) {
		// generates the name.
		String prdName = channel.getName();
		// A blank channel name falls back to the inherited product-based name plus the display
		// index, or the plain index when no display index is set. For a product name P and display
		// index 2 this gives "P - 2" before the length cap.
		if (prdName == null || prdName.trim().isEmpty()) {
			prdName = generateName(product);
			prdName += " - "
					+ (channel.getDisplayIndex() != null ? channel
							.getDisplayIndex() : channel.getIndex());
		}
		return StringFormater.split(prdName, MAX_NAME_LENGTH);
	}

	private String generateDescription(Channel channel) {
		return StringFormater.split(channel.getDescription(), 200);
	}

}
