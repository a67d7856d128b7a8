/*
 * Keeps the text of a monitored terminal process's standard output as a key, logs each error line,
 * and only traces close events at debug level. The owner reads the key once the process has ended.
 */
package com.hg.osgi.fwk.cloud.rmauth;

import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthTerminalMonitoredProcessCallback implements TerminalMonitoredProcessCallback {
	
	Logger logger = LoggerFactory.getLogger(getClass());
	
	private String key = "";

	@Override
	public void onClose(MonitoredProcess process) {
		logger.debug("onClose called on AuthTerminalMonitoredProcessCallback."); 
	}

	@Override
	public void onCloseHang(MonitoredProcess process) {
		logger.debug("onCloseHang called on AuthTerminalMonitoredProcessCallback."); 
	}

	@Override
	public void onOutLine(String line, TerminalMonitoredProcess process) {
		// Each line overwrites the previous one, so only the last line printed is kept.
		key = line;
	}

	@Override
	public void onErrLine(String line, TerminalMonitoredProcess process) {
		logger.error("Error while trying to run terminal monitored process: " + line);
	}
	
	protected String getKey(){
		return key;
	}

}
