package com.zalnoren.mbs.services.knx.layerApp;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

/**
 * Application layer class allowing to use services which are based on broadcast communication.
 * <p>
 * Allows to construct and interpret the APDU.
 * 
 */
public final class BroadcastService {

	/**
	 * Private constructor to prevent instantiation
	 */
	private BroadcastService() {
		super();
	}

	/**
	 * KNX service. Create telegram to write individual address.
	 * 
	 * @param priority according to the values specified in {@link com.zalnoren.mbs.services.knx.cemi.cEMI} class
	 * @param newAddress
	 * @param ack
	 * @return frame
	 */
	public static L_Data_cEMI A_IndividualAddress_Write(int priority, int newAddress, boolean ack) {
		L_Data_cEMI data = newFrame(192, priority, ack);
		// The address is sent big-endian in two bytes. Bits above 16 are dropped.
		data.setDataLong(new byte[] { (byte) (newAddress >> 8), (byte) newAddress });
		return data;
	}

	/**
	 * KNX service. Create telegram to read individual address of next not-configured device.
	 * 
	 * @param priority
	 * @param ack
	 * @return frame
	 */
	public static L_Data_cEMI A_IndividualAddress_Read(int priority, boolean ack) {
		return newFrame(256, priority, ack);
	}

	/**
	 * KNX service. Create telegram to read individual address(es) of the not-configured devices with given serial
	 * number.
	 * 
	 * @param priority
	 * @param serialNumber
	 * @param ack
	 * @return frame
	 */
	public static L_Data_cEMI A_IndividualAddressSerialNumber_Read(int priority, byte[] serialNumber, boolean ack) {
		// The serial number must be exactly 6 bytes. A null array throws NullPointerException
		// here.
		if (serialNumber.length != 6) throw new IllegalArgumentException("Invalid serial number - must be 6 octets!");
		L_Data_cEMI data = newFrame(988, priority, ack);
		data.setDataLong(serialNumber);
		return data;
	}

	/**
	 * KNX service. Create telegram to write individual address for not-configured device with given serial number.
	 * 
	 * @param priority
	 * @param serialNumber
	 * @param newAddress
	 * @param ack
	 * @return frame
	 */
	public static L_Data_cEMI A_IndividualAddressSerialNumber_Write(int priority, byte[] serialNumber, int newAddress,
			boolean ack) {
		if (serialNumber.length != 6) throw new IllegalArgumentException("Invalid serial number - must be 6 octets!");
		L_Data_cEMI data = newFrame(990, priority, ack);
		// Layout: serial number in bytes 0-5, new address big-endian in bytes 6-7. Bytes 8-11 stay
		// zero.
		byte[] bytes = new byte[12];
		System.arraycopy(serialNumber, 0, bytes, 0, 6);
		bytes[6] = (byte) (newAddress >> 8);
		bytes[7] = (byte) newAddress;
		data.setDataLong(bytes);
		return data;
	}

	/**
	 * KNX service. Create telegram indicating peculiar service information.
	 * 
	 * @param priority
	 * @param ack
	 * @param isVerifyMode
	 * @param isDuplPhysAdd
	 * @param isApplStopped
	 * @return frame
	 */
	public static L_Data_cEMI A_ServiceInformation_Indication_Write(int priority, boolean ack, boolean isVerifyMode,
			boolean isDuplPhysAdd, boolean isApplStopped) {
		L_Data_cEMI data = newFrame(991, priority, ack);
		byte[] bytes = new byte[3];
		// The flags occupy bits 0 to 2 of the first byte. The remaining two bytes stay zero.
		bytes[0] = KnxUtil.setBit(bytes[0], 0, isApplStopped);
		bytes[0] = KnxUtil.setBit(bytes[0], 1, isDuplPhysAdd);
		bytes[0] = KnxUtil.setBit(bytes[0], 2, isVerifyMode);
		data.setDataLong(bytes);
		return data;
	}

	/**
	 * KNX service. Create telegram to inform devices that domain address is going to be reconfigured. Is to be NOT
	 * acknowledged. Domain address is 2 or 6 bytes long
	 * <p>
	 * According to the KNX specification, the destination address is the domain broadcast address. If a
	 * device doesn't support domain addressing, it must be ignored by all those frames.
	 * 
	 * @param priority
	 * @param newDomainAddress
	 * @param ack
	 * @return frame
	 */
	public static L_Data_cEMI A_DomainAddress_Write(int priority, int newDomainAddress, boolean ack) {
		// Only the low 16 bits of the int are sent, big-endian.
		return A_DomainAddress_Write(priority, new byte[] { (byte) (newDomainAddress >> 8), (byte) (newDomainAddress) },
				ack);
	}

