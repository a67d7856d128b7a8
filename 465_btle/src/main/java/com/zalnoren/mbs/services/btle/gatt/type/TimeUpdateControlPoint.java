package com.zalnoren.mbs.services.btle.gatt.type;

/**
 * This class is definition for Time Update Control Point.
 * 
 *
 */
public final class TimeUpdateControlPoint {
	
	/**
	 * Represents the control point get reference update.
	 */
	public static final TimeUpdateControlPoint GET_REFERENCE_UPDATE = new TimeUpdateControlPoint((short)0x01,"Get Reference Update");
	
	/**
	 * Represents the control point cancel reference update.
	 */
	public static final TimeUpdateControlPoint CANCEL_REFERENCE_UPDATE = new TimeUpdateControlPoint((short)0x02,"Cancel Reference Update");
	
	/**
	 * The value of the time update control point.
	 */
	private final short value;
	
	/**
	 * The information of the time update control point.
	 */
	private final String info;
	
	/**
	 * Constructs a new {@code TimeUpdateControlPoint} instance.
	 * 
	 * 
	 * @param value
	 *            the value of the {@code TimeUpdateControlPoint}.
	 * 
	 * @param info
	 *            the information of the {@code TimeUpdateControlPoint}.
	 */
	private TimeUpdateControlPoint(short value,String info) {
		// The constructor is private, so the two constants are the only instances; there is no
		// lookup by value in this class.
		this.value = value;
		this.info = info;
	}
	
	/**
	 * Returns the value of this {@code TimeUpdateControlPoint}.
	 * 
	 * @return the value of this {@code TimeUpdateControlPoint}.
	 */
	public short getValue() {
		// Returned as a short, even though the constants use only the values 0x01 and 0x02.
		return value;
	}

	/**
	 * Returns the information of this {@code TimeUpdateControlPoint}.
	 * 
	 * @return the information of this {@code TimeUpdateControlPoint}.
	 */
	public String getInformation() {
		return info;
	}

	/**
	 * Returns the string representation of this object.
	 * 
	 * @return the string representation of this object.
	 */
	@Override
	public String toString() {
		// The builder grows beyond 50 characters when it needs to.
		StringBuilder value = new StringBuilder(50);
		value.append("[TimeUpdateControlPoint] value: ").append(this.value).append(", info: ")
				.append(info);

		return value.toString();
	}
}
