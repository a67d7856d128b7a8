package com.welvera.txa100.easy.installation.relearning.impl.step;

import com.welvera.easy.address.model.DD0;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.DDReaderException;
import com.welvera.easy.installation.exception.DiscoveryErrorCode;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.easy.installation.relearning.step.DD0ReaderService;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;

public class DD0ReaderServiceImpl implements DD0ReaderService {
	/**
	 * TIME_OUT defined to read DD0
	 */
	private static final long TIME_OUT = 500;
	private KnxCommunicator communicator;
	private ConsumerManager consumerManager;

	public DD0ReaderServiceImpl(KnxCommunicator communicator, ConsumerManager consumerManager) {
		this.communicator = communicator;
		this.consumerManager = consumerManager;
	}

	/**
	 * Try to read DD0 frame from given individual address.
	 * 
	 * @param addr
	 *            address to read The DD0.
	 * 
	 * @return the read DD0 frame.
	 * @throws DDReaderException if the DD0 could not be read
	 */
	public DD0 readDD0(IndividualAddress addr) throws DDReaderException {
		// Returns whatever the communicator gives back, which may be null; only communicator
		// failures become a DDReaderException.
		DD0 dd0 = null;
		try {
			// When the consumer manager is busy the read uses the communicator's own timeout
			// instead of the 500 ms one.
			if (this.consumerManager.isBusy()) {
				dd0 = this.communicator.readDD0(addr);
			} else {
				dd0 = this.communicator.readDD0(addr, TIME_OUT);
			}
		} catch (KnxCommunicatorException e) {
			throw new DDReaderException("Error while reading DD0 from : " + addr.toString(), DiscoveryErrorCode.UNKNOWN_ERROR, e);
		}
		return dd0;
	}

}
