package com.welvera.txa100.link.session;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.GroupAddress;

/**
 * Channel-level operations whose boolean results report whether the call had an effect.
 */
public interface LinkRequestManagerWithChannelPersistence {

    /**
     * Il se peut que l'on veuille mettre à jour l'émetteur mais pas le récepteur.
     * Si, par exemple, le récepteur a déjà trop de translations, c'est possible car une translation est CheckableTranslation
     * 0 requête supplémentaire ne devrait être généré pour le récepteur.
     * Une translation TP -> 0 doit avoir été créée pour que cela fonctionne
     * @param sender
     * @param firstReceiver
     * @param oldAddress
     * @param name
     * @throws AddressingException
     */
    public boolean addAddressToDatapointWithTranslation(Channel sender, DataPoint firstReceiver, GroupAddress oldAddress, String name) throws AddressingException;

    /**
     * Tente d'ajouter une translation TP TO RF si elle n'existe pas déjà
     * Génère une translation RF->0 si la translation RF->TP existe déjà
     * @param inputChannel
     * @param inputDpt
     * @param tpAddress
     */
    public boolean addTranslation(Channel inputChannel, DataPoint inputDpt, GroupAddress tpAddress) throws AddressingException;

    /**
     * Returns a boolean, unlike the void variant in LinkRequestManager with the same arguments, so
     * callers can tell whether anything was removed.
     */
    public boolean removeAddressFromDatapoint(GroupAddress address, Channel channel, DataPoint datapoint) throws AddressingException;
}
