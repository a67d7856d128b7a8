/*
 * Holds an editable in-memory copy of each datapoint's group addresses and of the RF-to-TP
 * translation table, seeded once at construction from the channel and coupler DAOs. Address sets
 * are stored per datapoint id. For output datapoints the very same Set instance is also stored in
 * the transmitter map, so one add or remove updates both views. Translation lookups run the
 * coupler DAO's helper against the cached map, and transmitter searches combine both caches.
 */
package com.welvera.txa100.link.session.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.knx.communication.coupler.TranslationUtils;
import com.welvera.txa100.link.session.ModifiedAddressesCacher;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps datapoint addresses and translations in memory, initialised from the
 * configuration, so that they can be modified temporarily.
 */
public class ModifiedAddressesCacherImpl implements ModifiedAddressesCacher {

    private ChannelDAO channelDao;
    private KnxCouplerDAO knxCouplerDAO;
    /**
     * Maps a datapoint id to its current address set. For output datapoints the values are shared
     * with modifiedTransmitterAddresses.
     */
    private Map<Long, Set<GroupAddress>> modifiedDatapointAddresses;
    /**
     * Keyed only for output datapoints, and holds the same Set objects as
     * modifiedDatapointAddresses rather than copies.
     */
    private Map<Long, Set<GroupAddress>> modifiedTransmitterAddresses;
    /**
     * Maps an extended (RF) address to a TP address; it is copied from the coupler configuration
     * and then edited in place.
     */
    private Map<ExtendedGroupAddress, GroupAddress> modifiedTranslations;
    
    public ModifiedAddressesCacherImpl(ChannelDAO channelDao,
            KnxCouplerDAO knxCouplerDAO) {
        this.channelDao = channelDao;
        this.knxCouplerDAO = knxCouplerDAO;
        this.modifiedDatapointAddresses = new ConcurrentHashMap<Long, Set<GroupAddress>>();
        this.modifiedTransmitterAddresses = new ConcurrentHashMap<Long, Set<GroupAddress>>();
        this.modifiedTranslations 
            = new ConcurrentHashMap<ExtendedGroupAddress, GroupAddress>();
        // Seeding happens inside the constructor, so both DAOs must already be able to return
        // channels and translations at this point.
        initAddressesAndTranslationsFromConfig(channelDao, knxCouplerDAO);
    }

    private void initAddressesAndTranslationsFromConfig(ChannelDAO channelDao,
    		KnxCouplerDAO knxCouplerDAO) {
        // Each datapoint with a non-empty address set gets its own HashSet copy, so later edits do
        // not reach the DAO's objects. Datapoints without addresses get no entry until one is
        // added.
        for(Channel c : channelDao.getChannels(null)) {
            for(DataPoint dp : c.getDatapointList()) {
                if(!CollectionUtils.isNullOrEmpty(dp.getAddressSet())) {
                    addAddressesToDatapoint(
                            new HashSet<GroupAddress>(dp.getAddressSet()), dp);
                }
            }
        }
        modifiedTranslations.putAll(knxCouplerDAO.getTranslations());
    }
    
    @Override
    public synchronized boolean addAddressToDatapoint(Long datapointId, GroupAddress address) {
        if(datapointId == null) {
            return false;
        }
        // On the first add for an id with no entry, an empty set is registered through the
        // datapoint lookup and the address is added to it. Because the registered set is this same
        // object, the add shows up in the maps.
        Set<GroupAddress> addresses = this.modifiedDatapointAddresses.get(datapointId);
        if(addresses == null) {
            addresses = new HashSet<GroupAddress>();
            addAddressesToDatapoint(addresses, channelDao.getDatapointById(datapointId));
        }
        return addresses.add(address);
    }

    @Override
    public synchronized boolean removeAddressToDatapoint(Long datapointId,
            GroupAddress address) {
        if(datapointId == null) {
            return false;
        }
        boolean addressRemoved = false;
        if(this.modifiedDatapointAddresses.containsKey(datapointId)) {
            Collection<GroupAddress> addresses 
                = this.modifiedDatapointAddresses.get(datapointId);
            // When the last address is removed, both entries are dropped. A later add then starts
            // from a fresh empty set, and getAddresses returns an empty set meanwhile.
            addressRemoved = addresses.remove(address);
            if(CollectionUtils.isNullOrEmpty(addresses)) {
                this.modifiedDatapointAddresses.remove(datapointId);
                this.modifiedTransmitterAddresses.remove(datapointId);
            }
        }
        return addressRemoved;
    }

