package com.zalnoren.mbs.services.knx.dpt;

/**
 * Class offering access to the 8 Bit Enumerated Value DPTs.
 * <p>
 * The optional minor types with the corresponding properties and applications are listed below:
 * <p>
 * Minor
 * <br>
 * <br>100  - HVAC Mode	                	- HVAC mode
 * <br>102  - DHWMode         	    		- Hot water mode
 * <br>104  - HVAC ContrMode    	        - HVAC control mode
 * <br>105  - Enable HC Stage	     		- Enables the heating or cooling step as well as comand to open window
 * <br>107  - Building Mode	        		- Comfort / Standby / Economy / Night
 * <br>108  - Occ Mode                      - Occupied / Stand By / Not Occupied
 * <br>109  - HVAC EmergMode        	    - HVAC emergency mode
 * <br>8    - PSU Mode              		- Pow supply mode
 *
 */

public class DPT8BitEnumZ extends AbstractDPT
{
	/** HVAC mode */
	public static final int DPT_HVAC_MODE_Z = 100;
	/** Hot water mode */
	public static final int DPT_DHWMODE_Z = 102;
	/** HVAC control mode */
	public static final int DPT_HVAC_CONTRMODE_Z = 104;
	/** Enables the heating or cooling step as well as comand to open window */
	public static final int DPT_ENABLE_HCSTAGE_Z = 105;
	/** Comfort / Standby / Economy / Night */
	public static final int DPT_BUILDING_MODE_Z = 107;
	/** Occupied / Stand By / Not Occupied */
	public static final int DPT_OCCMODE_Z = 108;
	/** HVAC emergency mode */
	public static final int DPT_HVAC_EMERGMODE_Z = 109;
	/** Pow supply mode */
	public static final int DPT_PSU_MODE = 8;

	/**
	 * Initializes a new instance of the DPT 8 Bit Enumerated Value.
	 *
	 * @param 	value   value of the instance.
	 *
	 * @param	statusCommand	the Status/Command bit.
	 *
	 * @param 	minor		the minor type of the DPT.
	 *
	 * @throws IllegalArgumentException	when the value range is exceeded.
	 */
	public DPT8BitEnumZ (int value, int statusCommand, int minor)
	{
		// The superclass call sets the minor before setValue reads it; the two-byte buffer must
		// exist before either setter writes.
		super(201, minor);
		// pduData[0] holds the enumeration value and pduData[1] holds the status/command byte.
		this.pduData = new byte[2];
		this.setValue(value);
		this.setStatusCommand(statusCommand);
	}

	/**
	 * Initializes a new instance of the DPT 8 Bit Enumerated Value.
	 *
	 * @param 	value   value of the instance.
	 *
	 * @param	statusCommand	the Status/Command bit.
	 */
	public DPT8BitEnumZ (int value, int statusCommand)
	{
		this(value, statusCommand, -1);
	}

	/**
	 * Initializes a new instance of the DPT 8 Bit Enumerated Value.
	 *
	 * @param	pduData	PDU data of the DPT.
	 *
	 * @param 	minor		the minor type of the DPT.
	 *
	 * @throws 	DPTException	when PDU length or data is invalid.
	 */
	public DPT8BitEnumZ(byte[] pduData, int minor) throws DPTException
	{
		super(pduData, 201, minor);
	}

	/**
	 * Initializes a new instance of the DPT 8 Bit Enumerated Value.
	 *
	 * @param	pduData	PDU data of the DPT.
	 *
	 * @throws 	DPTException	when PDU length or data is invalid.
	 */
	public DPT8BitEnumZ(byte[] pduData) throws DPTException
	{
		this(pduData, -1);
	}


	@Override
	public int getPDUBitsLength()
	{
		return 16;
	}

	/**
	 * Set the value of the instance.
	 *
	 * @param	value	value of the instance.
	 */
	public void setValue(int value)
	{
		// Only the listed minors are range-checked. For any other minor, including DPT_PSU_MODE
		// and -1, the value is not checked and only its low 8 bits are stored, so 300 is stored as
		// 44.
		switch (this.minor)
		{
		case DPT_HVAC_MODE_Z:
		case DPT_DHWMODE_Z:
		case DPT_HVAC_CONTRMODE_Z:
		case DPT_ENABLE_HCSTAGE_Z:
		case DPT_BUILDING_MODE_Z:
		case DPT_OCCMODE_Z:
		case DPT_HVAC_EMERGMODE_Z:
		{
			assertRange(0, 255, value);
			break;
		}
		}

		this.pduData[0] = (byte) (value & 0xff);
	}

	/**
	 * Set the status/command bit of the instance.
	 *
	 * @param	statusCommand	the status/command bit.
	 */
	public void setStatusCommand(int statusCommand)
	{
		// The whole second byte is accepted, from 0 to 255, not just one bit.
		assertRange(0, 255, statusCommand);
		this.pduData[1] = (byte) (statusCommand & 0xff);
	}

	/**
	 * Get the value of the instance.
	 *
	 * @return	the value of the instance.
	 */
	public int getValue()
	{
		// Masking with 0xFF returns the unsigned code in the range 0 to 255.
		return (this.pduData[0] & 0xFF);
	}

	/**
	 * Get the status/command bit of the instance.
	 *
	 * @return	the status/command bit of the instance.
	 */
	public int getStatusCommand()
	{
		// Masking with 0xFF returns the full unsigned status/command byte in the range 0 to 255.
		return (this.pduData[1] & 0xFF);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(50);
		sb.append("DPT8BitEnumZ (");
		toStringCommon(sb)
			.append("value = ").append(this.getValue()).append(", ")
			.append("statusCommand = ").append(this.getStatusCommand());

		sb.append(')');

		return sb.toString();
	}
}
