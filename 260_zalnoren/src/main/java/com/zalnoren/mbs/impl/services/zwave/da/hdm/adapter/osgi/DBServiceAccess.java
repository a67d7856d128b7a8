package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi;

import com.zalnoren.util.io.Externalizable;

/**
 * 
 * DBServiceAccess object is the interface between the ZWaveDBService and adapter.
 *
 */
public interface DBServiceAccess {
	/**
	 * The method sets Z-Wave specific value in the DataBase.
	 * @param path the path of the value
	 * @param value the value to store
	 */
	public void setValue( String[] path, Externalizable value);
	
	/**
	 * The method gets the Z-Wave specific value from the DataBase.
	 * @param path the path of the value
	 * @param value the object that receives the value
	 */
	public void getValue( String[] path, Externalizable value);
	
	
}
