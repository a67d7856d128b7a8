/*
 * Declares a single operation, restarting the device at a given individual address.
 */
package com.welvera.txa100.knx.communication.communicator;

import com.welvera.easy.address.model.IndividualAddress;

public interface P2PConnectedCommunicator {
	void restart(IndividualAddress destinationAddress)
			throws KnxCommunicatorException;

}
