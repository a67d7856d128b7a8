package com.zalnoren.mbs.services.knx.dpt;

/**
 * <p>
 * Represents a 2 byte value <i>DPT_Version</i> (recip. class B7).
 * </p>
 * 
 * <p>
 * Format: 217.001. PDU bit length: 16.
 * </p>
 * 
 */
public class DPTVersion extends AbstractDPT {
	
	/** The minor type. */
	public static final int DPT_VERSION_MINOR = 1;
	
	/**
	 * Creates a DPT instance from the specified values.
	 * 
	 * @param magicNumber
	 *                the magic number (5 bit)
	 * @param versionNumber
	 *                the version number (5 bit)
	 * @param revisionNumber
	 *                the revision number (6 bit)
	 */
	public DPTVersion(int magicNumber, int versionNumber, int revisionNumber) {
		super(217, DPT_VERSION_MINOR);
		// Setters mask against the existing bytes, so the buffer must start zeroed before the
		// three fields are packed in.
		pduData = new byte[2];
		
		setMagicNumber(magicNumber);
		setVersionNumber(versionNumber);
		setRevisionNumber(revisionNumber);
	}
	
	/**
	 * Creates a DPT instance from the specified PDU data.
	 * 
	 * @param pdu
	 *                the PDU data
	 * @throws DPTException
	 *                 if the PDU data is invalid
	 * @see #setPDU(byte[])
	 */
	public DPTVersion(byte[] pdu) throws DPTException {
		super(pdu, 217, DPT_VERSION_MINOR);
	}
	
	public int getPDUBitsLength() {
		return 16;
	}
	
	/**
	 * Sets the magic number (5 bit).
	 * 
	 * @param magicNumber
	 *                the magic number
	 * @throws IllegalArgumentException
	 *                 if the value is out of range
	 * @see #getMagicNumber()
	 */
	public void setMagicNumber(int magicNumber) {
		assertRange(0, 31, magicNumber);
		// Magic number fills the top 5 bits of byte 0; the low 3 bits, which belong to the
		// version, are kept. 31 gives 0xF8.
		pduData[0] = (byte) (((pduData[0] & 0x7 | magicNumber << 3 & 0xF8)) & 0xFF);
	}
	
	/**
	 * Sets the version number (5 bit).
	 * 
	 * @param versionNumber
	 *                the version number
	 * @throws IllegalArgumentException
	 *                 if the value is out of range
	 * @see #getVersionNumber()
	 */
	public void setVersionNumber(int versionNumber) {
		assertRange(0, 31, versionNumber);
		// The version spans both bytes: its top 3 bits go to bits 0..2 of byte 0 and its low 2
		// bits to bits 6..7 of byte 1. For 13 (01101): byte 0 gets 011, byte 1 gets 01 in its top
		// bits.
		pduData[0] = (byte) ((pduData[0] & 0xF8 | versionNumber >> 2 & 0x7)
				& 0xFF);
		pduData[1] = (byte) ((pduData[1] & 0x3F | versionNumber << 6 & 0xC0)
				& 0xFF);
	}
	
	/**
	 * Sets the revision number (6 bit).
	 * 
	 * @param revisionNumber
	 *                the revision number
	 * @throws IllegalArgumentException
	 *                 if the value is out of range
	 * @see #getRevisionNumber()
	 */
	public void setRevisionNumber(int revisionNumber) {
		assertRange(0, 63, revisionNumber);
		// Revision fills the low 6 bits of byte 1, keeping the 2 version bits above it.
		pduData[1] = (byte) ((pduData[1] & 0xC0 | revisionNumber & 0x3F)
				& 0xFF);
	}
	
	/**
	 * Returns the magic number (5 bit).
	 * 
	 * @return the magic number
	 * @see #setMagicNumber(int)
	 */
	public int getMagicNumber() {
		// The 0x1F mask drops the sign bits that shifting a negative byte brings in.
		return pduData[0] >> 3 & 0x1F;
	}
	
	/**
	 * Returns the version number (5 bit).
	 * 
	 * @return the version number
	 * @see #setVersionNumber(int)
	 */
	public int getVersionNumber() {
		// Rejoins the 3 high version bits from byte 0 with the 2 low bits from byte 1.
		return (((pduData[0] & 0x7) << 2 & 0x1C | pduData[1] >> 6 & 0x3) & 0x1F);
	}
	
	/**
	 * Returns the revision number (6 bit).
	 *
	 * @return the revision number
	 * @see #setRevisionNumber(int)
	 */
	public int getRevisionNumber() {
		return (pduData[1] & 0x3F);
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("DPTVersion (");
		toStringCommon(sb).append("magic number = ").append(getMagicNumber())
				.append(", ").append("version number = ")
				.append(getVersionNumber()).append(", ")
				.append("revision number = ").append(getRevisionNumber());
		sb.append(')');
		
		return sb.toString();
	}
	
}
