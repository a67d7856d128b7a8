/*
 * Converts every v9 device stored under HDM/Devices into a v10 device record, then swaps the new
 * subtree in for the old one and stamps the database as version 10. convertDB drives the order:
 * convertDevices first reads each device and writes its converted copy under a path held in the
 * inherited convertPath_4 array. Only after that is the old devices node deleted, and the
 * converted node named through convertPath_3 moved under the HDM root. A single
 * ExternalizableDevice9 and a single ExternalizableDevice10 are reused for all devices, so each
 * pass overwrites the previous device's state.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.convert_9_to_10;

import com.zalnoren.mbs.impl.services.da.internal.db.ConvertDB;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPool9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPropertyPool9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDevice10;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMPropertyArray9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMPropertyManager9;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;

/**
 * This class converts HDM API v9 to v10.
 *
 */
public class Convert9To10 extends ConvertDB {
	
	private static final String DEVICES = "Devices"; // $NON-NLS-1$
	
	private static final String[] PATH_ROOT = {"HDM"}; //$NON-NLS-1$
	private static final String[] PATH_DEVICES = {"HDM", DEVICES}; //$NON-NLS-1$
	/**
	 * The last slot holds a null placeholder. convertDevices writes each device UID into it, so
	 * this static array is changed in place on every pass.
	 */
	private static final String[] PATH_DEVICE = {"HDM", DEVICES, null}; //$NON-NLS-1$	
	
	private HDMPropertyManager9 propertyManager;
	private ExternalizableDCOPool9 dcoPool;
	private ExternalizableDCOPropertyPool9 dcoPropertyPool;	
		
	/**
	 * propertyManager turns v9 property maps into HDMPropertyArray9 values. The two pools are
	 * handed to both device objects.
	 */
	public Convert9To10(HDMPropertyManager9 propertyManager, ExternalizableDCOPool9 dcoPool, ExternalizableDCOPropertyPool9 dcoPropertyPool) {
		this.propertyManager = propertyManager;
		this.dcoPool = dcoPool;
		this.dcoPropertyPool = dcoPropertyPool;	
	}
	
	@Override
	protected void convertDB(DB db) throws IOException {
		// Devices must be converted before the delete below, because the delete removes the v9
		// source records.
		boolean hasDevices = convertDevices(db);
		
		// convert
		db.delete(PATH_DEVICES);
		// With zero devices nothing was written under convertPath_4, so there is no converted node
		// to move.
		if (hasDevices) {
			convertPath_3[2] = DEVICES;
			db.move(convertPath_3, PATH_ROOT);
		}	
		
		// The version is stamped last, after the old data is removed and the new data is in place.
		setDBVersion(db, 10);
	}	
	
	/**
	 * Converts devices.
	 * 
	 * @param db database
	 * @return true if any device was converted
	 * @throws IOException
	 */
	private boolean convertDevices(DB db) throws IOException {
		// get all devices
		String [] uid = db.list(PATH_DEVICES, (byte) 2);
		int n = uid.length;

		// load device
		ExternalizableDevice9 extDevice9 = new ExternalizableDevice9(dcoPool, dcoPropertyPool);
		
		// convert device and save it
		ExternalizableDevice10 extDevice10 = new ExternalizableDevice10(propertyManager, dcoPool, dcoPropertyPool);
		
		// convert
		convertPath_4[2] = DEVICES;		
		
		for (int i = 0; i < n; i++) {
			// Reusing PATH_DEVICE means each read addresses HDM/Devices/<uid[i]>.
			PATH_DEVICE[2] = uid[i];
			// The same extDevice9 is filled for every UID. Its readObject assigns every field on
			// both of its paths, so no values carry over from the previous device.
			db.getValue(PATH_DEVICE, extDevice9);
		
			convert(extDevice9, extDevice10);		
			
			// Each converted device is stored under its own UID in the target path.
			convertPath_4[3] = uid[i];			
			db.setValue(convertPath_4, extDevice10, (byte) 20);
		}	
		
		// True when the listing returned at least one UID.
		return n > 0;
	}	
	
	
	/**
	 * Converts ExternalizableDevice9 object to ExternalizableDevice10 object.
	 * 
	 * @param extDevice9 source device object
	 * @param extDevice10 destination device object
	 */
	private void convert(ExternalizableDevice9 extDevice9, ExternalizableDevice10 extDevice10) {
		// The v9 added timestamp fills both timestamp arguments of the v10 record.
		long timestampAdded = extDevice9.getTimestampAdded();		
		// Only user and SPI property maps go through propertyManager. Adding properties are passed
		// on unchanged.
		HDMPropertyArray9 userProperties = propertyManager.getHDMPropertyArray(extDevice9.getUserProperties());
		HDMPropertyArray9 spiProperties = propertyManager.getHDMPropertyArray(extDevice9.getSpiProperties());

		extDevice10.set(extDevice9.getInitialUID(), extDevice9.getAdapterName(), extDevice9.isAddedByUser(), 
					 timestampAdded, timestampAdded, 
					 extDevice9.getUserName(), extDevice9.getSpiName(), extDevice9.getUserVendor(), 
					 extDevice9.getSpiVendor(), extDevice9.getUserVersion(), extDevice9.getSpiVersion(), 
					 extDevice9.getUserType(), extDevice9.getSpiType(), userProperties, spiProperties,
					 extDevice9.getAddingProperties(), extDevice9.getParentInitialUID(), 
					 extDevice9.getChildInitialUIDs(), extDevice9.getConfigurationGroup(), extDevice9.getDCO());
	}	
}
