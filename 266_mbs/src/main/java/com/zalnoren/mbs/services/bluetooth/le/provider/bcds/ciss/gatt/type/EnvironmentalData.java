package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.utils.BitUtils;

/**
 * Type for the EnvironmentalDataCharacteristic
 * 
 */
public final class EnvironmentalData {
	private static final BitUtils.Endianness	ENDIANNESS	= BitUtils.Endianness.BIG;

	private final byte[]			data;

	private final int				temperature;

	private final int				humidity;

	private final int				pressure;

	private final int				noiseLevel;

	private final int				illuminance;

	private final int				packetCounter;

	/**
	 * Needs at least 17 bytes, because the last field read is at offset 16. The array is kept
	 * without copying.
	 */
	public EnvironmentalData( final byte[] data ) {
		this.data = data;

		// format codes: 17 unsigned 8 bit, 18 unsigned 16 bit, 20 unsigned 32 bit, 34 signed 16 bit
		temperature = BitUtils.characteristicGetIntValue( data, ENDIANNESS, 34, 0 );
		humidity = BitUtils.characteristicGetIntValue( data, ENDIANNESS, 18, 2 );
		// Unsigned 32-bit values at or above 2^31 come out negative in a Java int.
		pressure = BitUtils.characteristicGetIntValue( data, ENDIANNESS, 20, 4 );
		// Noise is read as signed 16 bit, the same as temperature.
		noiseLevel = BitUtils.characteristicGetIntValue( data, ENDIANNESS, 34, 8 );
		// Illuminance occupies bytes 12 to 15, and the packet counter sits at byte 16.
		illuminance = BitUtils.characteristicGetIntValue( data, ENDIANNESS, 20, 12 );
		packetCounter = BitUtils.characteristicGetIntValue( data, ENDIANNESS, 17, 16 );
	}

	/**
	 * @return temperature in degC*10
	 */
	public int getTemperature() {
		return temperature;
	}

	/**
	 * @return relative humidity (rH*100)
	 */
	public int getHumidity() {
		return humidity;
	}

	/**
	 * @return pressure in Pa
	 */
	public int getPressure() {
		return pressure;
	}

	/**
	 * @return noise level
	 */
	public int getNoiseLevel() {
		return noiseLevel;
	}

	/**
	 * @return illuminance in Lux
	 */
	public int getIlluminance() {
		return illuminance;
	}

	/**
	 * @return packet counter
	 */
	public int getPacketCounter() {
		return packetCounter;
	}

	/**
	 * @return the bytes representation of the Environmental Data
	 */
	public byte[] getBytesData() {
		// A copy is returned so the stored bytes cannot be changed from outside.
		return data.clone();
	}

	@Override
	public String toString() {
		final String separator = " \n\t"; //NON-NLS-1$

		StringBuilder sb = new StringBuilder( 100 );
		sb.append( "[Environmental Data Characteristic]" ); //NON-NLS-1$
		sb.append( separator + "Counter: " + packetCounter + " packet(s)" ); //NON-NLS-1$ //NON-NLS-2$
		sb.append( separator + "Temperature: " + temperature + " (\u00b0Cx10)" ); //NON-NLS-1$ //NON-NLS-2$
		sb.append( separator + "Humidity: " + humidity + " (rH*100)" ); //NON-NLS-1$ //NON-NLS-2$
		sb.append( separator + "Pressure: " + pressure + " (Pa)" ); //NON-NLS-1$ //NON-NLS-2$
		sb.append( separator + "Noise: " + noiseLevel + " (???)" ); //NON-NLS-1$ //NON-NLS-2$
		sb.append( separator + "Illuminance: " + illuminance + " (lux)" ); //NON-NLS-1$ //NON-NLS-2$
		return sb.toString();
	}

}
