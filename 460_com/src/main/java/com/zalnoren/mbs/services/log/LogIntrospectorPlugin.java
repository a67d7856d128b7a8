package com.zalnoren.mbs.services.log;

import java.util.List;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Provides API to skip log messages from specific bundle.
 * 
 * 
 */
@ConsumerType
public interface LogIntrospectorPlugin {

	/**
	 * Returns list of bundle symbolic names to be skipped. Bundle derived from
	 * {@link LogEntry} method LogEntry.getBundle().getSymbolicName() . Logs
	 * coming from those bundles will be ignored.
	 * 
	 * 
	 * @return list of bundle symbolic names to be skipped. Bundle derived from
	 *         {@link LogEntry} method LogEntry.getBundle().getSymbolicName()
	 */
	List<String> getSkippedBundleSymbolicNames();

}
