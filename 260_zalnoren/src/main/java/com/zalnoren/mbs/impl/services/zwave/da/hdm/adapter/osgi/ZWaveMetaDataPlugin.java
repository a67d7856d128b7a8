/*
 * Registered by Activator as a MetaDataPlugin whose MetaData service property lists the single
 * Z-Wave configuration-properties type, and processed returns true for any type.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi;

import com.zalnoren.mbs.services.metatype.MetaDataPlugin;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Dictionary;
import java.util.Hashtable;

@LogSource
public class ZWaveMetaDataPlugin implements MetaDataPlugin {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveMetaDataPlugin.class);

	public static final String[] ZW_METADATA_TYPES = new String[] { "ZWaveDevice-ConfigProps-Metadata" };

	/**
	 * Passed as service properties at registration, and filled once by the static block.
	 */
	public static final Dictionary<String, Object> REGISTRATION_PROPERTIES = new Hashtable<String, Object>();

	static {
		REGISTRATION_PROPERTIES.put("MetaData",
				ZW_METADATA_TYPES);
	}

	@Override
	public boolean processed(String type) {
		return true;
	}
}
