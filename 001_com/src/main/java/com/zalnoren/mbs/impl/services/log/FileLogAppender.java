/*
 * Writes log entries to a rotating set of files through a FileLogger, either for every bundle or
 * only for bundles whose symbolic names match a comma-separated pattern list. The factory passes
 * configuration dictionaries to updated. updated turns the file logger on or off and pushes sizes,
 * thresholds and an optional formatter class into it. append then filters each entry by level,
 * enabled state and bundle, and either writes it or hands it to an attached extension appender.
 * updated opens, replaces and nulls the logger field while append and getLogFiles read it, so both
 * handle a null logger.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.impl.services.log.util.Util;
import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;
import com.zalnoren.util.log.FileLogger;
import com.zalnoren.util.log.Formatter;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FileLogAppender implements LogEntryAppender
{
	/**
	 * Null whenever the appender is disabled or the FileLogger could not be created; append drops
	 * entries while it is null.
	 */
	public FileLogger logger;
	
	/**
	 * Levels read from the skipExceptions property; append compares them with boxed Integer level
	 * values, so elements of another numeric type never match.
	 */
	public List<?> skipExceptions;
	
	/**
	 * Read from the mdcEnabled property on each update, false when absent.
	 */
	public boolean mdcEnabled;
	
	/**
	 * Directory for the log files; null or empty means the subfolder logs of the bundle's data
	 * area. Only the default appender replaces it from configuration.
	 */
	private String logsDir;
	
	private String customFormatter;
	
	private static final String DEFAULT_LOG_FILE_NAME = "logs.txt";
	private static final int DEFAULT_BACKUP_COUNT = 4;
	private static final int DEFAULT_FILE_SIZE = 32 * 1024;
	private static final int DEFAULT_ENTRIES_THRESHOLD = 100;
	private static final int DEFAULT_TIME_THRESHOLD = 10000;
	
	private static final String PID_PREF = "mbs.log.FileLogAppender.";
	
	private int maxBackupCount = DEFAULT_BACKUP_COUNT;
	
	private int maxFileSize = DEFAULT_FILE_SIZE;
	
	private int entriesThreshold = DEFAULT_ENTRIES_THRESHOLD;
	
	private int timeThreshold = DEFAULT_TIME_THRESHOLD;
	
	private String logFileName;
	
	/**
	 * Patterns split from the bundles argument on commas without trimming, so a space after a
	 * comma becomes part of the next pattern; null means every bundle matches.
	 */
	private List<String> bundleNames;
	
	private BundleContext context;
	
	private ServiceRegistration<LogEntryAppender> reg;
	
	private boolean enabled = false;
	
	private boolean logAppenderStrict;
	
	private String pid;
	
	/**
	 * Compared by identity in matchesBundle and updated: the default appender ignores the bundle
	 * patterns, and it is the only appender whose logsDir follows configuration.
	 */
	static FileLogAppender defaultAppender;
	
	/**
	 * When set, entries that pass filtering go to this appender instead of the file logger.
	 */
	private LogEntryAppender extAppender;
	
	FileLogAppender(BundleContext context, String groupName, String logsDir, String logFileName, String bundles, boolean logAppenderStrict)
	{
		this.context = context;
		this.logsDir = logsDir;
		this.logFileName = logFileName;
		this.logAppenderStrict = logAppenderStrict;
		// The pid is the key under which the factory stores this appender and routes its
		// configuration to it.
		this.pid = PID_PREF.concat(groupName);
		
		if (bundles != null)
		{
			StringTokenizer st = new StringTokenizer(bundles, ",", false);
			bundleNames = new ArrayList<String>(st.countTokens());
			while (st.hasMoreTokens())
			{
				bundleNames.add(st.nextToken());
			}
		}
	}
	
	void register()
	{
		reg = context.registerService(LogEntryAppender.class, this, null);
	}
	
	void extAppenderAdded(LogEntryAppender extAppender)
	{
		this.extAppender = extAppender;
	}
	
	void extAppenderRemoved()
	{
		this.extAppender = null;
	}
	
	/**
	 * Closes and forgets the file logger; a second call does nothing because the field has been
	 * nulled.
	 */
	void closeLogger()
	{
		if (logger != null)
		{
			logger.close();
			logger = null;
		}
	}
	
	/**
	 * Unregisters the LogEntryAppender service, then closes the logger; calling it again does
	 * nothing.
	 */
	void close()
	{
		if (reg != null)
		{
			reg.unregister();
			reg = null;
		}
		
		closeLogger();
	}
	
	String getPid()
	{
		return pid;
	}
	
	/**
	 * Creates the directory first, then opens the FileLogger there. A failure is printed and
	 * leaves logger null, and setupLogger then returns at once.
	 */
	private void initLogger()
	{
		File baseDir = (null == logsDir || logsDir.length() == 0) ? context.getDataFile("logs") : new File(logsDir);
		baseDir.mkdirs();
		
		try
		{
			logger = new FileLogger(baseDir, logFileName != null ? logFileName : DEFAULT_LOG_FILE_NAME);
			logger.setDebugOn(true);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			logger = null;
		}
		
		setupLogger();
	}
	
	/**
	 * Copies the current limits into the logger. updated calls it again at the end, so values read
	 * after initLogger take effect. A custom formatter is loaded by class name with its
	 * no-argument constructor; a failure is only logged as a warning and keeps the previous
	 * formatter.
	 */
	private void setupLogger()
	{
		if (null == logger)
		{
			return;
		}
		
		logger.setMaxBackups(maxBackupCount);
		logger.setMaxFileSize(maxFileSize);
		logger.setEntriesThreshold(entriesThreshold);
		logger.setTimeThreshold(this.timeThreshold);
		
		if (null != customFormatter && customFormatter.length() > 0)
		{
			try
			{
				logger.setFormatter((Formatter) Class.forName(customFormatter).newInstance());
			}
			catch (Throwable t)
			{
				logger.warning(context.getBundle().getBundleId(), "Error setting custom formatter", t);
			}
		}
	}
	
	/**
	 * The default appender takes every bundle unless strict mode is on. Otherwise each pattern is
	 * tried in order: empty ones are skipped, one starting with * matches anything, one ending
	 * with * matches by prefix, and any other must equal the symbolic name. For example a.b*
	 * matches a.bc, because regionMatches compares the first three characters. An entry without a
	 * bundle or symbolic name never matches a non-null list.
	 */
	private boolean matchesBundle(Bundle bundle)
	{
		if (this == defaultAppender)
		{
			return !logAppenderStrict;
		}
		
		if (bundleNames == null)
		{
			return true;
		}
		
		String bsn = bundle != null ? bundle.getSymbolicName() : null;
		if (bsn == null)
		{
			return false;
		}
		
		for (String name : bundleNames)
		{
			if (name.length() == 0)
			{
				continue;
			}
			if (name.charAt(0) == '*')
			{
				return true;
			}
			if (name.charAt(name.length() - 1) == '*' && name.regionMatches(0, bsn, 0, name.length() - 1))
			{
				return true;
			}
			if (name.equals(bsn))
			{
				return true;
			}
		}
		
		return false;
	}
	
	void updated(Dictionary<String, ?> properties)
	{
		// The previous state decides whether the logger must be opened: it is created only on a
		// change from false to true, and closed whenever enabled is false.
		boolean oldEnabled = this.enabled;
		enabled = Util.getBoolean("enabled", properties, false);
		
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
		
		// These values are read after initLogger has already run with the old ones; the
		// setupLogger call at the end applies them.
		maxFileSize = Util.getInteger("maxFileSize", properties, DEFAULT_FILE_SIZE);
		maxBackupCount = Util.getInteger("maxBackupCount", properties, DEFAULT_BACKUP_COUNT);
		entriesThreshold = Util.getInteger("entriesThreshold", properties, DEFAULT_ENTRIES_THRESHOLD);
		timeThreshold = Util.getInteger("timeThreshold", properties, DEFAULT_TIME_THRESHOLD);
		mdcEnabled = Util.getBoolean("mdcEnabled", properties, false);
		
		customFormatter = null == properties ? null : (String) properties.get("customFormatter");

		if (!this.enabled)
		{
			return;
		}

		// For the default appender, a logsDir property that differs from the current directory
		// reopens the logger in the new place, and so does a property that was added or removed.
		// For example, a current null and a property /var/log/x close the data-area logger and
		// open one in /var/log/x. initLogger already applies the new limits, hence the early
		// return.
		if (this == defaultAppender)
		{
			String _logsDir;
			if (!((_logsDir = (String) (null == properties ? null : properties.get("logsDir"))) == null ? logsDir == null
							: _logsDir.equals(logsDir)))
			{
				logsDir = _logsDir;
				closeLogger();
				initLogger();
				return;
			}
		}

		setupLogger();
	}
	
	public void append(Entry event, Object marker)
    {
		if (!event.isLevelEnabled())
        {
			return;
		}
		// Entries are dropped while disabled, while no file logger exists, or when the bundle does
		// not match; the extension appender is reached only after these checks.
		if (logger == null || !enabled || !matchesBundle(event.getBundle()))
		{
			return;
		}
		
		LogEntryAppender ext = extAppender;
		if (ext != null)
		{
			ext.append(event, marker);
			return;
		}
		
		// The level is boxed so that List.contains can match Integer elements; the last argument
		// to LogStackConfig.log is false for listed levels.
		boolean skip = skipExceptions != null && skipExceptions.contains(new Integer(event.getLevel()));
		LogStackConfig.log(logger, event, !skip);
	}
	
	public File[] getLogFiles()
	{
		// The local copy keeps the check and the use on the same object even if updated nulls the
		// field meanwhile. The result is null when no file logger is open, and buffered entries
		// are flushed before the files are listed.
		final FileLogger _logger = logger;
		if (_logger == null)
		{
			return null;
		}
		_logger.flush();
		
		// With a security manager installed, the file listing runs in a privileged block, so the
		// caller's permissions are not checked for it.
		if (null == System.getSecurityManager())
		{
			return _logger.getFiles();
		}
		else
		{
			return AccessController.doPrivileged(new PrivilegedAction<File[]>()
			{
				public File[] run()
				{
					return _logger.getFiles();
				}
			});
		}
	}
	
}
