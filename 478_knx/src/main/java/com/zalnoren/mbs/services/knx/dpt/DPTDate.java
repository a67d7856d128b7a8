package com.zalnoren.mbs.services.knx.dpt;

import java.util.StringTokenizer;

/**
 * This class represents datapoint type "11.001".
 * 
 */

public class DPTDate extends AbstractDPT {

	/**
	 * The minor type "11.001"
	 */
	public final static int DPT_DATE_MINOR = 1;

	/**
	 * Constructs a new DPT object setting its major type to "11" and minor
	 * type as specified.
	 * 
	 * @param day
	 *            The day number.
	 * @param month
	 *            The month number.
	 * @param year
	 *            The year number.
	 * @param minorType
	 *            One of the "DPT_DATE_*" constants.
	 * @throws IllegalArgumentException
	 *             If values are not within the appropriate range.
	 */
	public DPTDate(int day, int month, int year, int minorType) {
		super(11, minorType);
		// Three bytes: day, month and two-digit year.
		pduData = new byte[3];
		setDay(day);
		setMonth(month);
		setYear(year);
	}

	/**
	 * Constructs a new DPT object setting its major type to "11" and minor
	 * type to "DPT_DATE_MINOR".
	 * 
	 * @param day
	 *            The day number.
	 * @param month
	 *            The month number.
	 * @param year
	 *            The year number.
	 * @throws IllegalArgumentException
	 *             If values are not within the appropriate range.
	 */
	public DPTDate(int day, int month, int year) {
		this(day, month, year, DPT_DATE_MINOR);
	}

	/**
	 * Creates a new DPT object from the specified data. The minor type is
	 * initialized to the specified type.
	 * 
	 * @param pdu
	 *            The higher level PDU data.
	 * @param minorType
	 *            One of the DPT_DATE_* constants.
	 * @throws DPTException
	 *             If minor type is not one of the DPT_DATE_* constants or PDU
	 *             length is wrong.
	 */
	public DPTDate(byte[] pdu, int minorType) throws DPTException {
		super(pdu, 11, minorType);
	}

	/**
	 * Creates a new DPT object from the specified data. The minor type is
	 * initialized to "DPT_DATE_MINOR".
	 * 
	 * @param pdu
	 *            The higher level PDU data.
	 * @throws DPTException
	 *             If PDU is null or its length is wrong.
	 */
	public DPTDate(byte[] pdu) throws DPTException {
		this(pdu, DPT_DATE_MINOR);
	}

	/*
	 * (Overrides super).
	 */
	public int getPDUBitsLength() {
		return 24;
	}

	/**
	 * Sets the <i>day</i> value.
	 * 
	 * @param day
	 *            The day number.
	 * @throws IllegalArgumentException
	 *             If the value is not within its range.
	 */
	public void setDay(int day) {
		assertRange(1, 31, day);
		// The 0x1F mask keeps five bits, enough for 1 to 31.
		pduData[0] = (byte) (day & 0x1F);
	}

	/**
	 * Sets the <i>month</i> value.
	 * 
	 * @param month
	 *            The month number.
	 * @throws IllegalArgumentException
	 *             If the value is not within its range.
	 */
	public void setMonth(int month) {
		assertRange(1, 12, month);
		pduData[1] = (byte) (month & 0x0F);
	}

	/**
	 * Sets the <i>year</i> value.
	 * 
	 * @param year
	 *            The year number.
	 * @throws IllegalArgumentException
	 *             If values are not within the appropriate range.
	 */
	public void setYear(int year) {
		assertRange(0, 99, year);
		// The 0x7F mask keeps seven bits, enough for 0 to 99.
		pduData[2] = (byte) (year & 0x7F);
	}

	/**
	 * Returns the <i>day</i> value.
	 * 
	 * @return The day value.
	 */
	public int getDay() {
		// The getters return whole unsigned bytes, so bits outside a field in a decoded PDU are
		// included.
		return pduData[0] & 0xFF;
	}

	/**
	 * Returns the <i>month</i> value.
	 * 
	 * @return The month value.
	 */
	public int getMonth() {
		return pduData[1] & 0xFF;
	}

	/**
	 * Returns the <i>year</i> value.
	 * 
	 * @return The year value.
	 */
	public int getYear() {
		return pduData[2] & 0xFF;
	}

	/*
	 * (Overrides super).
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DPTDate (");
		toStringCommon(sb).append("day = ").append(getDay()).append(", ").append("month = ").append(getMonth()).append(", ").append("year = ")
		        .append(getYear());
		sb.append(')');
		return sb.toString();
	}

	/*
	 * (Overrides super).
	 */
	public Object getValueObject() {
		// The text has the form day/month/year, such as 5/3/24, and setValueObject parses the same
		// form.
		return getDay() + "/" + getMonth() + "/" + getYear();
	}

	/*
	 * (Overrides super).
	 */
	public void setValueObject(Object value) throws DPTException {
		StringTokenizer tokenizer = new StringTokenizer(value.toString(), "/");

		// Fewer than three tokens or a non-numeric token throws before any field changes.
		int day = Integer.parseInt(tokenizer.nextToken());
		int month = Integer.parseInt(tokenizer.nextToken());
		int year = Integer.parseInt(tokenizer.nextToken());

		// Earlier values are saved so that a rejected month or year restores day and month and the
		// object is not left half updated.
		int day0 = getDay();
		setDay(day);
		int month0 = getMonth();
		try {
			setMonth(month);
		} catch (RuntimeException re) {
			setDay(day0);
			throw re;
		}
		try {
			setYear(year);
		} catch (RuntimeException re) {
			setDay(day0);
			setMonth(month0);
			throw re;
		}
	}
}
