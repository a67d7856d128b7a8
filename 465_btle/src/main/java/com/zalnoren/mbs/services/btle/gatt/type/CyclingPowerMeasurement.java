package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Cycling Power Measurement field of Cycling Power Measurement characteristic.
 */
public class CyclingPowerMeasurement {

	private static final int PEDAL_POWER_BALANCE 			= 1;
	private static final int PEDAL_POWER_BALANCE_REFERENCE 	= 2;
	private static final int ACCUMULATED_TORQUE 			= 4;
	private static final int ACCUMULATED_TORQUE_SOURCE 		= 8;
	private static final int WHEEL_REVOLUTION_DATA 			= 16;
	private static final int CRANK_REVOLUTION_DATA 			= 32;
	private static final int EXTREME_FORCE_MAGNITUDES 		= 64;
	private static final int EXTREME_TORQUE_MAGNITUDES 		= 128;
	private static final int EXTREME_ANGLES 				= 256;
	private static final int TOP_DEAD_SPOT_ANGLE 			= 512;
	private static final int BOTTOM_DEAD_SPOT_ANGLE 		= 1024;
	private static final int ACCUMULATED_ENERGY 			= 2048;
	private static final int OFFSET_COMPENSATION_REQUIRED 	= 4096;

	/** A {@code byte} enumerated value. A type of Pedal Power Balance Reference being used. */
	private static final byte VALUE_PEDAL_POWER_BALANCE_REFERENCE_INKNOWN 	= 0x00;
	
	/**
	 * A type of Pedal Power Balance Reference being used.
	 * @see #PEDAL_POWER_BALANCE_REFERENCE_LEFT
	 */
	public static final PedalPowerBalanceReference PEDAL_POWER_BALANCE_REFERENCE_INKNOWN = new PedalPowerBalanceReference(VALUE_PEDAL_POWER_BALANCE_REFERENCE_INKNOWN,  "Unknown");
	
	/** A {@code byte} enumerated value. A type of Pedal Power Balance Reference being used. */
	private static final byte VALUE_PEDAL_POWER_BALANCE_REFERENCE_LEFT 		= 0x01;
	
	/**
	 * A type of Pedal Power Balance Reference being used.
	 * @see #PEDAL_POWER_BALANCE_REFERENCE_INKNOWN
	 */
	public static final PedalPowerBalanceReference PEDAL_POWER_BALANCE_REFERENCE_LEFT = new PedalPowerBalanceReference(VALUE_PEDAL_POWER_BALANCE_REFERENCE_LEFT,   "Left");
	
	/** A {@code byte} enumerated value. A data source of an accumulated torque reported. */
	private static final byte VALUE_ACCUMULATED_TORQUE_SOURCE_WHEEL_BASED 	= 0x00;
	
	/**
	 * A data source of an accumulated torque reported.
	 * @see #ACCUMULATED_TORQUE_SOURCE_CRANK_BASED
	 */
	public static final AccumulatedTorqueSource ACCUMULATED_TORQUE_SOURCE_WHEEL_BASED = new AccumulatedTorqueSource(VALUE_ACCUMULATED_TORQUE_SOURCE_WHEEL_BASED, "Wheel Based");
	
	/** A {@code byte} enumerated value. A data source of an accumulated torque reported. */
	private static final byte VALUE_ACCUMULATED_TORQUE_SOURCE_CRANK_BASED 	= 0x01;
	
	/**
	 * A data source of an accumulated torque reported.
	 * @see #ACCUMULATED_TORQUE_SOURCE_WHEEL_BASED
	 */
	public static final AccumulatedTorqueSource ACCUMULATED_TORQUE_SOURCE_CRANK_BASED = new AccumulatedTorqueSource(VALUE_ACCUMULATED_TORQUE_SOURCE_CRANK_BASED, "Crank Based");

	/** Table to map java bytes with {@link PedalPowerBalanceReference} instances. */
	private static final Map<Byte, PedalPowerBalanceReference> PPB_REF_INSTANCES = new HashMap<>(); 

