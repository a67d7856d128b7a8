package com.welvera.knxng.domovea.mapping;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.domovea.mapping.entity.Device;
import com.welvera.knxng.domovea.mapping.exception.DomoveaMappingException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Maps catalog products and channels to domovea devices; the Product and Channel overloads answer
 * the same question at two levels.
 */
public interface DeviceMapper {

    /**
     * Converts the given products and channels into devices.
     *
     * @return Returns a Map of {@link Device} lists per location
     */
    Map<Integer, List<Device>> convert(List<Product> products, List<Channel> allChannels) throws DomoveaMappingException;

    /**
     * Returns the Welvera Devices inside a given Welvera Product.
     */
    Collection<Device> getProductDevices(Product dataModelProduct) throws DomoveaMappingException;

    /**
     * Counts the exported channels of a product.
     */
    int countExportedChannels(Product dataModelProduct);

    /**
     * Gets the Welvera device where a Welvera Channel has been paired.
     */
    Integer getDeviceId(Channel channel);

    /**
     * Gets the Welvera device for a Channel, given the product.
     */
    Device getChannelDevice(Product product, Channel channel) throws DomoveaMappingException;

    /**
     * Checks if a Welvera Product can be exported to Domovea.
     */
    boolean isADevice(Product dataModelProduct);

    /**
     * Checks if a Welvera Channel can be exported to Domovea.
     */
    boolean isADevice(Channel dataModelChannel);

    /**
     * Checks if a Welvera Product will be exported to Domovea.
     */
    boolean isExported(Product dataModelProduct);

    /**
     * Checks if a Welvera Channel will be exported to Domovea.
     */
    boolean isExported(Channel dataModelChannel);

    /**
     * Combines the "can be exported" and "will be exported" checks for one channel.
     */
    boolean isAnExportedDevice(Channel channel);

    /**
     * Product-level counterpart of the channel check above.
     */
    boolean isAnExportedDevice(Product dataModelProduct);

	/**
	 * Returns an Integer-to-Integer map of device ids for the product; keys and values are not
	 * defined by this interface.
	 */
	Map<Integer, Integer> getDeviceIds(Product dataModelProduct);

    /**
     * Decides per datapoint whether it is exported, not exported, or exported only together with
     * other datapoints of its group.
     */
    DatapointExportType getDomoveaExportType(Channel channel, DataPoint dpt);
}
