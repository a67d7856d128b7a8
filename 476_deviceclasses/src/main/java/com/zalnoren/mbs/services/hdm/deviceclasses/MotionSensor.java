package com.zalnoren.mbs.services.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.Sensor;

/**
 * Device class of a motion sensor: whether motion is detected ("state"), how sensitive it is
 * ("sensitivityLevel") and after which time a detection is reset ("resetPeriod").
 */
@Deprecated
public interface MotionSensor extends Sensor {

	/**
	 * Every accessor reads or writes the device and may fail with HomeDeviceException.
	 */
	public boolean getState() throws HomeDeviceException;

	public int getSensitivityLevel() throws HomeDeviceException;

	public void setSensitivityLevel(int sensitivityLevel) throws HomeDeviceException;

	/**
	 * No unit is fixed here for the reset period or the sensitivity level.
	 */
	public int getResetPeriod() throws HomeDeviceException;

	public void setResetPeriod(int resetPeriod) throws HomeDeviceException;
}