	static {
		PPB_REF_INSTANCES.put(VALUE_PEDAL_POWER_BALANCE_REFERENCE_INKNOWN, PEDAL_POWER_BALANCE_REFERENCE_INKNOWN);
		PPB_REF_INSTANCES.put(VALUE_PEDAL_POWER_BALANCE_REFERENCE_LEFT, PEDAL_POWER_BALANCE_REFERENCE_LEFT);
	}

	/** Table to map java bytes with {@link AccumulatedTorqueSource} instances. */
	private static final Map<Byte, AccumulatedTorqueSource> ATS_INSTANCES = new HashMap<>(); 
	
	static {
		ATS_INSTANCES.put(VALUE_ACCUMULATED_TORQUE_SOURCE_WHEEL_BASED, ACCUMULATED_TORQUE_SOURCE_WHEEL_BASED);
		ATS_INSTANCES.put(VALUE_ACCUMULATED_TORQUE_SOURCE_CRANK_BASED, ACCUMULATED_TORQUE_SOURCE_CRANK_BASED);
	}

	/** A {@code 16 bit} value. Bit field describes which fields are present. Mandatory.	*/ 
	private final int flags;
	
	/**  A signed uint:a 16 bit value. Instantaneous Power. Mandatory. */
	private final short instantaneousPower;
	
	/**  A {@code 8 bit} value. Instantaneous Pedal Power Balance. */
	private short pedalPowerBalance;
	
	/** Pedal Power Balance Reference */
	private final PedalPowerBalanceReference pedalPowerBalanceRef;
	
	/**  A {@code 16 bit} value. Accumulated Torque. */
	private int accumulatedTorque;	
	
	/**  Accumulated Torque Source */
	private final AccumulatedTorqueSource accumTorqueSource;
	
	/**  A {@code 32 bit} value. Cumulative Wheel Revolutions. */
	private long cumulativeWheelRevolutions;
	
	/**  A {@code 16 bit} value. Last Wheel Event Time. */
	private int lastWheelEventTime;

	/**  A {@code 16 bit} value. Cumulative Crank Revolutions (C). */
	private int cumulativeCrankRevolutions;
	
	/**  A {@code 16 bit} value. Last Crank Event Time. */
	private int lastCrankEventTime;
	
	/**  A signed uint:a 16 bit value. Maximum Force Magnitude. */
	private short maximumForceMagnitude;
	
	/**  A signed uint:a 16 bit value. Minimum Force Magnitude. */
	private short minimumForceMagnitude;
	
	/**  A signed uint:a 16 bit value. Maximum Torque Magnitude. */
	private short maximumTorqueMagnitude;
	
	/**  A signed uint:a 16 bit value. Minimum Torque Magnitude. */
	private short minimumTorqueMagnitude;
	
	/**  A 12 bit value. Maximum Angle. */
	private short maximumAngle;
	
	/**  A 12 bit value. Minimum Angle. */
	private short minimumAngle;
	
	/**  A {@code 16 bit} value. Top Dead Spot Angle.*/
	private int topDeadSpotAngle;
	
	/**  A {@code 16 bit} value. Bottom Dead Spot Angle. */
	private int bottomDeadSpotAngle;
	
	/** A {@code 16 bit} value. Accumulated Energy. */
	private int accumulatedEnergy;
	
	/** A {@code boolean} value. Offset Compensation Indicator. */
	private final boolean isOffsetCompensationRequired;

	/** The value that this instance represents as a byte array. */
	private final byte[] data;
	

