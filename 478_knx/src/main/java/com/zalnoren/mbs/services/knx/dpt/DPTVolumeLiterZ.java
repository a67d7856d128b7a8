package com.zalnoren.mbs.services.knx.dpt;

/**
 * <p>
 * Represents a 5 byte value <i>DPT_VolumeLiterZ_8859</i> (recip. class None:
 * 40).
 * </p>
 * 
 * <p>
 * Format: 218.001. PDU bit length: 40.
 * </p>
 * 
 */
public class DPTVolumeLiterZ extends AbstractDPT {
	
	/** The minor type. */
	public static final int DPT_VOLUME_LITER_Z_MINOR = 1;
	
	/**
	 * Creates a DPT instance from the specified values.
	 * 
	 * @param volume
	 *                the volume (32 bit)
	 * @param statusCommand
	 *                the status command (8 bit)
	 */
	public DPTVolumeLiterZ(int volume, int statusCommand) {
		super(218, DPT_VOLUME_LITER_Z_MINOR);
		// Bytes 0..3 hold the volume and byte 4 the status command.
		pduData = new byte[5];
		
		setVolume(volume);
		setStatusCommand(statusCommand);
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
	public DPTVolumeLiterZ(byte[] pdu) throws DPTException {
		super(pdu, 218, DPT_VOLUME_LITER_Z_MINOR);
	}
	
	public int getPDUBitsLength() {
		return 40;
	}
	
	/**
	 * Sets the volume (32 bit).
	 * 
	 * @param volume
	 *                the volume
	 * @throws IllegalArgumentException
	 *                 if the value is out of range
	 * @see #getVolume()
	 */
	public void setVolume(int volume) {
		// This range spans every int, so the check never fails.
		if (minor == DPT_VOLUME_LITER_Z_MINOR)
			assertRange(Integer.MIN_VALUE, Integer.MAX_VALUE, volume);
		
		// Stored big-endian: 0x01020304 becomes bytes 01 02 03 04.
		pduData[3] = (byte) (volume & 0xFF);
		pduData[2] = (byte) (volume >> 8 & 0xFF);
		pduData[1] = (byte) (volume >> 16 & 0xFF);
		pduData[0] = (byte) (volume >> 24 & 0xFF);
	}
	
	/**
	 * Sets the status command (8 bit).
	 * 
	 * @param statusCommand
	 *                the status command
	 * @throws IllegalArgumentException
	 *                 if the value is out of range
	 * @see #getStatusCommand()
	 */
	public void setStatusCommand(int statusCommand) {
		// Only 0..255 is accepted, since the status command takes a single byte.
		assertRange(0, 255, statusCommand);
		pduData[4] = (byte) (statusCommand & 0xFF);
	}
	
	/**
	 * Returns the volume (32 bit).
	 * 
	 * @return the volume
	 * @see #setVolume(int)
	 */
	public int getVolume() {
		// Each byte is masked before shifting so that sign extension cannot spill into the higher
		// bytes; negative volumes still come back exactly.
		return (pduData[0] & 0xFF) << 24 | (pduData[1] & 0xFF) << 16
				| (pduData[2] & 0xFF) << 8 | pduData[3] & 0xFF;
	}
	
	/**
	 * Returns the status command (8 bit).
	 * 
	 * @return the status command
	 * @see #setStatusCommand(int)
	 */
	public int getStatusCommand() {
		return pduData[4] & 0xFF;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(30);
		sb.append("DPTVolumeLiterZ (");
		toStringCommon(sb).append("volume = ").append(getVolume())
				.append("statusCommand = ").append(getStatusCommand());
		sb.append(')');
		
		return sb.toString();
	}
}
