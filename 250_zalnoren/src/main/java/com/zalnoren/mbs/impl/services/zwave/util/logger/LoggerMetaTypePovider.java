/*
 * Answers OSGi metatype queries for a single ManagedLogger by building a new ObjectClassDef for
 * each matching request. Locales are not offered, because getLocales returns null.
 */
package com.zalnoren.mbs.impl.services.zwave.util.logger;

import com.zalnoren.mbs.services.zwave.util.logger.ManagedLogger;

import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

public class LoggerMetaTypePovider implements MetaTypeProvider {

	private final ManagedLogger managedLogger;

	public LoggerMetaTypePovider(ManagedLogger managedLogger) {
		this.managedLogger = managedLogger;
	}

	public ObjectClassDefinition getObjectClassDefinition(String id, String locale) {
		// Any id other than the logger's PID yields null.
		if (managedLogger.getPID().equals(id))
			return new ObjectClassDef(managedLogger);
		return null;
	}

	public String[] getLocales() {
		return null;
	}
}
