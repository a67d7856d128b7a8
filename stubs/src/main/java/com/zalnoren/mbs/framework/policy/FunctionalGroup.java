/*
 * Stand-in for the framework's extension API (the host framework is Apache Felix; this stand-in works on the
 * standard OSGi API).
 */
package com.zalnoren.mbs.framework.policy;

import org.osgi.framework.Bundle;
import org.osgi.service.condpermadmin.ConditionInfo;
import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * A named group of permissions, created through
 * {@link com.zalnoren.mbs.framework.access.FrameworkAccess#createFunctionalGroup}.
 */
public class FunctionalGroup {

	private final String name;
	private final String description;
	private final Bundle owner;
	private final ConditionInfo[] conditions;
	private final PermissionInfo[] permissions;
	private final boolean allow;

	/**
	 * @param name the name of the group
	 * @param description a description, may be null
	 * @param owner the bundle that created the group
	 * @param conditions the conditions of the group, may be null
	 * @param permissions the permissions of the group
	 * @param allow true if the permissions are granted, false if they are denied
	 */
	public FunctionalGroup(String name, String description, Bundle owner, ConditionInfo[] conditions,
			PermissionInfo[] permissions, boolean allow) {
		this.name = name;
		this.description = description;
		this.owner = owner;
		this.conditions = conditions;
		this.permissions = permissions;
		this.allow = allow;
	}
}
