package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Internal helper class for calculation between different SCD beans.
 */
final class ResolutionUtils {

	private ResolutionUtils() {
	}
	
	// Initialize section //
	
	/**
	 * Resolves Self-Test Results Characteristic.
	 * 
	 * @param data
	 *            the characteristic value
	 * @param bean
	 *            the bean which is resolved
	 */
	static void initSelfTest(byte[] data, SelfTest bean) {
		// One flag byte at offset 0. Bits 0 to 5 each mark a failed check, e.g. 0x21 means ADXL372
		// and CRC failed.
		int selfTestState = BtUtils.characteristicGetIntValue(data, 17, 0);
		bean.failedADXL372 = (selfTestState & 0x01) == 1;
		bean.failedBMM150 = ((selfTestState >> 1) & 0x01) == 1;
		bean.failedMAX44009 = ((selfTestState >> 2) & 0x01) == 1;
		bean.failedMX25R8035F = ((selfTestState >> 3) & 0x01) == 1;
		bean.failedTMP116 = ((selfTestState >> 4) & 0x01) == 1;
		bean.failedCRC = ((selfTestState >> 5) & 0x01) == 1;
	}
	
	/**
	 * Resolves STE Results Characteristic.
	 * 
	 * @param data
	 *            the characteristic value
	 * @param bean
	 *            the bean which is resolved
	 */
	static void initSteResults(byte[] data, SteResults bean) {
		// Offsets 0, 2 and 4 hold raw counts in tenths, e.g. 153 reads as 15.3.
		bean.accelerationArithmeticMeanX = BtUtils.characteristicGetIntValue(data, 34, 0) * 0.1f; 
		bean.accelerationArithmeticMeanY = BtUtils.characteristicGetIntValue(data, 34, 2) * 0.1f; 
		bean.accelerationArithmeticMeanZ = BtUtils.characteristicGetIntValue(data, 34, 4) * 0.1f; 
		
		// Variances are in hundredths and start at offset 6, each 4 bytes wide.
		bean.accelerationVarianceX = BtUtils.characteristicGetIntValue(data, 20, 6) * 0.01f;
		bean.accelerationVarianceY = BtUtils.characteristicGetIntValue(data, 20, 10) * 0.01f;
		bean.accelerationVarianceZ = BtUtils.characteristicGetIntValue(data, 20, 14) * 0.01f;

		// 0.0078125 is 1/128, so a raw 3264 reads as 25.5.
		bean.temperature = BtUtils.characteristicGetIntValue(data, 34, 18) * 0.0078125f;

		// Stored in thousandths, e.g. 1500000 reads as 1500.0.
		bean.illuminance = BtUtils.characteristicGetIntValue(data, 20, 20) / 1000f;

		// Stored in sixteenths, e.g. 1600 reads as 100.0.
		bean.magneticFieldStrengthX = BtUtils.characteristicGetIntValue(data, 34, 24) / 16f;
		bean.magneticFieldStrengthY = BtUtils.characteristicGetIntValue(data, 34, 26) / 16f;
		bean.magneticFieldStrengthZ = BtUtils.characteristicGetIntValue(data, 34, 28) / 16f;

		// Violation flags sit in the two bytes at offset 30; the bits not tested here are ignored.
		int thresholdViolations = BtUtils.characteristicGetIntValue(data, 18, 30);
		bean.accelerationViolation = (thresholdViolations & 0x8000) == 0x8000;
		bean.magneticFieldStrengthViolation = (thresholdViolations & 0x1000) == 0x1000;
		bean.illuminanceHighViolation = (thresholdViolations & 0x0200) == 0x0200;
		bean.illuminanceLowViolation = (thresholdViolations & 0x0100) == 0x0100;
		bean.temperatureHighViolation = (thresholdViolations & 0x0080) == 0x0080;
		bean.temperatureLowViolation = (thresholdViolations & 0x0040) == 0x0040;

		// Offset 32 overlaps the low byte of the violation field read from offset 30 above.
		bean.rollingCounter = BtUtils.characteristicGetIntValue(data, 17, 32);
	}

