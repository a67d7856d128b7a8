package com.zalnoren.mbs.impl.services.da.internal.db.convert_8_to_9;

import com.zalnoren.util.io.ExternalizableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Manages home zone conversion process.
 *
 */
public class HomeZone_8_to_9 {

	private String uid;
	private boolean isInternal;
	private String name;
	private String [] type;
	private ExternalizableMap properties;
	private ArrayList devices;
	private ArrayList waitedDevices;
	private ArrayList children;
	private ArrayList parents;

	/**
	 * Constructs home zone with the given UID.
	 *
	 * @param uid home zone UID
	 */
	public HomeZone_8_to_9(String uid) {
		this.uid = uid;
		this.parents = null;
	}

	/**
	 * Sets home zone node data.
	 * 
	 * @param extNHZ8 home zone form v8
	 * @param uidsSP set with existing device uids
	 */
	public void setData(ExternalizableHomeZone8 extNHZ8, HashSet uidsSP) {
		this.isInternal = extNHZ8.isInternal;
		this.name = extNHZ8.name;
		this.type = extNHZ8.type;
		this.properties = extNHZ8.properties == null ? null : new ExternalizableMap(extNHZ8.properties);
		this.children = extNHZ8.children == null ? null : new ArrayList(extNHZ8.children);
		if(extNHZ8.devices == null) {
			this.devices = null;
		} else {
			final int size = extNHZ8.devices.size();
			// The capacity is at least 1, because an empty source still gives a non-null list.
			// convert() later turns an empty list into null.
			devices = new ArrayList(size == 0 ? 1 : size);
			String deviceUID;
			for(int i = 0; i < size; ++i) {
				deviceUID = (String) extNHZ8.devices.get(i);
				if(uidsSP.contains(deviceUID)) {
					devices.add(deviceUID);
				}
			}
		}
	}

	/**
	 * Every zone's setData must run before any zone's convert. This method adds this zone's UID as
	 * a parent to each child found in nhzs, so a child's parents are complete only after convert
	 * has run on all zones. Children missing from nhzs are skipped.
	 */
	public void convert(HashMap nhzs, ArrayList waitedDevices) {	
		// remove empty devices (with zero length)
		devices = devices != null && devices.isEmpty() ? null : devices;
		
		// set waited devices
		this.waitedDevices = waitedDevices;
		
		// remove empty properties
		properties = properties != null && properties.isEmpty() ? null : properties;

		// proccess all node children
		if(children == null) {
			return;
		}

		HomeZone_8_to_9 nhzChildren;
		final int size = children.size();

		//set parents 
		for(int i = 0; i < size; ++i) {
			nhzChildren = (HomeZone_8_to_9)nhzs.get((String) children.get(i));

			if(nhzChildren != null) {
				nhzChildren.addParent(this.uid);
			}
		}		
	}

	private void addParent(String parent) {
		// Parents stays null until a first parent is added, so a zone with no parents writes no
		// parent field.
		parents = parents == null ? new ArrayList(3) : parents;
		parents.add(parent);
	}

	/**
	 * Hands over references, not copies. The version 9 object shares these lists and this map with
	 * this converter.
	 */
	public void getData(ExternalizableHomeZone9 extNHZ9) {
		extNHZ9.isInternal = this.isInternal;
		extNHZ9.name = this.name;
		extNHZ9.type = this.type;
		extNHZ9.properties = this.properties;
		extNHZ9.devices = this.devices;
		extNHZ9.waitedDevices = this.waitedDevices;
		extNHZ9.parents = this.parents;
	}
}
