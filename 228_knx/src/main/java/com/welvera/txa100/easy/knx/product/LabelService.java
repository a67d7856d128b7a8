/*
 * Reads and writes text labels on a device reached by its individual address, at channel level
 * with ChannelException and at product level with ProductException. A channel write takes the
 * label as a String-to-Object map entry, while product calls name the target by object type and
 * numeric property id.
 */
package com.welvera.txa100.easy.knx.product;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.PropertyId;

import java.util.Map;

public interface LabelService {

	/* ******************************************** 
	 ******************* CHANNEL ****************** 
	 ********************************************** */

	void writeLabel(IndividualAddress individualAddressDevice, Channel channel, Map.Entry<String, Object> channelLabelEntry) throws ChannelException;

	/**
	 * The PropertyId passed as nameType selects which label is read.
	 */
	String readLabel(IndividualAddress individualAddressDevice, Channel linkedChannel, PropertyId nameType) throws ChannelException;

	/* ******************************************** 
	 ******************* PRODUCT ****************** 
	 ********************************************** */
	
	void writeProductLabel(IndividualAddress address, String label, String objectType, int propertyId) throws ProductException;
	
	String readProductLabel(IndividualAddress address, String objectType, int propertyId) throws ProductException;
}
