package com.welvera.txa100.easy.channel;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.Parameter;

import java.util.List;
import java.util.Map;

/**
 * Manage parameters on a channel
 * 
 */
public interface ParameterChannelManager {

    /**
     * Returns the list of parameter of an channel.
     * 
     * @param channelId The channel id.
     * @param input The user input
     * @return A list of parameter.
     */
    List<Parameter> getParameters(Long channelId, Map<String, Object> input);

    /**
     * Update a parameter on a channel.
     * 
     * @param channelId The channel id
     * @param input The user input
     * @throws ChannelException 
     */
    void updateParameter(Long channelId, Map<String, Object> input) throws ChannelException;

    /**
     * Duplicate the parameter of the given input on the given channels.
     * @param channels The channels to treat
     * @param input The user input
     * @throws ChannelException 
     */
    void duplicateParameterOnChannels(List<Channel> channels, Map<String, Object> input) throws ChannelException;
}
