/*
 * Registers an AdapterConfigurationService OSGi component for the Netatmo adapter; all
 * configuration behaviour comes from AbstractIotAdapterConfigurationService.
 */
package com.welvera.domovea.devices.iot;

import com.welvera.domovea.devices.services.AdapterConfigurationService;

import org.osgi.service.component.annotations.Component;

@Component(service = AdapterConfigurationService.class, property = {
        "name:String=IoT Manager Service for Netatmo",
        "deviceAdapter:String=Netatmo"
})
public class NetatmoManagerServiceImpl extends AbstractIotAdapterConfigurationService {
    public NetatmoManagerServiceImpl() {
        // The adapter name passed to the superclass matches the deviceAdapter component property.
        super("Netatmo");
    }
}
