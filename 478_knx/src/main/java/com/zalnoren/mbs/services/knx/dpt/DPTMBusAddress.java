package com.zalnoren.mbs.services.knx.dpt;

/**
 * Range:<br>
 *  - manufactID = 0 .. 65535<br>
 *  - identNumber = 00000000hex .. FFFFFFFFhex<br>
 *  - version = 0..255<br>
 *  - medium: mbus 0 = no mbus | mbus 1 = mbus
 *  <br><br>
 */
public class DPTMBusAddress extends AbstractDPT {

	/** M-BUS medium */
	public static final int DPT_MBUS_ADDRESS_MINOR = 1000;

	/**
	 * Creates an M-BUS Address datapoint object with the specified values.
	 */
	public DPTMBusAddress( int manufactID, int identNumber, int version, int medium) {
		super(230, DPT_MBUS_ADDRESS_MINOR);
		// Eight bytes hold manufacturer ID (0-1), ident number (2-5), version (6) and medium (7),
		// all big-endian.
		pduData = new byte[8];
		setManufactID(manufactID);
		setIdentNumber(identNumber);
		setVersion(version);
		setMedium(medium);
	}

	/**
	 * Creates a new M-BUS Address datapoint object with the specified datapoint data.
	 * @param pdu a data stream that conforms to this datapoint type
	 * @throws DPTException if the PDU is incorrect
	 */
	public DPTMBusAddress(byte[] pdu) throws DPTException {
		super(pdu, 230, DPT_MBUS_ADDRESS_MINOR);
	}

	public int getPDUBitsLength() {
		return 64;
	}

	/**
	 * Set the manufactID value.
	 */
	public void setManufactID(int manufactID) {
		// No range check is done; only the low 16 bits are kept, so 0x12345 is stored as 0x2345.
		pduData[1] = (byte) (manufactID & 0xFF);
		pduData[0] = (byte) ((manufactID >> 8) & 0xFF);
	}


	/**
	 * Set the identNumber value.
	 */
	public void setIdentNumber(int identNumber) {
		// Big-endian: 0x01020304 becomes bytes 2 to 5 as 01 02 03 04.
		pduData[2] = (byte) ((identNumber >> 24) & 0xFF);
		pduData[3] = (byte) ((identNumber >> 16) & 0xFF);
		pduData[4] = (byte) ((identNumber >> 8) & 0xFF);
		pduData[5] = (byte) (identNumber & 0xFF);
	}

	/**
	 * Set the version value.
	 */
	public void setVersion(int version) {
		pduData[6] = (byte) (version & 0xFF);
	}

	/**
	 * Set the medium value.
	 */
	public void setMedium(int medium) {
		// The cast keeps only the low 8 bits of medium.
		pduData[7] = (byte) medium;
	}

	/**
	 * Return the manufactID bits.
	 */
	public int getManufactID() {
		return ((pduData[0] & 0xFF) << 8)| (pduData[1] & 0xFF);
	}

	/**
	 * Return the identNumber bits.
	 */
	public int getIdentNumber() {
		// The result is a signed int, so ident numbers at or above 0x80000000 come back negative.
		return ((pduData[2] & 0xFF) << 24) | ((pduData[3] & 0xFF) << 16) | ((pduData[4] & 0xFF) << 8) | (pduData[5] & 0xFF);
	}

	/**
	 * Return the version bits.
	 */
	public int getVersion() {
		return pduData[6] & 0xFF;
	}

	/**
	 * Return the medium bits.
	 */
	public int getMedium() {
		// Without a mask, a medium byte of 0x80 or higher reads back as a negative number.
		return pduData[7];
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("DPTMBusAddress (");
		toStringCommon(sb).append("manufactID = ").append(getManufactID()).append(", ");
		sb.append("identNumber = ").append(getIdentNumber()).append(", ");
		sb.append("version = ").append(getVersion()).append(", ");
		sb.append("medium = ").append(getMedium());
		sb.append(')');
		return sb.toString();
	}

}
