package com.zalnoren.mbs.impl.services.onvif.da.provider.rcpplus;

/**
 * This class is a utility class which keeps all timers' related constants
 */
public final class TimersUtil {

	// timers
	/** Timer id for timer related to firmware update status */
	public static final int FW_UPLOAD_STATUS_TIMER = 0;
	/** Timer id for timer related to firmware download status */
	public static final int FW_DOWNLOAD_STATUS_TIMER = 1;
	/** Timer id for timer related to the download cache cleanup */
	public static final int DW_CACHE_CLEANUP_TIMER = 2;

	/** ms to check for downloading status and uploading status */
	public static final int DEFAULT_TIMER_INTERVAL_MILLIS = 1000;

	/**
	 * Private constructor, not used
	 */
	private TimersUtil() {
	}

}
