package com.zalnoren.mbs.services.cameras.spi;

import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.PresetControl;

/**
 * This is an accessory class which invokes its camera driver in order to 
 * execute the supported Preset operations.
 * 
 * It gives a package level access to the camera to the following Preset 
 * commands:
 *    - getMax, list, listNames, goTo, save, remove
 */
public class PresetCtl implements PresetControl {
	/**
	 * The {@link Cam} to which this class belongs.
	 */
	private final Cam camera;

	private static final String MEASURE_CLAZZ = "PresetCtl";

	/**
	 * Creates a new instance of this class which controls the presets for the
	 * specified {@link Cam}.
	 * 
	 * @param camera the camera to which this class is related
	 */
	public PresetCtl(Cam camera) {
		this.camera = camera;
	}

	/*
	 * See the javadoc of PresetControl for this method's specification.
	 * @see com.zalnoren.mbs.services.cameras.control.PresetControl#getMax()
	 */
	public int getMax() throws CameraException {
		if (Logger.hasMeasurements())
			Logger.beginMeasure(MEASURE_CLAZZ, "getMax." + camera.getCameraID()
					+ "()");

		try {
			AbstractCameraDriver.checkCameraConnection(camera);
			// Command code 16385 asks the driver for the preset limit; no argument is needed.
			Object result = camera.driver.control(camera, 16385, null);
			// Any non-numeric answer, including null, is reported as -1 rather than thrown.
			if (!(result instanceof Number))
				return -1;
			// Numbers of any type are accepted; a Long or Double is truncated to int.
			return ((Number) result).intValue();
		} finally {
			if (Logger.hasMeasurements())
				Logger.endMeasure(MEASURE_CLAZZ, "getMax." + camera.getCameraID()
						+ "()");
		}
	}

	/*
	 * See the javadoc of PresetControl for this method's specification.
	 * @see com.zalnoren.mbs.services.cameras.control.PresetControl#list()
	 */
	public int[] list() throws CameraException {
		if (Logger.hasMeasurements())
			Logger.beginMeasure(MEASURE_CLAZZ, "list." + camera.getCameraID()
					+ "()");
		try {
			AbstractCameraDriver.checkCameraConnection(camera);
			// The driver's answer is cast directly; a null answer is returned as null, and an
			// answer of another type throws ClassCastException.
			return (int[]) camera.driver.control(camera, 16386, null);
		} finally {
			if (Logger.hasMeasurements())
				Logger.endMeasure(MEASURE_CLAZZ, "list." + camera.getCameraID()
						+ "()");
		}
	}

	/*
	 * See the javadoc of PresetControl for this method's specification.
	 * @see com.zalnoren.mbs.services.cameras.control.PresetControl#listNames()
	 */
	public String[] listNames() throws CameraException {
		if (Logger.hasMeasurements())
			Logger.beginMeasure(MEASURE_CLAZZ, "listNames."
					+ camera.getCameraID() + "()");
		try {
			AbstractCameraDriver.checkCameraConnection(camera);
			// Same direct cast as list(), here to a String array of preset names.
			return (String[]) camera.driver.control(camera, 16387, null);
		} finally {
			if (Logger.hasMeasurements())
				Logger.endMeasure(MEASURE_CLAZZ, "listNames."
						+ camera.getCameraID() + "()");
		}
	}

	/*
	 * See the javadoc of PresetControl for this method's specification.
	 * @see com.zalnoren.mbs.services.cameras.control.PresetControl#goTo(int)
	 */
	public void goTo(int pos) throws CameraException {
		if (Logger.hasMeasurements())
			Logger.beginMeasure(MEASURE_CLAZZ, "goTo." + camera.getCameraID()
					+ "(" + pos + ")");
		try {
			AbstractCameraDriver.checkCameraConnection(camera);
			// Command code 16388 moves to the preset at the given position.
			camera.driver.control(camera, 16388, new Integer(pos));
		} finally {
			if (Logger.hasMeasurements())
				Logger.endMeasure(MEASURE_CLAZZ, "goTo." + camera.getCameraID()
						+ "(" + pos + ")");
		}
	}

	/*
	 * See the javadoc of PresetControl for this method's specification.
	 * @see com.zalnoren.mbs.services.cameras.control.PresetControl#save(int, java.lang.String)
	 */
	public void save(int pos, String name) throws CameraException {
		if (Logger.hasMeasurements())
			Logger.beginMeasure(MEASURE_CLAZZ, "save." + camera.getCameraID()	+ "(" + pos + ", " + name + ")");
		try {
			AbstractCameraDriver.checkCameraConnection(camera);
			// Position and name travel together as a two-element Object array, position first; the
			// driver must read them in that order.
			camera.driver.control(camera, 16390, new Object[] {new Integer(pos), name});
		} 
		finally {
			if (Logger.hasMeasurements())
				Logger.endMeasure(MEASURE_CLAZZ, "save." + camera.getCameraID()
						+ "(" + pos + ", " + name + ")");
		}
	}

	/*
	 * See the javadoc of PresetControl for this method's specification.
	 * @see com.zalnoren.mbs.services.cameras.control.PresetControl#remove(int)
	 */
	public void remove(int pos) throws CameraException {
		if (Logger.hasMeasurements())
			Logger.beginMeasure(MEASURE_CLAZZ, "remove." + camera.getCameraID()
					+ "(" + pos + ")");

		try {
			AbstractCameraDriver.checkCameraConnection(camera);
			// Command code 16391 removes the preset at the given position.
			camera.driver.control(camera, 16391, new Integer(pos));
		} finally {
			if (Logger.hasMeasurements())
				Logger.endMeasure(MEASURE_CLAZZ, "remove." + camera.getCameraID()
						+ "(" + pos + ")");
		}
	}
}