	/**
	 * Creates an instance of simple POJO object from data parsed from the value of Cycling Power Measurement characteristic.
	 * @param data the data from which to create a {@code CyclingPowerMeasurement} instance.
	 * @throws IllegalArgumentException if {@code data} is null or 
	 * 							data array size is less than expected for the fields announced in the flags.
	 */
	public CyclingPowerMeasurement(byte[] data) {
		if(data == null) {
			throw new IllegalArgumentException("Insufficient data: null");
		}

		// The payload is read backwards from its last byte, so the flags are taken from the final
		// two bytes and every later field sits at a lower index than the one before; adding a
		// field means keeping this order.
		int length = data.length;
		// NOTE: should be sorted, going from the end. Always chech if length is enough
		// Format codes: 17 - uint8, 18 - uint16, 20 - uint32, 34 - sint16
		int startIndx = length - 2;

		// Fewer than two bytes cannot hold the flags; a one-byte array gives startIndx -1 and an
		// empty one -2.
		if(startIndx < 0) {
			throw new IllegalArgumentException("Insufficient data: " + length);
		}
		// FLAGS always last 16 bits
		this.flags = BtUtils.characteristicGetIntValue(data, 18, startIndx);
		

		// Each optional field below first moves startIndx down by its width and then checks it, so
		// a short array fails with the name of the field that did not fit.
		startIndx -= 2;
		if( startIndx < 0) {
			throw new IllegalArgumentException("Insufficient data: " + length + " for INSTANTANEOUS_POWER");
		}
		// INSTANTANEOUS_POWER: 16 bits 
		this.instantaneousPower = (short) BtUtils.characteristicGetIntValue(data, 34, startIndx);
		
		// Bit value 1; when the bit is clear, pedalPowerBalance keeps its default of 0, and the
		// same holds for every other optional field.
		if((this.flags & PEDAL_POWER_BALANCE) != 0) {
			// PEDAL_POWER_BALANCE: 8 bits
			if(--startIndx < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for PEDAL_POWER_BALANCE");
			}
			// The pre-decrement above makes this a one-byte read at the new startIndx.
			this.pedalPowerBalance = (short) BtUtils.characteristicGetIntValue(data, 17, startIndx);
		}
		
		// PEDAL_POWER_BALANCE_REFERENCE: 1 bit of the flags, shifted right by 1 to get 0 or 1
		this.pedalPowerBalanceRef = CyclingPowerMeasurement.getPedalPowerBalanceReference((byte)((this.flags & PEDAL_POWER_BALANCE_REFERENCE) >> 1));
		
		// The reference bit value 2 shifted right by 1 gives key 0 or 1, both present in
		// PPB_REF_INSTANCES, so the lookup above never yields null.
		if((this.flags & ACCUMULATED_TORQUE) != 0) {
			// ACCUMULATED_TORQUE: 16 bits
			startIndx -= 2;
			if( startIndx < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for ACCUMULATED_TORQUE");
			}
			// Read as unsigned 16 bits, so the int holds 0 to 65535.
			this.accumulatedTorque = BtUtils.characteristicGetIntValue(data, 18, startIndx);
		}
		
		// ACCUMULATED_TORQUE_SOURCE: 1 bit of the flags, shifted right by 3 to get 0 or 1
		this.accumTorqueSource = CyclingPowerMeasurement.getAccumulatedTorqueSource((byte)((this.flags & ACCUMULATED_TORQUE_SOURCE) >> 3)); 
		
		// The torque source bit value 8 shifted right by 3 gives key 0 or 1, both present in
		// ATS_INSTANCES.
		if((this.flags & WHEEL_REVOLUTION_DATA) != 0) {
			// CUMULATIVE_WHEEL_REVOLUTION: 32 bits
			startIndx -= 4;
			if( startIndx < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for WHEEL_REVOLUTION_DATA");
			}
			// The mask keeps the 32-bit count unsigned in the long, so 0xFFFFFFFF becomes
			// 4294967295 rather than -1.
			this.cumulativeWheelRevolutions = BtUtils.characteristicGetIntValue(data, 20, startIndx) & 0xFFFFFFFFL;

			// LAST_WHEEL_EVENT_TIME: 16 bits
			startIndx -= 2;
			if( startIndx < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for WHEEL_REVOLUTION_DATA");
			}
			this.lastWheelEventTime = BtUtils.characteristicGetIntValue(data, 18, startIndx);
		}
		
		// The wheel block uses 6 bytes together, so with this flag set the array needs at least 4
		// bytes for flags and power plus 6 more.
		if((this.flags & CRANK_REVOLUTION_DATA) != 0) {
			// CUMULATIVE_CRANK_REVOLUTIONS: 16 bits
			startIndx -= 2;
			if( startIndx < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for CRANK_REVOLUTION_DATA");
			}
			this.cumulativeCrankRevolutions = BtUtils.characteristicGetIntValue(data, 18, startIndx);

			// LAST_CRANK_EVENT_TIME: 16 bits
			startIndx -= 2;
			if( startIndx < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for CRANK_REVOLUTION_DATA");
			}
			this.lastCrankEventTime = BtUtils.characteristicGetIntValue(data, 18, startIndx);
		}
		
		// These magnitudes use the signed 16-bit format, unlike the unsigned counters above.
		if((this.flags & EXTREME_FORCE_MAGNITUDES) != 0) {
			// MAXIMUM_FORCE_MANITUDE: 16 bits
			startIndx -= 2;
			if( startIndx < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for EXTREME_FORCE_MAGNITUDES");
			}
			this.maximumForceMagnitude = (short) BtUtils.characteristicGetIntValue(data, 34, startIndx);

			// MINIMUM_FORCE_MANITUDE: 16 bits
			startIndx -= 2;
			if( startIndx < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for EXTREME_FORCE_MAGNITUDES");
			}
			this.minimumForceMagnitude = (short) BtUtils.characteristicGetIntValue(data, 34, startIndx);
		}
		
		if((this.flags & EXTREME_TORQUE_MAGNITUDES) != 0) {
			// MAXIMUM_TORQUE_MANITUDE: 16 bits
			startIndx -= 2;
			if( startIndx < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for EXTREME_TORQUE_MAGNITUDES");
			}
			this.maximumTorqueMagnitude = (short) BtUtils.characteristicGetIntValue(data, 34, startIndx);

			// MINIMUM_TORQUE_MANITUDE: 16 bits
			startIndx -= 2;
			if( startIndx < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for EXTREME_TORQUE_MAGNITUDES");
			}
			this.minimumTorqueMagnitude = (short) BtUtils.characteristicGetIntValue(data, 34, startIndx);
		}
		
		// The two 12-bit angles share 3 bytes, so startIndx drops by 3 and not by 2 or 4.
		if((this.flags & EXTREME_ANGLES) != 0) {
			// MAXIMUM_AND_MINIMUM_ANGLE: 12 bits each
			
			// There is no 12 bit format, so both angles are read together as 3 bytes/24 bits
			// and then split into the lower and the upper 12 bits.
			startIndx -= 3;
			if( startIndx < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for EXTREME_ANGLES");
			}
			// The bytes are joined little-endian; for example bytes 0x34, 0x12, 0xAB give
			// 0xAB1234.
			int value = (data[startIndx] & 0xFF) + ((data[startIndx + 1] & 0xFF) << 8) + ((data[startIndx+2] & 0xFF) << 16) ; 

			// With 0xAB1234 the low 12 bits give 0x234 (564) for maximumAngle and the upper 12
			// bits give 0xAB1 (2737) for minimumAngle.
			this.maximumAngle = (short)(value & 0xFFF);
			this.minimumAngle = (short)((value & 0xFFF000) >> 12);
		}
		
		if((this.flags & TOP_DEAD_SPOT_ANGLE) != 0) {
			// TOP_DEAD_SPOT_ANGLE: 16 bits
			startIndx -= 2;
			if( startIndx < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for TOP_DEAD_SPOT_ANGLE");
			}
			this.topDeadSpotAngle = BtUtils.characteristicGetIntValue(data, 18, startIndx);
		}
		
		if((this.flags & BOTTOM_DEAD_SPOT_ANGLE) != 0) {
			// BOTTOM_DEAD_SPOT_ANGLE: 16 bits
			startIndx -= 2;
			if( startIndx < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for BOTTOM_DEAD_SPOT_ANGLE");
			}
			this.bottomDeadSpotAngle = BtUtils.characteristicGetIntValue(data, 18, startIndx);
		}
		
		if((this.flags & ACCUMULATED_ENERGY) != 0) {
			// ACCUMULATED_ENERGY: 16 bits
			startIndx -= 2;
			if( startIndx < 0) {
				throw new IllegalArgumentException("Insufficient data: " + length + " for ACCUMULATED_ENERGY");
			}
			this.accumulatedEnergy = BtUtils.characteristicGetIntValue(data, 18, startIndx);
		}
		
		// OFFSET_COMPENSATION_REQUIRED: 1 bit of the flags
		this.isOffsetCompensationRequired = ((this.flags & OFFSET_COMPENSATION_REQUIRED)) != 0;
		
		// The caller's array is kept as given and returned by getBytesData, so later changes to it
		// show through there but not in the parsed fields.
		this.data = data;
	}
	
