package com.zalnoren.mbs.impl.services.da.internal.db.convert_7_to_8;

import com.zalnoren.mbs.impl.services.da.internal.db.ConvertDB;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;

/**
 * ConverterDB from version 7 to version 8.
 */
public class Convert7To8 extends ConvertDB
{
	private static final String DB_PATH_ZONES_7 = "zones";
	private static final String DB_PATH_ZONES_8 = "Zones";	
	
	/**
	 * @see ConvertDB#convertDB(DB)
	 */
	protected void convertDB(DB db) throws IOException
	{
		// The old zones are deleted only after all converted zones have been written and the
		// version set to 8, so a failure during conversion leaves the version 7 data in place.
		String[] zonesPath7 = new String[]{DB_PATH_ZONES_7};
		convertZones(zonesPath7, db);					
		setDBVersion(db, 8);
		db.delete(zonesPath7);		
	}	
	
	/**
	 * Converts the home zones from version 7 to version 8.
	 * 
	 * First we get all zone paths. Then iterate on each of zone path. For each iterated zone path
	 * we get the associated zone object, converts it to version 8 and insert it to storage under the new
	 * zones subpath.
	 * 
	 * @param root the root path for zones
	 * @param db the db
	 * @throws IOException if IO problems occurred
	 */
	private static void convertZones(String[] root, DB db) throws IOException
	{		
		// Lists the zone names one level below "zones"; when there are none, nothing is written
		// and nothing is moved.
		String[] names = db.list(root, (byte) 1);
		int n = names.length;
		if( n == 0 )
		{
			return;
		}
		String[] path = new String[]
		{
			DB_PATH_ZONES_7, null
		};
		// convertPath_4 and convertPath_3 are shared paths from ConvertDB; each slot is set right
		// before use because other converters reuse the same arrays.
		convertPath_4[2] = DB_PATH_ZONES_8;
		ExternalizableHomeZone7 extZone7 = new ExternalizableHomeZone7();
		ExternalizableHomeZone8 extZone8 = new ExternalizableHomeZone8();
		for( int i = 0; i < n; i++ )
		{					
			// One path array and one pair of containers are reused for every zone, so each read
			// fully overwrites the previous zone's state.
			path[1] = names[i];
			db.getValue(path, extZone7);
			convertZone7To8(extZone7, extZone8);
			convertPath_4[3] = names[i];
			db.setValue(convertPath_4, extZone8, (byte) 20);			
		}		
		// All converted zones are moved under hdmPath in one step, after the loop has written
		// every one of them.
		convertPath_3[2] = DB_PATH_ZONES_8;
		db.move(convertPath_3, hdmPath);		
	}
	
	/**
	 * Convert zone data from 7 version to version 8.
	 * 
	 * @param extZone7 the zone to convert
	 * @param extZone8 the container for conversion
	 */
	private static void convertZone7To8(ExternalizableHomeZone7 extZone7, ExternalizableHomeZone8 extZone8)
	{
		// A zone with no properties becomes an empty version 8 zone, and its devices and children
		// are dropped with it.
		if( extZone7.properties == null || extZone7.properties.isEmpty() )
		{
			extZone8.name = null;
			extZone8.type = null;
			extZone8.isInternal = false;
			extZone8.properties = null;
			extZone8.devices = null;
			extZone8.children = null;			
			return;
		}
		// uid, name, type and internal become dedicated fields, so they are removed from the map.
		// Whatever remains stays as additional properties.
		extZone7.properties.remove("uid");
		extZone8.name = (String)extZone7.properties.remove("name");
		// An empty name is stored as null, so version 8 never holds "".
		extZone8.name = (extZone8.name == null || extZone8.name.length() == 0) ? null : extZone8.name;		
		extZone8.type = (String[])extZone7.properties.remove("type");
		Object value = extZone7.properties.remove("internal");
		extZone8.isInternal = (value == null) ? false : ((Boolean)value).booleanValue();
		// Empty collections become null so the writer emits the "absent" form, for example a 0
		// count for lists.
		extZone8.properties = extZone7.properties.isEmpty() ? null : extZone7.properties;
		extZone8.devices = (extZone7.devices == null || extZone7.devices.isEmpty()) ? 
		    null : extZone7.devices;
		extZone8.children = (extZone7.children == null || extZone7.children.isEmpty()) ? 
		    null : extZone7.children;
	}
}
