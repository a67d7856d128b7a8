/*
 * Serves metatype definitions for one LogBundleInfo: the per-class PID yields a per-class
 * definition, the per-tag PID a per-tag one, and any other id yields null. A null from getLocales
 * means no localized variants are offered.
 */
package com.zalnoren.mbs.impl.services.zwave.util.loggerv2;

import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Meta type provider.
 */
class LoggerMetaTypePovider implements MetaTypeProvider{
	final private LogBundleInfo bid;

	LoggerMetaTypePovider(LogBundleInfo bid) {
		this.bid = bid;
	}

	public ObjectClassDefinition getObjectClassDefinition(String id, String locale) {
		if (bid.pidPerClass.equals(id)) {
			return new ObjectClassDef(bid, false);
		}
		else
			if(bid.pidPerTag.equals(id)) {
				return new ObjectClassDef(bid, true);
			}
		return null;
	}

	public String[] getLocales() {
		return null;
	}
}