	/**
	 * Representation of a type of Pedal Power Balance Reference used in Cycling Power Measurement data.
	 */
	public static final class PedalPowerBalanceReference {
		
		/** {@code byte} enumerated value. */
		private final byte value;
		
		/** Human redable description of the instance. */
		private final String info;
		
		PedalPowerBalanceReference(byte value, String info) {
			this.value = value;
			this.info = info;
		}
		
		/**
		 * Returns the value {@code byte} of this {@code PedalPowerBalanceReference}.
		 *
		 * @return the value of this {@code PedalPowerBalanceReference}.
		 */
		public byte getValue() {
			return value;
		}
		
		/**
		 * Returns a human redable information of this {@code PedalPowerBalanceReference}.
		 *
		 * @return a human redable information of this {@code PedalPowerBalanceReference}.
		 */
		public String getInformation() {
			return info;
		}
		
	}

	/**
	 * Representation of a data source of an accumulated torque reported.
	 *
	 */
	public static final class AccumulatedTorqueSource {
		
		/** {@code byte} enumerated value. */
		private final byte value;
		
		/** Human redable description of the instance. */
		private final String info;
		
		private AccumulatedTorqueSource(byte value, String info) {
			this.value = value;
			this.info = info;
		}
		
		/**
		 * Returns the value {@code byte} of this {@code AccumulatedTorqueSource}.
		 *
		 * @return the value of this {@code AccumulatedTorqueSource}.
		 */
		public byte getValue() {
			return this.value;
		}
		
