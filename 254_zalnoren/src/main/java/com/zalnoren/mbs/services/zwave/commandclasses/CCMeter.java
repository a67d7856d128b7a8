package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.util.Util;

import java.io.IOException;
import java.util.BitSet;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Meter Command Class.
 * 
 * 
 */
@ProviderType
public interface CCMeter extends ZWaveCommandClass {
	/** Command class id */
	public static final int COMMAND_CLASS_METER = 0x32;
	/** Class version constants */
	public static final int VER_01 = 1, // COMMAND_CLASS_METER, version 1
		VER_02 = 2, // COMMAND_CLASS_METER, version 2
		VER_03 = 3, // COMMAND_CLASS_METER, version 3
		VER_04 = 4, // COMMAND_CLASS_METER, version 4
		VER_05 = 5; // COMMAND_CLASS_METER, version 5
	/** Meter type constants */
	public static final int METER_TYPE_ELECTRIC_METER = 0x01,
		METER_TYPE_GAS_METER = 0x02,
		METER_TYPE_WATER_METER = 0x03,
		METER_TYPE_TWIN_ELECTRIC_METER = 0x04, 
		METER_TYPE_3P_SINGLE_DIRECT_ELECTRIC_METER = 0x05,
		METER_TYPE_3P_SINGLE_ECT_ELECTRIC_METER = 0x06, 
		METER_TYPE_1PHASE_DIRECT_ELECTRIC_METER = 0x07,
		METER_TYPE_HEATING_METER = 0x08,
		METER_TYPE_COOLING_METER = 0x09,
		METER_TYPE_HEATING_AND_COOLING_METER = 0x0A, // Meter type is 0x0A
		METER_TYPE_ELECTRIC_SUB_METER = 0x0B; // NODE is an Electric sub-meter
	/** Scale for electric meter constants */
	public static final int SCALE_ELECTRIC_KW = 0,
		SCALE_ELECTRIC_KVAH = 1,
		SCALE_ELECTRIC_W = 2,
		SCALE_ELECTRIC_PULSE_COUNT = 3,
		SCALE_ELECTRIC_V = 4,
		SCALE_ELECTRIC_A = 5,
		SCALE_ELECTRIC_POWER_FACTOR = 6,
		SCALE_MORE_SCALE_TYPES = 7;
	/** Extended scale for electric meter v4 */
	public static final int SCALE_ELECTRIC_KVAR = 0,
		SCALE_ELECTRIC_KVARH = 1;
	/** Scale bit mask constants */
	public static final int SCALE_ELECTRIC_BITMASK_ACCUMULATED_V1_V3 = 11,
		SCALE_ELECTRIC_BITMASK_INSTANT_V1_V3 = 116,
		SCALE_ELECTRIC_BITMASK_ACCUMULATED_BYTE2_V4 = 2,
		SCALE_ELECTRIC_BITMASK_INSTANT_BYTE2_V4 = 1;	
	/**
	 * Bit sets built from a single byte. Bit 1 (value 2) marks the accumulated v4 scale and bit 0
	 * (value 1) the instant one, matching SCALES_ELECTRIC_ACCUMULATED_V4 {1} and
	 * SCALES_ELECTRIC_INSTANT_V4 {0}.
	 */
	public static final BitSet SCALE_ELECTRIC_BITMASK_ACCUMULATED_V4 = Util
			.byteArrayToBitSet(
					new byte[] {SCALE_ELECTRIC_BITMASK_ACCUMULATED_BYTE2_V4}, 0, 1, 0),
			SCALE_ELECTRIC_BITMASK_INSTANT_V4 = Util.byteArrayToBitSet(
					new byte[] {SCALE_ELECTRIC_BITMASK_INSTANT_BYTE2_V4}, 0, 1, 0);
	/** Supported scales list */
	public static final int[] SCALES_ELECTRIC_ACCUMULATED = {0, 1, 3};

	/**
	 * These lists must stay in step with the v1-v3 bitmasks above. 11 = 0b1011 sets bits 0, 1 and
	 * 3, the accumulated scales. 116 = 0b1110100 sets bits 2, 4, 5 and 6, the instant ones.
	 */
	public static final int[] SCALES_ELECTRIC_INSTANT = {2, 4, 5, 6};
	
	public static final int[] SCALES_ELECTRIC_ACCUMULATED_V4 = {1};

