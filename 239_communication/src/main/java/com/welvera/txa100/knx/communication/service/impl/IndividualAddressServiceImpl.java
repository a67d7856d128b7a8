/*
 * OSGi service that reads, writes and probes KNX individual addresses, forwarding each operation
 * to the bound KnxCommunicator. Communicator failures are rethrown as AddressingException, with
 * MEDIA_ERROR except for the prog-mode read, which uses UNKNOWN_ERROR. writeAddress and
 * checkAddress both call read() to compare what a device reports with the expected address. The
 * async availability check publishes its answer through EventAdmin instead of returning it.
 */
package com.welvera.txa100.knx.communication.service.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.welvera.txa100.knx.communication.service.IndividualAddressService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class IndividualAddressServiceImpl implements IndividualAddressService {

	private static final String ERROR_WHILE_WRITING_THE_ADDRESS = "Error while writing the address : ";

	@Reference
	KnxCommunicator communicator;

	@Reference
	EventAdmin eventAdmin;

	Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public boolean checkAddress(SerialNumber sn, IndividualAddress address) throws AddressingException {
		// A read failure surfaces as an exception rather than a false result; the comparison
		// relies on IndividualAddress.equals.
		IndividualAddress readAddress = read(sn);
		return readAddress.equals(address);
	}

	@Override
	public boolean isAddressAvailable(IndividualAddress individualAddress) {

		// Availability is judged from silence. A DD0 read answered within 500 ms means the address
		// is taken, and any communicator exception, timeout or otherwise, counts as free.
		try {
			communicator.readDD0(individualAddress, 500L);
			return false;
		} catch (KnxCommunicatorException e) {
			logger.debug("Address not answering address : " + individualAddress, e.getMessage());
			return true;
		}

	}

	@Override
	public void isAddressAvailableAsync(IndividualAddress individualAddress) {

		// Starts as false so that a successful read reports the address as not available; only an
		// exception sets it to true.
		boolean isAvailable = false;
		try {
			communicator.readDD0(individualAddress, 500L);
		} catch (KnxCommunicatorException e) {
			logger.debug("Address {} not answering : {} ", individualAddress, e.getMessage());
			isAvailable = true;
		}

		Map<String, Object> properties = new HashMap<>(); // NOSONAR
		properties.put("AddressAvailable", isAvailable);
		properties.put("IndividualAddress", individualAddress);
		// Posted asynchronously; listeners on this topic receive the Boolean AddressAvailable and
		// the IndividualAddress properties.
		eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/AddressEvent/AVAILABLE", properties));

	}

	@Override
	public IndividualAddress read(SerialNumber sn) throws AddressingException {
		IndividualAddress address = null;

		try {
			address = communicator.individualAddressSerialNumberRead(sn);
		} catch (KnxCommunicatorException e) {
			throw new AddressingException("Error while reading the sn : " + sn, e, AddressingExceptionCode.MEDIA_ERROR);
		}

		return address;
	}

	@Override
	public void writeAddress(SerialNumber sn, IndividualAddress address) throws AddressingException {
		try {
			communicator.individualAddressSerialNumberWrite(sn, address);
			// Waits 100 ms after the write before reading back through read(sn). A mismatch is
			// turned into a KnxCommunicatorException so it is wrapped the same way as a media
			// failure.
			Thread.sleep(100);
			IndividualAddress readAddress = read(sn);
			if (!readAddress.equals(address)) {
				throw new KnxCommunicatorException(
						"Individual address " + address + " can't be set in the product sn:" + sn,
						KnxCommunicationExceptionCode.ERROR_PRODUCT);
			}
		} catch (KnxCommunicatorException | InterruptedException e) {
			// An AddressingException from read() does not pass through this catch and reaches the
			// caller unchanged; only communicator errors, mismatches and interruptions of the
			// pause are wrapped here.
			throw new AddressingException(ERROR_WHILE_WRITING_THE_ADDRESS + address.toString(), e,
					AddressingExceptionCode.MEDIA_ERROR);
		}
	}

	@Override
	public void writeAddressProgMode(IndividualAddress address) throws AddressingException {
		try {
			communicator.individualAddressWrite(address);
		} catch (KnxCommunicatorException e) {
			throw new AddressingException(ERROR_WHILE_WRITING_THE_ADDRESS + address.toString(), e,
					AddressingExceptionCode.MEDIA_ERROR);
		}
	}

	@Override
	public Collection<IndividualAddress> readAddressesProgMode() throws AddressingException {
		Collection<IndividualAddress> address = null;
		try {
			address = communicator.individualAddressesRead();
		} catch (KnxCommunicatorException e) {
			throw new AddressingException("Error while reading the address of product in Prog Mode", e,
					AddressingExceptionCode.UNKNOWN_ERROR);
		}
		return address;
	}

	protected void bindCommunicator(KnxCommunicator communicator) {
		this.communicator = communicator;
	}

	/**
	 * Clears the field only if the unbound communicator is the one held.
	 */
	protected void unbindCommunicator(KnxCommunicator communicator) {
		if (this.communicator == communicator) {
			this.communicator = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin admin) {
		// The same identity check guards the EventAdmin binding.
		if (eventAdmin == admin) {
			eventAdmin = null;
		}
	}

}
