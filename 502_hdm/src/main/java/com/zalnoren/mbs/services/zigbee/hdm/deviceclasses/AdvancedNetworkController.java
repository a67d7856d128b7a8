package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.deviceclasses.NetworkControllerExt;

import org.osgi.annotation.versioning.ProviderType;

/**
 *
 * This interface defines extended network controller Device Class operations
 * and properties for the Zigbee PRO specific.
 *
 * <p> The following operation is defined for the Zigbee PRO specific:
 * {@link #OPERATION_ALLOW}
 *
 * @deprecated
 */
@Deprecated
@ProviderType
public interface AdvancedNetworkController extends NetworkControllerExt {
    /**
     * This operations allows to control the "Permit Joining" feature of ZigBee PRO
     * (<code>deviceAddress</code> and <code>mode</code>)
     */
    public static final String OPERATION_ALLOW = "allow";

    /**
     * Enable/disable a device or broadcast to join the network.
     * @param deviceAddress address of the device or broadcast address
     * @param mode permit join mode
     * @throws HomeDeviceException if the invocation is unsuccessful.
     * For example wrong parameters may have been passed
     */
    void allow(String deviceAddress, String mode) throws HomeDeviceException;
}
