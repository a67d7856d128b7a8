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
public interface KnxCommunicator {

	/**
	 * Asks for a DD0 of given {@link IndividualAddress address}<br>
	 * 
	 * Not sending any extra information in request (see
	 * {@linkplain com.welvera.knxng.common.frame.apdu.ManufacturerFrame
	 * ManufacturerFrame.toByteArrayRequest(long, int)})<br>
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
	 * ManufacturerFrame.toByteArrayRequest(long, int)})<br>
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
	 * The DD2 reply comes back as raw bytes, not as a typed model like DD0.
	 */
	byte[] readDD2(IndividualAddress destinationAddress)
			throws KnxCommunicatorException;

	void individualAddressWrite(IndividualAddress newAddress)
			throws KnxCommunicatorException;

	/**
	 * Broadcast read, so the result may hold many addresses, one per answering device.
	 */
	Collection<IndividualAddress> individualAddressesRead()
			throws KnxCommunicatorException;

	void individualAddressSerialNumberWrite(SerialNumber productSerialNumber,
			IndividualAddress newAddress) throws KnxCommunicatorException;

	IndividualAddress individualAddressSerialNumberRead(
			SerialNumber productSerialNumber)
					throws KnxCommunicatorException;

	void functionPropertyCommand(IndividualAddress destinationAddress,
			int objectIndex, int propertyId, byte[] writeData)
					throws KnxCommunicatorException;

	byte[] functionPropertyStateRead(IndividualAddress destinationAddress,
			int objectIndex, int propertyId, byte[] writeData)
					throws KnxCommunicatorException;

	/**
	 * Expects a confirmation from the device; use propertyWriteWithoutResponse when none will
	 * come.
	 */
	void propertyWrite(IndividualAddress destinationAddress, int objectIndex,
			int propertyId, int start, int elements, byte[] writeData)
					throws KnxCommunicatorException;

	void propertyWriteWithoutResponse(IndividualAddress destinationAddress,
			int objectIndex, int propertyId, int start, int elements,
			byte[] writeData) throws KnxCommunicatorException;

	/**
	 * propertyRead and propertyReadStandardFrame differ in request framing; P2PCommunicator
	 * documents them as with and without PID and IOT.
	 */
	byte[] propertyRead(IndividualAddress destinationAddress, int objectIndex,
			int propertyId, int start, int elements)
					throws KnxCommunicatorException;

	byte[] propertyReadStandardFrame(IndividualAddress destinationAddress,
			int objectIndex, int propertyId, int start, int elements)
					throws KnxCommunicatorException;

	/**
	 * newEntry tells the device whether to add a fresh link entry or change an existing one for
	 * this group object.
	 */
	void linkWrite(IndividualAddress destinationAddress, int groupObjectIndex,
			GroupAddress groupAddress, LinkCommand command, boolean newEntry)
					throws KnxCommunicatorException;

	void factoryReset(IndividualAddress destinationAddress)
			throws KnxCommunicatorException;

	void restart(IndividualAddress destinationAddress)
			throws KnxCommunicatorException;

	/**
	 * P2P and Broadcast variants of the network parameter calls are split by name here, whereas
	 * the narrower interfaces use overloads.
	 */
	void networkParameterWriteP2P(IndividualAddress destinationAddress,
			int interfObjType, int objInstance, byte[] testInfo)
					throws KnxCommunicatorException;

	void networkParameterWriteBroadcast(int interfObjType,
			int interfaceObjectInstance,
			byte[] testInfo) throws KnxCommunicatorException;

	/**
	 * This read returns void, unlike networkParameterRead on the narrower interfaces, so any reply
	 * is not handed back here.
	 */
	void networkParameterReadP2P(IndividualAddress destinationAddress,
			int interfObjType, int objInstance, byte[] testInfo)
					throws KnxCommunicatorException;

	void networkParameterReadBroadcast(int interfObjType,
			int interfaceObjectInstance,
			byte[] testInfo) throws KnxCommunicatorException;

	void groupValueWrite(GroupAddress groupAddress, int data)
			throws KnxCommunicatorException;

	void groupValueWrite(GroupAddress groupAddress, byte[] data)
			throws KnxCommunicatorException;

	byte[] groupValueRead(GroupAddress groupAddress)
			throws KnxCommunicatorException;

	/**
	 * Reads nbGroupObjects consecutive group objects beginning at groupObjectStartIndex and
	 * returns the raw reply bytes.
	 */
	byte[] linkRead(IndividualAddress destinationAddress,
			int groupObjectStartIndex,
			int nbGroupObjects) throws KnxCommunicatorException;

	void domainAddressSerialNumberWrite(SerialNumber productSerialNumber,
			byte[] domainAddress)
					throws KnxCommunicatorException;

	byte[] domainAddressSerialNumberRead(SerialNumber productSerialNumber)
			throws KnxCommunicatorException;

	/**
	 * Restart variant going through a connected session; see P2PConnectedCommunicator.
	 */
	void restartInConnectedMode(IndividualAddress destinationAddress)
			throws KnxCommunicatorException;

	Collection<SerialNumber>
			readProductSerialNumbers(IndividualAddress destinationAddress)
					throws KnxCommunicatorException;

}
