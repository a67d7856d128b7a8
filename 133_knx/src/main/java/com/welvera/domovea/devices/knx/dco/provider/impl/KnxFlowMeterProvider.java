/*
 * Registers the flow meter device class as an OSGi provider, but builds its devices from
 * KnxAdaptiveFlowMeter; everything else is inherited.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxAdaptiveFlowMeter;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

/**
 * Provide extended KnxDeviceClassExtended instances using KnxAdaptiveFlowMeter implementation.
 */
@Component(service = KnxDeviceClassProvider.class, property = { "name:String=Flow Meter",
        "deviceClass:String=com.welvera.domovea.devices.dco.FlowMeter" })
public class KnxFlowMeterProvider extends AbstractKnxDeviceClassExtendedProvider<KnxAdaptiveFlowMeter> {
    protected static final String PROVIDER_NAME = "Flow Meter";
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.FlowMeter";

    public KnxFlowMeterProvider() throws IllegalAccessException {
        // The type argument and this class object must be the same class, KnxAdaptiveFlowMeter,
        // for the generic base to line up.
        super(PROVIDER_NAME, KnxAdaptiveFlowMeter.class);
    }
}
