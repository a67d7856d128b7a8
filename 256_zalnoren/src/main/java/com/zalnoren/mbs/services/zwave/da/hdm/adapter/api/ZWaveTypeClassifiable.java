package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api;

/**
 * A Z-Wave device class object that can tell the functional item type it stands for (e.g. the kind
 * of sensor or notification), so the device class proxy can report it.
 */
public interface ZWaveTypeClassifiable {

	/**
	 * @return the functional item type, or null if it is not known
	 */
	String getType();
}
