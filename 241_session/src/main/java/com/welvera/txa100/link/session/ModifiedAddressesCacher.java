package com.welvera.txa100.link.session;

import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;

import java.util.Collection;

/**
 * Keeps address and translation changes made during a session so later queries see them before
 * they are persisted.
 */
public interface ModifiedAddressesCacher {

    /**
     * Ajoute adresse au cache
     * @param channelId
     * @param address
     * @return true si utile
     */
    public boolean addAddressToDatapoint(Long channelId, GroupAddress address);

    /**
     * Enlève Adresse du cache
     * @param channelId
     * @param address
     * @return true si utile
     */
    public boolean removeAddressToDatapoint(Long channelId, GroupAddress address);

    /**
     * Retourne les adresses ajoutées
     * @param channelId
     * @return
     */
    public Collection<GroupAddress> getAddresses(Long channelId);

    /**
     * Permet de savoir si une adresse a déjà été utilisée pour créer une translation
     * @param tpAdd
     * @return
     */
    public GroupAddress getFirstTranslation(GroupAddress tpAdd);
    
    
    /**
     * 
     * @param rfAddress
     * @param tpAdd
     * @return Adresse translatée supprimée (peut être null)
     */
    public GroupAddress putTranslation(ExtendedGroupAddress rfAddress, GroupAddress tpAdd);
    
    
    /**
     * Removes the translation keyed by the TP address and returns the removed address, which can
     * be null, like putTranslation.
     */
    public GroupAddress removeTranslation(GroupAddress tpAdd);
    
    /**
     * Trouve les émetteurs ajoutés qui transmettent cette adresse
     * @param rfAddress
     * @return
     */
    public Collection<DataPoint> getTransmittersWithAddress(GroupAddress rfAddress);

    /**
     * Vide le cacher suite à une suppression de canal
     */
    public void clean();
}
