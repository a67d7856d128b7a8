/*
 * Wraps MeasurementsWrapper so callers can record begin and end timing markers under the fixed
 * category "CameraControl", usually after checking hasMeasurements.
 */
package com.zalnoren.mbs.services.cameras.spi;

import com.zalnoren.mbs.services.cameras.util.MeasurementsWrapper;

public final class Logger {
	
	private Logger() {}
	
	public static boolean hasMeasurements() {
		return MeasurementsWrapper.hasMeasurements();
	}
	
	public static void beginMeasure(String clazz, String text) {
		// For example, clazz "ImgCtl" and text "x()" record "begin.ImgCtl.x()".
		measureNow("begin."+clazz+'.'+text);
	}
	
	public static void endMeasure(String clazz, String text) {
		measureNow("end."+clazz+'.'+text);
	}
	
	private static void measureNow(String text) {
		MeasurementsWrapper.measureNow("CameraControl", text);
	}

}
