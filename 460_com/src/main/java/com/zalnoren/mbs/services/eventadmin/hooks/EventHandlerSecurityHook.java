/*
 * Consumer-implemented lookup that returns the EventHandlerSecurity for a given security ID.
 */
package com.zalnoren.mbs.services.eventadmin.hooks;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface EventHandlerSecurityHook {
	EventHandlerSecurity getEventHandlerSecurity(String securityID);
}
