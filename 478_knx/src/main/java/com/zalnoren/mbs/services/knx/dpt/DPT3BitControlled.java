package com.zalnoren.mbs.services.knx.dpt;

/**
 * Class offering access to the 3 Bit Controlled DPTs.
 * <p>
 * The minor types and the value ranges and names of the possible setting are listed below:
 * <p>
 * Minor
 * <br>
 * <br>7   	- DPT_CONTROL_DIMMING    	- Decrease / Increase brightness
 * <br>8   	- DPT_CONTROL_BLINDS    	- Up / Down
 * <br>9   	- DPT_MODE_BOILER  	     	- No mode / Mode 1 / Mode 2 / Mode 3
 *
 */

public class DPT3BitControlled extends AbstractDPT
{
	/** Decrease / Increase brightness */
	public static final int DPT_CONTROL_DIMMING = 7;
	/** Up / Down */
	public static final int DPT_CONTROL_BLINDS = 8;
	/** No mode / Mode 1 / Mode 2 / Mode 3*/
	public static final int DPT_MODE_BOILER = 9;

	public static final byte BOILER_MODE_0 = (byte) 0x01;
	public static final byte BOILER_MODE_1 = (byte) 0x02;
	public static final byte BOILER_MODE_2 = (byte) 0x04;

	/**
	 * Initializes a new instance of the DPT 3 bit controlled.
	 *
	 * @param	control		the 1 bit control.
	 *
	 * @param	value   value of the instance to be set.
	 *
	 * @param 	minor		the minor type of the DPT.
	 *
	 * @throws IllegalArgumentException	when the value range is exceeded.
	 */
	public DPT3BitControlled (boolean control, byte value, int minor)
	{
		// The superclass call must run first because setValue reads this.minor to choose the
		// allowed range.
		super(3, minor);
		// One byte holds the whole 4-bit PDU. It must be allocated before the setters below, which
		// write into it.
		this.pduData = new byte[1];
		// setValue keeps bit 3 and setControl touches only bit 3, so these two calls give the same
		// byte in either order.
		this.setValue(value);
		this.setControl(control);
	}

	/**
	 * Initializes a new instance of the DPT 3 bit controlled.
	 *
	 * @param	control		the 1 bit control.
	 *
	 * @param	value   value of the instance to be set.
	 *
	 */
	public DPT3BitControlled (boolean control, byte value)
	{
		this(control, value, -1);
	}

	/**
	 * Initializes a new instance of the DPT 3 bit controlled.
	 *
	 * @param	pduData	PDU data of the DPT.
	 *
	 * @param 	minor		the minor type of the DPT.
	 *
	 * @throws 	DPTException	when PDU length or data is invalid.
	 */
	public DPT3BitControlled(byte[] pduData, int minor) throws DPTException
	{
		super(pduData, 3, minor);
	}

	/**
	 * Initializes a new instance of the DPT 3 bit controlled.
	 *
	 * @param	pduData	PDU data of the DPT.
	 *
	 * @throws 	DPTException	when PDU length or data is invalid.
	 */
	public DPT3BitControlled(byte[] pduData) throws DPTException
	{
		this(pduData, -1);
	}

	/**
	 * The PDU is 4 bits: bit 3 is the control flag and bits 0..2 carry the value.
	 */
	@Override
	public int getPDUBitsLength()
	{
		return 4;
	}

	/**
	 * Set the 1 bit control.
	 * @param control the new 1 bit control.
	 */
	public void setControl (boolean control)
	{
		// Only bit 3 changes, so the 3-bit value in bits 0..2 is preserved.
		this.pduData[0] = setBit(this.pduData[0], 3, control);
	}

	/**
	 * Get the 1 bit control.
	 *
	 * @return	the 1 bit control.
	 */
	public boolean getControl ()
	{
		return isBitSet(this.pduData[0], 3);
	}


	/**
	 * Set the value of the instance.
	 *
	 * @param	value	value of the instance.
	 *
	 * @throws IllegalArgumentException if the value is out of range.
	 */
	public void setValue(byte value)
	{
		// Boiler mode accepts only the single-bit codes 1, 2 and 4. Every other minor accepts any
		// 3-bit number from 0 to 7.
		if (this.minor == DPT_MODE_BOILER)
		{
			if (value != BOILER_MODE_0 && value != BOILER_MODE_1 && value != BOILER_MODE_2)
				throw new IllegalArgumentException("Value must be " + BOILER_MODE_0 + " or " + BOILER_MODE_1 + " or "
						+ BOILER_MODE_2 + ". Current is " + value);
		}
		else
		{
			if (value < 0 || value > 7)
				throw new IllegalArgumentException("Value must between 0 and 7. Current is " + value);
		}
		// This keeps the control bit, clears the old value bits and ORs in the new value. For
		// example, with control set and value 5 the byte becomes 0x08 | 0x05 = 0x0D.
		this.pduData[0] = (byte) ((this.pduData[0] & (1 << 3)) | value);
	}

	/**
	 * Get the value of the instance.
	 *
	 * @return	the value of the instance.
	 */
	public byte getValue()
	{
		// Masking with 7 drops the control bit, so 0x0D reads back as 5.
		return (byte) (this.pduData[0] & 7);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(50);
		sb.append("DPT3BitControlled (");
		toStringCommon(sb)
			.append("control = ").append(this.getControl()).append(", ")
			.append("value = ").append(this.getValue());
		sb.append(')');

		return sb.toString();
	}

}
