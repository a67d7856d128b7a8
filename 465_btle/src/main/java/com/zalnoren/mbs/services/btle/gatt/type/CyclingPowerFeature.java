package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides used mnemonics for Cycling Power Feature characteristic.
 * 
 */
public class CyclingPowerFeature {

	/** Pedal Power Balance Supported bit mask */
	public static final long PEDAL_POWER_BALANCE = 0x01L;

	/** Accumulated Torque Supported bit mask */
	public static final long ACCUMULATED_TORQUE = 0x02L;

	/** Wheel Revolution Data Supported bit mask */
	public static final long WHEEL_REVOLUTION_DATA = 0x04L;

	/** Crank Revolution Data Supported bit mask */
	public static final long CRANK_REVOLUTION_DATA = 0x08L;

	/** Extreme Magnitudes Supported bit mask */
	public static final long EXTREME_MAGNITUDES = 0x010L;

	/** Extreme Angles Supported bit mask */
	public static final long EXTREME_ANGLES = 0x020L;

	/** Top And Bottom Dead Spot Angles Supported bit mask */
	public static final long TOP_AND_BOTTOM_DEAD_SPOT_ANGLES = 0x040L;

	/** Accumulated Energy Supported bit mask */
	public static final long ACCUMULATED_ENERGY = 0x080L;

	/** Offset Compensation Indicator Supported bit mask */
	public static final long OFFSET_COMPENSATION_INDICATOR = 0x0100L;

	/** Offset Compensation Supported bit mask */
	public static final long OFFSET_COMPENSATION = 0x0200L;

	/**
	 * Cycling Power Measurement Characteristic Content Masking Supported bit
	 * mask
	 */
	public static final long CYCLING_POWER_MEASUREMENT_CHARACTERISTIC_CONTENT_MASKING = 0x0400L;

	/** Multiple Sensor Locations Supported bit mask */
	public static final long MULTIPLE_SENSOR_LOCATIONS = 0x0800L;

	/** Crank Length Adjustment Supported bit mask */
	public static final long CRANK_LENGTH_ADJUSTMENT = 0x01000L;

	/** Chain Length Adjustment Supported bit mask */
	public static final long CHAIN_LENGTH_ADJUSTMENT = 0x02000L;

	/** Chain Weight Adjustment Supported bit mask */
	public static final long CHAIN_WEIGHT_ADJUSTMENT = 0x04000L;

	/** Span Length Adjustment Supported bit mask */
	public static final long SPAN_LENGTH_ADJUSTMENT = 0x08000L;

	/** Sensor Measurement Context bit mask */
	public static final long SENSOR_MEASUREMENT = 0x010000L;

	/** Instantaneous Measurement Direction Supported bit mask */
	public static final long INSTANTANEOUS_MEASUREMENT_DIRECTION = 0x020000L;

	/** Factory Calibration Date Supported bit mask */
	public static final long FACTORY_CALIBRATION_DATE = 0x040000L;

	/**
	 * Enhanced Offset Compensation Supported bit mask
	 */
	public static final long ENHANCED_OFFSET_COMPENSATION = 0x080000L;

	/**
	 * Distribute system support bit mask
	 */
	private static final long DISTRIBUTE_SYSTEM = 0x0300000L;

	/**
	 * Distribute system support value when it is unspecified.
	 */
	private static final byte VALUE_DISTRIBUTE_SYSTEM_SUPPORT_UNSPECIFIED = 0x00;

	/**
	 * Distribute system support instance when unspecified option is selected.
	 */
	public static final DistributeSystemSupport DISTRIBUTE_SYSTEM_SUPPORT_UNSPECIFIED = new DistributeSystemSupport(
			VALUE_DISTRIBUTE_SYSTEM_SUPPORT_UNSPECIFIED, "Unspecified (legacy sensor)");

	/** Distribute system support value when it is not allowed. */
	private static final byte VALUE_DISTRIBUTE_SYSTEM_SUPPORT_NOT_ALLOWED = 0x01;

	/**
	 * Distribute system support instance when not allowed option is selected.
	 */
	public static final DistributeSystemSupport DISTRIBUTE_SYSTEM_SUPPORT_NOT_ALLOWED = new DistributeSystemSupport(
			VALUE_DISTRIBUTE_SYSTEM_SUPPORT_NOT_ALLOWED, "Not for use in a distributed system");

	/** Distribute system support value when it is allowed. */
	private static final byte VALUE_DISTRIBUTE_SYSTEM_SUPPORT_ALLOWED = 0x02;

	/**
	 * Distribute system support instance when allowed option is selected.
	 */
	public static final DistributeSystemSupport DISTRIBUTE_SYSTEM_SUPPORT_ALLOWED = new DistributeSystemSupport(
			VALUE_DISTRIBUTE_SYSTEM_SUPPORT_ALLOWED, "Can be used in a distributed system");

	/** Distribute system support value when it is reserved for future use. */
	private static final byte VALUE_DISTRIBUTE_SYSTEM_SUPPORT_RFU = 0x03;

	/**
	 * Distribute system support instance when reserved for future use option is
	 * selected.
	 */
	public static final DistributeSystemSupport DISTRIBUTE_SYSTEM_SUPPORT_RFU = new DistributeSystemSupport(
			VALUE_DISTRIBUTE_SYSTEM_SUPPORT_RFU, "RFU");