	public static final int[] SCALES_ELECTRIC_INSTANT_V4 = {0};
	/** Scale for GAS meter constants */
	public static final int SCALE_GAS_CUBIC_METERS = 0,
		SCALE_GAS_CUBIC_FEET = 1,
		SCALE_GAS_PULSE_COUNT = 3;
	/**
	 * 11 = 0b1011 marks cubic meters, cubic feet and pulse count. An instant mask of 0 means no
	 * instant gas scales.
	 */
	public static final int SCALE_GAS_BITMASK_ACCUMULATED_V1_V3 = 11,
		SCALE_GAS_BITMASK_INSTANT_V1_V3 = 0x00;
	/** Scale for WATER meter constants */
	public static final int SCALE_WATER_CUBIC_METERS = 0,
		SCALE_WATER_CUBIC_FEET = 1,
		SCALE_WATER_US_GALLONS = 2,
		SCALE_WATER_PULSE_COUNT = 3;
	/** Scale bit mask constants */
	public static final int SCALE_WATER_BITMASK_ACCUMULATED_V1_V3 = 15,
		SCALE_WATER_BITMASK_INSTANT_V1_V3 = 0x00;
	/** Scale for Heating meter constants */
	public static final int SCALE_HEATING_KWH = 0x00, 
			SCALE_COOLING_KWH = 0x00;
	// Rate type
	public static final int RATE_TYPE_DEFAULT = 0x00, 
			RATE_TYPE_IMPORT = 0x01, // also the current rate
			RATE_TYPE_EXPORT = 0x02,
			RATE_TYPE_SUPPORTED_IMPORT = 0x01,	//TODO: is it correct?	
			RATE_TYPE_SUPPORTED_EXPORT = 0x02,  //TODO: is it correct?
			RATE_TYPE_SUPPORETD_IMPORT_EXPORT = 0x03;  //TODO: is it correct?
	// Delta time constants
	public static final int DELTA_TIME_NO_PREVIOUS_VALUE_INCLUDED = 0x00,
			DELTA_TIME_UNKNOWN_DELTA_TIME_BETWEEN_CURRENT_AND_PREVIOUS_VALUE = 0xffff;
	/** Function command constants. */   
	public static final int GET = 0x01, 
			REPORT = 0x02, 
			GET_SUPPORTED = 0x03, 
			REPORT_SUPPORTED = 0x04, 
			RESET = 0x05;
	/** Bit masks for command parameters */
	public static final int METER_REPORT_SIZE_MASK_V1 = 0x07;
	/**
	 * Report properties byte layout: precision in bits 5-7, scale in bits 3-4 and size in bits
	 * 0-2. For example, 0x54 gives precision 2, scale 2 and size 4.
	 */
	public static final int METER_REPORT_SCALE_MASK_V1 = 0x18; // bits 3,4
	public static final int METER_REPORT_SCALE_SHIFT_V1 = 3;
	public static final int METER_REPORT_PRECISION_MASK_V1 = 0xE0;
	public static final int METER_REPORT_PRECISION_SHIFT_V1 = 5;
	
	public static final int METER_GET_SCALE_MASK_V2 = 0x18; // bits 3,4 
	public static final int METER_GET_SCALE_SHIFT_V2 = 3;
	public static final int METER_REPORT_METER_TYPE_MASK_V2 = 0x1F; 
	public static final int METER_REPORT_RATE_TYPE_MASK_V2 = 0x60; 
	public static final int METER_REPORT_RATE_TYPE_SHIFT_V2 = 5;
	public static final int METER_REPORT_SIZE_MASK_V2 = 0x07; 
	public static final int METER_REPORT_SCALE_MASK_V2 = 0x18; 
	public static final int METER_REPORT_SCALE_SHIFT_V2 = 3;
	public static final int METER_REPORT_PRECISION_MASK_V2 = 0xE0; 
	public static final int METER_REPORT_PRECISION_SHIFT_V2 = 5;
	public static final int METER_SUPPORTED_REPORT_METER_TYPE_MASK = 0x1F; 
	public static final int METER_SUPPORTED_REPORT_METER_RESET_MASK = 0x80; 
	public static final int METER_SUPPORTED_REPORT_SCALE_SUPPORTED_MASK_V2 = 0x0F;
	
	/**
	 * From v3 the Get scale field widens to 3 bits (bits 3-5).
	 */
	public static final int METER_GET_SCALE_MASK_V3 = 0x38; // bits 3-5 
	public static final int METER_GET_SCALE_SHIFT_V3 = 3;
	public static final int METER_REPORT_METER_TYPE_MASK_V3 = 0x1F; 
	public static final int METER_REPORT_RATE_TYPE_MASK_V3 = 0x60; 
	public static final int METER_REPORT_RATE_TYPE_SHIFT_V3 = 5;
	/**
	 * In v3 reports one scale bit sits apart from the other two, in bit 7 of the first properties
	 * byte. The other two are in bits 3-4 of the second.
	 */
	public static final int METER_REPORT_PROPERTIES1_SCALE2_MASK_V3 = 0x80;
	public static final int METER_REPORT_SIZE_MASK_V3 = 0x07; 
	public static final int METER_REPORT_PROPERTIES2_SCALE_MASK_V3 = 0x18; 
	public static final int METER_REPORT_PROPERTIES2_SCALE_SHIFT_V3 = 3;
	public static final int METER_REPORT_PRECISION_MASK_V3 = 0xE0; 
	public static final int METER_REPORT_PRECISION_SHIFT_V3 = 5;
	
