/*
 * Defines the per-platform lookup of file locations, executable names, shell invocation and daemon
 * details that platform services read. A subclass supplies every value and fills mapProcess with
 * the daemons it can control, which getProcessInfo then serves.
 */
package com.hg.osgi.fwk.services.platform.impl.util;

import com.hg.osgi.fwk.services.platform.ProcessInfo;
import com.hg.osgi.fwk.services.platform.ProcessName;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractPlatformPath {

	/**
	 * Filled by subclass constructors; a key that is absent makes getProcessInfo return null.
	 */
	protected Map<ProcessName, ProcessInfo> mapProcess = new HashMap<ProcessName, ProcessInfo>();

	public abstract String getHostnamePath();
	public abstract String getHostnameFile();
	public abstract String getHostsFile();
	public abstract String getHostnameExecPath();
	public abstract String getHostnameExecFile();	
	public abstract String getShellCommand();
	public abstract String getShellOption();

	/**
	 * get ProcessInfo from processName
	 * @param processName processname
	 * @return ProcessInfo
	 */
	public ProcessInfo getProcessInfo(ProcessName processName) {
		return mapProcess.get(processName);
	}
	
	public abstract String getSyncPath();
	public abstract String getSyncExec();
	
	public abstract ProcessInfo getWatchDogInfos();
	
	/**
	 * Takes a process name and returns the full command text that checks whether it runs.
	 */
	public abstract String existProcessExec(String processExec);
	public abstract String getListProcessExec();
	
	public abstract String getSambaDaemonName();
	
	public abstract String getSambaRestartCommand();
	
	public abstract String getDaemonsPath();
}
