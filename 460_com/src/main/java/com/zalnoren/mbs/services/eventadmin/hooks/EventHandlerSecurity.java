/*
 * Consumer-implemented check that answers, as a boolean, whether a Permission holds.
 */
package com.zalnoren.mbs.services.eventadmin.hooks;

import java.security.Permission;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface EventHandlerSecurity {	
	boolean checkPermission(Permission permission);
}