	/**
	 * KNX service. Create telegram to inform devices that domain address is going to be reconfigured. Is to be NOT
	 * acknowledged. Domain address is 2 or 6 bytes long
	 * <p>
	 * According to the KNX specification, the destination address is the domain broadcast address. If a
	 * device doesn't support domain addressing, it must be ignored by all those frames.
	 * 
	 * @param priority
	 * @param newDomainAddress
	 * @param ack
	 * @return frame
	 */
	public static L_Data_cEMI A_DomainAddress_Write(int priority, byte[] newDomainAddress, boolean ack) {
		// Only 2- or 6-byte domain addresses are accepted. Any other length is rejected before a
		// frame is built.
		if (newDomainAddress.length != 6 && newDomainAddress.length != 2) throw new IllegalArgumentException(
				"Invalid domain address - must be 2 or 6 octets!");
		L_Data_cEMI data = newFrame(992, priority, ack);
		// Domain address services are sent as system broadcast. Individual address services in
		// this class leave the flag unset.
		data.setSystemBroadcast(true);
		data.setDataLong(newDomainAddress);
		return data;
	}

	/**
	 * KNX service. Create telegram to read domain address.
	 * 
	 * @param priority
	 * @param ack
	 * @return frame
	 */
	public static L_Data_cEMI A_DomainAddress_Read(int priority, boolean ack) {
		L_Data_cEMI data = newFrame(993, priority, ack);
		data.setSystemBroadcast(true);
		return data;
	}

	/**
	 * KNX service. Create telegram to read domain address of device with implemented domain address.
	 * 
	 * @param priority
	 * @param domainAddress
	 * @param newIndividualAddress
	 * @param maxNumberOfDevices
	 * @param ack
	 * @return frame
	 */
	public static L_Data_cEMI A_DomainAddressSelective_Read(int priority, int domainAddress, int newIndividualAddress,
			byte maxNumberOfDevices, boolean ack) {
		L_Data_cEMI data = newFrame(995, priority, ack);
		data.setSystemBroadcast(true);
		// Five bytes: 2 for domain address, 2 for individual address, then the device count.
		byte[] bytes = new byte[] { (byte) (domainAddress >> 8), (byte) domainAddress, (byte) (newIndividualAddress >>
				8), (byte) newIndividualAddress, maxNumberOfDevices };
		data.setDataLong(bytes);
		return data;
	}

	/**
	 * KNX service. Create telegram to read domain address of device with given serial number.
	 * 
	 * @param priority
	 * @param serialNumber
	 * @param ack
	 * @return frame
	 */
	public static L_Data_cEMI A_DomainAddressSerialNumber_Read(int priority, byte[] serialNumber, boolean ack) {
		if (serialNumber.length != 6) throw new IllegalArgumentException("Invalid serial number - must be 6 octets!");
		L_Data_cEMI data = newFrame(1004, priority, ack);
		data.setDataLong(serialNumber);
		data.setSystemBroadcast(true);
		return data;
	}

	/**
	 * KNX service. Create telegram to configure domain address of device with given serial number. Domain address is
	 * 2 or 6 bytes long
	 * 
	 * @param priority
	 * @param serialNumber
	 * @param newDomainAddress
	 * @param ack
	 * @return frame
	 */
	public static L_Data_cEMI A_DomainAddressSerialNumber_Write(int priority, byte[] serialNumber, int newDomainAddress,
			boolean ack) {
		return A_DomainAddressSerialNumber_Write(priority, serialNumber,
				new byte[] { (byte) (newDomainAddress >> 8), (byte) (newDomainAddress) }, ack);
	}

	/**
	 * KNX service. Create telegram to configure domain address of device with given serial number. Domain address is
	 * 2 or 6 bytes long
	 * 
	 * @param priority
	 * @param serialNumber
	 * @param newDomainAddress
	 * @param ack
	 * @return frame
	 */
	public static L_Data_cEMI A_DomainAddressSerialNumber_Write(int priority, byte[] serialNumber,
			byte[] newDomainAddress, boolean ack) {
		if (serialNumber.length != 6) throw new IllegalArgumentException("Invalid serial number - must be 6 octets!");
		if (newDomainAddress.length != 6 && newDomainAddress.length != 2) throw new IllegalArgumentException(
				"Invalid domain address - must be 2 or 6 octets!");
		L_Data_cEMI data = newFrame(1006, priority, ack);
		// Total length is 8 or 12 bytes. The domain address always starts at offset 6, right after
		// the serial number.
		byte[] bytes = new byte[serialNumber.length + newDomainAddress.length];
		System.arraycopy(serialNumber, 0, bytes, 0, serialNumber.length);
		System.arraycopy(newDomainAddress, 0, bytes, 6, newDomainAddress.length);
		data.setDataLong(bytes);
		data.setSystemBroadcast(true);
		return data;
	}

