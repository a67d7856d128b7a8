package com.zalnoren.mbs.services.cameras.control;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.spi.CameraFirmwareUpdateInfo;

import java.util.Map;

/**
 * An interface for controlling the firmware update of the cameras. The control provides support
 * for general HTTP cameras: there can be setting of the manufacturer Id, firmware Id and
 * version for specifying what is of the firmware that should be applied. The targetLocation is a
 * url of the location that specifies where the firmware can be downloaded from.
 * 
 * For FTP cameras, the version sets the name of the firmware file on the ftp server, and the session
 * parameters are set by the {@link FirmwareUpdateControl#applyFirmware(String, String, Map)} method. 
 * The other cameras specific settings are set by the Firmware Update UI, which handles the setting of 
 * proprietary settings for the camera.
 * 
 *
 */
public interface FirmwareUpdateControl extends CameraControl {

    /**
     * Set the ManufacturerId used for the firmware update protocol.
     *
     * @param manufacturerId
     * @throws CameraException
     * @throws UnsupportedOperationException
     */
    public void setManufacturerId(String manufacturerId)
        throws CameraException;

    /**
     * Get the ManufacturerId used for the firmware update protocol.
     *
     * @return the ManufacturerId
     * @throws CameraException
     */
    public String getManufacturerId()
        throws CameraException;

    /**
     * Set the FirmwareId used for the firmware update protocol.
     *
     * @param firmwareId
     * @throws CameraException
     * @throws UnsupportedOperationException
     */
    public void setFirmwareId(String firmwareId)
        throws CameraException;

    /**
     * Get the FirmwareId used for the firmware update protocol.
     *
     * @return the FirmwareId.
     * @throws CameraException
     */
    public String getFirmwareID()
        throws CameraException;

    /**
     * Set the firmware version.
     *
     * @param firmwareVersion the version of the firmware.
     * @throws CameraException
     */
    public void setVersion(String firmwareVersion)
        throws CameraException;

    /**
     * Get the firmware version.
     *
     * @return the version.
     * @throws CameraException
     */
    public String getVersion()
        throws CameraException;

    /**
     * Get information for the progress of the firmware update
     *
     * @return information for the progress of the firmware update
     * @throws CameraException
     */
    public CameraFirmwareUpdateInfo getInfo()
        throws CameraException;

    /**
     * Apply the new firmware on device
     *
     * @param userName The Username that is used during the download of the firmware. 
     * @param password The Password that is used during the download of the firmware.
     * @return information for the progress of the firmware update
     * @throws CameraException If there is an error during applying the new firmware on camera
     */
    public CameraFirmwareUpdateInfo applyFirmware(String userName, String password, Map params)
    	throws CameraException;

    /**
     * Cancel the updating of the firmware
     *
     * @return information for the progress of the firmware update
     * @throws CameraException If there is an error during the cancelling of the firmware download of the camera
     */
    public CameraFirmwareUpdateInfo cancel()
    	throws CameraException;

}
