/*
 * Decodes the eight-byte payload of the data control characteristic into flags, two modes and a
 * timestamp, and builds such payloads through a nested builder. The constructor reads each field
 * once with BitUtils in big-endian order and keeps the raw array for getBytesData. Builder starts
 * either from a copy of an existing object's bytes or from a 20-byte default. Its setters edit
 * single bits or bytes in place through AbstractBuilder.getData(), and build() wraps the current
 * array in a new DataControl. AbstractBuilder clones the array on the first edit after build(), so
 * later setter calls do not change beans already built.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.utils.BitUtils;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.helper.CissHelper;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Type for the DataControlCharacteristic
 * 
 */
public final class DataControl {
	/**
	 * Byte order for the multi-byte timestamp read, and the switch that picks the byte placement
	 * in Builder.unixTimestamp.
	 */
	private static final BitUtils.Endianness	ENDIANNESS				= BitUtils.Endianness.BIG;

	/**
	 * Raw payload, kept as passed without copying; every field below is derived from it once, in
	 * the constructor.
	 */
	private final byte[]			data;

	private final boolean			enableLogDataOverBle;

	private final boolean			enableLogDataOnExternalFlash;

	private final boolean			eraseAllFilesFromExternalFlash;

	private final boolean			changeStreamingFrequency;

	private final boolean			changeBleTransmissionPower;

	private final boolean			changeUnixLogTimestamp;

	private final boolean			disableBleCompletely;

	private final boolean			enableLogAccelerationData;

	private final boolean			enableLogGyroscopeData;

	private final boolean			enableLogMagnetometerData;

	private final boolean			enableLogEnvironmentalData;

	/**
	 * Whole byte 2 read as an unsigned 8-bit value, so 0 to 255.
	 */
	private final int				frequencyMode;

	/**
	 * Low three bits of byte 3, so always 0 to 7; the upper five bits of that byte hold the status
	 * flags below.
	 */
	private final int				powerMode;

	private final boolean			reachedExternalFlashMaxFiles;

	private final boolean			reachedExternalFlashCapacity;

	private final boolean			connectedToPcWhileLogging;

	private final boolean			successfulFileErasure;

	private final boolean			lowBattery;

	/**
	 * Bytes 4 to 7, read as format 20 in big-endian order.
	 */
	private final int				unixTimestamp;

	public DataControl( final byte[] data ) {
		// The reads below reach index 7, so data must hold at least eight bytes. Later writes to
		// the caller's array show in getBytesData but not in the already decoded fields.
		this.data = data;
		// One scratch int is reused for each byte; each flag tests one bit, where mask 1 << k
		// matches the Builder setter that passes bit k.
		int n;

		// byte: 0/1 (format 17: unsigned 8 bit)
		n = BitUtils.characteristicGetIntValue( data, ENDIANNESS, 17, 0 );
		// Example: n = 0x18, the Builder default, sets only changeStreamingFrequency (8) and
		// changeBleTransmissionPower (16); bit 7 of byte 0 is never read.
		enableLogDataOverBle = (n & 1) > 0;
		enableLogDataOnExternalFlash = (n & 2) > 0;
		eraseAllFilesFromExternalFlash = (n & 4) > 0;
		changeStreamingFrequency = (n & 8) > 0;
		changeBleTransmissionPower = (n & 16) > 0;
		changeUnixLogTimestamp = (n & 32) > 0;
		disableBleCompletely = (n & 64) > 0;

		// byte: 1/1
		n = BitUtils.characteristicGetIntValue( data, ENDIANNESS, 17, 1 );
		// Only bits 0 to 3 of byte 1 are decoded; any higher bits are ignored.
		enableLogAccelerationData = (n & 1) > 0;
		enableLogGyroscopeData = (n & 2) > 0;
		enableLogMagnetometerData = (n & 4) > 0;
		enableLogEnvironmentalData = (n & 8) > 0;

		// byte: 2/1
		frequencyMode = BitUtils.characteristicGetIntValue( data, ENDIANNESS, 17, 2 );

		// byte: 3/1
		n = BitUtils.characteristicGetIntValue( data, ENDIANNESS, 17, 3 );
		// Example: n = 0x86 gives powerMode 6 and lowBattery true, with the other four status
		// flags false.
		powerMode = n & 7;
		reachedExternalFlashMaxFiles = (n & 8) > 0;
		reachedExternalFlashCapacity = (n & 16) > 0;
		connectedToPcWhileLogging = (n & 32) > 0;
		successfulFileErasure = (n & 64) > 0;
		lowBattery = (n & 128) > 0;

		// byte: 4/4 (format 20: unsigned 32 bit)
		unixTimestamp = BitUtils.characteristicGetIntValue( data, ENDIANNESS, 20, 4 );
	}

	/**
	 * @return enable data logging over BLE
	 */
	public boolean isEnableLogDataOverBle() {
		return enableLogDataOverBle;
	}

	/**
	 * @return enable data logging over external flash
	 */
	public boolean isEnableLogDataOnExternalFlash() {
		return enableLogDataOnExternalFlash;
	}

