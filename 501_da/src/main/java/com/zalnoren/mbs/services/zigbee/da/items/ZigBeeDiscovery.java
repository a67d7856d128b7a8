package com.zalnoren.mbs.services.zigbee.da.items;

import com.zalnoren.mbs.services.da.items.maintenance.Discovery;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Discovery interface just with support for add device before join with Device Specific Link Key
 * or Install Code. 
 * 
 */
@Item
@Name("ZigBee Discovery")
@Version("1.0.2")
@Description("Provides advanced support for network controller to accept "
    +"devices with Device Specific Link Key or Install Code")
@ProviderType
public interface ZigBeeDiscovery extends Discovery {

    /**
     * The operation name must match the method name allow below.
     */
    public static final String OPERATION_ALLOW = "allow";

    /**
    * Allows a device for pairing with a device specific link key or install code.
    * 
    * @param address  The EUI64 of the device to join.
    * @param linkKeyOrInstallCode  The device specific link key or install code.
    * @throws IOException  the exception is thrown if the operation cannot be performed
    */
    @Operation
    @Description("Allow device for pairing.")
    public void allow(@Description("The EUI64 device address.") byte[] address, 
                      @Description("The device specific link key or install code.") byte[] linkKeyOrInstallCode)
                      throws IOException;
}
