/*
 * Holds one queued configuration change for delivery: the configuration, the properties to pass,
 * an UPDATED or DELETED code, and the reference of the ManagedService or factory to call.
 */
package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.util.io.ExternalizableDictionary;

import org.osgi.framework.ServiceReference;

/**
 * <code>CMEvent</code> is used as a parameter for <code>CMEventPool</code> implementation.
 *
 */
public final class CMEvent
{

	static final byte UPDATED = 0;
	static final byte DELETED = 1;

	ConfigurationImpl config;

	ExternalizableDictionary props;

	byte event;

	ServiceReference<?> sRef;

	CMEvent( ConfigurationImpl config, ExternalizableDictionary props, byte event,ServiceReference<?> sRef )
	{
		this.config = config;
		this.props = props;
		this.event = event;
		this.sRef = sRef;
	}

}
