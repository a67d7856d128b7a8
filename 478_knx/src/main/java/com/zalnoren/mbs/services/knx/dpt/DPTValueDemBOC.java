package com.zalnoren.mbs.services.knx.dpt;

/**
 * Represents 2 byte value <i>DPT_ValueDem_BOC</i> (recip. class B7).
 * 
 * Format: 207.102. PDU bit length: 16.
 * 
 */
public class DPTValueDemBOC extends AbstractDPT {
	
	/** The minor type. */
	public static final int DPT_VALUEDEM_BOC_MINOR = 102;
	
	/**
	 * Creates a DPT instance from the specified values.
	 * 
	 * @param relBurnerDem
	 *                the relative Burner demand
	 * @param stage1Control
	 *                the stage 1 control
	 * @param stage2Control
	 *                the stage 2 control
	 */
	public DPTValueDemBOC(int relBurnerDem, boolean stage1Control,
			boolean stage2Control) {
		super(207, DPT_VALUEDEM_BOC_MINOR);
		// The two setters below OR single bits into this buffer, so it must be a fresh zeroed
		// array before they run.
		pduData = new byte[2];
		
		// Throws IllegalArgumentException for a demand outside 0..100, leaving the instance
		// unusable.
		setRelBurnerDem(relBurnerDem);
		setStage1Control(stage1Control);
		setStage2Control(stage2Control);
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
	public DPTValueDemBOC(byte[] pdu) throws DPTException {
		super(pdu, 207, DPT_VALUEDEM_BOC_MINOR);
	}
	
	public int getPDUBitsLength() {
		return 16;
	}
	
	/**
	 * Sets the relative Burner demand (in percents).
	 * 
	 * @param relBurnerDem
	 *                the relative Burner demand
	 * @throws IllegalArgumentException
	 *                 if the value is out of range
	 * @see #getRelBurner()
	 */
	public void setRelBurnerDem(int relBurnerDem) {
		assertRange(0, 100, relBurnerDem);
		// Byte 0 holds the demand as an unsigned value; 100 is stored as 0x64.
		pduData[0] = (byte) (relBurnerDem & 0xFF);
	}
	
	/**
	 * Sets the stage 1 control.
	 * 
	 * @param stage1Control
	 *                the stage 1 control
	 * @see #isStage1Control()
	 */
	public void setStage1Control(boolean stage1Control) {
		// Stage 1 is bit 0 of byte 1 and stage 2 is bit 1, so each setter changes only its own
		// bit.
		pduData[1] = setBit(pduData[1], 0, stage1Control);
	}
	
	/**
	 * Sets the stage 2 control.
	 * 
	 * @param stage2Control
	 *                the stage 2 control
	 * @see #isStage2Control()
	 */
	public void setStage2Control(boolean stage2Control) {
		pduData[1] = setBit(pduData[1], 1, stage2Control);
	}
	
	/**
	 * Returns the relative Burner demand (8 bit).
	 * 
	 * @return the relative Burner demand
	 * @see #setRelBurnerDem(int)
	 */
	public int getRelBurner() {
		// Masking with 0xFF undoes sign extension, so any stored byte reads back as 0..255.
		return pduData[0] & 0xFF;
	}
	
	/**
	 * Returns the stage 1 control value.
	 * 
	 * @return the stage 1 control value
	 * @see #setStage1Control(boolean)
	 */
	public boolean isStage1Control() {
		return isBitSet(pduData[1], 0);
	}
	
	/**
	 * Returns the stage 2 control value.
	 * 
	 * @return the stage 2 control value
	 * @see #setStage2Control(boolean)
	 */
	public boolean isStage2Control() {
		return isBitSet(pduData[1], 1);
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("DPTValueDemBOC (");
		// toStringCommon returns the same builder, which lets the fields chain onto it.
		toStringCommon(sb).append("relBurner = ").append(getRelBurner())
				.append(", ").append("stage1Control = ")
				.append(isStage1Control()).append(", ")
				.append("stage2Control = ").append(isStage2Control());
		sb.append(')');
		
		return sb.toString();
	}
}
