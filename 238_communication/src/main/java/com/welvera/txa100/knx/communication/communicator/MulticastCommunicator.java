/*
 * Declares group communication: writing a value to a group address as a single int or as a byte
 * array, and reading the group's value back as bytes.
 */
package com.welvera.txa100.knx.communication.communicator;

import com.welvera.easy.groupaddress.model.GroupAddress;

public interface MulticastCommunicator {

	void groupValueWrite(GroupAddress groupAddress, int data)
			throws KnxCommunicatorException;

	void groupValueWrite(GroupAddress groupAddress, byte[] data)
			throws KnxCommunicatorException;

	byte[] groupValueRead(GroupAddress groupAddress)
			throws KnxCommunicatorException;

}
