/*
 * Runs as an immediately activated OSGi component that publishes no service; activation builds a
 * DevicesCommands from the bundle context and registers it, and deactivation closes it and clears
 * the field.
 */
package com.welvera.domovea.devices.commands;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

@Component(service = {}, immediate = true)
public class DevicesCommandsComponent {

    private DevicesCommands devicesCommands;

    @Activate
    public void activate(ComponentContext cc) {
        devicesCommands = createDevicesCommand(cc);
        devicesCommands.register();
    }

    // Package-private factory called by activate; a subclass in the same package can override it
    // to supply another instance.
    DevicesCommands createDevicesCommand(ComponentContext cc) {
        return new DevicesCommands(cc.getBundleContext());
    }

    @Deactivate
    public void deactivate() {
        devicesCommands.close();
        devicesCommands = null;
    }

}
