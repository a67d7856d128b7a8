/*
 * Localization channel that has no function. It finds its two data points by fixed catalog ids and
 * reads group addresses from their address sets, skipping one shared address in each.
 * setLocalizationModePersoGroupAddress derives the expected personal address from a product
 * address and swaps it into the localization mode data point. copy uses the same toMap/fromMap
 * round-trip as other channels.
 */
package com.welvera.easy.channel.model;

import com.welvera.easy.groupaddress.constants.GroupAddressConstants;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.Collection;

public class LocalizationChannelImpl extends AbstractBasicChannel implements LocalizationChannel {

	private static final long serialVersionUID = 8248965603441726317L;
	
	/**
	 * These catalog ids are passed to getDataPointByCatalogId and select which of the channel's
	 * data points each getter returns.
	 */
	private static final int DATAPOINT_LOCALIZATION_MODE_ID = 1;
	private static final int DATAPOINT_CHANNEL_ACTIVATION_ID = 2;
	
	public LocalizationChannelImpl(Long id) {
		super(id);
	}

	/**
	 * A localization channel has no function parameter and no user function id, which matches
	 * hasAFunction returning false.
	 */
	@Override
	public Parameter getFunctionParameter() {
		return null;
	}
	
	
	@Override
	public Integer getUserFunctionId() {
		return null;
	}

	@Override
	public DataPoint getLocalizationModeDatapoint() {
		return getDataPointByCatalogId(DATAPOINT_LOCALIZATION_MODE_ID);
	}

	@Override
	public DataPoint getChannelActivationDatapoint() {
		return getDataPointByCatalogId(DATAPOINT_CHANNEL_ACTIVATION_ID);
	}

	@Override
	public GroupAddress getIndividualGroupAddress() {
		// Returns the first address, in the address set's iteration order, that differs from the
		// shared one; gives null if the set holds only the shared address or is empty.
		DataPoint channelActivationDatapoint = getChannelActivationDatapoint();
		Collection<GroupAddress> addressSet = channelActivationDatapoint.getAddressSet();
		// first address other than the shared one (0xC0FF)
		for (GroupAddress groupAddress : addressSet) {
			if(!groupAddress.equals(new GroupAddress(49407))){
				return groupAddress;
			}
		}
		return null;
	}
	
	@Override
	public GroupAddress getLocalizationModePersoGroupAddress() {
		DataPoint localizationModeDatapoint = getLocalizationModeDatapoint();
		// first address other than the shared one (0xC000)
		for (GroupAddress groupAddress : localizationModeDatapoint.getAddressSet()) {
			if(!groupAddress.equals(new GroupAddress(49152))){
				return groupAddress;
			}
		}
		return null;
	}

	@Override
	public boolean hasAFunction() {
		return false;
	}

	@Override
	public Channel copy() {
		LocalizationChannel copy = new LocalizationChannelImpl(this.id);
		try {
			copy.fromMap(this.toMap());
		} catch (PersistenceException e) {
			logger.error("error while cloning device channel" , e);
		}
		return copy;
	}
	

	@Override
	public void setLocalizationModePersoGroupAddress(int productIndividualAddress){
		// The address is replaced only when a personal address is already present and differs from
		// the computed one. If none is present, nothing is added, and an equal address is left
		// unchanged.
		int newModePersoGroupAddress = GroupAddressConstants.getLocalizationModePersoGroupAddress(productIndividualAddress);
		GroupAddress localizationModePersoGroupAddress = getLocalizationModePersoGroupAddress();
		if(localizationModePersoGroupAddress!=null && localizationModePersoGroupAddress.getAddress()!=newModePersoGroupAddress){
			DataPoint localizationModeDatapoint = getLocalizationModeDatapoint();
			// Removing before adding keeps the old personal address from staying next to the new
			// one in the data point.
			localizationModeDatapoint.remove(localizationModePersoGroupAddress);
			localizationModeDatapoint.add(new GroupAddress(newModePersoGroupAddress));
		}
	}
}
