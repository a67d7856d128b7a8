/*
 * OSGi service that reads product serial numbers from the device at a given individual address
 * through the bound KnxCommunicator. The single read takes a property response and keeps six of
 * its bytes, while the multi read delegates in full. A communicator failure in either method
 * becomes a SerialNumberReaderException with UNKNOWN_ERROR.
 */
package com.welvera.txa100.knx.communication.service.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.DiscoveryErrorCode;
import com.welvera.easy.installation.exception.SerialNumberReaderException;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.welvera.txa100.knx.communication.service.ProductSNReaderService;

import java.util.Arrays;
import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class ProductSNReaderServiceImpl implements ProductSNReaderService {

	@Reference
	KnxCommunicator communicator;

	@Override
	public SerialNumber readProductSerialNumber(IndividualAddress addr) throws SerialNumberReaderException {
		SerialNumber serialNumber = null;
		byte[] serialNumberAsByteArray = null;
		try {
			serialNumberAsByteArray = communicator.propertyRead(addr, 0, 11, 1, 1);
			// Bytes 4 to 9 of the response form the six-byte serial number. A response shorter
			// than 10 bytes is zero-padded by copyOfRange, and one shorter than 4 throws an
			// unchecked exception that this catch does not wrap.
			serialNumber = new SerialNumber(Arrays.copyOfRange(serialNumberAsByteArray, 4, 10));
		} catch (KnxCommunicatorException e) {
			throw new SerialNumberReaderException("Error while reading serial number from : " + addr.toString(),
					DiscoveryErrorCode.UNKNOWN_ERROR, e);
		}
		return serialNumber;
	}

	@Override
	public Collection<SerialNumber> readProductSerialNumbers(IndividualAddress addr) throws SerialNumberReaderException {
		try {
			return communicator.readProductSerialNumbers(addr);
		} catch (KnxCommunicatorException e) {
			throw new SerialNumberReaderException("Error while reading serial numbers from : " + addr.toString(), DiscoveryErrorCode.UNKNOWN_ERROR,
					e);
		}
	}

	protected void bindCommunicator(KnxCommunicator communicator) {
		this.communicator = communicator;
	}

	/**
	 * Clears the field only if the unbound communicator is the one held, so an older instance's
	 * unbind leaves a newer binding in place.
	 */
	protected void unbindCommunicator(KnxCommunicator communicator) {
		if (this.communicator == communicator) {
			this.communicator = null;
		}
	}

}
