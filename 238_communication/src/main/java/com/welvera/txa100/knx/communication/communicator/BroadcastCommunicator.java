/*
 * Declares address assignment and lookup, network parameter and domain address operations for the
 * bus, several of which select a device by product serial number instead of by individual address.
 * Every method reports failure by throwing KnxCommunicatorException, and the interface imposes no
 * call order.
 */
package com.welvera.txa100.knx.communication.communicator;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.SerialNumber;

import java.util.Collection;

public interface BroadcastCommunicator {

	Collection<IndividualAddress>
			individualAddressesRead() throws KnxCommunicatorException;

	void individualAddressWrite(IndividualAddress newAddress)
			throws KnxCommunicatorException;

	IndividualAddress individualAddressSerialNumberRead(
			SerialNumber productSerialNumber)
			throws KnxCommunicatorException;

	void individualAddressSerialNumberWrite(SerialNumber productSerialNumber,
											IndividualAddress newAddress)
			throws KnxCommunicatorException;

	void networkParameterWrite(int interfObjType,
							   int objInstance,
							   byte[] testInfo)
			throws KnxCommunicatorException;

	byte[] networkParameterRead(int interfObjType,
			   					int objInstance,
			   					byte[] testInfo)
		throws KnxCommunicatorException;

	/**
	 * Unlike the overload taking only object type and instance, this one also takes a destination
	 * individual address, and its byte array is named serialNumber instead of testInfo.
	 */
	void networkParameterWrite(IndividualAddress destinationAddress,
							   int interfObjType,
							   int objInstance,
							   byte[] serialNumber)
			throws KnxCommunicatorException;

	void domainAddressSerialNumberWrite(SerialNumber productSerialNumber,
			byte[] domainAddress)
		throws KnxCommunicatorException;

	byte[] domainAddressSerialNumberRead(SerialNumber productSerialNumber)
			throws KnxCommunicatorException;

}
