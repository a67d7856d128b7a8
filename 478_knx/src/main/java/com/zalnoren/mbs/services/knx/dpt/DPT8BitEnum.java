package com.zalnoren.mbs.services.knx.dpt;

/**
 *  Class offering access to the 8 Bit Enumerated Value DPTs.
 * <p>
 * The optional minor types with the corresponding properties and applications are listed below:
 * <p>
 * Minor
 * <br>
 * <br>1   	- SCLO Mode					 			- brightness
 * <br>2   	- Building Mode	        			 	- Comfort / Standby / Economy / Night
 * <br>3   	- Occ Mode 					 			- Occupied / Standby / Not occupied / No occupancy
 * <br>4   	- Priority				 				- Priority information
 * <br>5   	- LightApplication Mode  		 		- Text indicator and mode
 * <br>6   	- Application Area         		 		- number of application area/subsystem
 * <br>7   	- AlarmClass Type	    			 	- Text indication of Alarm class
 * <br>8   	- PSU Mode            			 		- Power supply mode
 * <br>11	- ErrorClass System	        		 	- Error class, system
 * <br>12   - ErrorClass HVAC            		 	- Error class, HVAC
 * <br>13   - Time Delay		         		 	- Time
 * <br>100  - Fuel Type	    		         		- Fuel type
 * <br>101  - Burner Type	                		- Burner type
 * <br>102  - HVAC Mode	                	  		- HVAC mode
 * <br>103  - DHWMode         	    	        	- Hot water mode
 * <br>104  - LoadPriority	              	 		- Load priority
 * <br>105  - HVAC ContrMode    	                 - HVAC control mode
 * <br>106  - HVAC EmergMode        	 			- HVAC emergency mode
 * <br>107  - Changeover Mode	     		- Changeover control mode
 * <br>108  - Valve Mode	     		- Valve mode
 * <br>109  - Damper Mode	         	- Air damper mode
 * <br>110 	- Heater Mode	                    	- Heater control mode
 * <br>111  - Fan Mode	    	   	            	- Fan Mode
 * <br>112  - Master/Slave Mode	                	- Master/Slave mode
 * <br>113 	- Status Room Setpoint	   	     		- Room Setpoint Status
 * <br>600 	- BEHAVIOUR LOCK UNLOCK	     		- Free assignable to any actuator
 * <br>601 	- BEHAVIOUR BUS POWER UP DOWN    		- on if Bus voltage up or down
 * <br>1000 - COMMMODE		                 	- Communication Mode
 * <br>1001 - ADDINFO TYPES	                 	- Additional Information Types
 * <br>1002 - RF MODE SELECT                 	- RF Mode Select
 * <br>1003 - RF FILTER SELECT	             	- RF Filter Select
 *
 */

public class DPT8BitEnum extends AbstractDPT
{
	/** brightness */
	public static final int DPT_SCLO_MODE = 1;
	/** Comfort / Standby / Economy / Night */
	public static final int DPT_BUILDING_MODE = 2;
	/** Occupied / Standby / Not occupied / No occupancy*/
	public static final int DPT_OCC_MODE = 3;
	/** Priority information*/
	public static final int DPT_PRIORITY =  4;
	/** Text indicator and mode*/
	public static final int DPT_LIGHTAPPLICATION_MODE = 5;
	/** number of application area/subsystem*/
	public static final int DPT_APPLICATION_AREA = 6;
	/** Text indication of Alarm class */
	public static final int DPT_ALARMCLASS_TYPE = 7;
	/** Power supply mode */
	public static final int DPT_PSU_MODE = 8;
	/** Error class, system */
	public static final int DPT_ERRORCLASS_SYSTEM = 11;
	/** Error class, HVAC */
	public static final int DPT_ERRORCLASS_HVAC = 12;
	/** Time */
	public static final int DPT_TIME_DELAY = 13;
	/** Fuel type */
	public static final int DPT_FUEL_TYPE = 100;
	/** Burner type */
	public static final int DPT_BURNER_TYPE = 101;
	/** HVAC mode */
	public static final int DPT_HVAC_MODE = 102;
	/** Hot water mode */
	public static final int DPT_DHW_MODE = 103;
	/** Load priority */
	public static final int DPT_LOADPRIORITY = 104;
	/** HVAC control mode */
	public static final int DPT_HVAC_CONTR_MODE = 105;
	/** HVAC emergency mode */
	public static final int DPT_HVAC_EMERG_MODE = 106;
	/** Changeover control mode */
	public static final int DPT_CHANGEOVER_MODE = 107;
	/** Valve mode */
	public static final int DPT_VALVE_MODE = 108;
	/** Air damper mode */
	public static final int DPT_DAMPER_MODE = 109;
	/** Heater control mode */
	public static final int DPT_HEATER_MODE = 110;
	/** Fan control mode */
	public static final int DPT_FAN_MODE = 111;
	/** Master/Slave mode */
	public static final int DPT_MASTERSLAVE_MODE = 112;
	/** Room setpoint status */
	public static final int DPT_STATUSROOM_SETP = 113;
	/** Lock / unlock an actuator */
	public static final int DPT_BEHAVIOUR_LOCK_UNLOCK = 600;
	/** on if Bus voltage up or down */
	public static final int DPT_BEHAVIOUR_BUS_POWER_UP_DOWN = 601;
	/** Communication Mode */
	public static final int DPT_COMMMODE = 1000;
	/** Additional Information Types */
	public static final int DPT_ADDINFO_TYPES = 1001;
	/** RF Mode Select */
	public static final int DPT_RF_MODESELECT = 1002;
	/** RF Filter Select  */
	public static final int DPT_RF_FILTERSELECT = 1003;