		/**
		 * Returns a human redable information of this {@code AccumulatedTorqueSource}.
		 *
		 * @return a human redable information of this {@code AccumulatedTorqueSource}.
		 */
		public String getInformation() {
			return this.info;
		}
	}

	/**
	 * Returns the corresponding instace of {@link PedalPowerBalanceReference} enumerated value which is represented
	 * by {@code byte}.
	 * @param ppr the enumerated value.
	 * @return the corresponding {@link PedalPowerBalanceReference}.
	 * @see #PEDAL_POWER_BALANCE_REFERENCE_INKNOWN
	 * @see #PEDAL_POWER_BALANCE_REFERENCE_LEFT
	 */
	public static PedalPowerBalanceReference getPedalPowerBalanceReference(byte ppr) {
		// Returns null for any byte that has no entry, meaning any value other than 0 or 1.
		return PPB_REF_INSTANCES.get(ppr);
	}

	/**
	 * Returns the corresponding instace of {@link AccumulatedTorqueSource} enumerated value which is represented
	 * by {@code byte}.
	 * @param ate the enumerated value.
	 * @return the corresponding {@link AccumulatedTorqueSource}.
	 * @see #ACCUMULATED_TORQUE_SOURCE_WHEEL_BASED
	 * @see #ACCUMULATED_TORQUE_SOURCE_CRANK_BASED
	 */
	public static AccumulatedTorqueSource getAccumulatedTorqueSource(byte ate) {
		// Returns null for any byte other than 0 or 1.
		return ATS_INSTANCES.get(ate);
	}

