package com.hg.osgi.fwk.services.platform;

/**
 * Provides Platform constants.
 *
 */
public class PlatformConstants {
	
	/**
	 * Topic prefix, used to publish hostname events.
	 */
	public static final String HOSTNAME_EVENT_TOPIC_PREFIX = "com/welvera/osgi/fw" 
																+ "/services/platformmanager/HostnameEvent/";
	
	/**
	 * Key used to pass through event information.
	 */
	public static final String HOSTNAME_KEY_NAME = "name";
	
	/**
	 * Topic prefix, used to publish watchdog events.
	 */
	public static final String WATCHDOG_EVENT_TOPIC_PREFIX = "com/welvera/osgi/fw" 
																+ "/services/platformmanager/WatchdogEvent/";
	/**
	 * The Platform Manager service's name.
	 */
	public static final String PLATFORM_MANAGER_SERVICE_NAME = "com.hg.osgi.fwk.services.platform.PlatformManager.pid";
	
	/**
	 * The Platform Manager service's description.
	 */
	public static final String PLATFORM_MANAGER_SERVICE_DESCRIPTION = "com.hg.osgi.fwk.services.platform.PlatformManager.pid";
	/**
	 * Default value for the watchdog monitoring property.
	 */
	public static final boolean WATCHDOG_MONITOR_ENABLED_DEFAULT_VALUE = true;
	
	/**
	 * Property name for the watchdog monitoring property.
	 */
	public static final String WATCHDOG_MONITOR_ENABLED_PROPERTY = "watchdogenabled";
	
	/**
	 * Label name for the watchdog monitoring property.
	 */
	public static final String WATCHDOG_MONITOR_ENABLED_LABEL = "Watchdog Monitoring";
	
	/**
	 * Description name for the watchdog monitoring property.
	 */
	public static final String WATCHDOG_MONITOR_ENABLED_DESCRIPTION = "Property that indicate if application should manage the system watchdog";
	
	/**
	 * Default value for the watchdog monitoring magic char.
	 */
	public static final boolean WATCHDOG_MAGIC_CHAR_ENABLED_DEFAULT_VALUE = false;
	
	/**
	 * Property name for the watchdog magic char property.
	 */
	public static final String WATCHDOG_MAGIC_CHAR_ENABLED_PROPERTY = "watchdogmagicchar";
	
	/**
	 * Label name for the watchdog magic char property.
	 */
	public static final String WATCHDOG_MAGIC_CHAR_ENABLED_LABEL = "Watchdog Machic Char";
	
	/**
	 * Description name for the watchdog magic char property.
	 */
	public static final String WATCHDOG_MAGIC_CHAR_ENABLED_DESCRIPTION = "Property that indicate if we should write watchdog magic character";

	/**
	 * Default value for the watchdog monitoring period.
	 */
	public static final long WATCHDOG_MONITOR_PERIOD_DEFAULT_VALUE = 15_000;
	
	/**
	 * Property name for the watchdog monitoring period property.
	 */
	public static final String WATCHDOG_MONITOR_PERIOD_PROPERTY = "watchdogperiod";
	
	/**
	 * Label name for the watchdog monitoring period property.
	 */
	public static final String WATCHDOG_MONITOR_PERIOD_LABEL = "Watchdog Monitoring Period";
	
	/**
	 * Description name for the watchdog monitoring period property.
	 */
	public static final String WATCHDOG_MONITOR_PERIOD_DESCRIPTION = "Property that indicate the period of the timer "
																		+ "monitoring the watchdog";
	
	/**
	 * Default value for the Sync the File system.
	 */
	public static final boolean SYNC_FILE_ENABLED_DEFAULT_VALUE = true;
	
	/**
	 * Property name for the Sync the File system.
	 */
	public static final String SYNC_FILE_ENABLED_PROPERTY = "syncfile";
	
	/**
	 * Label name for the Sync the File system.
	 */
	public static final String SYNC_FILE_ENABLED_LABEL = "Sync file system";
	
	/**
	 * Description name for the Sync the File system.
	 */
	public static final String SYNC_FILE_ENABLED_DESCRIPTION = "True the file system is sync if there is a power fail, "
																+ "False otherwise.";
	
	/**
	 * Property name for the framework logs path
	 */
	public static final String FRAMEWORK_LOGS_PROPERTY = "frameworklogs";

	/**
	 * Label name for the framework logs path
	 */
	public static final String FRAMEWORK_LOGS_LABEL = "The framework logs file.";
	
	/**
	 * Description name for the framework logs path
	 */
	public static final String FRAMEWORK_LOGS_DESCRIPTION = "The path to the framework logs file.";

	/**
	 * Property name for the framework logs archive path
	 */
	public static final String FRAMEWORK_LOGS_ARCHIVE_PROPERTY = "archivelogs";

	/**
	 * Label name for the framework logs archive path
	 */
	public static final String FRAMEWORK_LOGS_ARCHIVE_LABEL = "The logs files."; 

	/**
	 * Description name for the framework logs archive path
	 */
	public static final String FRAMEWORK_LOGS_ARCHIVE_DESCRIPTION = "All the files to add to the logs archives, it can be folders or file paths.";

	
	/**
	 * Private constructor.
	 */
	private PlatformConstants() {
		// empty private constructor
	}
}
