package com.zalnoren.mbs.impl.services.da.internal.db.convert_8_to_9;

import com.zalnoren.mbs.impl.services.da.internal.db.ConvertDB;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * ConverterDB from version 8 to version 9.	
 */
public class Convert8To9 extends ConvertDB
{
	private static final String DEVICES = "Devices";
	private static final String ZONES = "Zones";	
	private static final String[] PATH_ROOT = new String[]{"HDM"};
	private static final String[] PATH_DEVICES = new String[]{"HDM", "Devices" };
	private static final String[] PATH_DEVICE = new String[]{ "HDM", "Devices", null };
	private static final String[] PATH_ZONES = new String[]{"HDM", "Zones"};
	private static final String[] PATH_ZONE = new String[]{"HDM", "Zones", null };
	
	/**
	 * @see ConvertDB#convertDB(DB)
	 */	
	protected void convertDB(DB db) throws IOException
	{			
		// Devices are converted first because zone conversion needs the set of kept device UIDs.
		HashSet deviceUIDs = convertDevices(db);		
		boolean hasZones = convertZones(db, deviceUIDs);
		
		// Delete the old data
		db.delete(PATH_DEVICES);		
		
		// If no device was kept, nothing was written under the new path, so there is nothing to
		// move. The old devices have already been deleted.
		if(deviceUIDs.size() > 0)
		{
			// Move new devices to HDM root
			convertPath_3[2] = DEVICES;
			db.move(convertPath_3, PATH_ROOT);			
		}
		if(hasZones)
		{
			// Delete the old zones and move the new ones to HDM root
			db.delete(PATH_ZONES);					
			convertPath_3[2] = ZONES;
			db.move(convertPath_3, PATH_ROOT);
		}
		// The version is set last, so an interrupted run stays at version 8.
		setDBVersion(db, 9);
	}
	
	/**
	 * Retrieves all devices which belongs to the Adapter and are ZigBee/HomeMatic/ZWave/Branemex devices;
	 * converts them to version 9 and add them to the storage;
	 * 
	 * @param db the db
	 * @return the device UIDs of the ZigBee/HomeMatic/ZWave/Branemex devices
	 * @throws IOException if IO problems occurred
	 */
	private static HashSet convertDevices(DB db) throws IOException
	{				
		// Get the device UIDs
		String[] uids = db.list(PATH_DEVICES, (byte) 2); 
		int n = uids.length;
		// The capacity is at least 1 so the set is never created with a zero capacity.
		HashSet deviceUIDs = new HashSet(n == 0 ? 1 : n);
		ExternalizableDevice8 extDevice8 = new ExternalizableDevice8();
		ExternalizableDevice9 extDevice9 = new ExternalizableDevice9();
		// Both shared paths point at the new Devices subtree for this pass; convertZones retargets
		// them afterwards.
		convertPath_3[2] = DEVICES;
		convertPath_4[2] = DEVICES;
		
		// Get the device data, convert it to the new format and add it to new storage
		for (int i = 0; i < n; i++)
		{
			PATH_DEVICE[2] = uids[i];
			db.getValue(PATH_DEVICE, extDevice8);
			String adapterName = extDevice8.getAdapterName();
			// Only devices of these four adapters are carried over; all others are dropped when
			// the old Devices node is deleted.
			if( "ZigBee".equals(adapterName) || 
				"HomeMatic".equals(adapterName) || 
				"ZWave".equals(adapterName) || 
				"Branemex".equals(adapterName) )
			{
				// Version 8 values become the user variants. SPI strings are "" so their mask bits
				// stay clear, and the device is marked as not added by the user.
				extDevice9.setDevice(extDevice8.getInitialUID(), 
									 extDevice8.getAdapterName(), 
						             false,
						             extDevice8.getTimestampAdded(),
						             extDevice8.getName(),
						             "", //$NON-NLS-1$
						             extDevice8.getVendor(),
						             "", //$NON-NLS-1$
						             extDevice8.getVersion(),
						             "", //$NON-NLS-1$
						             extDevice8.getType(),
						             "", //$NON-NLS-1$
						             extDevice8.getProperties(), // user properties
						             null, // SPI properties
						             null, // adding properties						        
						             extDevice8.getParentInitialUID(),
						             extDevice8.getChildInitialUIDs(),
						             extDevice8.getConfigurationGroup());
				
				convertPath_4[3] = uids[i]; 
				db.setValue(convertPath_4, extDevice9, (byte) 20);				
				deviceUIDs.add(uids[i]);
			}			
		}		
		return deviceUIDs;
	}
	
	/**
	 * Retrieves all zones and converts them to version 9;
	 * 
	 * @param db the db
	 * @return true - the zones are set for convertion, false - zones for convertion do not exist
	 * @throws IOException if IO problems occurred
	 */
	private static boolean convertZones(DB db, HashSet deviceUIDs) throws IOException
	{	
		// Get the zone names
		String[] names = db.list(PATH_ZONES, (byte) 1); 
		int n = names.length;
		if( n == 0 )
		{
			return false;
		}
		ExternalizableHomeZone8 extZone8 = new ExternalizableHomeZone8();
		ExternalizableHomeZone9 extZone9 = new ExternalizableHomeZone9();		
		convertPath_3[2] = ZONES;
		convertPath_4[2] = ZONES;
		
		// Set all data
		HashMap zones = new HashMap(n, 1);
		for (int i = 0; i < n; i++)
		{
			PATH_ZONE[2] = names[i];
			db.getValue(PATH_ZONE, extZone8);
			// Every zone is loaded first, because convert links zones by name and needs the
			// complete map.
			HomeZone_8_to_9 zone = new HomeZone_8_to_9(names[i]);
			zone.setData(extZone8, deviceUIDs);
			zones.put(names[i], zone);
		}				
		
		// Connect the zones relationships
		for (Iterator it = zones.values().iterator(); it.hasNext();)
		{
			HomeZone_8_to_9 zone = (HomeZone_8_to_9)it.next();
			zone.convert(zones, null);
		}		
		
		// Convert the zones to the new format and add them to the storage
		for (int i = 0; i < n; i++)
		{						
			convertPath_4[3] = names[i]; 
			HomeZone_8_to_9 zone = (HomeZone_8_to_9)zones.get(names[i]);			
			zone.getData(extZone9);			
			db.setValue(convertPath_4, extZone9, (byte) 20);			
		}
		return true;
	}   
}
