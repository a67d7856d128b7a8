/*
 * Converts domain Channel objects into ChannelDTO objects for the REST layer. The list method
 * delegates each element to the single-channel method, which copies plain fields, derives the
 * product id, route and use, reduces parameters to their ids, and turns the connection-code map
 * into DTOs through the private helper. The class keeps no state, so one instance can be reused
 * for any number of calls.
 */
package com.welvera.txa100.easy.channel.rest.mapper;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.ChannelUseEnum;
import com.welvera.easy.channel.model.ConnectionCodesLists;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.txa100.easy.channel.rest.dto.ChannelDTO;
import com.welvera.txa100.easy.channel.rest.dto.ConnectionCodesListsDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mapper de channel vers DTO
 */
public class ChannelMapper {

    /**
     * Converti une liste d'objet channel en dto
     *
     * @param channels
     *            les objets metiers de ce micro service.
     * @return une liste de channel au format dto
     */
    public List<ChannelDTO> channelsToChannelDTOs(List<Channel> channels) {
        // A null input list yields an empty list rather than null, while a null element inside the
        // list becomes a null entry.
        List<ChannelDTO> list = new ArrayList<>();
        if (channels == null) {
            return list;
        }

        for (Channel channel : channels) {
            list.add(channelToChannelDTO(channel));
        }

        return list;
    }

    /**
     * Converti un objet channel en dto
     *
     * @param channel
     *            l'objet metier du micro service
     * @return l'objet au format dto
     */
    public ChannelDTO channelToChannelDTO(Channel channel) {
        if (channel == null) {
            return null;
        }

        ChannelDTO channelDTO = new ChannelDTO();

        channelDTO.setId(String.valueOf(channel.getId()));
        channelDTO.setIndex(channel.getIndex());
        if (channel.getChannelCatalogReference() != null) {
            channelDTO.setChannelType(channel.getChannelCatalogReference().toString());
        }
        
        // The product id comes from the context map under the key "product.id"; it is assigned
        // inside the condition, so productId stays unset when the context is null or that key has
        // no value.
        Object productID = null; 

        if (channel.getContext() != null && (productID = channel.getContext().get("product.id")) != null) {
            channelDTO.setProductId(productID.toString());
        }

        channelDTO.setDescription(channel.getDescription());
        channelDTO.setLandmark(channel.getLandmark());
        channelDTO.setLocationId(channel.getLocation());
        channelDTO.setName(channel.getName());

        // The route shows the display index, falling back to the plain index when the display
        // index is null or 0; for example, display index 0 with index 5 gives route "5", and
        // display index 3 gives "3".
        Integer channelToDisplay = channel.getDisplayIndex();
        if (channel.getDisplayIndex() == null || channel.getDisplayIndex() == 0) {
            channelToDisplay = channel.getIndex();
        }
        channelDTO.setRoute(String.valueOf(channelToDisplay));
        
        // The user function id is copied only for generic channels; for other channels it is left
        // unset.
        if (channel.isGenericChannel()) {
            channelDTO.setFunctionId( channel.getUserFunctionId());
        }
        channelDTO.setGeneric(channel.isGenericChannel());

        // A channel with no use is reported as OTHER.
        channelDTO.setUse(channel.getUse() != null ? channel.getUse().name() : ChannelUseEnum.OTHER.name());

        List<String> liste = new ArrayList<String>();
        // The parameter list is iterated directly, so it must not be null; only each parameter's
        // id is kept, as text.
        for (Parameter parameter : channel.getParameterList()) {
            liste.add(String.valueOf(parameter.getId()));
        }
        channelDTO.setParameters(liste);
        channelDTO.setDevice(channel.isDevice());
        channelDTO.setFpl(channel.isFpl());
        channelDTO.setSensor(channel.isSensor());
        channelDTO.setExportable(channel.isExportable());
        channelDTO.setSupervisable(channel.isSupervisable());
        channelDTO.setBattery(channel.isBattery());
        channelDTO.setInfrared(channel.isInfrared());
        channelDTO.setLedcontrol(channel.isLedcontrol());
        channelDTO.setLogical(channel.isLogical());
        channelDTO.setMasterslave(channel.isMasterslave());

        channelDTO.setFunctionscc(convertToConnectionCodesListsDTO(channel.getConnectionCodesLists()));

        channelDTO.setIcon(channel.getPicture());
        
        channelDTO.setNoRocker(channel.isNoRocker());

        return channelDTO;
    }

    /**
     * Convert a Map<Integer, ConnectionCodesLists> in a Map<Integer, ConnectionCodesListsDTO>
     * @param connectionCodesLists Map<Integer, ConnectionCodesLists>
     * @return Map<Integer, ConnectionCodesListsDTO>
     */
    private Map<Integer, ConnectionCodesListsDTO> convertToConnectionCodesListsDTO(Map<Integer, ConnectionCodesLists> connectionCodesLists) {
        // Each integer key is both kept as the map key and copied as text into the DTO; for
        // example, key 12 gives userFunctionId "12". The source map must not be null.
        Map<Integer, ConnectionCodesListsDTO> result = new HashMap<>();

        for (Integer key : connectionCodesLists.keySet()) {
            ConnectionCodesListsDTO dto = new ConnectionCodesListsDTO();
            dto.setUserFunctionId(key.toString());
            dto.setInputscc(connectionCodesLists.get(key).getInputConnectionCodes());
            dto.setOutputscc(connectionCodesLists.get(key).getOutputConnectionCodes());

            result.put(key, dto);
        }

        return result;
    }
}
