/*
 * Holds the UUID list for AdapterConfiguration, refreshed by Configuration Admin through updated
 * and read back through uuids.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.hdm.adapter;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class AdapterConfigurationImpl implements ManagedService, AdapterConfiguration {
	
	/**
	 * Null until updated is first called, and uuids returns it as stored, not as a copy.
	 */
	private String [] uuids;
	
	private static String[] uuidsDefault = new String[] {
			"0000180f-0000-1000-8000-00805f9b34fb",
			"5d5b1447-f938-4e72-ba34-624f902fa84f",
			"0000ffe0-0000-1000-8000-00805f9b34fb",
			"0000aa80-0000-1000-8000-00805f9b34fb",
			"5cb05cb0-5cb0-0020-0010-00002158a602",
			"02a65821-3000-1000-2000-b05cb05cb05c",
			"f242e492-88b7-462e-8889-e55716a49afb",
			};
	
	@Override
	public void updated(Dictionary properties) throws ConfigurationException {
		// A null dictionary means no configuration exists, so the built-in defaults apply;
		// otherwise the uuids property is converted to a String array, with uuidsDefault given to
		// Configurable.asArray as its fallback.
		if (properties != null) {
			Object uuidsProperty = Configurable.get("uuids", properties, true);
			String[] uuidsArray = (String[]) Configurable.asArray(uuidsProperty, String.class, Configurable.STRING, uuidsDefault);
			uuids = uuidsArray;
		} else {
			uuids = uuidsDefault;
		}
	}
	
	@Override
	public String[] uuids() {
		return uuids;
	}
	
}