	/**
	 * @return erase all files from external flash
	 */
	public boolean isEraseAllFilesFromExternalFlash() {
		return eraseAllFilesFromExternalFlash;
	}

	/**
	 * @return change streaming frequency
	 */
	public boolean isChangeStreamingFrequency() {
		return changeStreamingFrequency;
	}

	/**
	 * @return change BLE transmission power
	 */
	public boolean isChangeBleTransmissionPower() {
		return changeBleTransmissionPower;
	}

	/**
	 * @return change UNIX log timestamp
	 */
	public boolean isChangeUnixLogTimestamp() {
		return changeUnixLogTimestamp;
	}

	/**
	 * @return completely disable BLE
	 */
	public boolean isDisableBleCompletely() {
		return disableBleCompletely;
	}

	/**
	 * @return enable log acceleration data
	 */
	public boolean isEnableLogAccelerationData() {
		return enableLogAccelerationData;
	}

	/**
	 * @return enable log gyroscope data
	 */
	public boolean isEnableLogGyroscopeData() {
		return enableLogGyroscopeData;
	}

	/**
	 * @return enable log magnetometer data
	 */
	public boolean isEnableLogMagnetometerData() {
		return enableLogMagnetometerData;
	}

	/**
	 * @return enable log environmental data
	 */
	public boolean isEnableLogEnvironmentalData() {
		return enableLogEnvironmentalData;
	}

	/**
	 * @return the streaming frequency mode
	 */
	public int getFrequencyMode() {
		return frequencyMode;
	}

	/**
	 * @return the BLE power mode
	 */
	public int getPowerMode() {
		return powerMode;
	}

	/**
	 * @return external Flash max files reached
	 */
	public boolean isReachedExternalFlashMaxFiles() {
		return reachedExternalFlashMaxFiles;
	}

	/**
	 * @return external Flash max capacity reached
	 */
	public boolean isReachedExternalFlashCapacity() {
		return reachedExternalFlashCapacity;
	}

	/**
	 * @return USB connection while logging
	 */
	public boolean isConnectedToPcWhileLogging() {
		return connectedToPcWhileLogging;
	}

	/**
	 * @return file erasure successful
	 */
	public boolean isSuccessfulFileErasure() {
		return successfulFileErasure;
	}

	/**
	 * @return battery low
	 */
	public boolean isLowBattery() {
		return lowBattery;
	}

	/**
	 * @return the UNIX timestamp
	 */
	public int getUnixTimestamp() {
		return unixTimestamp;
	}

	/**
	 * @return the bytes representation of the DataControl
	 */
	public byte[] getBytesData() {
		// Returns a copy, so callers such as Builder(DataControl) can edit the result without
		// touching this object's array.
		return data.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder( 100 );

		sb.append( '[' ).append( "Data Control Characteristic" ).append( ']' );
		sb.append( "\n\tLog data over BLE: " ).append( enableLogDataOverBle );	//NON-NLS-1$
		sb.append( "\n\tLog data on external Flash: " ).append( enableLogDataOnExternalFlash ); //NON-NLS-1$
		sb.append( "\n\tErase all files from external Flash: " ).append( eraseAllFilesFromExternalFlash ); //NON-NLS-1$
		sb.append( "\n\tChange streaming frequency: " ).append( changeStreamingFrequency ); //NON-NLS-1$
		sb.append( "\n\tChange BLE transmission power: " ).append( changeBleTransmissionPower );	//NON-NLS-1$
		sb.append( "\n\tChange UNIX timestamp (for logs): " ).append( changeUnixLogTimestamp ); //NON-NLS-1$
		sb.append( "\n\tLog acceleration data: " ).append( enableLogAccelerationData ); //NON-NLS-1$
		sb.append( "\n\tLog gyroscope data: " ).append( enableLogGyroscopeData );	//NON-NLS-1$
		sb.append( "\n\tLog magnetometer data: " ).append( enableLogMagnetometerData ); //NON-NLS-1$
		sb.append( "\n\tLog environmental data: " ).append( enableLogEnvironmentalData ); //NON-NLS-1$
		sb.append( "\n\tCurrent BLE Streaming frequency: (0x0" ).append( Integer.toHexString( frequencyMode ) ).append( ") " ) //NON-NLS-1$
				.append( CissHelper.getCissFrequencyDescription( frequencyMode ) );
		int power = powerMode;
		// The 0 to 7 power mode is shown in binary, followed by CissHelper's description and dBm
		// value for the same mode.
		sb.append( "\n\tCurrent BLE power level: (0b" ).append( Integer.toBinaryString( power ) ).append( ") " ) //NON-NLS-1$ //NON-NLS-2$
				.append( CissHelper.getCissPowerLevelDescription( power ) ).append( ' ' ).append( CissHelper.getCissPowerLevelDbm( power ) )
				.append( ' ' ).append( CissHelper.CissBlePowerLevel.getUnit().getSymbol() );
		sb.append( "\n\tExternal Flash max files reached: " ).append( reachedExternalFlashMaxFiles ); //NON-NLS-1$
		sb.append( "\n\tExternal Flash max capacity reached: " ).append( reachedExternalFlashCapacity ); //NON-NLS-1$
		sb.append( "\n\tUSB connection while logging: " ).append( connectedToPcWhileLogging ); //NON-NLS-1$
		sb.append( "\n\tFile erasure success: " ).append( successfulFileErasure ); //NON-NLS-1$
		sb.append( "\n\tBattery low: " ).append( lowBattery ); //NON-NLS-1$
		sb.append( "\n\tUNIX timestamp: " ).append( unixTimestamp ); //NON-NLS-1$
		return sb.toString();
	}

