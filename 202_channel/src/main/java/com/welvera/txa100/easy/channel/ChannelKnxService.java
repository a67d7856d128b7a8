package com.welvera.txa100.easy.channel;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.GenericChannel;
import com.welvera.easy.channel.model.LocalizationChannel;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.groupaddress.model.GroupAddress;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

/**
 * Service to manage channel through knx communication.
 *
 */
public interface ChannelKnxService {

    /**
     * Read labels from all mappable dp on the bus.
     * 
     * @param channel Channel
     * @throws ChannelException 
     */
    void readLabelsFromBus(MappableChannel channel) throws ChannelException;

    /**
     * Update labels on a channel.
     * 
     * @param channel The channel to update
     * @param context The context
     * @param fromList Whether the update comes from a list
     */
    void updateChannelLabels(Channel channel, Map<String, Object> context, boolean fromList);

    /**
     * Set a function on the bus for all dps in parameters
     * 
     * @param channel The group function channel to set
     * @param parameters The parameters to use
     * @param functionValue The function value
     * @throws ChannelException 
     */
    void setFunctionOnBus(GenericChannel channel, Collection<Parameter> parameters, Long functionValue) throws ChannelException;

    /**
     * Read a value from the bus
     * 
     * @param channel The channel to read from
     * @param parameter The parameters of the value to read
     * @param context The bundle context
     * @return The parameter value
     * @throws ChannelException 
     */
    BigDecimal readParameterValueFromBus(Channel channel, Parameter parameter, BundleContext context) throws ChannelException;

    /**
     * Set a value on the bus
     * 
     * @param channel The channel to treat
     * @param parameter The parameter to set
     * @throws ChannelException           
     */
    void setParameter(Channel channel, Parameter parameter) throws ChannelException;

    /**
     * Write all GA in localization on the bus.
     * 
     * @param localizationChannel The localization channel.
     */
    void writeLocalizationGroupAddresses(LocalizationChannel localizationChannel);

    /**
     * Read all the GA of the passed channel and store them into a map by dpNumber
     * 
     * @param channel The channel to treat
     * @return The result of the read operation
     * @throws ChannelException       
     */
    Map<Integer, Set<GroupAddress>> readGroupAddress(Channel channel) throws ChannelException;

    /**
     * Delete an existing GA on the dataPoint of the passed channel.
     * 
     * @param channel The channel owning the GA
     * @param dataPoint The dataPoint to delete.
     * @throws ChannelException       
     */
    void removeGroupAddressOnBus(Channel channel, DataPoint dataPoint) throws ChannelException;

    /**
     * Set all parameters to the device on the passed channel
     * 
     * @param channel The channel to send.
     */
    void setParameters(Channel channel);
}
