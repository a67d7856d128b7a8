package com.zalnoren.mbs.services.knx.dpt;

/**
 * Class offering access to the 4 Byte IEEE 754 float Value DPTs.
 * <p>
 * The optional minor types and the unit names are listed below:
 * <p>
 * Minor
 * <br>
 * <br>0   	- DPT_VALUE_ACCELERATION    			- m/s² (meter/second²)
 * <br>1   	- DPT_VALUE_ACCELERATION_ANGULAR    			- rad/s²
 * <br>2   	- DPT_VALUE_ACTIVATION_ENERGY	     	- J
 * <br>3   	- DPT_VALUE_ACTIVITY        			- 1/s
 * <br>4   	- DPT_VALUE_MOL	     					- mol  Mol (amount of substance)
 * <br>5   	- DPT_VALUE_AMPLITUDE	     			- m² (meter square)
 * <br>6   	- DPT_VALUE_ANGLERAD	     			- Rad (radian)
 * <br>7   	- DPT_VALUE_ANGLEDEG	     			- ° (degree)
 * <br>8   	- DPT_VALUE_ANGULAR_MOMENTUM	     	- kg m²/s
 * <br>9   	- DPT_VALUE_ANGULAR_VELOCITY	     	- rad/s
 * <br>10   - DPT_VALUE_AREA	     				- m² (meter square)
 * <br>11   - DPT_VALUE_CAPACITANCE	     			- F (Farad)
 * <br>12   - DPT_VALUE_CHARGE_DENSITYSURFACE	 	- C/m² (Coulomb per square meter)
 * <br>13   - DPT_VALUE_CHARGE_DENSITYVOLUME	 	- C/m³
 * <br>14   - DPT_VALUE_COMPRESSIBILITY				- m²/N
 * <br>15   - DPT_VALUE_CONDUCTANCE	     			- S (Siemens)
 * <br>16   - DPT_VALUE_ELECTRICAL_CONDUCTIVITY	- S/m
 * <br>17   - DPT_VALUE_DENSITY						- kg/m³
 * <br>18   - DPT_VALUE_ELECTRIC_CHARGE	 			- C (Coulomb)
 * <br>19   - DPT_VALUE_ELECTRIC_CURRENT    		- A (Ampere)
 * <br>20   - DPT_VALUE_ELECTRIC_CURRENTDENSITY 	- A/m²
 * <br>21   - DPT_VALUE_ELECTRIC_DIPOLEMOMENT 		- C m (Coulomb meter)
 * <br>22   - DPT_VALUE_ELECTRIC_DISPLACEMENT   	- C/m²
 * <br>23   - DPT_VALUE_ELECTRIC_FIELDSTRENGTH 		- V/m (Volt per meter)
 * <br>24   - DPT_VALUE_ELECTRIC_FLUX 				- C (Coulomb)
 * <br>25   - DPT_VALUE_ELECTRIC_FLUXDENSITY 		- C/m²
 * <br>26   - DPT_VALUE_ELECTRIC_POLARIZATION 		- C/m²
 * <br>27   - DPT_VALUE_ELECTRIC_POTENTIAL 			- V (Volt)
 * <br>28   - DPT_VALUE_ELECTRIC_POTENTIALDIFFERENCE- V (Volt)
 * <br>29   - DPT_VALUE_ELECTROMAGNETICMMOMENT	- A/m²
 * <br>30   - DPT_VALUE_ELECTROMOTIVE_FORCE	  	- V (Volt)
 * <br>31   - DPT_VALUE_ENERGY 			  	- J
 * <br>32   - DPT_VALUE_FORCE               		  	- N (Newton)
 * <br>33   - DPT_VALUE_FREQUENCY               		- Hz (Hertz)
 * <br>34   - DPT_VALUE_ANGULAR_FREQUENCY           	- rad/s
 * <br>35   - DPT_VALUE_HEAT_CAPACITY              	- J/K (Joule per kelvin)
 * <br>36   - DPT_VALUE_HEAT_FLOWRATE              		- W (Watt)
 * <br>37   - DPT_VALUE_HEAT_QUANTITY              		- J
 * <br>38   - DPT_VALUE_IMPEDANCE            			- O (Ohm)
 * <br>39   - DPT_VALUE_LENGTH              			- m (meter)
 * <br>40   - DPT_VALUE_LIGHT_QUANTITY         			- m²
 * <br>41   - DPT_VALUE_LUMINANCE              			- W/m²
 * <br>42   - DPT_VALUE_LUMINOUS_FLUX              		- lm (Lumen)
 * <br>43   - DPT_VALUE_LUMINOUS_INTENSITY         		- cd (Candela)
 * <br>44   - DPT_VALUE_MAGNETIC_FIELDSTRENGTH     		- A/m²
 * <br>45   - DPT_VALUE_MAGNETIC_FLUX             		- Wb (Webers)
 * <br>46   - DPT_VALUE_MAGNETIC_FLUXDENSITY       		- T (Tesla)
 * <br>47   - DPT_VALUE_MAGNETIC_MOMENT            		- A/m²
 * <br>48   - DPT_VALUE_MAGNETIC_POLARIZATION          	- T (Tesla)
 * <br>49   - DPT_VALUE_MAGNETIZATION              		- A/m²
 * <br>50   - DPT_VALUE_MAGNETOMOTIVEFORCE           	- A
 * <br>51   - DPT_VALUE_MASS              			  	- kg (kilogram)
 * <br>52   - DPT_VALUE_MASSFLUX		              	- kg/s
 * <br>53   - DPT_VALUE_MOMENTUM		              	- N s
 * <br>54   - DPT_VALUE_PHASE_ANGLERAD		           	- Rad
 * <br>55   - DPT_VALUE_PHASE_ANGLEDEG		           	- °
 * <br>56   - DPT_VALUE_POWER		              	    - W (Watt)
 * <br>57   - DPT_VALUE_POWER_FACTOR		             	- cos phi
 * <br>58   - DPT_VALUE_PRESSURE		          	    - Pa (Pascal)
 * <br>59   - DPT_VALUE_REACTANCE		          	    - O (Ohm)
 * <br>60   - DPT_VALUE_RESISTANCE		          	    - O (Ohm)
 * <br>61   - DPT_VALUE_RESISTIVITY		          	    - O m (Ohm meter)
 * <br>62   - DPT_VALUE_SELFINDUCTANCE		          	- H (Henry)
 * <br>63   - DPT_VALUE_SOLIDANGLE		        		- sr
 * <br>64   - DPT_VALUE_SOUND_INTENSITY		          	- W/m²
 * <br>65   - DPT_VALUE_SPEED		              	    - m/s (Meter/second)
 * <br>66   - DPT_VALUE_STRESS		             	    - Pa (Pascal)
 * <br>67   - DPT_VALUE_SURFACE_TENSION		          	- N/m
 * <br>68   - DPT_VALUE_COMMON_TEMPERATURE		      	- °C
 * <br>69   - DPT_VALUE_ABSOLUTE_TEMPERATURE		    - K (Kelvin)
 * <br>70   - DPT_VALUE_TEMPERATUREDIFFERENCE		   	- K (Kelvin)
 * <br>71   - DPT_VALUE_THERMAL_CAPACITY		       	- J/K
 * <br>72   - DPT_VALUE_THERMAL_CONDUCTIVITY		   	- W/m/K
 * <br>73   - DPT_VALUE_THERMOELECTRICPOWER		   	    - V/K (Volt/Kelvin)
 * <br>74   - DPT_VALUE_TIME		               	    - s (second)
 * <br>75   - DPT_VALUE_TORQUE		               	    - N m
 * <br>76   - DPT_VALUE_VOLUME		               	    - m³ (cubic meter)
 * <br>77   - DPT_VALUE_VOLUME_FLUX		               	- m³/s (cubic meter per second)
 * <br>78   - DPT_VALUE_WEIGHT		               	    - N (Newton)
 * <br>79   - DPT_VALUE_WORK		               	    - W (Watt)
 *
 */
