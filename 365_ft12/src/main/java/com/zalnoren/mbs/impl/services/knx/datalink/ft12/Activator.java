package com.zalnoren.mbs.impl.services.knx.datalink.ft12;

import com.zalnoren.mbs.services.knx.layerData.AbstractDataLink;
import com.zalnoren.mbs.services.knx.layerData.AbstractDataLinkActivator;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;

/**
 * The bundle activator of the FT1.2 data link driver. Manages the factory service registered by
 * this bundle, which in turn creates individual instances of the FT1.2 driver.
 */
public class Activator extends AbstractDataLinkActivator {
    /**
     * The factory PID under which driver configurations are grouped; changing it orphans any
     * configurations already stored under the old PID.
     */
    private static final String FACTORY_PID = "mbs.knx.datalink.ft12.fpid";
    private static final String FACTORY_NAME = "FT1.2 Driver Configuration";

    @Override
    public final String getName() {
        // Returns the fixed configuration name rather than a per-instance value.
        return FACTORY_NAME;
    }

    @Override
    protected final String getFactoryPid() {
        return FACTORY_PID;
    }

    @Override
    @SuppressWarnings("rawtypes") // base api has raw type
    protected AbstractDataLink createDataLink(Dictionary props) throws ConfigurationException {
        // Each configuration dictionary yields a new Service instance; a ConfigurationException
        // thrown while building it reaches the caller unchanged.
        return new Service(props);
    }
}