    /**
     * Returns the live registered set. When the id has none, it creates and registers an empty
     * one, also as a transmitter entry for output datapoints.
     */
    private Collection<GroupAddress> getDatapointAddresses(Long datapointId) {
        Set<GroupAddress> addresses = this.modifiedDatapointAddresses.get(datapointId);
        if(addresses == null) {
            addresses = new HashSet<GroupAddress>();
            this.modifiedDatapointAddresses.put(datapointId, addresses);
            DataPoint datapoint = channelDao.getDatapointById(datapointId);
            if(datapoint != null && datapoint.isOutput()) {
                this.modifiedTransmitterAddresses.put(datapointId, addresses);
            }
        }
        return addresses;
    }
    
    private void addAddressesToDatapoint(Set<GroupAddress> addresses, DataPoint datapoint) {
        if(datapoint != null) {
            this.modifiedDatapointAddresses.put(datapoint.getId(), addresses);
            if(datapoint.isOutput()) {
                this.modifiedTransmitterAddresses.put(datapoint.getId(), addresses);
            }
        }
    }

    @Override
    public synchronized Collection<GroupAddress> getAddresses(Long datapointId) {
        // Callers always get a copy: an ArrayList of the live set when one exists, otherwise a new
        // empty HashSet. Mutating the result never changes the cache.
        return this.modifiedDatapointAddresses.get(datapointId) != null ? 
                new ArrayList<GroupAddress>(getDatapointAddresses(datapointId)) 
                : new HashSet<GroupAddress>();
    }

    @Override
    public synchronized GroupAddress getFirstTranslation(GroupAddress address) {
        // The DAO helper does the lookup but is given the cached map, so temporary edits take
        // effect.
        return knxCouplerDAO.getFirstTranslation(
                this.modifiedTranslations, address);
    }
    
    @Override
    public synchronized GroupAddress putTranslation(ExtendedGroupAddress rfAddress,
    		GroupAddress tpAddress) {
        return this.modifiedTranslations.put(rfAddress, tpAddress);
    }
    
    @Override
    public synchronized GroupAddress removeTranslation(GroupAddress address) {
        // Removal happens only when the cached translation still equals the configured one from
        // the DAO. If the cached translation differs or is absent, the method returns null and
        // changes nothing. An extended address is itself the key; otherwise the found translation
        // is used as the key.
        GroupAddress translation = getFirstTranslation(address);
        if(translation != null && translation.equals(
                knxCouplerDAO.getFirstTranslation(address))) {
            if(address instanceof ExtendedGroupAddress) {
                this.modifiedTranslations.remove(address);
            } else {
                this.modifiedTranslations.remove(translation);
            }
            return translation;
        }
        return null;
    }

    @Override
    public synchronized Collection<DataPoint> getTransmittersWithAddress(GroupAddress address) {
        Collection<DataPoint> transmittersWithAddress = new HashSet<DataPoint>();
        // Example: for a TP address with one RF mapping that isRfTpAddress accepts, both addresses
        // are candidates. Each output datapoint whose set contains either one is returned once,
        // because the result is a HashSet.
        Collection<GroupAddress> transmitterAddresses = getTransmitterAddresses(address);
        for(Map.Entry<Long, Set<GroupAddress>> transmitterAndAddresses : 
        	this.modifiedTransmitterAddresses.entrySet()) {
            Collection<GroupAddress> addresses = new ArrayList<GroupAddress>(
                    transmitterAndAddresses.getValue());
            // retainAll runs on a copy so the shared cached set is not altered.
            addresses.retainAll(transmitterAddresses);
            if(!CollectionUtils.isNullOrEmpty(addresses)) {
                transmittersWithAddress.add(
                        channelDao.getDatapointById(transmitterAndAddresses.getKey()));
            }
        }
        return transmittersWithAddress;
    }
    
    private Collection<GroupAddress> getTransmitterAddresses(GroupAddress address) {
    	Collection<GroupAddress> transmitterAddresses = new HashSet<GroupAddress>();
    	if(isPossiblyTransmitterAddress(address)) {
    		transmitterAddresses.add(address);
    	}
    	Collection<GroupAddress> translations = 
    			CollectionUtils.getMappings(this.modifiedTranslations, address);
    	for(GroupAddress translation : translations) {
        	if(isPossiblyTransmitterAddress(translation)) {
        		transmitterAddresses.add(translation);
        	}    		
    	}
    	return transmitterAddresses;
    }
    
    /**
     * Plain group addresses always qualify; extended ones qualify only when TranslationUtils
     * matches them against this coupler's serial number.
     */
    private boolean isPossiblyTransmitterAddress(GroupAddress address) {
    	return !(address instanceof ExtendedGroupAddress) || 
    			TranslationUtils.isRfTpAddress((ExtendedGroupAddress)address, 
    					knxCouplerDAO.getCouplerSn());
    }

	@Override
	public void clean() {
		// Empties all three caches without reseeding from configuration, so afterwards only
		// addresses added again are known.
		modifiedDatapointAddresses.clear();
		modifiedTranslations.clear();
		modifiedTransmitterAddresses.clear();
	}

}
