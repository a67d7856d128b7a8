/*
 * Builds application-layer request frames addressed to one device and returns them unsent. Every
 * builder goes through newSimpleFrame for the service code, priority, ack flag and destination.
 * Builders whose data starts with an object index and a property byte also go through newFrame,
 * which allocates the data buffer that the public method then fills from byte 2 onward. Values are
 * cut down to the byte or nibble widths written, with no range checks.
 */
package com.zalnoren.mbs.services.knx.layerApp;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

public final class P2PService {

	private P2PService() {
	}

	/**
	 * Data bytes 2 and 3 pack a 4-bit element count above a 12-bit start index: a count of 1 with
	 * start 0x123 gives 0x11 and 0x23. A count of 16 keeps only its low 4 bits and becomes 0.
	 */
	public static L_Data_cEMI A_PropertyValue_Read(int pAddress, int pPriority,
			int pObjIndex, int pProperty, int pElemCount, int pStartIndex,
			boolean pAckRequested) {
		L_Data_cEMI lFrame = newFrame(0x3D5, pAddress,
				pPriority, pObjIndex, pProperty, pAckRequested, 4);

		lFrame.getDataLong()[2] = (byte) ((pElemCount & 0xf) << 4
				| ((pStartIndex >> 8) & 0xf));
		lFrame.getDataLong()[3] = (byte) (pStartIndex & 0xff);

		return lFrame;
	}

	/**
	 * Uses the same four-byte header as A_PropertyValue_Read, followed by pAPDU copied from byte
	 * 4; the buffer is sized to fit it exactly, and pAPDU must not be null.
	 */
	public static L_Data_cEMI A_PropertyValue_Write(int pAddress,
			int pPriority, int pObjIndex, int pProperty, int pElemCount,
			int pStartIndex, byte[] pAPDU, boolean pAckRequested) {

		L_Data_cEMI lFrame = newFrame(0x3D7,
				pAddress, pPriority, pObjIndex, pProperty, pAckRequested, 4
						+ pAPDU.length);

		byte[] lAPDU = lFrame.getDataLong();
		lAPDU[2] = (byte) ((pElemCount & 0xf) << 4 | ((pStartIndex >> 8) & 0xf));
		lAPDU[3] = (byte) (pStartIndex & 0xff);

		System.arraycopy(pAPDU, 0, lAPDU, 4, pAPDU.length);

		return lFrame;
	}

	/**
	 * Three data bytes: object index, property, then property index; the reference matcher in
	 * RequestResponseService compares byte 2 only when the property byte is 0.
	 */
	public static L_Data_cEMI A_PropertyDescription_Read(int pAddress,
			int pPriority, int pObjIndex, int pProperty, int pPropIndex,
			boolean pAckRequested) {

		L_Data_cEMI lFrame = newFrame(0x3D8,
				pAddress, pPriority, pObjIndex, pProperty, pAckRequested, 3);

		lFrame.getDataLong()[2] = (byte) pPropIndex;
		return lFrame;
	}

	/**
	 * The descriptor type goes into the short data field, masked to 6 bits (0 to 63).
	 */
	public static L_Data_cEMI A_DeviceDescriptor_Read(int pAddress,
			int pPriority, int pDescriptorType, boolean pAckRequested) {
		L_Data_cEMI lFrame = newSimpleFrame(
				0x300, pAddress, pPriority,
				pAckRequested);
		lFrame.setDataShort(pDescriptorType & 0x3f);
		return lFrame;
	}

	/**
	 * Two data bytes: the group object number and the start index, of which only the low 4 bits
	 * are kept.
	 */
	public static L_Data_cEMI A_Link_Read(int pAddress, int pPriority,
			int pGroupObjectNr, int pStartIndex, boolean pAckRequested) {

		return newFrame(0x3E5, pAddress, pPriority,
				pGroupObjectNr, pStartIndex & 0xf, pAckRequested, 2);
	}

	/**
	 * The flag byte takes bit 0 from pSending and bit 1 from pDeleteOrAdd; the group address
	 * follows as high byte, then low byte, in data bytes 2 and 3.
	 */
	public static L_Data_cEMI A_Link_Write(int pAddress, int pPriority,
			int pGroupObjectNr, boolean pDeleteOrAdd, boolean pSending, int pGroupAddress,
			boolean pAckRequested) {

		byte lFlags = 0;
		lFlags = KnxUtil.setBit(lFlags, 0, pSending);
		lFlags = KnxUtil.setBit(lFlags, 1, pDeleteOrAdd);

		L_Data_cEMI lFrame = newFrame(0x3E7, pAddress,
				pPriority, pGroupObjectNr, lFlags, pAckRequested, 4);

		lFrame.getDataLong()[2] = (byte) ((pGroupAddress >> 8) & 0xff);
		lFrame.getDataLong()[3] = (byte) ((pGroupAddress >> 0) & 0xff);

		return lFrame;
	}

