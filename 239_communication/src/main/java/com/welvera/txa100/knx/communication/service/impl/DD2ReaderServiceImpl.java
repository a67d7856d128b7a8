/*
 * OSGi service that reads DD2 data for an individual address by delegating to the bound
 * KnxCommunicator and turning its failure into a DDReaderException.
 */
package com.welvera.txa100.knx.communication.service.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.DDReaderException;
import com.welvera.easy.installation.exception.DiscoveryErrorCode;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.welvera.txa100.knx.communication.service.DD2ReaderService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class DD2ReaderServiceImpl implements DD2ReaderService {

	@Reference
	KnxCommunicator communicator;

	@Override
	public byte[] readDD2(IndividualAddress addr) throws DDReaderException {
		try {
			return communicator.readDD2(addr);
		} catch (KnxCommunicatorException e) {
			// The communicator exception is kept as the cause, and the code is UNKNOWN_ERROR
			// whatever went wrong.
			throw new DDReaderException("Error while reading DD2 from : " + addr.toString(), DiscoveryErrorCode.UNKNOWN_ERROR, e);
		}
	}

	protected void bindCommunicator(KnxCommunicator communicator) {
		this.communicator = communicator;
	}

	/**
	 * Clears the field only if the unbound instance is the one held, so a late unbind of an older
	 * communicator does not drop a newer binding.
	 */
	protected void unbindCommunicator(KnxCommunicator communicator) {
		if (this.communicator == communicator) {
			this.communicator = null;
		}
	}

}
