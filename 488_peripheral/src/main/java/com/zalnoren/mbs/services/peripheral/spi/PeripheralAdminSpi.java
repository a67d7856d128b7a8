package com.zalnoren.mbs.services.peripheral.spi;

import com.zalnoren.mbs.services.peripheral.DriverException;
import com.zalnoren.mbs.services.peripheral.PeripheralDescriptor;

import java.util.List;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Interface that provides access to inner Driver objectconcerning
 * Peripheralevents which have influence over the platform.For thesake of the
 * consistency, the interface shouldas well provide access to events from
 * differentinternal modules within the device,which make components of the main
 * peripheralsevices
 * 
 */

@ProviderType
public interface PeripheralAdminSpi {
    /**
     * Used for adding new Peripheral
     * 
     * @param pid
     *              PID of the Peripheral
     * @param properties
     *              the properties table
     * @param config
     *              the config
     */
    void addPeripheral(final String pid, final Map properties, final Object config);

    /**
     * Used for adding new Peripheral
     * 
     * @param pid
     *              PID of the Peripheral
     * @param properties
     *              the properties table
     * @param config
     *              the config
     * @param forceInstall
     *              boolean value used if the peripheral need to be installed
     * @param error
     *              possible error during installation
     */
    void addPeripheral(final String pid, final Map properties, final Object config, boolean forceInstall, List error);

    /**
     * Used for adding new device
     * 
     * @param pid
     *              PID of the Peripheral
     * @param properties
     *              the properties table
     * @param config
     *              the config
     * @param install
     *              boolean value used if the peripheral need to be installed
     * @param message
     *              possible error during installation
     */
    void addPeripheral(final String pid, final Map properties, final Object config, boolean install, String message);

    /**
     * Used for removing peripheral with the specified pid(passed as an
     * argument).
     * 
     * @param pid
     *              PID of the Peripheral
     */

    void removePeripheral(final String pid);

    /**
     * Used to send a progress event of a driver
     * 
     * @param pid
     *              PID of the Peripheral
     * @param size
     *              the total size
     * @param progress
     *              a progress value
     */

    void driverProgressEvent(String pid, int size, int progress);

    /**
     * Used to search through the peripheral descriptors with using the
     * specified filter
     * 
     * @param filter
     *              used for search inside descriptors
     * @return array of descriptors
     */

    PeripheralDescriptor[] findDescriptors(Map filter);

    /**
     * Used to search through the peripheral descriptors with using the
     * specified manufacturerId
     * 
     * @param manufacturerId
     *              parameter to search for
     * @return array of descriptors
     */

    PeripheralDescriptor[] findDescriptors(final String manufacturerId);

    /**
     * Used to send a status event
     * 
     * @param pid
     *              PID of the Peripheral
     * @param status
     *              status parameter passed to the admin
     */

    void driverStatusEvent(String pid, int status);

    /**
     * It's passed the DriverException(if occurred) during any driver action to
     * the admin. DriverStatusEvent is triggered before it if the the
     * DriverException was caught.
     * 
     * @param pid
     *              PID of the Peripheral
     * @param e
     *              DriverException that occurred during installer's action
     */

    void handleInstallerError(String pid, DriverException e);

    /**
     * Used to find a Peripheral object using its MAC.
     * 
     * @param MAC
     *              String representation of the MAC.
     * @return the PID of the Peripheral.
     */

    String findPeripheralWithMAC(String MAC);
}
