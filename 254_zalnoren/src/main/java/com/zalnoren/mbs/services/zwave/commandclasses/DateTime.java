package com.zalnoren.mbs.services.zwave.commandclasses;

/**
 * A date and time as a device reports it (Time Parameters Command Class).
 */
public class DateTime {
	public int year;
	public int month;
	/** day of the month */
	public int date;
	public int hour;
	public int minute;
	public int second;

	public String toString() {
		// Fields are zero-padded to fixed widths; a value wider than its width prints in full.
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, date, hour, minute, second);
	}
}