	/**
	 * Uses newSimpleFrame because the object type takes two bytes, high byte first, unlike
	 * newFrame's one-byte header; the property id follows, and pTestInfo fills the rest.
	 */
	public static L_Data_cEMI A_NetworkParameter_Read(int pAddress,
			int pPriority, int pObjectType, int pPropertyId, byte[] pTestInfo,
			boolean pAckRequested) {

		L_Data_cEMI lFrame = newSimpleFrame(0x3DA,
				pAddress, pPriority, pAckRequested);

		byte[] lData = new byte[3 + pTestInfo.length];
		lData[0] = (byte) ((pObjectType >> 8) & 0xff);
		lData[1] = (byte) ((pObjectType >> 0) & 0xff);
		lData[2] = (byte) ((pPropertyId >> 0) & 0xff);

		System.arraycopy(pTestInfo, 0, lData, 3, pTestInfo.length);

		lFrame.setDataLong(lData);

		return lFrame;
	}

	/**
	 * Same layout as A_NetworkParameter_Read, with the property data in place of the test info.
	 */
	public static L_Data_cEMI A_NetworkParameter_Write(int pAddress,
			int pPriority, int pObjectType, int pPropertyId, byte[] pPropData,
			boolean pAckRequested) {

		L_Data_cEMI lFrame = newSimpleFrame(
				0x3E4, pAddress, pPriority,
				pAckRequested);

		byte[] lData = new byte[3 + pPropData.length];
		lData[0] = (byte) ((pObjectType >> 8) & 0xff);
		lData[1] = (byte) ((pObjectType >> 0) & 0xff);
		lData[2] = (byte) ((pPropertyId >> 0) & 0xff);

		System.arraycopy(pPropData, 0, lData, 3, pPropData.length);

		lFrame.setDataLong(lData);

		return lFrame;
	}

	/**
	 * pData may be null, which leaves just the two header bytes; otherwise it is appended from
	 * byte 2.
	 */
	public static L_Data_cEMI A_FunctionPropertyCommand(int pAddress,
			int pPriority, int pObjIndex, int pPropId, byte[] pData,
			boolean pAckRequested) {

		int lLength = 2 + (pData != null ? pData.length : 0);

		L_Data_cEMI lFrame = newFrame(0x2C7,
				pAddress, pPriority, pObjIndex, pPropId, pAckRequested,
				lLength);

		if (pData != null) {
			System.arraycopy(pData, 0, lFrame.getDataLong(), 2, pData.length);
		}
		return lFrame;
	}

	/**
	 * Built exactly like A_FunctionPropertyCommand and differs only in the service code.
	 */
	public static L_Data_cEMI A_FunctionPropertyState_Read(int pAddress,
			int pPriority, int pObjIndex, int pPropId, byte[] pData,
			boolean pAckRequested) {

		int lLength = 2 + (pData != null ? pData.length : 0);

		L_Data_cEMI lFrame = newFrame(0x2C8,
				pAddress, pPriority, pObjIndex, pPropId, pAckRequested,
				lLength);

		if (pData != null) {
			System.arraycopy(pData, 0, lFrame.getDataLong(), 2, pData.length);
		}
		return lFrame;
	}

	/**
	 * Carries no data beyond a zeroed short data field.
	 */
	public static L_Data_cEMI A_Restart(int pAddress, int pPriority,
			boolean pAckRequested) {
		L_Data_cEMI lFrame = newSimpleFrame(0x380, pAddress,
				pPriority, pAckRequested);
		lFrame.setDataShort(0);
		return lFrame;
	}

	public static L_Data_cEMI A_Master_Reset(int pAddress, int pPriority,
			boolean pAckRequested, byte pEraseCode, byte pChannelNumber) {

		L_Data_cEMI lFrame = newSimpleFrame(0x381,
				pAddress, pPriority, pAckRequested);
		lFrame.setDataLong(new byte[] { pEraseCode,
				pChannelNumber });
		return lFrame;
	}

	/**
	 * Message code 0x11 comes from the constructor; DAF is cleared, which equalAddresses in
	 * RequestResponseService requires when it matches responses by address.
	 */
	private static L_Data_cEMI newSimpleFrame(int pCode, int pAddress,
			int pPriority, boolean pAckRequested) {
		L_Data_cEMI lFrame = new L_Data_cEMI(0x11);
		lFrame.setAPCI(pCode);
		lFrame.setPriority(pPriority);
		lFrame.setAckRequested(pAckRequested);
		lFrame.setDestination(pAddress);
		lFrame.setDAF(false);

		return lFrame;
	}

	/**
	 * Allocates pLength zeroed bytes with the object index and property in bytes 0 and 1, so
	 * pLength must be at least 2.
	 */
	private static L_Data_cEMI newFrame(int pCode, int pAddress,
			int pPriority, int pObjIndex, int pProperty, boolean pAckRequested,
			int pLength) {
		L_Data_cEMI lFrame = newSimpleFrame(pCode, pAddress, pPriority,
				pAckRequested);

		byte[] lData = new byte[pLength];
		lData[0] = (byte) pObjIndex;
		lData[1] = (byte) pProperty;

		lFrame.setDataLong(lData);
		return lFrame;
	}
}
