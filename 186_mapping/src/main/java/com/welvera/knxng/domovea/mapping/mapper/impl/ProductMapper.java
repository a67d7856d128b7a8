/*
 * Turns a catalog product and its channels into Domovea devices and hands them to the group of the
 * product's location. The Domovea mapping for a product is found in three passes over the kind-1
 * mappings: exact catalog reference bytes, then device type plus application version, then device
 * type alone, and only the first function's devices of the match are used. Each mapped device gets
 * its id, basic type, name and description, then reads each mapping's channel; a failed read drops
 * that device, while channels absent from the list are skipped.
 */
package com.welvera.knxng.domovea.mapping.mapper.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.knxng.domovea.mapping.catalog.DomoveaDevice;
import com.welvera.knxng.domovea.mapping.catalog.DomoveaMapping;
import com.welvera.knxng.domovea.mapping.catalog.Mapping;
import com.welvera.knxng.domovea.mapping.entity.Device;
import com.welvera.knxng.domovea.mapping.utils.StringFormater;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Maps the products present in the installation, with their channels, to
 * Domovea devices.
 *
 */
public class ProductMapper extends AbstractDeviceMapper {

    public ProductMapper(ChannelDAO channelDao, CatalogService catalogService, KnxCouplerDAO knxCouplerDAO, DomoveaCatalogLoader domoveaCatalogLoader) {
        super(channelDao, catalogService, knxCouplerDAO, domoveaCatalogLoader);
    }

    public int convertProduct(Product product, List<Channel> channelList, Map<Integer, List<Device>> devicesInGroups) {
        Collection<Device> devices = this.createDevicesFromProduct(product, channelList);
        return this.addDevicesToGroup(product.getLocation(), devicesInGroups, devices);
    }

    public Collection<DomoveaDevice> getDevices(Product product) {
        // A product with no catalog reference, or one that no pass matches, yields an empty list
        // rather than null.
        if (product != null && product.getDD2ProductCatalogReference() != null) {
            DomoveaMapping prdDomoveaMapping = getDeviceByProductCatalogReference(product);
            if (prdDomoveaMapping == null) {
                prdDomoveaMapping = getDeviceByTypeAndVersion(product);
            }
            if (prdDomoveaMapping == null) {
                prdDomoveaMapping = getDeviceByTypeOnly(product);
            }
            if (prdDomoveaMapping != null) {
                Collection<DomoveaDevice> devices = new ArrayList<>();
                // Only the first function is read, so a mapping with an empty function list throws
                // here.
                for (DomoveaDevice device : prdDomoveaMapping.getFunctions().getFunction().get(0).getDomoveaDevices().getDomoveaDevice()) {
                    devices.add(device);
                }
                return devices;
            } else {
                return new ArrayList<DomoveaDevice>();
            }
        } else {
            return new ArrayList<DomoveaDevice>();
        }
    }

    private DomoveaMapping getDeviceByTypeOnly(Product product) {
        for (DomoveaMapping domoveaMapping : this.getDomoveaMapping()) {
            byte[] dmDeviceType = domoveaMapping.getDeviceType();
            if (domoveaMapping.getKind() == 1 && dmDeviceType != null) {
                // Builds a big-endian 16-bit value from the first two bytes, masking each to stop
                // sign extension: bytes 0x80 and 0x01 give 0x8001, not a negative number. The
                // array must hold at least two bytes, and the product type is masked to 16 bits so
                // both sides compare as unsigned.
                int deviceType = ((int) dmDeviceType[0] << 8) & 0xFF00 | ((int) dmDeviceType[1]) & 0xFF;
                if (deviceType == (product.getDD2ProductCatalogReference().getDeviceType() & 0xFFFF)) {
                    return domoveaMapping;
                }
            }
        }
        return null;
    }

    private DomoveaMapping getDeviceByTypeAndVersion(Product product) {
        for (DomoveaMapping domoveaMapping : this.getDomoveaMapping()) {
            byte[] dmDeviceType = domoveaMapping.getDeviceType();
            byte[] dmAppVersion = domoveaMapping.getVersion();
            if (domoveaMapping.getKind() == 1 && dmDeviceType != null && dmAppVersion != null) {
                int deviceType = ((int) dmDeviceType[0] << 8) & 0xFF00 | ((int) dmDeviceType[1]) & 0xFF;
                // The version is packed the same way; e.g. bytes 0x01 and 0x02 give 0x0102 = 258,
                // which must equal the product's application version in its low 16 bits.
                int appVersion = ((int) dmAppVersion[0] << 8) & 0xFF00 | ((int) dmAppVersion[1]) & 0xFF;
                if ((deviceType == (product.getDD2ProductCatalogReference().getDeviceType() & 0xFFFF))
                        && (appVersion == (product.getDD2ProductCatalogReference().getApplicationVersion() & 0xFFFF))) {
                    return domoveaMapping;
                }
            }
        }
        return null;
    }

