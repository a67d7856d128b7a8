/*
 * Supplies the Linux values for the platform lookup: directories and file names under /etc, /bin
 * and /proc, a /bin/sh -c invocation, ps and pidof command lines, and init-script details for the
 * ssh, watchdog and samba daemons. Every getter returns a constant, so an instance holds no state
 * beyond mapProcess, which the constructor fills with the ssh entry only.
 */
package com.hg.osgi.fwk.services.platform.impl.util;

import com.hg.osgi.fwk.services.platform.ProcessInfo;
import com.hg.osgi.fwk.services.platform.ProcessName;

public class PlatformPathLinux extends AbstractPlatformPath {
	/** list processes command */
	private static final String COMMAND_LIST_PROCESS = "ps -eo pid,user,comm";
	/** is process exist command */
	private static final String COMMAND_EXIST_PROCESS = "pidof ";
	/** stop command */
	private static final String COMMAND_WATCHDOG_STOP = "stop";
	/** start command */
	private static final String COMMAND_WATCHDOG_START = "start";
	/** command to execute */
	private static final String FILE_EXEC_WATCHDOG = "S15watchdog";
	/** process name to check the watchdog state */
	private static final String FILE_WATCH_WATCHDOG = "watchdog";
	private static final String DEV_WATCHDOG = "/dev/watchdog";
	/** Linux sync command */
	private static final String FILE_EXEC_SYNC = "sync";
	/** Linux path for the sync command */
	private static final String PATH_EXEC_SYNC = "/bin";
	/** unix commandline option */
	private static final String SHELL_OPTION = "-c";
	/** Linux sh location */
	private static final String SHELL_COMMAND = "/bin/sh";

	/** Command */
	private static final String FILE_EXEC_HOSTNAME = "hostname";
	private static final String PATH_EXEC_HOSTNAME = "/bin";

	private static final String FILE_HOSTNAME = "hostname";
	private static final String FILE_HOSTS = "hosts";
	private static final String PATH_HOSTNAME = "/etc";
	
	private static final String PATH_DAEMONS = "/etc/init.d";
	private static final String SAMBA_RESTART_COMMAND = "restart";
	private static final String SAMBA_DAEMON_NAME = "S91smb";
	
	/**
	 * Init script S50sshd under /etc/init.d/, driven with start and stop arguments; sshd is passed
	 * as the last argument.
	 */
	private static final ProcessInfo SSH_INFO = new ProcessInfo(  
			"S50sshd",  // daemon name
			"/etc/init.d/",							// path
			"start",								// start command
			"stop",									// stop command
			"sshd");								// pid file name
	
	/**
	 * Reuses the daemon directory and start/stop constants, so the watchdog is handled through the
	 * S15watchdog script in /etc/init.d, with watchdog as the last argument.
	 */
	private static final ProcessInfo WATCHDOG_INFO = new ProcessInfo( 	
			FILE_EXEC_WATCHDOG,	// daemon name
			PATH_DAEMONS,							// Path
			COMMAND_WATCHDOG_START,					// start command
			COMMAND_WATCHDOG_STOP,					// stop command
			FILE_WATCH_WATCHDOG);					// pid file name
	private static final String PROC_FOLDER = "/proc/";
	private static final String SERIAL_NUMBER_FILE = "HBox-SerialNumber";
	private static final String SERIAL_NUMBER_PROP = "servicemodule.serialnumber";
	private static final String BSP_VERSION_FILE = "HBox-Firmware-version";
	
	public PlatformPathLinux() {
		// Only SSH is registered, so getProcessInfo returns null for any other ProcessName; the
		// watchdog is reached through getWatchDogInfos instead.
		mapProcess.put(ProcessName.SSH, SSH_INFO);
	}
	
	@Override
	public String getHostnamePath() {
		return PATH_HOSTNAME;
	}
	
	@Override
	public String getHostnameFile() {
		return FILE_HOSTNAME;
	}
	
	@Override
	public String getHostnameExecPath() {
		return PATH_EXEC_HOSTNAME;
	}
	
	@Override
	public String getHostnameExecFile() {
		return FILE_EXEC_HOSTNAME;
	}

	/**
	 * Shell and option become the first two entries of the command array that the process parser's
	 * exec builds. With the sync values this gives /bin/sh -c /bin/sync.
	 */
	@Override
	public String getShellCommand() {
		return SHELL_COMMAND;
	}

	@Override
	public String getShellOption() {
		return SHELL_OPTION;
	}
	
	@Override
	public String getSyncPath() {
		return PATH_EXEC_SYNC;
	}
	
	@Override
	public String getSyncExec() {
		return FILE_EXEC_SYNC;
	}
	
	@Override
	public String existProcessExec(String processExec) {
		// Appends the name after the trailing space of the prefix, for example sshd gives pidof
		// sshd.
		String processExist = COMMAND_EXIST_PROCESS + processExec;
		return processExist;
	}

	@Override
	public String getListProcessExec() {
		// Output starts with a header row, then one row per process in pid, user, command order,
		// which is the column order the Linux process parser reads.
		return COMMAND_LIST_PROCESS;
	}
	
	@Override
	public ProcessInfo getWatchDogInfos() {
		return WATCHDOG_INFO;
	}

	@Override
	public String getHostsFile() {
		return FILE_HOSTS;
	}

	@Override
	public String getSambaDaemonName() {
		return SAMBA_DAEMON_NAME;
	}
	
	@Override
	public String getSambaRestartCommand() {
		return SAMBA_RESTART_COMMAND;
	}

	@Override
	public String getDaemonsPath() {
		return PATH_DAEMONS;
	}

	public String getProcFolder() {
		return PROC_FOLDER;
	}
	
	public String getSerialNumberFile() {
		return SERIAL_NUMBER_FILE;
	}
	
	public String getSerialNumberProperty() {
		return SERIAL_NUMBER_PROP;
	}
	
	public String getBspVersionFile() {
		return BSP_VERSION_FILE;
	}
	
	public String getDevWatchdog() {
		return DEV_WATCHDOG;
	}
}
