package com.zalnoren.mbs.impl.services.sonos.adapter.items;

import com.zalnoren.mbs.impl.services.sonos.adapter.DeviceSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.sonos.PlayListsControl;

/**
 * Adds nothing to PlaylistControlImpl, so the attributes still come from device.getSonosType().
 */
public class GroupPlaylistControlImpl extends PlaylistControlImpl {

    /**
     * Default constructor.
     *
     * @param homeDeviceAdminSpi    the HDM object
     * @param device                the DCO parent
     * @param driverPlayListControl the driver playlist control
     */
    public GroupPlaylistControlImpl(HomeDeviceAdminSpi homeDeviceAdminSpi, DeviceSpi device,
                                    PlayListsControl driverPlayListControl) {
        super(homeDeviceAdminSpi, device, driverPlayListControl);
    }
}
