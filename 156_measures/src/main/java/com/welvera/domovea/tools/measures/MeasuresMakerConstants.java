/*
 * Shared string constants naming the status, start date, end date, duration and error entries of a
 * result.
 */
package com.welvera.domovea.tools.measures;

public class MeasuresMakerConstants {

	public static final String RESULT_STATUS = "status";
	public static final String RESULT_DATE_START = "dateStart";
	public static final String RESULT_DATE_END = "dateEnd";
	public static final String RESULT_DURATION = "duration";
	public static final String RESULT_ERROR = "error";

}