	/**
	 * Initializes a new instance of the DPT 8 Bit Enumerated Value.
	 *
	 * @param 	value   value of the instance.
	 *
	 * @param 	minor		the minor type of the DPT.
	 *
	 * @throws IllegalArgumentException	when the value range is exceeded.
	 */
	public DPT8BitEnum (int value, int minor)
	{
		// The superclass call stores the minor before setValue chooses a range from it; the
		// one-byte buffer must exist before the write.
		super(20, minor);
		this.pduData = new byte[1];
		this.setValue(value);
	}

	/**
	 * Initializes a new instance of the DPT 8 Bit Enumerated Value.
	 *
	 * @param 	value   value of the instance.
	 *
	 */
	public DPT8BitEnum (int value)
	{
		this(value, -1);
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
	public DPT8BitEnum(byte[] pduData, int minor) throws DPTException
	{
		super(pduData, 20, minor);
	}

	/**
	 * Initializes a new instance of the DPT 8 Bit Enumerated Value.
	 *
	 * @param	pduData	PDU data of the DPT.
	 *
	 * @throws 	DPTException	when PDU length or data is invalid.
	 */
	public DPT8BitEnum(byte[] pduData) throws DPTException
	{
		this(pduData, -1);
	}


	/**
	 * One unsigned byte carries the enumeration code.
	 */
	@Override
	public int getPDUBitsLength()
	{
		return 8;
	}

	/**
	 * Set the value of the instance.
	 *
	 * @param	value	value of the instance.
	 */
	public void setValue(int value)
	{
		// Each minor limits the code to its own range. Minors not listed here, including -1,
		// accept the full byte range 0 to 255.
		switch (this.minor)
		{
		case DPT_SCLO_MODE:
		case DPT_BUILDING_MODE:
		case DPT_OCC_MODE:
		case DPT_PRIORITY:
		case DPT_LIGHTAPPLICATION_MODE:
		case DPT_BEHAVIOUR_LOCK_UNLOCK:
		case DPT_BEHAVIOUR_BUS_POWER_UP_DOWN:
			assertRange(0, 255, value);
			break;
		case DPT_APPLICATION_AREA:
			assertRange(0, 50, value);
			break;
		case DPT_ALARMCLASS_TYPE:
			assertRange(0, 3, value);
			break;
		case DPT_PSU_MODE:
		// The power-supply mode and the communication mode share the range 0 to 2.
		case DPT_COMMMODE:
			assertRange(0, 2, value);
			break;
		case DPT_ERRORCLASS_SYSTEM:
			assertRange(0, 5, value);
			break;
		case DPT_ERRORCLASS_HVAC:
			assertRange(0, 4, value);
			break;
		case DPT_TIME_DELAY:
			assertRange(0, 25, value);
			break;
		case DPT_ADDINFO_TYPES:
			assertRange(0, 7, value);
			break;
		case DPT_RF_MODESELECT:
			assertRange(0, 2, value);
			break;
		case DPT_RF_FILTERSELECT:
			assertRange(0, 3, value);
			break;
		default:
			assertRange(0, 255, value);
			break;
		}

		// After the range check the value fits in one byte. A value from 128 to 255 is stored as a
		// negative Java byte, for example 200 as -56.
		this.pduData[0] = (byte) (value & 0xff);
	}

	/**
	 * Get the value of the instance.
	 *
	 * @return	the value of the instance.
	 */
	public int getValue()
	{
		// Masking with 0xFF restores the unsigned code, so a stored -56 reads back as 200.
		return (this.pduData[0] & 0xFF);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(50);
		sb.append("DPT8BitEnum (");
		toStringCommon(sb)
			.append("value = ").append(this.getValue());
		sb.append(')');

		return sb.toString();
	}
}