	/**
	 * Returns the value for the 'Instantaneous Power' field of Cycling Power Measuremet characteristic
	 * @return the 'Instantaneous Power' as {@code short}.
	 */
	public short getInstantaneousPower() {
		return this.instantaneousPower;
	}

	/**
	 * Returns the value for the 'Instantaneous Power Balance' field of Cycling Power Measuremet characteristic
	 * @return the 'Instantaneous Power Balance' as {@code short}.
	 */
	public short getPedalPowerBalance() {
		return this.pedalPowerBalance;
	}
	
	/**
	 * Returns the value for the 'Pedal Power Balance Reference' field of Cycling Power Measuremet characteristic
	 * @return the 'Pedal Power Balance Reference' as {@code PedalPowerBalanceReference} instace.
	 */
	public PedalPowerBalanceReference getPedalPowerBalanceRef() {
		return this.pedalPowerBalanceRef;
	}

	/**
	 * Returns the value for the 'Accumulated Torque' field of Cycling Power Measuremet characteristic
	 * @return the 'Accumulated Torque' as {@code int}.
	 */
	public int getAccumulatedTorque() {
		return this.accumulatedTorque;
	}
	
	/**
	 * Returns the value for the 'Accumulated Torque Source' field of Cycling Power Measuremet characteristic
	 * @return the 'Accumulated Torque Source' as {@code AccumulatedTorqueSource} instace.
	 */
	public AccumulatedTorqueSource getAccumulatedTorqueSource() {
		return this.accumTorqueSource;
	}

	/**
	 * Returns the value for the 'Cumulative Wheel Revolutions' field of Cycling Power Measuremet characteristic
	 * @return the 'Cumulative Wheel Revolutions'.
	 */
	public long getCumulativeWheelRevolutions() {
		return this.cumulativeWheelRevolutions;
	}
	
	/**
	 * Returns the value for the 'Last Wheel Event Time' field of Cycling Power Measuremet characteristic
	 * @return the 'Last Wheel Event Time' as {@code int}.
	 */
	public int getLastWheelEventTime() {
		return this.lastWheelEventTime;
	}

	/**
	 * Returns the value for the 'Cumulative Crank Revolutions' field of Cycling Power Measuremet characteristic
	 * @return the 'Cumulative Crank Revolutions' as {@code int}. 
	 */
	public int getCumulativeCrankRevolutions() {
		return this.cumulativeCrankRevolutions;
	}
	
	/**
	 * Returns the value for the 'Last Crank Event Time' field of Cycling Power Measuremet characteristic
	 * @return the 'Last Crank Event Time' as {@code int}.
	 */
	public int getLastCrankEventTime() {
		return this.lastCrankEventTime;
	}

	/**
	 * Returns the value for the 'Maximum Force Magnitude' field of Cycling Power Measuremet characteristic
	 * @return the 'Maximum Force Magnitude' as {@code short}.
	 */
	public short getMaximumForceMagnitude() {
		return this.maximumForceMagnitude;
	}

	/**
	 * Returns the value for the 'Minimum Force Magnitude' field of Cycling Power Measuremet characteristic
	 * @return the 'Minimum Force Magnitude' as {@code short}.
	 */
	public short getMinimumForceMagnitude() {
		return this.minimumForceMagnitude;
	}

	/**
	 * Returns the value for the 'Maximum Torque Magnitude' field of Cycling Power Measuremet characteristic
	 * @return the 'Maximum Torque Magnitude' as {@code short}.
	 */
	public short getMaximumTorqueMagnitude() {
		return this.maximumTorqueMagnitude;
	}

	/**
	 * Returns the value for the 'Minimum Torque Magnitude' field of Cycling Power Measuremet characteristic
	 * @return the 'Minimum Torque Magnitude' as {@code short}.
	 */
	public short getMinimumTorqueMagnitude() {
		return this.minimumTorqueMagnitude;
	}

