/*
 * Holds one optional Measurements service in a static field and forwards timing marks to it. Each
 * mark is tagged with a module name such as CameraHTTP and carries text that callers can prefix
 * with begin. or end.
 */
package com.zalnoren.mbs.services.cameras.util;

import com.zalnoren.util.measurements.Measurements;

public final class MeasurementsWrapper {

	public static final String MEASURE_MODULE_ADAPTER = "CameraAdapter";
	public static final String MEASURE_MODULE_CONTROL = "CameraControl";
	public static final String MEASURE_MODULE_MANAGER = "CameraManager";
	public static final String MEASURE_MODULE_HTTP = "CameraHTTP";

	public static final String MEASURE_BEGIN = "begin.";
	public static final String MEASURE_END = "end.";

	private static Measurements measurementsService;

	/** Prevent instantiation. */
	private MeasurementsWrapper() {
		// EMPTY
	}

	public static void setMeasurements(Measurements service) {
		measurementsService = service;
	}

	public static boolean hasMeasurements() {
		return measurementsService != null;
	}

	/**
	 * With no service set, each call is silently dropped, so measuring stays optional.
	 */
	public static void measureNow(String module, String text) {
		if (measurementsService != null) {
			measurementsService.measureNow(module, text);
		}
	}
}
