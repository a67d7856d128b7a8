/*
 * Indexes the datapoints of mappable channels by the pair of group addresses they communicate on,
 * so that datapoints meeting on the same pair can later be linked. With the coupler's translation
 * table and serial number, each address of each datapoint becomes one or more address pairs. The
 * datapoint is then added to the InternalGroupLink stored under each of those pairs. Channels are
 * fed in through addChannel, after which getTransmitterAddresses and getInternalGroupLink read the
 * result.
 */
package com.welvera.txa100.easy.dao.utils.impl;

import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.groupaddress.model.TransmitterGroupAddresses;
import com.welvera.easy.link.model.InternalGroupLink;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.knx.communication.coupler.TranslationUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class GroupLinkMap {

	/**
	 * Holds one InternalGroupLink per address pair, so keys depend on how
	 * TransmitterGroupAddresses defines equality.
	 */
	private Map<TransmitterGroupAddresses, InternalGroupLink> map = new HashMap<TransmitterGroupAddresses, InternalGroupLink>();
	private Map<ExtendedGroupAddress, GroupAddress> translations;
	private SerialNumber couplerSn;

	public GroupLinkMap(Map<ExtendedGroupAddress, GroupAddress> translations,
			SerialNumber couplerSn) {
		this.translations = translations;
		this.couplerSn = couplerSn;
	}

	private void addInternalGroupLink(InternalGroupLink internalGroupLink) {
		map.put(internalGroupLink.getTransmitterAddresses(), internalGroupLink);
	}

	public InternalGroupLink getInternalGroupLink(
			TransmitterGroupAddresses transmitterAddresses) {
		return map.get(transmitterAddresses);
	}

	public void addChannel(MappableChannel channel) {
		for (DataPoint datapoint : channel.getDatapointList()) {
			addDatapoint(datapoint, channel);
		}
	}

	private void addDatapoint(DataPoint datapoint, MappableChannel channel) {
		for (GroupAddress ga : datapoint.getAddressSet()) {
			addDatapoint(ga, datapoint, channel);
		}
	}

	/**
	 * Gets or creates the group link for each pair. For an existing entry the put stores the same
	 * object again.
	 */
	private void addDatapoint(GroupAddress ga, DataPoint datapoint,
			MappableChannel channel) {
		Collection<TransmitterGroupAddresses> transmittersAddresses = getTransmittersAddresses(
				ga, datapoint);
		for (TransmitterGroupAddresses transmitterAddresses : transmittersAddresses) {
			InternalGroupLink internalGroupLink = getInternalGroupLink(transmitterAddresses);
			if(internalGroupLink == null){
				internalGroupLink = new InternalGroupLink(transmitterAddresses);
			}
			internalGroupLink.addDatapoint(datapoint, channel);
			addInternalGroupLink(internalGroupLink);
		}
	}

	/**
	 * An extended address is paired with its entry in translations, which is null when the table
	 * has none. A plain address on an output datapoint gets a single pair from its TP-to-RF
	 * translation. On an input datapoint it gets every pair from getAllTpAddressTransmitters, so
	 * an input can receive from several transmitters.
	 */
	private Collection<TransmitterGroupAddresses> getTransmittersAddresses(
			GroupAddress groupAddress, DataPoint datapoint) {
		Collection<TransmitterGroupAddresses> transmittersAddresses = new HashSet<TransmitterGroupAddresses>();

		if (datapoint.isOutput()) {
			if (groupAddress instanceof ExtendedGroupAddress) {
				transmittersAddresses
						.add(new TransmitterGroupAddresses(
								translations.get(groupAddress),
								(ExtendedGroupAddress) groupAddress));
			} else {
				transmittersAddresses.add(new TransmitterGroupAddresses(
						groupAddress, TranslationUtils.getTpToRfTranslation(
								this.translations, groupAddress, couplerSn)));
			}
		} else {
			if (groupAddress instanceof ExtendedGroupAddress) {
				transmittersAddresses
						.add(new TransmitterGroupAddresses(
								translations.get(groupAddress),
								(ExtendedGroupAddress) groupAddress));
			} else {
				transmittersAddresses
						.addAll(getAllTpAddressTransmitters(groupAddress));
			}
		}

		return transmittersAddresses;
	}

	/**
	 * Returns the TP-to-RF pair plus one pair per RF-to-TP translation of the address. The HashSet
	 * keeps pairs that are equal only once.
	 */
	private Collection<TransmitterGroupAddresses> getAllTpAddressTransmitters(
			GroupAddress groupAddress) {
		Collection<TransmitterGroupAddresses> transmittersAddresses = new HashSet<TransmitterGroupAddresses>();
		transmittersAddresses.add(new TransmitterGroupAddresses(groupAddress,
				TranslationUtils.getTpToRfTranslation(this.translations,
						groupAddress, couplerSn)));

		for (ExtendedGroupAddress rfTpTranslations : TranslationUtils
				.getRfToTpTranslations(this.translations, groupAddress, couplerSn)) {
			transmittersAddresses.add(new TransmitterGroupAddresses(
					groupAddress, rfTpTranslations));
		}
		return transmittersAddresses;
	}

	/**
	 * Returns the live key set of the index, which changes if channels are added while a caller
	 * iterates over it.
	 */
	public Collection<TransmitterGroupAddresses> getTransmitterAddresses() {
		return map.keySet();
	}

}
