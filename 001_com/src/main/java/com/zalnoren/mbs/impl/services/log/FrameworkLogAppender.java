/*
 * Passes log entries to the logger obtained from the FrameworkAccess service, and lets
 * configuration admin turn this off and list levels to skip. The appender is registered as both
 * LogEntryAppender and ManagedService, with its class name as pid. It starts enabled and looks up
 * the logger in the constructor. updated drops or re-fetches the logger as enabled changes, and
 * append forwards each entry either to an attached extension appender or to LogStackConfig.log.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.impl.services.log.util.Util;
import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;
import com.zalnoren.util.log.FileLogger;
import com.zalnoren.util.log.Logger;
import com.zalnoren.util.log.buffer.BufferedLogger;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * A {@link LogEntryAppender} implementation for the
 *{@link com.zalnoren.mbs.framework.access.FrameworkAccess#getFrameworkLogger() framework logger}.
 */
public class FrameworkLogAppender implements LogEntryAppender, ManagedService
{

	/**
	 * Null when disabled, when no framework logger could be obtained, or when that logger is a
	 * BufferedLogger.
	 */
	public  Logger logger;
	
	private ServiceRegistration<?> reg;
	
	/**
	 * Serves as the initial state and as the value of enabled when the configuration is null or
	 * has no enabled property.
	 */
	protected boolean defaultEnabled = true;
	
	protected boolean enabled = true;
	
	public List<?> skipExceptions;
	
	protected BundleContext bc;
	
	private LogEntryAppender extAppender;
	
	public FrameworkLogAppender(BundleContext bc)
	{
		this.bc = bc;
			
		enabled = defaultEnabled;
		
		initLogger();
	}
	
	void register()
	{
		Hashtable<String, Object> properties = new Hashtable<String, Object>(2);
		properties.put(Constants.SERVICE_PID, this.getClass().getName());
		
		// One registration covers both interfaces, so a configuration whose pid is this class name
		// reaches updated.
		reg = bc.registerService(new String[]{LogEntryAppender.class.getName(), ManagedService.class.getName()}, this, properties);
	}
	
	void extAppenderAdded(LogEntryAppender extAppender)
	{
		this.extAppender = extAppender;
	}
	
	void extAppenderRemoved()
	{
		this.extAppender = null;
	}
	
	protected void close()
	{
		if (null != reg)
		{
			reg.unregister();
		}
		
		closeLogger();
	}
	
	public void append(Entry event, Object marker)
	{
		if (!event.isLevelEnabled())
		{
			return;
		}
		
		// No bundle filtering is done here: every entry at an enabled level is considered.
		if (logger != null && enabled)
		{
			LogEntryAppender ext = extAppender;
			if (ext != null)
			{
				ext.append(event, marker);
				return;
			}
			
			boolean skip = skipExceptions != null && skipExceptions.contains(new Integer(event.getLevel()));
			LogStackConfig.log(logger, event, !skip);
		}
	}
	
	/**
	 * The last dictionary passed to updated, kept as given; it may be null.
	 */
	public Dictionary<String, ?> properties;
	
	public void updated(Dictionary<String, ?> properties) throws ConfigurationException
	{
		this.properties = properties;
		
		boolean oldEnabled = this.enabled;
		// A re-enable re-fetches the framework logger, because disabling only dropped the
		// reference.
		enabled = Util.getBoolean("enabled", properties, defaultEnabled);
		
		// update skipExceptions
		Object skip = null == properties ? null : properties.get("skipExceptions");
		if (skip instanceof List)
		{
			skipExceptions = (List<?>) skip;
		}
		else
		{
			skipExceptions = null;
		}
		
		if (!enabled)
		{
			closeLogger();
		}
		else if (!oldEnabled)
		{
			initLogger();
		}
	}
	
	public File[] getLogFiles()
	{
		// Only a FileLogger has files; any other logger, or none, gives null. The field is copied
		// first, so a concurrent closeLogger cannot null it between the check and the use.
		Logger log = this.logger;
		if (log instanceof FileLogger)
		{
			final FileLogger fLog = (FileLogger) log;
			
			if (null == System.getSecurityManager())
			{
				fLog.flush();
				return fLog.getFiles();
			}
			else
			{
				return AccessController.doPrivileged(new PrivilegedAction<File[]>()
				{
					public File[] run()
					{
						fLog.flush();
						return fLog.getFiles();
					}
				});
			}
		}
		else
		{
			return null;
		}
	}
	
	protected void initLogger()
	{
		// The service is released in finally right after getFrameworkLogger, and a failure in that
		// call leaves ret null.
		ServiceReference<FrameworkAccess> ref = bc.getServiceReference(FrameworkAccess.class);
		FrameworkAccess acc = null == ref ? null : bc.getService(ref);
		
		Logger ret = null;
		try
		{
			ret = acc == null ? null : acc.getFrameworkLogger();
		}
		catch (Throwable t)
		{
			// no framework logger available; leave it unset
		}
		finally
		{
			if (ref != null)
			{
				bc.ungetService(ref);
			}
		}
		
		// A buffered framework logger hands its entries to the log service (302_redirect): appending
		// to it would loop.
		logger = ret instanceof BufferedLogger ? null : ret;
	}
	
	/**
	 * Only forgets the reference; unlike the file logger in FileLogAppender, nothing is closed
	 * here.
	 */
	protected void closeLogger()
	{
		logger = null;
	}
	
}