	/**
	 * Resolves STE Configuration Characteristic.
	 * 
	 * @param data
	 *            the characteristic value
	 * @param bean
	 *            the bean which is resolved
	 */
	static void initSteConfiguration(byte[] data, SteConfiguration bean) {
		// The layout read here must match the offsets that the setters below write to.
		bean.unixTime = BtUtils.characteristicGetIntValue(data, 36, 0);
		
		// Enabled sensors bit-mask field
		int sensorState = BtUtils.characteristicGetIntValue(data, 17, 4);
		// 1 bit. enable/disable
		bean.accelerometerSensorEnabled = (sensorState & 0x01) == 1;
		// 2 bit. enable/disable
		bean.magnetometerSensorEnabled = ((sensorState >> 1) & 0x01) == 1;
		// 3 bit. enable/disable
		bean.lightSensorEnabled = ((sensorState >> 2) & 0x01) == 1;
		// 4 bit. enable/disable
		bean.temperatureSensorEnabled = ((sensorState >> 3) & 0x01) == 1;

		// Output data rates (ODR) field
		int outputDataRates = BtUtils.characteristicGetIntValue(data, 17, 5);
		// 1st 4 bits
		bean.accelerometerSensorOdr = outputDataRates & 0x0F;
		// 5th - 8th bits
		bean.lightSensorOdr = outputDataRates & 0xF0;

		// thresholds 
		{
			// accelerometer threshold. 2020 is no value
			int iThresholdAccelerometer = BtUtils.characteristicGetIntValue(data, 18, 6);
			// The sentinel 2020 is exactly the pair 0x07, 0xE4 that the null setter writes.
			bean.thresholdAcceleration = iThresholdAccelerometer == 2020 ? null : iThresholdAccelerometer * 0.1f;
		
			// light low threshold. 0 is no value
			int iThresholdLightLow = BtUtils.characteristicGetIntValue(data, 20, 12);
			// Integer division, so fractions of a lux are dropped: a raw 1500999 reads as 1500.
			bean.thresholdIlluminanceLow = iThresholdLightLow == 0 ? null : iThresholdLightLow / 1000;
			
			// light high threshold. 100001000 is no value
			int iThresholdLightHigh = BtUtils.characteristicGetIntValue(data, 20, 16);
			// 100001000 is the four bytes 0x05F5E4E8 written by the null setter.
			bean.thresholdIlluminanceHigh = iThresholdLightHigh == 100001000 ? null : iThresholdLightHigh / 1000;
				
			// magnetometer threshold. 22400 is no value
			int iThresholdMagnetometer = BtUtils.characteristicGetIntValue(data, 18, 20);
			// 22400 is 0x5780, the null value written by the setter.
			bean.thresholdMagneticFieldStrength = iThresholdMagnetometer == 22400 ? null : iThresholdMagnetometer / 16f;
			
			// low temperature threshold. 62336 is no value
			int iThresholdTemperatureLow = BtUtils.characteristicGetIntValue(data, 34, 26);
			// 62336 is 0xF380, the bytes the null setter writes; the value is compared as unsigned
			// 16 bits, before any scaling.
			bean.thresholdTemperatureLow = (iThresholdTemperatureLow & 0xFFFF) == 62336 ? null : iThresholdTemperatureLow * 0.0078125f;
			
			// high temperature threshold. 11520 is no value
			int iThresholdTemperatureHigh = BtUtils.characteristicGetIntValue(data, 34, 28);
			// 11520 is 0x2D00, the bytes the null setter writes.
			bean.thresholdTemperatureHigh = iThresholdTemperatureHigh == 11520 ? null : iThresholdTemperatureHigh * 0.0078125f;
		}

		// data log configuration field
		int loggingState = BtUtils.characteristicGetIntValue(data, 17, 30);
		// 1 bit. enabled/disabled
		bean.accelerationToFlashEnabled = (loggingState & 0x01) == 1;
		// 2 bit. enabled/disabled
		bean.magneticFieldStrengthToFlashEnabled = ((loggingState >> 1) & 0x01) == 1;
		// 3 bit. enabled/disabled
		bean.illuminanceToFlashEnabled = ((loggingState >> 2) & 0x01) == 1;
		// 4 bit. enabled/disabled
		bean.temperatureToFlashEnabled = ((loggingState >> 3) & 0x01) == 1;
		
		// log data accumulation state field
		bean.flashState = BtUtils.characteristicGetIntValue(data, 20, 31);
	}
	
	
	// Set values for STE Configuration Characteristic //
	