	/**
	 * Returns the value for the 'Maximum Angle' field of Cycling Power Measuremet characteristic
	 * @return the 'Maximum Angle' as {@code short}.
	 */
	public short getMaximumAngle() {
		return this.maximumAngle;
	}

	/**
	 * Returns the value for the 'Minimum Angle' field of Cycling Power Measuremet characteristic
	 * @return the 'Minimum Angle' as {@code short}.
	 */
	public short getMinimumAngle() {
		return this.minimumAngle;
	}
	
	/**
	 * Returns the value for the 'Top Dead Spot Angle' field of Cycling Power Measuremet characteristic
	 * @return the 'Top Dead Spot Angle' as {@code int}.
	 */
	public int getTopDeadSpotAngle() {
		return this.topDeadSpotAngle;
	}

	/**
	 * Returns the value for the 'Bottom Dead Spot Angle' field of Cycling Power Measuremet characteristic
	 * @return the 'Bottom Dead Spot Angle' as {@code int}.
	 */
	public int getBottomDeadSpotAngle() {
		return this.bottomDeadSpotAngle;
	}

	/**
	 * Returns the value for the 'Accumulated Energy' field of Cycling Power Measuremet characteristic
	 * @return the 'Accumulated Energy' as {@code int}.
	 */
	public int getAccumulatedEnergy() {
		return this.accumulatedEnergy;
	}

	/**
	 * Returns if the 'Offset Compensation Indicator' flag of Cycling Power Measuremet characteristic is set.
	 * @return {@code boolean}. <code>true</code> if the 'Offset Compensation Indicator' flag is set, <code>false</code> otherwise.
	 */
	public boolean isOffsetCompensationRequired() {
		return this.isOffsetCompensationRequired;
	}

	/**
	 * Returns the byte array from which this {@code CyclingPowerMeasurement} instance was created. 
	 * @return the byte array from which this {@code CyclingPowerMeasurement} instance was created. 
	 */
	public byte[] getBytesData() {
		return this.data;
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		// pedalPowerBalanceRef and accumTorqueSource are read directly here; the constructor
		// always fills both from a 0-or-1 key.
		StringBuilder buf = new StringBuilder(600);
		buf.append("[CyclingPowerMeasurement] flags: ").append(this.flags)
		.append(", instantaneousPower: ").append(this.instantaneousPower)
		.append(", pedalPowerBalance: ").append(this.pedalPowerBalance)
		.append(", pedalPowerBalanceRef value: ").append(this.pedalPowerBalanceRef.value).append(" info: ").append(this.pedalPowerBalanceRef.info)
		.append(", accumulatedTorque: ").append(this.accumulatedTorque)
		.append(", accumTorqueSource value: ").append(this.accumTorqueSource.value).append(" info: ").append(this.accumTorqueSource.info)
		.append(", cumulativeWheelRevolutions: ").append(this.cumulativeWheelRevolutions)
		.append(", lastWheelEventTime: ").append(this.lastWheelEventTime)
		.append(", cumulativeCrankRevolutions: ").append(this.cumulativeCrankRevolutions)
		.append(", lastCrankEventTime: ").append(this.lastCrankEventTime)
		.append(", maximumForceMagnitude: ").append(this.maximumForceMagnitude)
		.append(", minimumForceMagnitude: ").append(this.minimumForceMagnitude)
		.append(", maximumTorqueMagnitude: ").append(this.maximumTorqueMagnitude)
		.append(", minimumTorqueMagnitude: ").append(this.minimumTorqueMagnitude)
		.append(", maximumAngle: ").append(this.maximumAngle)
		.append(", minimumAngle: ").append(this.minimumAngle)
		.append(", topDeadSpotAngle: ").append(this.topDeadSpotAngle)
		.append(", bottomDeadSpotAngle: ").append(this.bottomDeadSpotAngle)
		.append(", accumulatedEnergy: ").append(this.accumulatedEnergy)
		.append(", isOffsetCompensationRequired: ").append(this.isOffsetCompensationRequired);
		
		return buf.toString();
	}

}