    private DomoveaMapping getDeviceByProductCatalogReference(Product product) {
        for (DomoveaMapping domoveaMapping : this.getDomoveaMapping()) {
            if (domoveaMapping.getKind() == 1 && domoveaMapping.getType() != null
                    && Arrays.equals(domoveaMapping.getType(), product.getDD2ProductCatalogReference().getBytes())) {
                return domoveaMapping;
            }
        }
        return null;
    }

    private Channel getChannelByIndex(List<Channel> channelList, Integer channelIndex) {
        for (Channel channel : channelList) {
            // A null index never matches, so the lookup returns null.
            if (channel.getIndex().equals(channelIndex)) {
                return channel;
            }
        }
        return null;
    }

    protected Collection<Device> createDevicesFromProduct(Product product, List<Channel> channelList) {
        Collection<Device> devices = new ArrayList<>();
        Collection<DomoveaDevice> mappedDevices = getDevices(product);
        for (DomoveaDevice mappingDevice : mappedDevices) {
            Device device = getDevice(mappingDevice, product, channelList);
            // Devices whose mapping read failed come back null and are left out.
            if (device != null) {
                devices.add(device);
            }
        }
        return devices;
    }

    private Device getDevice(DomoveaDevice domoveaDevice, Product product, List<Channel> channelList) {
        Device device = this.initializeProductDevice(product, channelList, domoveaDevice);
        if (domoveaDevice.getMappings() != null) {
            for (Mapping mapping : domoveaDevice.getMappings().getMapping()) {
                Channel channelToMap = getChannelByIndex(channelList, mapping.getChannelIndex());
                // A mapping whose channel is not in the list is skipped and does not invalidate
                // the device.
                if (channelToMap != null) {
                    // One failed read discards the whole device, even after earlier mappings were
                    // applied to it.
                    if (!readParameterOrGroupAddress(device, channelToMap, mapping)) {
                        return null;
                    }
                }
            }
        }
        return device;
    }

    private Device initializeProductDevice(Product product, List<Channel> channelList, DomoveaDevice domoveaDevice) {
        Device device = this.objectFactory.createDevice();
        device.setGroupAddresses(this.objectFactory.createGroupAddresses());
        device.setMetadataProperties(this.objectFactory.createMetadataProperties());
        // The device id is the first entry of getIds, the channel-based id, which is -1 when the
        // first mapped channel is not in the list.
        device.setId(getIds(product, channelList, domoveaDevice).getKey());
        device.setBasicType(domoveaDevice.getBasicType());
        device.setName(this.generateName(product));
        device.setDescription(this.generateDescription(product));
        return device;
    }

    protected Map.Entry<Integer, Integer> getIds(Product product, List<Channel> channelList, DomoveaDevice domoveaDevice) {
        // The first mapping's channel index anchors both ids; a device with no mappings element has
        // no anchoring channel, and one with an empty mapping list throws here.
        Integer firstMappedChannelIndex = domoveaDevice.getMappings() == null ? null
                : domoveaDevice.getMappings().getMapping().get(0).getChannelIndex();
        Channel channel = getChannelByIndex(channelList, firstMappedChannelIndex);
        // Long.hashCode folds the high half into the low half, so a channel id such as 42 maps to
        // 42 while larger ids collapse into an int.
        int domoveaV1Id = channel == null ? -1 : Long.valueOf(channel.getId().longValue()).hashCode();
        // The second id depends only on the serial number and channel index, combined as
        // 31*(31+hash(serial))+hash(index), so it does not need the channel to be present.
        int domoveaV2Id = Objects.hash(product.getSerialNumber(), firstMappedChannelIndex);
        return new AbstractMap.SimpleEntry<>(domoveaV1Id, domoveaV2Id);
    }

    private String generateDescription(Product product) {
        String description = product.getUsage();
        // The product usage becomes the description, passed through StringFormater.split with a
        // limit of 200.
        return StringFormater.split(description, 200);
    }
}
