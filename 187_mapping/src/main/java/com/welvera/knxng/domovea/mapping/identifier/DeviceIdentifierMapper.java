/*
 * Declares a lookup in both directions between Long txa100 ids and Integer domoveaV2 ids, filled
 * from Channel and Product objects and emptied by clear or removeTxa100Id.
 */
package com.welvera.knxng.domovea.mapping.identifier;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.domovea.mapping.exception.DomoveaMappingException;

import java.util.Collection;
import java.util.Map;

public interface DeviceIdentifierMapper {

    void clear();

    Integer getChannelDomoveaV2Id(Long txa100Id);

    Collection<Integer> getDomoveaV2Ids(Long txa100Id);

    /**
     * Keys here are String, while every other lookup takes a Long txa100 id.
     */
    Map<String, Collection<Integer>> getTxa100DomoveaIdsMapping();

    /**
     * Unlike the forward lookups, the reverse lookup declares DomoveaMappingException.
     */
    String getTxa100Id(Integer domoveaV2Id) throws DomoveaMappingException;

    void initializeCache();

    boolean isChannel(Long txa100Id);

    void putDeviceIds(Channel channel) throws DomoveaMappingException;

    void putDeviceIds(Product device) throws DomoveaMappingException;

    void removeTxa100Id(Long txa100Id);

    Integer getDomoveaV2Id(Integer domoveaId);

}