	/**
	 * Sets the unix time field.
	 * 
	 * @param data
	 *            the original data value
	 * @param newTime
	 *            the new unix time value
	 */
	static void getSteConfigurationUnixTime(byte[] data, int newTime) {
		// Offsets 0 to 3 are overwritten; the rest of data is kept.
		byte[] utByte = BtUtils.characteristicSetIntValue(newTime, 36);
		write(data, 0, utByte);
	}
	
	/**
	 * Enables/disables the accelerometer sensor.
	 * 
	 * @param data
	 *            the original data value
	 * @param state
	 *            if <code>true</code> then the accelerometer will be enabled, else disabled
	 */
	static void getSteConfigurationEnableAccelerometerSensor(byte[] data, boolean state) {
		// Only bit 0x01 of byte 4 changes; the other sensor bits are kept.
		enable(data, 4, 0x01, state);
	}
	
	/**
	 * Enables/disables the magnetometer sensor.
	 * 
	 * @param data
	 *            the original data value
	 * @param state
	 *            if <code>true</code> then the magnetometer will be enabled, else disabled
	 */
	static void getSteConfigurationEnableMagnetometerSensor(byte[] data, boolean state) {
		enable(data, 4, 0x02, state);
	}
	
	/**
	 * Enables/disables the light sensor.
	 * 
	 * @param data
	 *            the original data value
	 * @param state
	 *            if <code>true</code> then the light will be enabled, else disabled
	 */
	static void getSteConfigurationEnableLightSensor(byte[] data, boolean state) {
		enable(data, 4, 0x04, state);
	}
	
	/**
	 * Enables/disables the temperature sensor.
	 * 
	 * @param data
	 *            the original data value
	 * @param state
	 *            if <code>true</code> then the temperature sensor will be enabled, else disabled
	 */
	static void getSteConfigurationEnableTemperatureSensor(byte[] data, boolean state) {
		enable(data, 4, 0x08, state);
	}
	
	/**
	 * Sets the ODR of the accelerometer sensor.
	 * 
	 * @param data
	 *            the original data value
	 * @param odr
	 *            the new ODR
	 */
	static void getSteConfigurationAccelerometerSensorOdr(byte[] data, int odr) {
		// Only 0 to 4 fit the accelerometer table and the low nibble.
		if (odr < 0 || odr > 4) {
			throw new IllegalArgumentException("Unsupported value \"" + odr + "\". The supported accelerometer ODR are: 400Hz(0), 800Hz(1), 1600Hz(2), 3200Hz(3) or 6400Hz(4).");
		}
		
		// The high nibble (light ODR) is kept. E.g. byte 0x10 with odr 2 becomes 0x12.
		data[5] = (byte) ((data[5] & 0xF0) | (BtUtils.characteristicSetIntValue(odr, 17)[0] & 0x0F));
	}
	
	/**
	 * Sets the ODR of the light sensor.
	 * 
	 * @param data
	 *            the original data value
	 * @param odr
	 *            the new ODR
	 */
	static void getSteConfigurationLightSensorOdr(byte[] data, int odr) {
		// The light ODR is passed already in high-nibble form, matching how initSteConfiguration
		// reads it without shifting.
		if (odr != 0x00 && odr != 0x10) {
			throw new IllegalArgumentException("Unsupported value \"" + odr + "\". The supported light ODR are: 100ms(0x00) or 800ms(0x10)");
		}
		
		// The low nibble (accelerometer ODR) is kept.
		data[5] = (byte) ((data[5] & 0x0F) | (BtUtils.characteristicSetIntValue(odr, 17)[0] & 0xF0));
	}
	
	// Thresholds section //
	
