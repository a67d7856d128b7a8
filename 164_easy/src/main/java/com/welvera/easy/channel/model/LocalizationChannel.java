/*
 * Localization channel contract: two data points, the group addresses read from their address
 * sets, and a setter that recomputes the personal mode address from a product's individual
 * address.
 */
package com.welvera.easy.channel.model;

import com.welvera.easy.groupaddress.model.GroupAddress;

public interface LocalizationChannel extends Channel {
	DataPoint getLocalizationModeDatapoint();
	DataPoint getChannelActivationDatapoint();
	GroupAddress getIndividualGroupAddress();
	GroupAddress getLocalizationModePersoGroupAddress();
	void setLocalizationModePersoGroupAddress(int productIndividualAddress);
}