public class DPT4ByteFloatValue extends AbstractDPT
{
	/**
	 * The DPT_VALUE_ACCELERATION
	 */
	public static final int DPT_VALUE_ACCELERATION = 0;
	/**
	 * These numbers are the minor types listed in the class description. The two must be kept in
	 * step when either changes.
	 */
	public static final int DPT_VALUE_ACCELERATION_ANGULAR = 1;
	public static final int DPT_VALUE_ACTIVATION_ENERGY = 2;
	public static final int DPT_VALUE_ACTIVITY = 3;
	public static final int DPT_VALUE_MOL = 4;
	public static final int DPT_VALUE_AMPLITUDE = 5;
	public static final int DPT_VALUE_ANGLERAD = 6;
	public static final int DPT_VALUE_ANGLEDEG = 7;
	public static final int DPT_VALUE_ANGULAR_MOMENTUM = 8;
	public static final int DPT_VALUE_ANGULAR_VELOCITY = 9;
	public static final int DPT_VALUE_AREA = 10;
	public static final int DPT_VALUE_CAPACITANCE = 11;
	public static final int DPT_VALUE_CHARGE_DENSITYSURFACE = 12;
	public static final int DPT_VALUE_CHARGE_DENSITYVOLUME = 13;
	public static final int DPT_VALUE_COMPRESSIBILITY = 14;
	public static final int DPT_VALUE_CONDUCTANCE = 15;
	public static final int DPT_VALUE_ELECTRICAL_CONDUCTIVITY = 16;
	public static final int DPT_VALUE_DENSITY = 17;
	public static final int DPT_VALUE_ELECTRIC_CHARGE = 18;
	public static final int DPT_VALUE_ELECTRIC_CURRENT = 19;
	public static final int DPT_VALUE_ELECTRIC_CURRENTDENSITY = 20;
	public static final int DPT_VALUE_ELECTRIC_DIPOLEMOMENT = 21;
	public static final int DPT_VALUE_ELECTRIC_DISPLACEMENT = 22;
	public static final int DPT_VALUE_ELECTRIC_FIELDSTRENGTH = 23;
	public static final int DPT_VALUE_ELECTRIC_FLUX = 24;
	public static final int DPT_VALUE_ELECTRIC_FLUXDENSITY = 25;
	public static final int DPT_VALUE_ELECTRIC_POLARIZATION = 26;
	public static final int DPT_VALUE_ELECTRIC_POTENTIAL = 27;
	public static final int DPT_VALUE_ELECTRIC_POTENTIALDIFFERENCE = 28;
	public static final int DPT_VALUE_ELECTROMAGNETICMMOMENT = 29;
	public static final int DPT_VALUE_ELECTROMOTIVE_FORCE = 30;
	public static final int DPT_VALUE_ENERGY = 31;
	public static final int DPT_VALUE_FORCE = 32;
	public static final int DPT_VALUE_FREQUENCY = 33;					/* Hz */
	public static final int DPT_VALUE_ANGULAR_FREQUENCY = 34;				/* rad/s */
	public static final int DPT_VALUE_HEAT_CAPACITY = 35;				/* J/K */
	public static final int DPT_VALUE_HEAT_FLOWRATE = 36;				/* W */
	public static final int DPT_VALUE_HEAT_QUANTITY = 37;				/* J */
	public static final int DPT_VALUE_IMPEDANCE = 38;					/* Ohm */
	public static final int DPT_VALUE_LENGTH = 39; 		   				/* m */
	public static final int DPT_VALUE_LIGHT_QUANTITY = 40;				/* m² */
	public static final int DPT_VALUE_LUMINANCE = 41;					/* W/m² */
	public static final int DPT_VALUE_LUMINOUS_FLUX = 42;				/* lm (lumen) */
	public static final int DPT_VALUE_LUMINOUS_INTENSITY = 43;			/* cd (candella) */
	public static final int DPT_VALUE_MAGNETIC_FIELDSTRENGTH = 44;		/* A/m² */
	public static final int DPT_VALUE_MAGNETIC_FLUX = 45;				/* Wb (weber) */
	public static final int DPT_VALUE_MAGNETIC_FLUXDENSITY = 46;			/* T (tesla) */
	public static final int DPT_VALUE_MAGNETIC_MOMENT = 47;				/* A/m² */
	public static final int DPT_VALUE_MAGNETIC_POLARIZATION = 48;		/* T (tesla) */
	public static final int DPT_VALUE_MAGNETIZATION = 49;				/* A/m² */
	public static final int DPT_VALUE_MAGNETOMOTIVEFORCE = 50;			/* A */
	public static final int DPT_VALUE_MASS = 51;							/* kg (mass) */
	public static final int DPT_VALUE_MASSFLUX = 52;								/* kg/s */
	public static final int DPT_VALUE_MOMENTUM = 53;								/* (N s) */
	public static final int DPT_VALUE_PHASE_ANGLERAD = 54;							/* rad */
	public static final int DPT_VALUE_PHASE_ANGLEDEG = 55;							/* ° */
	public static final int DPT_VALUE_POWER = 56;									/* W */
	public static final int DPT_VALUE_POWER_FACTOR = 57;							/* cos(phi) */
	public static final int DPT_VALUE_PRESSURE = 58;							/* Pa */
	public static final int DPT_VALUE_REACTANCE = 59;							/* Ohm */
	public static final int DPT_VALUE_RESISTANCE = 60; 		            		/* Ohm */
	public static final int DPT_VALUE_RESISTIVITY = 61;							/* (Ohm m) */
	public static final int DPT_VALUE_SELFINDUCTANCE = 62;			        	/* H (henry) */
	public static final int DPT_VALUE_SOLIDANGLE = 63;						    /* sr (steradian) */
	public static final int DPT_VALUE_SOUND_INTENSITY = 64;			        	/* W/m² */
	public static final int DPT_VALUE_SPEED = 65;				            	/* m/s */
	public static final int DPT_VALUE_STRESS = 66;								/* Pa */
	public static final int DPT_VALUE_SURFACE_TENSION = 67;			    		/* N/m */
	public static final int DPT_VALUE_COMMON_TEMPERATURE = 68;		        	/* °C */
	public static final int DPT_VALUE_ABSOLUTE_TEMPERATURE = 69;                /* K */
	public static final int DPT_VALUE_TEMPERATUREDIFFERENCE = 70;	        	/* K */
	public static final int DPT_VALUE_THERMAL_CAPACITY = 71;					/* (J/K) */
	public static final int DPT_VALUE_THERMAL_CONDUCTIVITY = 72;				/* (W/m/K) */
	public static final int DPT_VALUE_THERMOELECTRICPOWER = 73;			        /* (V/K) */
	public static final int DPT_VALUE_TIME = 74;									/* (s) */
	public static final int DPT_VALUE_TORQUE = 75;									/* (N m) */
	public static final int DPT_VALUE_VOLUME = 76;								/* m³ */
	public static final int DPT_VALUE_VOLUME_FLUX = 77;								/* (m³/s) */
	public static final int DPT_VALUE_WEIGHT = 78;									/* N */
	public static final int DPT_VALUE_WORK = 79;								    /* W */

