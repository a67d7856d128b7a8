package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.functional.GasMeter;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.Map;

/**
 * Gas meter device
 *
 */
public class GasMeterImpl extends AbstractEnergyDevice implements GasMeter {

    /**
     * Constructor
     *
     * @param uid the UID of the device
     * @param properties the properties of the device
     * @param factory the factory
     */
    protected GasMeterImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory) {
        super(uid, properties, factory);
    }

    @Override
    protected double getFlowFactor() {
        // Factor 3600 turns a per-second flow into a per-hour flow, e.g. 0.01 per second becomes
        // 36 per hour.
        return 3600;
    }
}
