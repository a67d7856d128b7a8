package com.welvera.txa100.link.session;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.Link;

import java.util.Collection;

/**
 * Extends the channel-persistence contract with translation handling and read queries over the
 * current addressing state.
 */
public interface LinkRequestManagerWithPersistence extends LinkRequestManagerWithChannelPersistence {

    /**
     * Ajoute une adresse groupe à un datapoint, ne crée pas forcément la requête
     * @param sender peut être virtuel
     * @param receiver
     * @param groupAddress
     * @throws AddressingException
     */
    public void addAddressToDatapoint(Channel sender, DataPoint receiver, GroupAddress groupAddress) throws AddressingException;

    /**
     * Ajoute une translation et la requête correspondante
     * @param receiver 
     * @param tpAddress
     * @param inputChannelId
     * @throws AddressingException
     */
    public void addTranslation(ExtendedGroupAddress receiver, GroupAddress tpAddress, Long inputChannelId ) throws AddressingException;    
    
    
    /**
     * Il se peut que l'on veuille mettre à jour l'émetteur mais pas le récepteur.
     * Si, par exemple, le récepteur a déjà trop de translations, c'est possible car une translation est CheckableTranslation
     * 0 requête supplémentaire ne devrait être généré pour le récepteur.
     * Une translation TP -> 0 doit avoir été créée pour que cela fonctionne
     * @param oldAddress
     * @param sender
     * @param firstReceiver
     * @throws AddressingException
     */
    public void removeSupervisionAddressFromDatapoint(GroupAddress oldAddress, Channel sender, DataPoint firstReceiver) throws AddressingException;

    /**
     * Removes the translation between two channels identified by id.
     */
    public void removeTranslation(Long senderId, Long receiverId ) throws AddressingException;
    
    /**
     * Removes a translation keyed by its RF address and the input channel that owns it.
     */
    public void removeTranslation(GroupAddress rfAddress, Long inputChannelId) throws AddressingException;
    
    /**
     * Addresses currently held by the channel, including those not yet flushed.
     */
    public Collection<GroupAddress> getAddresses(Long channelId);
    /**
     * Returns the first translated address for an RF address, or null if none.
     */
    public GroupAddress getFirstTranslation(GroupAddress rfAdd);
    /**
     * Returns a single address for the channel, for channels expected to carry exactly one.
     */
    public GroupAddress getUniqueAddress(Long channelId);
    
    /**
     * Lets a caller decide whether an address can be freed after a link is removed.
     */
    public boolean isAddressStillUsed(GroupAddress groupAddress);
    
    /**
     * The result is checked against the supplied current links, so pass the links that will
     * remain.
     */
    public Collection<Link> getRemainingLinksOfReceiverWithAddress(DataPoint receiver, GroupAddress groupAddress, Collection<Link> currentLinks);
    
    /**
     * Checked against currentLinks, so removing a TP to RF translation waits until no remaining
     * link needs it.
     */
    public boolean isTpToRfTranslationStillUsed(GroupAddress tpAddress, Collection<Link> currentLinks);
    
    /**
     * Datapoints that send the given RF address.
     */
    public Collection<DataPoint> getTransmittersWithAddress(GroupAddress rfAddress);
}
