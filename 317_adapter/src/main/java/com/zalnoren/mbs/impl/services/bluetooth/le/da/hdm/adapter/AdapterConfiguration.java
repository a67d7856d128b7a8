/*
 * Declares the adapter's single configuration attribute, a list of GATT service UUID strings, on
 * an OSGi ManagedService whose metatype description comes from the Meta annotations.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.hdm.adapter;

import com.zalnoren.mbs.services.metatype.annotations.Meta;

import org.osgi.service.cm.ManagedService;

/**
 * Contains the configuration parameters of the BLE HDM adapter.
 */
@Meta.OCD(
		name = "BLE HDM Adapter configuration", 
		id = "mbs.bluetooth.le.da.hdm.adapter")
public interface AdapterConfiguration extends ManagedService {
	
	/**
	 * Unbounded cardinality lets the list hold any number of entries; deflt carries the same seven
	 * UUIDs as uuidsDefault in AdapterConfigurationImpl, joined by '|', so a change to one belongs
	 * in both.
	 */
	@Meta.AD(
			name = "White List of Gatt Service UUIDs",
			description = "Only devices with advertising UUIDs included in this list will be added in Device Access. "
						+ "An empty list will allow all devices to be added. Previously created devices will "
						+ "not be revisited upon configuration update.",
		    cardinality = Integer.MAX_VALUE,
			type = Meta.Type.String, 
			deflt = 	"0000180f-0000-1000-8000-00805f9b34fb|"
					  + "5d5b1447-f938-4e72-ba34-624f902fa84f|"
					  + "0000ffe0-0000-1000-8000-00805f9b34fb|"
					  + "0000aa80-0000-1000-8000-00805f9b34fb|"
					  + "5cb05cb0-5cb0-0020-0010-00002158a602|"
					  + "02a65821-3000-1000-2000-b05cb05cb05c|"
					  + "f242e492-88b7-462e-8889-e55716a49afb"
	)
	String[] uuids();

}
