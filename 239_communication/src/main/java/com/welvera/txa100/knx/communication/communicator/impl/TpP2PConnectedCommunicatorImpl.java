/*
 * Restarts a device through the media service's connected point-to-point service. An IOException
 * raised during the restart is logged at info level and treated as success, while an interruption
 * is wrapped as COMMUNICATOR_ERROR.
 */
package com.welvera.txa100.knx.communication.communicator.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.welvera.txa100.knx.communication.communicator.P2PConnectedCommunicator;
import com.welvera.txa100.knx.system.KnxMediaService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TpP2PConnectedCommunicatorImpl implements P2PConnectedCommunicator {
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	private KnxMediaService knxMediaService;

	public TpP2PConnectedCommunicatorImpl(KnxMediaService knxMediaService) {
		this.knxMediaService = knxMediaService;
	}

	@Override
	public void restart(IndividualAddress addr) throws KnxCommunicatorException {
		try {
			this.knxMediaService.getP2pConnectedService().A_Restart(addr.getAddress(), 1, false);
		} catch (IOException e) {
			// Swallowed after logging, so callers see a normal return; only an interruption
			// reaches them as an exception.
			logger.info("Product restarted but throws an exception {}", e.getMessage());
		} catch (InterruptedException e1) {
			throw new KnxCommunicatorException(
					"Can't restart product in connected mode at address " + addr.toString() + " because deconnection or interruption",
					e1, KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
		}
	}

}
