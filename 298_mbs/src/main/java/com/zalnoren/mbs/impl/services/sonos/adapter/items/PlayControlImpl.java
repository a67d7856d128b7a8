package com.zalnoren.mbs.impl.services.sonos.adapter.items;

import com.zalnoren.mbs.impl.services.sonos.adapter.ProtocolAdapterInfoImpl;
import com.zalnoren.mbs.impl.services.sonos.adapter.SingleDeviceImpl;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.sonos.DeviceRendingControl;
import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;

import java.io.IOException;

/**
 * This class responsible to expose DA property and operation from SONOS system to the external world.
 * Most of the functionality is however realized by BasePlayControlImpl and only specialized ones to be left.
 */
public class PlayControlImpl extends BasePlayControlImpl {
    private final DeviceRendingControl driverRendingControl;

    /**
     * Default constructor.
     * Set several default values as base for the internal implementation.
     *
     * @param homeDeviceAdminSpi the HDM object
     * @param device             the DCO parent
     */
    public PlayControlImpl(HomeDeviceAdminSpi homeDeviceAdminSpi, SingleDeviceImpl device) {
        super(homeDeviceAdminSpi, device, device.getDriverDevice().getPlayControl(), device.getDriverDevice().getPlayList());
        // The rendering control must be set before init runs, because the overriding init reads
        // it.
        this.driverRendingControl = device.getDriverDevice().getRendingControl();
        this.init();
    }

    /**
     * Sets the default values for the parameter.
     *
     * @see com.zalnoren.mbs.impl.services.sonos.adapter.items.BasePlayControlImpl#init()
     */
    @Override
    protected void init() {
        // The base values are set first. A driver failure after that is only logged, so
        // construction still succeeds.
        super.init();
        try {
            // initialize the values.
            this.changeMute(this.driverRendingControl.isMuted(), false);
            this.changeVolume(this.driverRendingControl.getVolume(), false);
        } catch (SonosControllerException e) {
            this.logger.warn("Could not initialize values.", e);
        }
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.sonos.da.items.PlayControl#setVolume(int)
     */
    public void setVolume(int volume) throws IOException {
        // The driver is called only when the cached volume differs. The cached value is not
        // changed here.
        if (this.volume != volume) {

            try {
                this.driverRendingControl.setVolume(volume);
            } catch (SonosControllerException e) {
                throw new IOException("Could not set volume.", e);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.sonos.da.items.PlayControl#setMute(boolean)
     */
    public void setMute(boolean mute) throws IOException {

        // The driver is called only when the cached mute state differs. The cached state is not
        // changed here.
        if (this.mute != mute) {
            try {

                this.driverRendingControl.setMute(mute);


            } catch (SonosControllerException e) {
                throw new IOException("Could not set mute.", e);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.sonos.adapter.items.BasePlayControlImpl#getDefaultPollingInterval(java.lang.String)
     */
    @Override
    public long getDefaultPollingInterval(String propertyName) {
        long pollingInterval;
        // Position is polled at the adapter poll period. All other properties use the base
        // interval.
        if ("position".equals(propertyName)) {
            pollingInterval = ProtocolAdapterInfoImpl.POLL_PERIOD;
        } else {
            pollingInterval = super.getDefaultPollingInterval(propertyName);
        }
        return pollingInterval;
    }
}