	/**
	 * Sets the accelerometer threshold.
	 * 
	 * @param data
	 *            the original data value
	 * @param threshold
	 *            the new threshold. Currently, the unit is g
	 */
	static void getSteConfigurationAccelerationThreshold(byte[] data, Float threshold) {
		if (threshold == null) {
			// Writes 0x07E4 = 2020, which initSteConfiguration reads back as null.
			write(data, 6, (byte) 0x07, (byte) 0xE4);
			return;
		}
		
		if (threshold < 4 || threshold > 200) {
			throw new IllegalArgumentException("Unsupported value \"" + threshold + "\". The acceleration threshold must be in the range 4.0G up to 200.0G.");
		}
		
		// Stored in tenths and truncated: 4.0 becomes 40 and 200.0 becomes 2000.
		byte[] atByte = BtUtils.characteristicSetIntValue((int)(threshold * 10f), 18);
		write(data, 6, atByte);
	}
	
	/**
	 * Sets the light low threshold.
	 * 
	 * @param data
	 *            the original data value
	 * @param threshold
	 *            the new threshold. Currently, the unit is Lux
	 */
	static void getSteConfigurationIlluminanceLowThreshold(byte[] data, Integer threshold) {
		if (threshold == null) {
			// Zero means no value, which is why 0 is outside the accepted range.
			write(data, 12, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00);
			return;
		}
		
		// Upper bound keeps threshold * 1000 within int: 100000 gives 100000000.
		if (threshold < 1 || threshold > 100000) {
			throw new IllegalArgumentException("Unsupported value \"" + threshold + "\". The light sensor low threshold must be in the range 1Lux up to 100000Lux.");
		}
		
		byte[] lvByte = BtUtils.characteristicSetIntValue(threshold * 1000, 20);
		write(data, 12, lvByte);
	}
	
	/**
	 * Sets the light high threshold.
	 * 
	 * @param data
	 *            the original data value
	 * @param threshold
	 *            the new threshold. Currently, the unit is Lux
	 */
	static void getSteConfigurationIlluminanceHighThreshold(byte[] data, Integer threshold) {
		if (threshold == null) {
			// Writes 0x05F5E4E8 = 100001000, read back as null.
			write(data, 16, (byte) 0x05, (byte) 0xF5, (byte) 0xE4, (byte) 0xE8);
			return;
		}
		
		if (threshold < 1 || threshold > 100000) {
			throw new IllegalArgumentException("Unsupported value \"" + threshold + "\". The light sensor high threshold must be in the range 1Lux up to 100000Lux.");
		}
		
		byte[] lvByte = BtUtils.characteristicSetIntValue(threshold * 1000, 20);
		write(data, 16, lvByte);
	}
	
	/**
	 * Sets the magnetometer threshold.
	 * 
	 * @param data
	 *            the original data value
	 * @param threshold
	 *            the new threshold. Currently, the unit is uT
	 */
	static void getSteConfigurationMagneticFieldStrengthThreshold(byte[] data, Float threshold) {
		if (threshold == null) {
			// Writes 0x5780 = 22400, read back as null.
			write(data, 20, (byte) 0x57, (byte) 0x80);
			return;
		}
		
		if (threshold < 100 || threshold > 1300) {
			throw new IllegalArgumentException("Unsupported value \"" + threshold + "\". The magnetometer threshold must be in the range 100uT up to 1300uT.");
		}
		
		// Stored in sixteenths: 100 uT becomes 1600 and 1300 uT becomes 20800.
		byte[] mtByte = BtUtils.characteristicSetIntValue((int)(threshold * 16f), 18);
		write(data, 20, mtByte);
	}
	
	/**
	 * Sets the temperature low threshold.
	 * 
	 * @param data
	 *            the original data value
	 * @param threshold
	 *            the new threshold, in C degrees
	 */
	static void getSteConfigurationTemperatureLowThreshold(byte[] data, Float threshold) {
		if (threshold == null) {
			// Writes 0xF380 = 62336, read back as null.
			write(data, 26, (byte) 0xF3, (byte) 0x80);
			return;
		}
		
		if (threshold < -20 || threshold > 85) {
			throw new IllegalArgumentException("Unsupported value \"" + threshold + "\". The temperature low threshold must be in the range -20\u00b0C up to +85\u00b0C.");
		}
		
		// Division by 1/128 truncates toward zero: 25.5 becomes 3264 and -20 becomes -2560.
		byte[] tlByte = BtUtils.characteristicSetIntValue((int)(threshold / 0.0078125), 34);
		write(data, 26, tlByte);
	}
	
