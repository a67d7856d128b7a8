package com.zalnoren.mbs.services.cameras.util;

/**
 * Class which is used to trace various operations in the adapter.
 * 
 */
public final class Logger {

	/** Prevent instantiation. */
	private Logger() {
		// EMPTY
	}

	/**
	 * Checks if measurementsservice is available.
	 */
	public static boolean hasMeasurements() {
		return MeasurementsWrapper.hasMeasurements();
	}

	/**
	 * Records begin of measuring process.
	 * @param text the title text
	 */
	public static void beginMeasure(String text) {
		// The text is prefixed with "begin." so a begin record and its matching end record share a
		// title.
		measureNow(MeasurementsWrapper.MEASURE_BEGIN + text);
	}

	
	/**
	 * Records end of measuring process.
	 * @param text the title text
	 */
	public static void endMeasure(String text) {
		measureNow(MeasurementsWrapper.MEASURE_END + text);
	}

	private static void measureNow(String text) {
		// Every record goes under the HTTP module name.
		MeasurementsWrapper.measureNow(MeasurementsWrapper.MEASURE_MODULE_HTTP,
				text);
	}
}
