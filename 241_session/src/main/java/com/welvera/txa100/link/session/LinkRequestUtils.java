package com.welvera.txa100.link.session;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.requestresponse.model.LinkRequestTypeEnum;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read-only helpers that extract addresses, channels and translations from Request objects without
 * changing them.
 */
public interface LinkRequestUtils {

    public GroupAddress getTpAddress(Request request);

    public ExtendedGroupAddress getRfAddress(Request request);
    
    public GroupAddress getAddress(Request request);
    
    public Long getChannelId(Request request);
    
    public Integer getDataPointCatalogId(Request request);
    
    public Channel getTransmitterRfChannel(Request request);

    /**
     * Keys and values are the two sides of each translation found in the requests.
     */
    public Map<GroupAddress, GroupAddress> getTranslationsFromRequests(Collection<Request> requests);

    /**
     * Ids of the input channels targeted by the requests.
     */
    public Collection<Long> getInputChannelIds(Collection<Request> requests);

    /**
     * Trouve toutes les adresses contenues dans les requests, il peut y avoir des adresses supprimées
     * @param requests
     * @return
     */
    public Set<GroupAddress> getAddresses(List<Request> requests);

    /**
     * A set, so a channel referenced by several requests appears once.
     */
    public Set<Long> getChannelIds(List<Request> requests);

    /**
     * Selects the requests matching both the channel id and the request type.
     */
    public Collection<Request> getRequestByChannelAndType(List<Request> requests, Long channelId, LinkRequestTypeEnum requestType);

    /**
     * Keeps only requests that link an input to an output.
     */
    public List<Request> filterLinkFromInputToOutputRequests(Collection<Request> requests);

    /**
     * Keeps only translation requests that come from RF input channels.
     */
    public List<Request> filterTranslationsFromInputRfChannelRequests(Collection<Request> requests);
    
    /**
     * Selects the requests on receivers that carry the given group address.
     */
    public List<Request> getRequestsOnReceiverWithAddress(List<Request> requests, GroupAddress groupAddress);
    
    /**
     * Permet de trouver les adresses d'un canal spécifique
     * @param requests
     * @param channelId
     * @param requestType
     * @return
     */
    public Collection<GroupAddress> getAddressByChannelAndRequestType(List<Request> requests, Long channelId, LinkRequestTypeEnum requestType);

    /**
     * Trouve les adresses présentes dans des requêtes
     * @param requests
     * @return
     */
    public Set<GroupAddress> getAllGroupAddressesFromRequests(Collection<Request> requests);
}
