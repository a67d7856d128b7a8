/*
 * Declares the channel REST operations: list channels by optional ids, read one, update or reset a
 * channel, and read or update the parameters of one channel.
 */
package com.welvera.txa100.easy.channel.rest;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.dto.ParameterChannelDTO;
import com.welvera.txa100.easy.channel.rest.dto.ChannelDTO;

import java.util.List;

public interface ChannelsRestService {

    List<ChannelDTO> getChannels(String language, List<Long> ids);

    ChannelDTO getChannels(String language, Long id);

    void updateChannel(Long id, ChannelDTO channelDTO) throws ChannelException;

    void resetChannel(Long id);

    List<ParameterChannelDTO> getParametersOfChannel(Long id);

    /**
     * id names the parameter and channelId names the channel that owns it.
     */
    void updateParameterChannel(Long id, Long channelId, ParameterChannelDTO parameterDTO) throws ChannelException;

}
