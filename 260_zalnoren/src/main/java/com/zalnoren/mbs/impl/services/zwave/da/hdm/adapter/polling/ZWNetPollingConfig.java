/*
 * Receives OSGi Configuration Admin updates through ManagedService.updated and keeps one flag,
 * pollFlirs, taken from the "poll.flirs" property; the flag starts true.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

@LogSource
class ZWNetPollingConfig implements ManagedService {
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWNetPollingConfig.class);
	
	private static final Object POLL_FLIRS_PROP_ID = "poll.flirs";


	boolean pollFlirs = true;

	public void updated(Dictionary props) throws ConfigurationException {
		// props is null when no configuration exists
		Boolean pf = props != null ? (Boolean) props.get(POLL_FLIRS_PROP_ID) : null;
		
		if (logger.enabled) { logger.trace_debug_new("ZWNetPollingConfig.java",34,1,"polling flirs: %b",    pf); }
		
		
		// An absent value or a null props leaves the previous setting, so deleting the
		// configuration does not restore true.
		if (pf != null) {
			pollFlirs = pf.booleanValue();
		}
		
	}
}