	/**
	 * Initializes a new instance of the DPT 4 Byte Value.
	 *
	 * @param 	value   value of the instance.
	 *
	 * @param 	minor		the minor type of the DPT.
	 */
	public DPT4ByteFloatValue (float value, int minor)
	{
		// The superclass call stores the type and minor first; the four-byte buffer must exist
		// before setValue writes into it.
		super(14, minor);
		this.pduData = new byte[4];
		this.setValue(value);
	}

	/**
	 * Initializes a new instance of the DPT 4 Byte Value.
	 *
	 * @param 	value   value of the instance.
	 *
	 */
	public DPT4ByteFloatValue (float value)
	{
		this(value, -1);
	}

	/**
	 * Initializes a new instance of the DPT 4 Byte Value.
	 *
	 * @param	pduData	PDU data of the DPT.
	 *
	 * @param 	minor		the minor type of the DPT.
	 *
	 * @throws 	DPTException	when PDU length or data is invalid.
	 */
	public DPT4ByteFloatValue(byte[] pduData, int minor) throws DPTException
	{
		super(pduData, 14, minor);
	}

	/**
	 * Initializes a new instance of the DPT 4 Byte Value.
	 *
	 * @param	pduData	PDU data of the DPT.
	 *
	 * @throws 	DPTException	when PDU length or data is invalid.
	 */
	public DPT4ByteFloatValue(byte[] pduData) throws DPTException
	{
		this(pduData, -1);
	}


