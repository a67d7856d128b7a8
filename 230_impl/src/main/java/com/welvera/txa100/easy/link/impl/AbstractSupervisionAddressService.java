/*
 * Generates and looks up the supervision group address of a datapoint, leaving address creation
 * and the supervision check to the injected group address repository. Input datapoints get a
 * dedicated supervision address. Outputs get an ordinary generated address, which carries an
 * offset and serial number only for RF channels of the SEC profile. Lookup reads a datapoint's
 * addresses through the subclass's getAddresses: a transmitter takes the first one, and a receiver
 * takes the first one the repository recognises as supervision. The repository is bound and
 * unbound through the component framework and must be present before any generate or extract call.
 */
package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.TypeGroupAddress;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public abstract class AbstractSupervisionAddressService {
	/**
	 * Built from getClass(), so entries carry the concrete subclass name rather than this abstract
	 * class.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	protected GroupAddressRepository groupAddressRepository;

	protected abstract void addSupervisionAddressAndTranslation(Channel output, DataPoint outputDatapoint);

	protected GroupAddress generateGroupAddressForSupervision(Channel c, DataPoint dp) throws AddressingException {
		GroupAddress generatedSupervisionAddress = null;
		if (dp.isInput()) {
			generatedSupervisionAddress = groupAddressRepository.generateSupervisionGroupAddress();
		} else {
			Integer dataPointOffset = null;
			SerialNumber serialNumber = null;

			// Example: base offset 10 and DPT number 5 give offset 15. For any other media or
			// profile, both values stay null and the repository receives nulls.
			if (MediaType.RF.equals(c.getMediaType()) && ProductProfile.SEC.equals(c.getProductProfile())) {
				dataPointOffset = c.getBaseOffset() + dp.getDptNumber();
				serialNumber = c.getProductSerialNumber();
			}
			generatedSupervisionAddress = groupAddressRepository.generateAddress(c.getMediaType(), c.getProductProfile(),
			        dataPointOffset, serialNumber);

		}
		return generatedSupervisionAddress;
	}

	protected GroupAddress extractSupervisionAddress(DataPoint datapoint) {
		if (datapoint.isInput()) {
			return extractSupervisionAddressFromReceiver(datapoint);
		} else {
			return extractSupervisionAddressFromTransmitter(datapoint);
		}
	}

	private GroupAddress extractSupervisionAddressFromTransmitter(DataPoint transmitter) {
		Collection<GroupAddress> addresses = getAddresses(transmitter.getId());
		if (!CollectionUtils.isNullOrEmpty(addresses)) {
			// Takes whatever element the collection yields first, so for an unordered collection
			// the chosen address is not fixed.
			return addresses.iterator().next();
		}
		return null;
	}

	/**
	 * Subclasses supply the addresses for a datapoint id; a null or empty result makes both
	 * extract paths return null.
	 */
	protected abstract Collection<GroupAddress> getAddresses(Long id);

	protected GroupAddress extractSupervisionAddressFromReceiver(DataPoint receiver) {
		Collection<GroupAddress> addresses = getAddresses(receiver.getId());
		if (!CollectionUtils.isNullOrEmpty(addresses)) {
			for (GroupAddress groupAddress : addresses) {
				if (groupAddressRepository.isASupervisionGroupAddress(groupAddress)) {
					// Changes the returned address object in place, so callers see it typed
					// SUPERVISION even if it was stored under another type.
					setGroupAddressTypeToSupervisionIfNeeded(groupAddress);
					return groupAddress;
				}
			}
		}
		return null;
	}

	private void setGroupAddressTypeToSupervisionIfNeeded(GroupAddress groupAddress) {
		if (!TypeGroupAddress.SUPERVISION.equals(groupAddress.getType())) {
			groupAddress.setType(TypeGroupAddress.SUPERVISION);
		}
	}

	protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		this.groupAddressRepository = groupAddressRepository;
	}

	protected void unbindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		// Clears the field only when the service being unbound is the one held, so a late unbind
		// after a rebind keeps the newer repository.
		if (this.groupAddressRepository == groupAddressRepository) {
			this.groupAddressRepository = null;
		}
	}
}
