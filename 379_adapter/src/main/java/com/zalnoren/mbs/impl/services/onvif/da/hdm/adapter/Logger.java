/*
 * Static logging facade: constructing one Logger stores a shared Log that every static method
 * writes through; before that, or after close(), each call does nothing and isDebugOn returns
 * false.
 */
package com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter;

import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleContext;

public class Logger
{
	private static Log		log = null;

	/**
	 * Each construction replaces the shared static Log for all callers.
	 */
	public Logger(BundleContext bc)
	{
		log = new Log(bc);
	}
	
	public static void close()
	{
		if (log != null)
		{
			log.close();
			log = null;
		}
	}
	
	public static boolean isDebugOn()
	{
		if (log!=null)
		{
			// 4: debug log level
			return (log.getLogLevel()>=4);
		}
		else
		{
			return false;
		}
	}
	
	public static void debug(String msg, Throwable t)
	{
		if (log!=null)
			log.debug(msg,t);
	}

	public static void info(String msg)
	{
		if (log!=null)
			log.info(msg);
	}

	public static void warning(String msg, Throwable t)
	{
		if (log!=null)
			log.warning(msg,null);
	}

	public static void error(String msg, Throwable t)
	{
		if (log!=null)
			log.error(msg,t);
	}
}