	/**
	 * Sets the temperature high threshold.
	 * 
	 * @param data
	 *            the original data value
	 * @param threshold
	 *            the new threshold, in C degrees
	 */
	static void getSteConfigurationTemperatureHighThreshold(byte[] data, Float threshold) {
		if (threshold == null) {
			// Writes 0x2D00 = 11520, read back as null.
			write(data, 28, (byte) 0x2D, (byte) 0x00);
			return;
		}
		
		if (threshold < -20 || threshold > 85) {
			throw new IllegalArgumentException("Unsupported value \"" + threshold + "\". The temperature high threshold must be in the range -20\u00b0C up to +85\u00b0C.");
		}
		
		byte[] thByte = BtUtils.characteristicSetIntValue((int)(threshold / 0.0078125), 34);
		write(data, 28, thByte);
	}

	// Log data section //
	
	/**
	 * Enables/disables accelerometer data accumulation to flash.
	 * 
	 * @param data
	 *            the original data value
	 * @param state
	 *            if <code>true</code> then the acceleration will be logged to flash, else not
	 */
	static void getSteConfigurationEnableAccelerationToFlash(byte[] data, boolean state) {
		// Only bit 0x01 of byte 30 changes; the other logging bits are kept.
		enable(data, 30, 0x01, state);
	}
	
	/**
	 * Enables/disables magnetometer data accumulation to flash.
	 * 
	 * @param data
	 *            the original data value
	 * @param state
	 *            if <code>true</code> then the accumulation to flash will be enabled, else disabled
	 */
	static void getSteConfigurationEnableMagneticFieldStrengthToFlash(byte[] data, boolean state) {
		enable(data, 30, 0x02, state);
	}
	
	/**
	 * Enables/disables light data accumulation to flash.
	 * 
	 * @param data
	 *            the original data value
	 * @param state
	 *            if <code>true</code> then the accumulation to flash will be enabled, else disabled
	 */
	static void getSteConfigurationEnableIlluminanceToFlash(byte[] data, boolean state) {
		enable(data, 30, 0x04, state);
	}
	
	/**
	 * Enables/disables temperature data accumulation to flash.
	 * 
	 * @param data
	 *            the original data value
	 * @param state
	 *            if <code>true</code> then the accumulation to flash will be enabled, else disabled
	 */
	static void getSteConfigurationEnableTemperatureToFlash(byte[] data, boolean state) {
		enable(data, 30, 0x08, state);
	}
	
	/**
	 * Writes the data from <code>src</code> array in <code>dest</code> array, starting from <code>offset</code> index.
	 * 
	 * @param dest
	 *            the destination array
	 * @param offset
	 *            the offset in the destination array. The data from source array will be written starting from this index
	 * @param src
	 *            the source array of bytes
	 */
	private static void write(byte[] dest, int offset, byte... src) {
		// Throws ArrayIndexOutOfBoundsException if src does not fit in dest from offset on.
		System.arraycopy(src, 0, dest, offset, src.length);
	}
	
	/**
	 * Sets or clears the <code>mask</code> bits of the byte in <code>data</code> array on <code>offset</code>.
	 * 
	 * @param data
	 *            the destination array
	 * @param offset
	 *            the index in the destination array on which to write
	 * @param mask
	 *            the bits to set or clear
	 * @param enable
	 *            if <code>true</code>, then the mask <code>mask</code> will be turned on, else off
	 */
	private static void enable(byte[] data, int offset, int mask, boolean enable) {
		// The compound operators narrow back to byte, and the masks used fit in the low byte.
		byte value = data[offset];
		
		if (enable) {
			value |= mask;
		} else {
			value &= ~mask;
		}
		
		data[offset] = value;
	}
}
