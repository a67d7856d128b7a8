/*
 * Packs a day and time into three bytes: day in the top 3 bits of byte 0 and hour in its low 5
 * bits, minutes in the low 6 bits of byte 1, and seconds in the low 6 bits of byte 2. Each setter
 * checks its range and then merges its bits while keeping the other bits of that byte.
 * getValueObject and setValueObject convert to and from the text form "day-hour:minutes:seconds".
 * When a later field in that text is out of range, the fields already written are restored.
 */
package com.zalnoren.mbs.services.knx.dpt;

import java.util.StringTokenizer;

public class DPTTime extends AbstractDPT {
	
	public final static int DPT_TIMEOFDAY = 0x0001;
	
	
	public DPTTime(int day, int hour, int minutes, int seconds, int minorType) {
		// Every instance uses main type 0x000a; only the minor type changes, and the shorter
		// constructors default it to DPT_TIMEOFDAY.
		super(0x000a, minorType);
		pduData = new byte[3];
		setDay(day);
		setHour(hour);
		setMinutes(minutes);
		setSeconds(seconds);
	}

	
	public DPTTime(int day, int hour, int minutes, int seconds) {
		this(day, hour, minutes, seconds, DPT_TIMEOFDAY);	
	}

	
	public DPTTime(byte[] pdu, int minorType) throws DPTException {
		super(pdu, 0x000a, minorType);
	}
	
	
	public DPTTime(byte[] pdu) throws DPTException {
		this(pdu, DPT_TIMEOFDAY);
	}
	

	public int getPDUBitsLength() {
		return 24;
	}


	public void setDay(int day) {
		assertRange(0, 7, day);
		// The 0x1F mask keeps the hour bits. Example: day 3 and hour 14 give byte 0 = 96 | 14 =
		// 0x6E.
		pduData[0] = (byte) ((day << 5) | (pduData[0] & 0x1F));
	}
	
	public void setHour(int hour) {
		assertRange(0, 23, hour);
		// Hours 0..23 fit in 5 bits, so ORing them in cannot touch the day bits kept by the 0xE0
		// mask.
		pduData[0] = (byte) (hour | (pduData[0] & 0xE0)); 
	}
	
	public void setMinutes(int minutes) {
		assertRange(0, 59, minutes);
		// The top two bits of byte 1 are left as they were; minutes 0..59 fit in the low six.
		pduData[1] = (byte) (minutes | (pduData[1] & 0xC0));
	}	
	
	public void setSeconds(int seconds) {
		assertRange(0, 59, seconds);
		pduData[2] = (byte) (seconds | (pduData[2] & 0xC0));
    }


	public int getDay() {
		// Day 7 makes byte 0 negative, and the shift sign-extends it, but the 0x07 mask still
		// yields 7.
		return ((pduData[0] >> 5) & 0x07);
	}

	public int getHour() {
		return (pduData[0] & 0x1F);
	}

	public int getMinutes() {
		return (pduData[1] & 0x3F);
	}

	public int getSeconds() {
		return (pduData[2] & 0x3F);
	}

	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DPTTime (");
		toStringCommon(sb).append("day = ").append(getDay()).append(", ")
			.append("hour = ").append(getHour()).append(", ")
			.append("minutes = ").append(getMinutes()).append(", ")
			.append("seconds = ").append(getSeconds());
	
		sb.append(')');
		return sb.toString();
	}

	
	public Object getValueObject() {
		// Example output: day 1, hour 8, 5 minutes, 0 seconds gives "1-8:5:0", with no zero
		// padding.
		return getDay() + "-" + getHour() + ":" + getMinutes() + ":" + getSeconds();
	}

	
	public void setValueObject(Object value) throws DPTException {
		// All four numbers are parsed before any field changes, so a bad number or a missing token
		// throws with the data unchanged.
		StringTokenizer st = new StringTokenizer(value.toString(), "-:");
		int day = Integer.parseInt(st.nextToken());
		int hour = Integer.parseInt(st.nextToken());
		int minutes = Integer.parseInt(st.nextToken());
		int seconds = Integer.parseInt(st.nextToken());
		// Each old value is saved before its field is overwritten, so later failures can restore
		// it.
		int day0 = getDay();
		setDay(day);
		// Reading the hour after setDay is safe, because setDay keeps the low 5 bits.
		int hour0 = getHour();
		try {
			setHour(hour);
		} catch (RuntimeException re) {
			// The hour was not written if setHour threw, so only the day needs restoring.
			setDay(day0);
			throw re;
		}
		int minutes0 = getMinutes();
		try {
			setMinutes(minutes);
		} catch (RuntimeException re) {
			setDay(day0);
			setHour(hour0);
			throw re;
		}
		try {
			setSeconds(seconds);
		} catch (RuntimeException re) {
			// Seconds need no restore, since setSeconds failing means its byte was never written.
			setDay(day0);
			setHour(hour0);
			setMinutes(minutes0);
			throw re;
		}
	}
}
