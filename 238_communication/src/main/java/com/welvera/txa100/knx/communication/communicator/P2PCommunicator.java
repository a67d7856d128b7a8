package com.welvera.txa100.knx.communication.communicator;

import com.welvera.easy.address.model.DD0;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.LinkCommand;
import com.welvera.easy.product.model.SerialNumber;

import java.util.Collection;

/**
 * This Interface allows to send and receive messages on KNX Fieldbus using a
 * dedicated hardware connected on the PC.
 */
public interface P2PCommunicator {

	/**
	 * Asks for a DD0 of given {@link IndividualAddress address}<br>
	 * 
	 * Not sending any extra information in request (see
	 * {@linkplain com.welvera.knxng.common.frame.apdu.ManufacturerFrame
	 * ManufacturerFrame.toByteArrayRequest(long, int)}<br>
	 * 
	 * Waits for the response during a global timeout<br>
	 * 
	 * @param destinationAddress
	 * @return a {@link DD0} response
	 * @throws KnxCommunicatorException
	 */
	DD0 readDD0(IndividualAddress destinationAddress)
			throws KnxCommunicatorException;

	/**
	 * Asks for a DD0 of given {@link IndividualAddress address}<br>
	 * 
	 * Not sending any extra information in request (see
	 * {@linkplain com.welvera.knxng.common.frame.apdu.ManufacturerFrame
	 * ManufacturerFrame.toByteArrayRequest(long, int)}<br>
	 * 
	 * Waits for the response during the time indicated as the
	 * {@code responseTimeout} parameter
	 * 
	 * @param destinationAddress
	 * @param responseTimeout
	 * @return a {@link DD0} response
	 * @throws KnxCommunicatorException
	 */
	DD0 readDD0(IndividualAddress destinationAddress, long responseTimeout)
			throws KnxCommunicatorException;

	/**
	 * Asks for a DD2 of given {@link IndividualAddress address}
	 * 
	 * @param destinationAddress
	 * @return a DD2 response in the form of a byteArray
	 * @throws KnxCommunicatorException
	 */
	byte[] readDD2(IndividualAddress destinationAddress)
			throws KnxCommunicatorException;

	/**
	 * Like propertyWrite, but with no start/elements range; the command payload goes as given.
	 */
	void functionPropertyCommand(IndividualAddress destinationAddress,
			int objectIndex, int propertyId, byte[] writeData)
					throws KnxCommunicatorException;

	/**
	 * Read a property state (without PID/IOT)
	 * 
	 * @param destinationAddress
	 * @param objectIndex
	 * @param propertyId
	 * @param writeData
	 * @return
	 * @throws KnxCommunicatorException
	 */
	byte[] functionPropertyStateRead(IndividualAddress destinationAddress,
			int objectIndex, int propertyId, byte[] writeData)
					throws KnxCommunicatorException;

	void propertyWrite(IndividualAddress destinationAddress, int objectIndex,
			int propertyId, int start, int elements, byte[] writeData)
					throws KnxCommunicatorException;

	/**
	 * Property write frame sent without acknowledgment from the device
	 * 
	 * @param destinationAddress
	 * @param objectIndex
	 * @param propertyId
	 * @param start
	 * @param elements
	 * @param writeData
	 * @throws KnxCommunicatorException
	 */
	void propertyWriteWithoutResponse(IndividualAddress destinationAddress,
			int objectIndex, int propertyId, int start, int elements,
			byte[] writeData) throws KnxCommunicatorException;

	/**
	 * Read a property state with PID and IOT
	 * 
	 * @param destinationAddress
	 * @param objectIndex
	 * @param propertyId
	 * @param start
	 * @param elements
	 * @return
	 * @throws KnxCommunicatorException
	 */
	byte[] propertyRead(IndividualAddress destinationAddress, int objectIndex,
			int propertyId, int start, int elements)
					throws KnxCommunicatorException;

	/**
	 * Read a property state without PID and IOT in a standard KNX address space
	 * 
	 * @param destinationAddress
	 * @param objectIndex
	 * @param propertyId
	 * @param start
	 * @param elements
	 * @return
	 * @throws KnxCommunicatorException
	 */
	byte[] propertyReadStandardFrame(IndividualAddress destinationAddress,
			int objectIndex, int propertyId, int start, int elements)
					throws KnxCommunicatorException;

	void linkWrite(IndividualAddress destinationAddress, int groupObjectIndex,
			GroupAddress groupAddress, LinkCommand command, boolean newEntry)
					throws KnxCommunicatorException;

	void factoryReset(IndividualAddress destinationAddress)
			throws KnxCommunicatorException;

	void restart(IndividualAddress destinationAddress)
			throws KnxCommunicatorException;

	void networkParameterWrite(IndividualAddress destinationAddress,
			int interfObjType,
			int objInstance,
			byte[] testInfo) throws KnxCommunicatorException;

	byte[] networkParameterRead(IndividualAddress destinationAddress,
			int interfObjType,
			int objInstance,
			byte[] testInfo) throws KnxCommunicatorException;

	byte[] linkRead(IndividualAddress destinationAddress,
			int groupObjectStartIndex,
			int nbGroupObjects) throws KnxCommunicatorException;

	/**
	 * Named readSerialNumbers here but readProductSerialNumbers in KnxCommunicator.
	 */
	Collection<SerialNumber> readSerialNumbers(IndividualAddress destinationAddress)
					throws KnxCommunicatorException;

}
