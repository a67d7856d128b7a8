package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Date Time value.
 */
public class DateTime {

	/**  A {@code 16 bit} value. Year between 1582-9999.*/
	private final int year;
	
	/**  A {@code 8 bit} value. Month: 0-12. */
	private final short month;
	
	/**  A {@code 8 bit} value. Day: 0-31. */
	private final short day;
	
	/**  A {@code 8 bit} value. Hours: 0-23. */
	private final short hours;
	
	/**  A {@code 8 bit} value. Minutes: 0-59. */
	private final short minutes;
	
	/**  A {@code 8 bit} value. Seconds: 0-59. */
	private final short seconds;
	
	/** The value that this instance represents in byte array. */
	private final byte[] data;

	/**
	 * Creates an instance of simple POJO object from data parsed from a Date Time value.
	 * @param data the data from which to create a {@code DateTime} instance.
	 */
	public DateTime(byte[] data) {
		// Format codes: 17 - uint8, 18 - uint16
		this.year = BtUtils.characteristicGetIntValue(data, 18, 0);
		// The byte reads here are not length-checked in this class; year takes bytes 0 and 1 and
		// the remaining fields take one byte each, up to index 6.
		this.month = (short) BtUtils.characteristicGetIntValue(data, 17, 2);
		this.day = (short) BtUtils.characteristicGetIntValue(data, 17, 3);
		this.hours = (short) BtUtils.characteristicGetIntValue(data, 17, 4);
		this.minutes = (short) BtUtils.characteristicGetIntValue(data, 17, 5);
		this.seconds = (short) BtUtils.characteristicGetIntValue(data, 17, 6);
		
		this.data = data;
	}

	/**
	 * Creates an instance of simple POJO object from the values of the Date Time fields.
	 * @throws IllegalArgumentException if any of the following doesn't hold:
	 * 			1582 <= year <= 9999,
	 * 			0 <= month <= 12,
	 * 			0 <= day <= 31,
	 * 			0 <= hours <= 23,
	 * 			0 <= minutes <= 59,
	 * 			0 <= seconds <= 59
	 */
	public DateTime(int year, short month, short day, short hours, short minutes, short seconds) {
		// The two constructors differ: this one checks ranges, while the byte-array constructor
		// stores whatever values it reads.
		if(year < 1582 || year > 9999) {
			throw new IllegalArgumentException("'year' value is out of range");
		}
		
		if(month < 0 || month > 12) {
			throw new IllegalArgumentException("'month' value is out of range");
		}
		
		if(day < 0 || day > 31) {
			throw new IllegalArgumentException("'day' value is out of range");
		}
		
		if(hours < 0 || hours > 23) {
			throw new IllegalArgumentException("'hours' value is out of range");
		}
		
		if(minutes < 0 || minutes > 59) {
			throw new IllegalArgumentException("'minutes' value is out of range");
		}
		
		if(seconds < 0 || seconds > 59) {
			throw new IllegalArgumentException("'seconds' value is out of range");
		}

		this.year = year;
		this.month = month;
		this.day = day;
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
		
		// The layout matches the byte-array constructor: year in bytes 0 and 1, then month, day,
		// hours, minutes and seconds in bytes 2 to 6.
		data = new byte[7];
		// Despite its name, this local holds the two year bytes; for example 2024 (0x07E8) gives
		// 0xE8 then 0x07 if the encoding is little-endian, like the reads elsewhere in these
		// classes.
		byte[] length = BtUtils.characteristicSetIntValue(year, 18);
		data[0] = length[0];
		data[1] = length[1];
		data[2] = BtUtils.characteristicSetIntValue(month, 17)[0];
		data[3] = BtUtils.characteristicSetIntValue(day, 17)[0];
		data[4] = BtUtils.characteristicSetIntValue(hours, 17)[0];
		data[5] = BtUtils.characteristicSetIntValue(minutes, 17)[0];
		data[6] = BtUtils.characteristicSetIntValue(seconds, 17)[0];
	}


	/**
	 * Returns the value for the 'Year' field of Date Time.
	 * @return the 'Year' as {@code int}.
	 */
	public int getYear() {
		return this.year;
	}

	/**
	 * Returns the value for the 'Month' field of Date Time.
	 * @return the 'Month' as {@code short}.
	 */
	public short getMonth() {
		return this.month;
	}
	
	/**
	 * Returns the value for the 'Day' field of Date Time.
	 * @return the 'Day' as {@code short}.
	 */
	public short getDay() {
		return this.day;
	}

	/**
	 * Returns the value for the 'Hours' field of Date Time.
	 * @return the 'Hours' as {@code short}.
	 */
	public short getHours() {
		return this.hours;
	}
	
	/**
	 * Returns the value for the 'Minutes' field of Date Time.
	 * @return the 'Minutes' as {@code short}.
	 */
	public short getMinutes() {
		return this.minutes;
	}

	/**
	 * Returns the value for the 'Seconds' field of Date Time.
	 * @return the 'Seconds' as {@code short}.
	 */
	public short getSeconds() {
		return this.seconds;
	}

	/**
	 * Returns the byte array from which this {@code DateTime} instance was created. 
	 * @return the byte array from which this {@code DateTime} instance was created. 
	 */
	public byte[] getBytesData() {
		return data;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(100);
		buf.append("[DateTime] year: ").append(this.year)
		.append(", month: ").append(this.month)
		.append(", day: ").append(this.day)
		.append(", hours: ").append(this.hours)
		.append(", minutes: ").append(this.minutes)
		.append(", seconds: ").append(this.seconds);
		
		return buf.toString();
	}
}
