/*
 * Registers an AdapterConfigurationService OSGi component for the Sonos adapter; all configuration
 * behaviour comes from AbstractIotAdapterConfigurationService.
 */
package com.welvera.domovea.devices.iot;

import com.welvera.domovea.devices.services.AdapterConfigurationService;

import org.osgi.service.component.annotations.Component;

@Component(service = AdapterConfigurationService.class, property = {
        "name:String=IoT Manager Service for Sonos",
        "deviceAdapter:String=Sonos"
})
public class SonosManagerServiceImpl extends AbstractIotAdapterConfigurationService {
    public SonosManagerServiceImpl() {
        // The adapter name passed to the superclass matches the deviceAdapter component property.
        super("Sonos");
    }

}