	/**
	 * KNX service. Create telegram to read device specific global network parameter.
	 * 
	 * @param priority
	 * @param objectType
	 * @param propertyId
	 * @param testInfo
	 * @param ack
	 * @return frame
	 */
	public static L_Data_cEMI A_NetworkParameter_Read(int priority, int objectType, int propertyId, byte[] testInfo,
			boolean ack) {
		L_Data_cEMI data = newFrame(986, priority, ack);
		// Header is 2 bytes object type and 1 byte property id, followed by the test info. Passing
		// null testInfo throws.
		byte[] bytes = new byte[3 + testInfo.length];
		bytes[0] = (byte) (objectType >> 8);
		bytes[1] = (byte) objectType;
		bytes[2] = (byte) propertyId;
		System.arraycopy(testInfo, 0, bytes, 3, testInfo.length);
		data.setDataLong(bytes);
		return data;
	}

	/**
	 * KNX service. Create telegram to configure device specific global network parameter.
	 * 
	 * @param priority
	 * @param objectType
	 * @param propertyId
	 * @param value
	 * @param ack
	 * @return frame
	 */
	public static L_Data_cEMI A_NetworkParameter_Write(int priority, int objectType, int propertyId, byte[] value,
			boolean ack) {
		L_Data_cEMI data = newFrame(996, priority, ack);
		byte[] bytes = new byte[3 + value.length];
		bytes[0] = (byte) (objectType >> 8);
		bytes[1] = (byte) objectType;
		bytes[2] = (byte) propertyId;
		System.arraycopy(value, 0, bytes, 3, value.length);
		data.setDataLong(bytes);
		return data;
	}

	/**
	 * KNX service. Create telegram to read system specific system network parameter.
	 * 
	 * @param priority
	 * @param objectType
	 * @param propertyId
	 * @param testInfoOperand
	 * @param ack
	 * @return frame
	 */
	public static L_Data_cEMI A_SystemNetworkParameter_Read(int priority, int objectType, int propertyId,
			byte[] testInfoOperand, boolean ack) {
		L_Data_cEMI data = newFrame(456, priority, ack);
		// Four header bytes: 2 for object type, 12 bits for property id, and a low nibble of zero.
		// The operand follows.
		byte[] bytes = new byte[4 + testInfoOperand.length];
		bytes[0] = (byte) (objectType >> 8);
		bytes[1] = (byte) (objectType >> 0);
		// The property id is split as 12 bits. The upper 8 bits go to byte 2 and the lower 4 bits
		// to the high nibble of byte 3. For example, 0x123 gives 0x12, 0x30.
		bytes[2] = (byte) (propertyId >> 4);
		bytes[3] = (byte) (propertyId << 4);
		System.arraycopy(testInfoOperand, 0, bytes, 4, testInfoOperand.length);
		data.setDataLong(bytes);
		data.setSystemBroadcast(true);
		return data;
	}

	/**
	 * KNX service. Create telegram to configure system specific system network parameter.
	 * 
	 * @param priority
	 * @param objectType
	 * @param propertyId
	 * @param value
	 * @param ack
	 * @return frame
	 */
	public static L_Data_cEMI A_SystemNetworkParameter_Write(int priority, int objectType, int propertyId, byte[] value,
			boolean ack) {
		L_Data_cEMI data = newFrame(458, priority, ack);
		byte[] bytes = new byte[4 + value.length];
		bytes[0] = (byte) (objectType >> 8);
		bytes[1] = (byte) (objectType >> 0);
		// Same 12-bit property id packing as the read service, for example 0x123 gives 0x12, 0x30.
		bytes[2] = (byte) (propertyId >> 4);
		bytes[3] = (byte) (propertyId << 4);
		System.arraycopy(value, 0, bytes, 4, value.length);
		data.setDataLong(bytes);
		data.setSystemBroadcast(true);
		return data;
	}

	/**
	 * Server function to get frame with set APCI code
	 * 
	 * @param apci APCI
	 * @param priority priority
	 * @param ack Is to be acknowledged
	 * @return L_Data_cEMI frame with specified settings
	 */
	private static L_Data_cEMI newFrame(int apci, int priority, boolean ack) {
		// Every broadcast frame sets DAF true and has no destination set here. Each service only
		// adds its APCI and payload.
		L_Data_cEMI data = new L_Data_cEMI(17);
		data.setAPCI(apci);
		data.setDAF(true);
		data.setPriority(priority);
		data.setAckRequested(ack);
		return data;
	}

}