	/**
	 * A map with all supported instances of {@link DistributeSystemSupport} by this class.
	 */
	private static final Map<Byte, DistributeSystemSupport> DSS_INSTANCES = new HashMap<Byte, DistributeSystemSupport>();
	static {
		// The four entries cover every value a two-bit field can hold (0..3). Any value extracted
		// by the constructor therefore has an instance.
		DSS_INSTANCES.put(new Byte(VALUE_DISTRIBUTE_SYSTEM_SUPPORT_UNSPECIFIED), DISTRIBUTE_SYSTEM_SUPPORT_UNSPECIFIED);
		DSS_INSTANCES.put(new Byte(VALUE_DISTRIBUTE_SYSTEM_SUPPORT_NOT_ALLOWED),
				DISTRIBUTE_SYSTEM_SUPPORT_NOT_ALLOWED);
		DSS_INSTANCES.put(new Byte(VALUE_DISTRIBUTE_SYSTEM_SUPPORT_ALLOWED), DISTRIBUTE_SYSTEM_SUPPORT_ALLOWED);
		DSS_INSTANCES.put(new Byte(VALUE_DISTRIBUTE_SYSTEM_SUPPORT_RFU), DISTRIBUTE_SYSTEM_SUPPORT_RFU);
	}

	/**
	 * Represents the information about the fact whether the device can or
	 * cannot be used in a distributed system.
	 */
	public static final class DistributeSystemSupport {

		/**
		 * Holds this {@link DistributeSystemSupport} instance's value.
		 */
		private final byte value;

		/**
		 * Holds this {@link DistributeSystemSupport} description.
		 */
		private final String info;

		/**
		 * Constructor.
		 * 
		 * @param value
		 *            {@link DistributeSystemSupport} value
		 * @param info
		 *            {@link DistributeSystemSupport} info
		 */
		DistributeSystemSupport(byte value, String info) {
			this.value = value;
			this.info = info;
		}

		/**
		 * Gets this {@link DistributeSystemSupport} value.
		 * 
		 * @return {@link DistributeSystemSupport} value
		 */
		public byte getValue() {
			return this.value;
		}

		/**
		 * Gets this {@link DistributeSystemSupport} informational description.
		 * 
		 * @return {@link DistributeSystemSupport} description
		 */
		public String getInformation() {
			return this.info;
		}
	}

	/**
	 * Gets the distribute system support instance from a given value.
	 * 
	 * @param value
	 *            the distribute system support value
	 * @return the distribute system support instance connected to a given value,
	 *         or <code>null</code> if the value is unknown
	 */
	public static DistributeSystemSupport getDistributeSystemSupport(final byte value) {
		// Values outside 0..3 are not in the map and give null.
		return DSS_INSTANCES.get(new Byte(value));
	}

	/**
	 * Holds data bytes from characteristic.
	 */
	private final byte[] data;
	
	/**
	 * Holds feature flags value.
	 */
	private final long value;

	/**
	 * Holds which distribute system is supported.
	 */
	private final DistributeSystemSupport dss;

	/**
	 * Constructor.
	 * 
	 * @param data
	 *            Cycling Power Feature characteristic data
	 */
	public CyclingPowerFeature(final byte[] data) {
		// Masking with 0xFFFFFFFFL keeps the flags unsigned. An int read of 0x80000000 becomes
		// 2147483648 rather than a negative long.
		this.value = BtUtils.characteristicGetIntValue(data, 20 /* uint32 */, 0) & 0xFFFFFFFFL;
		// Bits 20 and 21 carry the distribute system field. 0x0300000 isolates them, and the shift
		// gives 0..3; for example, flags 0x200000 give 2, which is allowed. This is why dss is
		// never null after construction.
		this.dss = getDistributeSystemSupport((byte) ((this.value & DISTRIBUTE_SYSTEM) >> 20));
		// The caller's array is kept as given, so later changes to it show through getBytesData
		// but do not alter the value already parsed.
		this.data = data;
	}

	/**
	 * Gets feature flags value.
	 * 
	 * @return feature value
	 */
	public long getValue() {
		return this.value;
	}
	
	/**
	 * Get Distribute System Support.
	 * 
	 * @return Gets which distribute system is supported
	 */
	public DistributeSystemSupport getDistributeSystemSupport() {
		return this.dss;
	}
	
	/**
	 * Gets the data which was sent from Cycling Power Feature.
	 * 
	 * @return data which was sent
	 */
	public byte[] getBytesData() {
		return this.data;
	}

	/**
	 * Gets string representation of current {@link CyclingPowerFeature}'s information.
	 * @return the {@link String} containing all current {@link CyclingPowerFeature} fields.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(50);
		sb.append("[CyclingPowerFeature] value: ");
		sb.append(this.value);
		sb.append(", distributeSystemSupport value: ");
		// This relies on dss being non-null, which the constructor's two-bit extraction
		// guarantees.
		sb.append(this.dss.value);
		sb.append(", distributeSystemSupport info: ");
		sb.append(this.dss.info);
		return sb.toString();
	}
}
