package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.deviceclasses.FirmwareUpdate;

import org.osgi.annotation.versioning.ProviderType;

/**
 *
 * Extended firmware update interface with support for extended ZigBee input parameters
 *
 * @deprecated
 */
@Deprecated
@ProviderType
public interface FirmwareUpdateEx extends FirmwareUpdate {

    /**
     * Parameter: time of the upgrade
     */
    public static final String START_PARAMETER_UPGRADE_TIME = "upgrade.time";

    /**
     * Parameter: maximum size of the data
     */
    public static final String START_PARAMETER_MAXIMUM_DATA_SIZE = "maximum.data.size";

    /**
     * Parameter: overwrites the manufacturer ID
     */
    public static final String START_PARAMETER_OVERWRITE_MANUFACTURER_ID = "overwrite.manufacturer.id";

    /**
     * Parameter: overwrites the image type ID
     */
    public static final String START_PARAMETER_OVERWRITE_IMAGE_TYPE = "overwrite.image.type";
}
