/*
 * Declares only string key constants for zone attributes and has no methods.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.zones;

public interface HomeZone7 
{
	public static final String
		TYPE = "type",  
		NAME = "name",
		UID = "uid",
		INTERNAL = "internal",
		PARENTS = "parents",
		DEVICES = "devices";
}
