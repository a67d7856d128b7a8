/*
 * Adapts the GATT-level logging summary type to the items-level LoggingSummary interface by
 * holding one wrapped instance and forwarding each getter to the same-named method on it. Values
 * pass through unchanged; nothing is computed or stored here.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.tdl;

import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl.LoggingSummary;

/**
 * Implementation of the {@link LoggingSummary} interface.
 */
public class LoggingSummaryImpl implements LoggingSummary {
	/**
	 * Wrapped GATT summary, fixed at construction and read on every getter call, so results follow
	 * whatever it returns at call time.
	 */
	private final com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.LoggingSummary ls;

	/**
	 * No null check; a null argument only surfaces as a NullPointerException on the first getter
	 * call.
	 */
	public LoggingSummaryImpl(com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.LoggingSummary ls) {
		this.ls = ls;
	}

	/**
	 * Pressure and temperature extremes are returned as float, humidity extremes as int.
	 */
	@Override
	public float getPressureMin() {
		return ls.getPressureMin();
	}

	@Override
	public float getPressureMax() {
		return ls.getPressureMax();
	}

	@Override
	public float getTemperatureMin() {
		return ls.getTemperatureMin();
	}

	@Override
	public float getTemperatureMax() {
		return ls.getTemperatureMax();
	}

	@Override
	public int getHumidityMin() {
		return ls.getHumidityMin();
	}

	@Override
	public int getHumidityMax() {
		return ls.getHumidityMax();
	}

	/**
	 * Violation counters are forwarded as int counts, separately from the boolean has...Violation
	 * flags below.
	 */
	@Override
	public int getPeriodicViolationCounter() {
		return ls.getPeriodicViolationCounter();
	}

	@Override
	public int getShockViolationCounter() {
		return ls.getShockViolationCounter();
	}

	@Override
	public float getShockEnergy() {
		return ls.getShockEnergy();
	}

	@Override
	public float getShockAcceleration() {
		return ls.getShockAcceleration();
	}

	@Override
	public int getTiltViolationCounter() {
		return ls.getTiltViolationCounter();
	}

	@Override
	public int getTiltMax() {
		return ls.getTiltMax();
	}

	@Override
	public boolean hasPressureViolation() {
		return ls.hasPressureViolation();
	}

	@Override
	public boolean hasTemperatureViolation() {
		return ls.hasTemperatureViolation();
	}

	@Override
	public boolean hasHumidityViolation() {
		return ls.hasHumidityViolation();
	}

	@Override
	public boolean hasShockViolation() {
		return ls.hasShockViolation();
	}

	@Override
	public boolean hasTiltViolation() {
		return ls.hasTiltViolation();
	}

	@Override
	public boolean hasIlluminanceViolation() {
		return ls.hasIlluminanceViolation();
	}

	/**
	 * Sensor and flash failure flags are passed through from the wrapped summary like the
	 * violation flags above.
	 */
	@Override
	public boolean isEnvironmentalSensorFailed() {
		return ls.isEnvironmentalSensorFailed();
	}

	@Override
	public boolean isAccelerometerSensorFailed() {
		return ls.isAccelerometerSensorFailed();
	}

	@Override
	public boolean isExternalFlashFailed() {
		return ls.isExternalFlashFailed();
	}

	@Override
	public boolean isTemperatureSensorFailed() {
		return ls.isTemperatureSensorFailed();
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl.LoggingSummary#getIlluminanceValue()
	 */
	@Override
	public int getIlluminanceValue() {
		return ls.getIlluminanceValue();
	}
}
