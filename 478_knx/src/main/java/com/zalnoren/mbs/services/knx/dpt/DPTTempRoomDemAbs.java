/*
 * Packs a room temperature demand into a three-byte data unit: a signed 16-bit raw temperature in
 * bytes 0 and 1, and four flags in byte 2. The value constructor allocates the buffer and fills
 * every field through the setters. The byte-array constructor hands the received data to
 * AbstractDPT, and the getters then read it back.
 */
package com.zalnoren.mbs.services.knx.dpt;

public class DPTTempRoomDemAbs extends AbstractDPT {

	public final static int DPT_TEMPROOMDEM_ABS_MINOR = 0x0065;


	public DPTTempRoomDemAbs(int tempRoomDem, boolean demValid,
			boolean absLoadPriority, boolean shiftLoadPriority, boolean emergDem) {
		super(0xd1, DPT_TEMPROOMDEM_ABS_MINOR);
		// The buffer must exist before the setters run, since each setter writes straight into
		// pduData.
		pduData = new byte[3];
		setTempRoomDem(tempRoomDem);
		setDemValid(demValid);
		setAbsLoadPriority(absLoadPriority);
		setShiftLoadPriority(shiftLoadPriority);
		setEmergDem(emergDem);
	}


	public DPTTempRoomDemAbs(byte[] pdu) throws DPTException {
		super(pdu, 0xd1, DPT_TEMPROOMDEM_ABS_MINOR);
	}


	public int getPDUBitsLength() {
		return 24;
	}


	public int getTempRoomDem() {
		// The shift of the signed byte sign-extends, so byte 0 = 0xFF and byte 1 = 0x9C read back
		// as -100, not 65436.
		return (pduData[0] << 8) | (pduData[1] & 0xff);
	}

	public void setTempRoomDem(int tempRoomDem) {
		// The check is on the raw value divided by 50, so the accepted raw range is -13650..32767;
		// for example, 1000 gives 20.0 and passes.
		float f = tempRoomDem / 50f;
		assertRange(-273, 655.343, f);

		// The value is stored big-endian (high byte in index 0) and keeps its two's-complement
		// bits, so getTempRoomDem returns the same int.
		pduData[1] = (byte) (tempRoomDem & 0xff);
		pduData[0] = (byte) ((tempRoomDem>>8) & 0xff);
	}


	public void setDemValid(boolean demValid) {
		// All four flags share byte 2, so each setter changes only its own bit position (0 to 3,
		// as setBit counts) and leaves the others as they are.
		pduData[2] = setBit(pduData[2], 0, demValid);
	}

	public void setAbsLoadPriority(boolean absLoadPriority) {
		pduData[2] = setBit(pduData[2], 1, absLoadPriority);
	}

	public void setShiftLoadPriority(boolean shiftLoadPriority) {
		pduData[2] = setBit(pduData[2], 2, shiftLoadPriority);
	}

	public void setEmergDem(boolean emergDem) {
		pduData[2] = setBit(pduData[2], 3, emergDem);
	}

	public boolean isDemValid() {
		return isBitSet(pduData[2], 0);
	}

	public boolean isAbsLoadPriority() {
		return isBitSet(pduData[2], 1);
	}

	public boolean isShiftLoadPriority() {
		return isBitSet(pduData[2], 2);
	}

	public boolean isEmergDem() {
		return isBitSet(pduData[2], 3);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("DPTTempRoomDemAbs (");
		// The toString output shows raw getter values, not temperatures scaled by 50.
		toStringCommon(sb).append("tempRoomDem = ").append(
				getTempRoomDem()).append(", ").append(
				"demValid = ").append(isDemValid()).append(", ").append(
				"absLoadPriority = ").append(isAbsLoadPriority()).append(", ").append(
				"shiftLoadPriority = ").append(isShiftLoadPriority()).append(", ").append(
				"emergDem = ").append(isEmergDem());

		sb.append(')');
		return sb.toString();
	}

}
