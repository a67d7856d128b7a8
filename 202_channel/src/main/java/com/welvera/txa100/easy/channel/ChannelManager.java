package com.welvera.txa100.easy.channel;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;

import java.util.Map;

/**
 * Manage modification made on a channel.
 * 
 */
public interface ChannelManager {

    /**
     * Update a channel
     * 
     * @param channelId The channel id.
     * @param input The user input.
     * @throws ChannelException 
     */
    void updateChannel(Long channelId, Map<String, Object> input) throws ChannelException;

    /**
     * Rollback channel with uneffected parameters
     * 
     * @param channelId The id of the channel.
     * @param input The user input.
     * @throws ChannelException 
     */
    void rollbackChannel(Long channelId, Map<String, Object> input) throws ChannelException;

    /**
     * Change function by sub unit
     * 
     * @param channel The channel to change
     * @param subUnit The subUnit number
     * @throws ChannelException 
     */
    void changeFunctionBySubUnit(Channel channel, int subUnit) throws ChannelException;

    /**
     * Update labels for a channel
     * 
     * @param channelId To the channel identifier
     * @param input     To the input
     * @throws ChannelException
     */
    void updateChannelLabel(Long channelId, Map<String, Object> input) throws ChannelException;
}
