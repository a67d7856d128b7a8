package com.zalnoren.mbs.impl.services.onvif.da.provider.device;

/**
 * Timer ids and interval for FirmwareUpdateThread; timer() tells the two apart by id, so they must
 * differ.
 */
public final class TimersUtil {

    /**
     * Used for download progress timer from Onvif Cache.
     */
    final static int DOWNLOAD_PROGRESS_TIMER = 1;
    /**
     * Used for reporting the progress of upload to Onvif Device.
     */
    final static int UPLOAD_PROGRESS_TIMER = 2;
    /**
     * Used to set the timer interval to download and upload timers.
     */
    final static int DEFAULT_TIMER_INTERVAL_MILLIS = 1000;

    private TimersUtil() {
    }

}