	public static final int METER_SUPPORTED_REPORT_MORE_SCALE_TYPES_MASK = 0x80;
	
	public static final int METER_SUPPORTED_REPORT_RATE_TYPE_MASK_V4 = 0x60; 
	public static final int METER_SUPPORTED_REPORT_RATE_TYPE_SHIFT_V4 = 5;
	/**
	 * In Get the rate type sits in bits 6-7, whereas reports and supported reports carry it in
	 * bits 5-6.
	 */
	public static final int METER_GET_RATE_TYPE_MASK_V4 = 0xC0;
	public static final int METER_GET_RATE_TYPE_SHIFT_V4 = 6;
	
	/** First scale supported bit mask */
	public static final int METER_SUPPORTED_SCALE_BYTE_1_V4 = 0x7F;
	
	/**
	 * Creates and sends a Get message
	 * @return <code>Measure</code>.
	 * @exception java.io.IOException
	 */
	public Measure status() throws IOException;

	/**
	 * Creates and sends a Get message to the specific engine with the extra <code>unit</code>
	 * parameter.
	 * @param unit	The unit to get the status in. Values defined by the class
	 * @return <code>Measure</code>.
	 * @exception java.io.IOException
	 */
	public Measure status(short unit) throws IOException;

	/**
	 * Creates and sends a Get message to the specific engine with the extra <code>unit</code>
	 * parameter.
	 * @param unit	The unit to get the status in. Values defined by the class
	 * @param includePreviousValue The previousValue will be included in the report (true)
	 * @param deltaTime The time between current and previous value
	 * @return <code>Measure</code>.
	 * @exception java.io.IOException
	 */
	public Measure status(long unit, boolean includePreviousValue, int deltaTime) throws IOException;

	/**
	 * Returns the last supported report received, without contacting the device.
	 */
	public MeterSupportedReport getCachedSupportedMeterScales();

	/**
	 * Request the list of supported meter types
	 * @return <code>MeterSupportedReport</code>.
	 * @exception java.io.IOException
	 */
	public MeterSupportedReport getSupportedMeterScales() throws IOException;

	/**
	 * The last received meter type
	 * @return <code>int</code>.
	 * @see MeterSupportedReport
	 */
	public int getCachedType();

	/**
	 * The last received scale
	 * @return <code>int</code>.
	 * @see CCMeter
	 */
	public int getCachedScale();
	
	/**
   * The last received rate type
   * @return <code>int</code>.
   */
  public int getCachedRateType();

	/**
	 * Try to reset the meter
	 * @exception java.io.IOException
	 */
	public void reset() throws IOException;

/**
 * All fields are final. supportedScales2Bitmask may be null, and toString prints "N/A" for it
 * then.
 */
public class MeterSupportedReport {
		public final int meterType;
		public final byte supportedScalesBitmask;
		public final boolean resetAllowed;
		public final int supportedRateTypes; // bits 5,6
		public final BitSet supportedScales2Bitmask; 
		
		public MeterSupportedReport(int meterType, boolean resetAllowed,
				byte supportedScalesBitmask, int supportedRateTypes, BitSet supportedScales2Bitmask) {
			this.meterType = meterType;
			this.resetAllowed = resetAllowed;
			this.supportedScalesBitmask = supportedScalesBitmask;			
			this.supportedRateTypes = supportedRateTypes;
			this.supportedScales2Bitmask = supportedScales2Bitmask;
		}
		
		/** 
		 * For data printing
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer(100);
			sb.append("MeterSupportedReport [meterType=").append(meterType);
			sb.append(", supportedScalesBitmask= ").append(Util.printBits(new byte[]{supportedScalesBitmask}));
			sb.append(" , resetAllowed=").append(resetAllowed);
			sb.append(" , supportedRateTypes=").append(supportedRateTypes);			
			// The bit set's length() sets how many bits are converted, so trailing clear bits are
			// not printed.
			sb.append(" , supportedScales2Bitmasks = ").append((supportedScales2Bitmask != null)?Util.printBits(Util.bitSetToByteArray(supportedScales2Bitmask, supportedScales2Bitmask.length())):"N/A").append("]");
			return sb.toString();
		}
	}
}