	/**
	 * Each setter rewrites one bit or byte of the builder's array and returns this for chaining;
	 * build() can be called repeatedly to take snapshots.
	 */
	public static class Builder extends AbstractBuilder<DataControl> {

		public Builder( final DataControl obj ) {
			// Starts from a copy of obj's bytes, so edits made here never reach obj.
			super( obj.getBytesData() );
		}

		public Builder() {
			// Default 20-byte payload: byte 0 = 0x18 (changeStreamingFrequency and
			// changeBleTransmissionPower set), frequencyMode 2, powerMode 6 and a zero timestamp;
			// bytes 8 to 19 are never read by DataControl.
			super( new byte[] { (byte) ((1 << 3) | (1 << 4)), 0x00, 0x02, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00 } );
		}

		@Override
		protected DataControl createBean() {
			// getData() runs before build() sets readyToCopy, so the new bean shares the builder's
			// current array until the next setter clones it.
			return new DataControl( getData() );
		}

		public Builder enableLogDataOnExternalFlash( final boolean enable ) {
			// Java evaluates the left getData() first, and only that call can clone, so the
			// right-hand read sees the same fresh array.
			getData()[0] = BitUtils.setUnset( enable, getData()[0], 1 );
			return this;
		}

		public Builder eraseAllFilesFromExternalFlash( final boolean enable ) {
			getData()[0] = BitUtils.setUnset( enable, getData()[0], 2 );
			return this;
		}

		public Builder changeStreamingFrequency( final boolean enable ) {
			getData()[0] = BitUtils.setUnset( enable, getData()[0], 3 );
			return this;
		}

		public Builder changeBleTransmissionPower( final boolean enable ) {
			getData()[0] = BitUtils.setUnset( enable, getData()[0], 4 );
			return this;
		}

		public Builder changeUnixLogTimestamp( final boolean enable ) {
			getData()[0] = BitUtils.setUnset( enable, getData()[0], 5 );
			return this;
		}

		public Builder enableLogDataOverBle( final boolean enable ) {
			getData()[0] = BitUtils.setUnset( enable, getData()[0], 0 );
			return this;
		}

		public Builder enableLogGyroscopeData( final boolean enable ) {
			getData()[1] = BitUtils.setUnset( enable, getData()[1], 1 );
			return this;
		}

		public Builder enableLogMagnetometerData( final boolean enable ) {
			getData()[1] = BitUtils.setUnset( enable, getData()[1], 2 );
			return this;
		}

		public Builder disableBleCompletely( final boolean enable ) {
			getData()[0] = BitUtils.setUnset( enable, getData()[0], 6 );
			return this;
		}

		public Builder enableLogAccelerationData( final boolean enable ) {
			getData()[1] = BitUtils.setUnset( enable, getData()[1], 0 );
			return this;
		}

		public Builder enableLogEnvironmentalData( final boolean enable ) {
			getData()[1] = BitUtils.setUnset( enable, getData()[1], 3 );
			return this;
		}

		public Builder frequencyMode( final int frequencyMode ) {
			// Only the first byte of the format-17 encoding is written into byte 2.
			getData()[2] = BtUtils.characteristicSetIntValue( frequencyMode, 17 )[0];
			return this;
		}

		public Builder powerMode( final int powerMode ) {
			// & binds tighter than |, so the upper five status bits of byte 3 are kept and the low
			// three are replaced by powerMode & 7. Example: byte 3 = 0x86 with powerMode 3 gives
			// 0x83, and powerMode 9 is stored as 1.
			getData()[3] = (byte) (getData()[3] & 0xF8 | 0x7 & powerMode);
			return this;
		}

		public Builder unixTimestamp( final int unixTimestamp ) {
			byte[] tempData = BtUtils.characteristicSetIntValue( unixTimestamp, 20 );
			// ENDIANNESS is the constant BIG, so only this branch runs, writing the four encoded
			// bytes to positions 4 to 7 in reverse order.
			if ( ENDIANNESS == BitUtils.Endianness.BIG ) {
				getData()[4] = tempData[3];
				getData()[5] = tempData[2];
				getData()[6] = tempData[1];
				getData()[7] = tempData[0];
			} else {
				getData()[4] = tempData[0];
				getData()[5] = tempData[1];
				getData()[6] = tempData[2];
				getData()[7] = tempData[3];
			}

			return this;
		}
	}

}
