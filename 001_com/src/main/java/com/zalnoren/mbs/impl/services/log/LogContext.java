/*
 * Holds one log level, read from the level property of its configuration, and returns it for every
 * logger name; LogContextBundle adds per-logger levels on top of it.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.impl.services.log.util.Util;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class LogContext implements ManagedService
{
	
	private Number level;
	
	public Number getLevel(String name)
	{
		return level;
	}
	
	public void updated(Dictionary<String, ?> properties) throws ConfigurationException
	{
		level = Util.getNumber("level", properties);
	}
	
	public String toString()
	{
		return "LogContext [level=" + level + "]";
	}
	
}
