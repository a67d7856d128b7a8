/*
 * Declares the REST operations on channel parameters: read several by an id list, read exactly one
 * by id, and update one parameter's editable properties.
 */
package com.welvera.txa100.easy.channel.rest;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.dto.ParameterChannelDTO;

import java.util.List;

public interface ChannelParametersRestService {

    List<ParameterChannelDTO> getChannelParameters(List<Long> ids);

    ParameterChannelDTO getChannelParameters(Long id) throws ChannelException;

    void updateParameterChannel(Long id, ParameterChannelDTO parameterDTO) throws ChannelException;
}
