/*
 * Plain holder with public mutable fields; each of the five KEY constants names one field, but the
 * class itself never reads them.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

/**
 * Holds the Z-Wave Plus version, role type, node type and icons.
 */
@LogSource
public class ZWaveCtrlPlusInfo {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveCtrlPlusInfo.class);

	public static final String VERSION_KEY = "zwave_plus_version";
	public static final String ROLE_TYPE_KEY = "zwave_plus_role_type";
	public static final String NODE_TYPE_KEY = "zwave_plus_node_type";
	public static final String INSTALLER_ICON_TYPE_KEY = "zwave_plus_installer_icon_type";
	public static final String USER_ICON_TYPE_KEY = "zwave_plus_user_icon_type";

	/**
	 * Defaults are version 1 and roleType and nodeType 0; the two icon fields start at 0, the Java
	 * int default.
	 */
	public int version = 1;
	public int roleType = 0;
	public int nodeType = 0;
	public int installerIconType;
	public int userIconType;

	@Override
	public String toString() {
		// Prints all five fields in declaration order, with no key constants.
		return "ZWaveCtrlPlusInfo [version=" + version + ", roleType=" + roleType
				+ ", nodeType=" + nodeType + ", installerIconType="
				+ installerIconType + ", userIconType=" + userIconType + "]";
	}

}
