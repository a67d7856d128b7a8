package com.zalnoren.mbs.services.zigbee.da.items;

import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdate;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZigBee specific interface for firmware update or / and get current firmware version.
 * 
 */
@Item
@Name("ZigBee Firmware Update")
@Version("1.0.0")
@Description("Provide option for firmware update or information about current firmware.")
@ProviderType
public interface ZigBeeFirmwareUpdate extends FirmwareUpdate {

    /**
     * Additional parameter for specifying the start of the update in ZigBee time. <p>
     * The format is text containing the number of milliseconds from the Epoch time,
     * January 1st, 2000 at 00:00:00.000 GMT.
     */
    public final static String START_PARAMETER_UPGRADE_TIME = "upgrade.time";

    /**
     * Additional parameter for overwriting of the maximum size of data blocks that the client requests from
     * transmitter. <p>
     * The format is byte.<p>
     * It can be used as instructional or warning parameter. If the configured value is lower then the reported by the
     * client for this parameter, the configured has a higher priority than the reported. If the configured value is
     * higher, it will be ignored and the reported by the client values will be used.
     */
    public final static String START_PARAMETER_MAXIMUM_DATA_SIZE = "maximum.data.size";

    /**
     * Additional parameter for overwriting of the manufacturer's code. Must be a 2-byte value described with 4
     * hexadecimal characters.<p>
     * It can be used as instructional or warning parameter. If the configured value does not match the reported by the
     * client for this parameter, the configured has a higher priority than the reported. If the configured value
     * matches, it will be used as is.
     */
    public final static String START_PARAMETER_OVERWRITE_MANUFACTURER_ID = "overwrite.manufacturer.id";

    /**
     * Additional parameter for overwriting of the image type of the update image. Must be a 2-byte value described
     * with 4 hexadecimal characters.<p>
     * It can be used as instructional or warning parameter. If the configured value does not match the reported by the
     * client for this parameter, the configured has a higher priority than the reported. If the configured value
     * matches, it will be used as is.
     */
    public final static String START_PARAMETER_OVERWRITE_IMAGE_TYPE = "overwrite.image.type";
    /**
     * Constant for the starting firmware update with additional parameters operation.
     */
    public final static String OPERATION_START_WITH_PARAMETERS = "startWithParameters";

    /**
     * The method starts the firmware update.<p>
     * This method should download and validate the new firmware and to do the necessary
     * updates.<p>
     *
     * If the update is not possible this method should throw an <code>IOException</code>. 
     * 
     * @param imageUrl the URL where the new firmware is located
     * @param parameters Additional operation parameters, can be null.
     * 
     */
    @Operation
    @Description("Starts the firmware update with provided parameters.")
    public void startWithParameters(@Description("Firmware image URL.")String imageUrl,
                                    @Description("Additional operation parameters, can be null.")Map<String, String> parameters)
                                    throws IOException;
    
}
