package com.zalnoren.mprm.gateway.impl.fim.cu.agent.config;

import java.util.Dictionary;

/**
 * One grouping configuration of the factory PID mprm.osgi.fi.fpid: the functional items of the
 * object class <code>objectClass</code> are shown under a grouping control unit named
 * <code>groupName</code>; items naming their parent in the attribute <code>parentUID</code> are
 * shown under that parent item instead.
 */
public class FIGroupingConfig {

	public final String groupName;

	public final String objectClass;

	public final String parentUID;

	public FIGroupingConfig(Dictionary properties) {
		// Each value is cast to String: a missing key gives null, and a value of another type
		// throws ClassCastException.
		groupName = (String) properties.get("groupName");
		objectClass = (String) properties.get("objectClass");
		parentUID = (String) properties.get("parentUID");
	}
}