	/**
	 * The PDU is exactly one 32-bit IEEE 754 single-precision value.
	 */
	@Override
	public int getPDUBitsLength()
	{
		return 32;
	}

	/**
	 * Set the value of the instance.
	 *
	 * @param	value	value of the instance.
	 */
	public void setValue(float value)
	{
		// floatToIntBits returns the raw IEEE 754 bit pattern and maps every NaN to one canonical
		// pattern. A NaN therefore round-trips as NaN, but its original payload bits are not kept.
		int bits = Float.floatToIntBits(value);

		// The bytes are written big-endian, most significant byte in pduData[0]. For example, 1.0f
		// has the bits 0x3F800000 and is stored as 3F 80 00 00.
		this.pduData[3] = (byte) (bits & 0xFF);
		this.pduData[2] = (byte) ((bits >> 8) & 0xFF);
		this.pduData[1] = (byte) ((bits >> 16) & 0xFF);
		this.pduData[0] = (byte) ((bits >> 24) & 0xFF);
	}

	/**
	 * Get the value of the instance.
	 *
	 * @return	the value of the instance.
	 */
	public float getValue()
	{
		// Each byte is masked with 0xFF before shifting so that sign extension does not smear into
		// the higher bytes. The order mirrors setValue, with pduData[0] as the most significant
		// byte.
		int bits = ((this.pduData[0] & 0xFF) << 24)
				| ((this.pduData[1] & 0xFF) << 16)
				| ((this.pduData[2] & 0xFF) << 8)
				| (this.pduData[3] & 0xFF);
		return Float.intBitsToFloat(bits);
	}


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(50);
		sb.append("DPT4ByteFloatValue (");
		toStringCommon(sb)
			.append("value = ").append(this.getValue());
		sb.append(')');

		return sb.toString();
	}

	/**
	 * The float is widened to a double. The number reported is exactly the stored float, which may
	 * differ from the decimal that was originally written, for example 0.1f becomes
	 * 0.10000000149011612.
	 */
	@Override
	public Object getValueObject()
	{
		return newDouble(getValue());
	}

	/**
	 * A non-Number argument raises ClassCastException and null raises NullPointerException. A
	 * double argument is narrowed to float, so precision beyond single precision is lost.
	 */
	@Override
	public void setValueObject(Object o) throws DPTException
	{
		setValue(((Number) o).floatValue());
	}
}
