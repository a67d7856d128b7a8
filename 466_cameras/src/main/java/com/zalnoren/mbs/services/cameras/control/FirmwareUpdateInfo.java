package com.zalnoren.mbs.services.cameras.control;

import java.util.Map;

/**
 * An interface that holds information about progress of the updating of the firmware
 *
 */
public interface FirmwareUpdateInfo {

	/** 
	 * Defines the status of the firmware update 
	 */	
	public static final int STATUS_PENDING = 0;

	/** 
	 * Defines the status of the firmware update 
	 */		
	public static final int STATUS_DOWNLOADING_NEW_FIRMWARE = 1;

	/** 
	 * Defines the status of the firmware update 
	 */		
	public static final int STATUS_APPLYING_NEW_FIRMWARE = 2;

	/** 
	 * Defines the status of the firmware update 
	 */		
	public static final int STATUS_FIRMWARE_UPDATE_SUCCESSFUL = 3;

	/** 
	 * Defines the status of the firmware update 
	 */		
	public static final int STATUS_CANCELED = 4;
	
	/** 
	 * Defines the status of the firmware update 
	 */			
	public static final int STATUS_FAILED_DOWNLOADING_NEW_FIRMWARE = 5;

	/** 
	 * Defines the status of the firmware update 
	 */		
	public static final int STATUS_FAILED_APPLYING_NEW_FIRMWARE = 6;		
	
    /**
     * Get the STATUS_* associated with the current firmware update
     * @return the status of the firmware update
     */
    public int getStatus();

    /**
     * Some firmware updates take longer than others. This method can be used to get a complete percentage.
     * @return The percent done firmware update 
     */
    public byte getProgress();

    /**
     * Get the error message associated with the reason that the update was unsuccessful. Should be available only if {@link FirmwareUpdateInfo#getStatus()} is 
     * {@link FirmwareUpdateInfo#STATUS_FAILED_DOWNLOADING_NEW_FIRMWARE} or {@link FirmwareUpdateInfo#STATUS_FAILED_APPLYING_NEW_FIRMWARE}
     * @return The error message associated with the reason that the update was unsuccessful
     */
    public String getErrorMessage();

    /**
     * The time when the firmware update was started.
     * @return the time when the firmware update was done.
     */
    public long getTimestamp();

    /**
     * Get the location of the new device firmware.
     * @return The url link from where the firmware is downloaded. Should be available only if {@link FirmwareUpdateInfo#getStatus()} is 
     * {@link FirmwareUpdateInfo#STATUS_PENDING}
     */
    public String getLocation();

    /**
     * Gets the Arguments passed to the firmware update or applied after successful firmware update.
     * @return arguments of the firmware update or applied after successful firmware update.
     */
    public Map getParams();


    /**
     * Get the Id of the request for the new firmware update
     * @return Request id
     */
    public String getRequestID();

}
