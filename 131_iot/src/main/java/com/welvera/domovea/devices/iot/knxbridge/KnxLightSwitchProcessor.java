/*
 * Turns a value received from KNX into a command on a Light: a Boolean true switches it on, false
 * switches it off, and any other value is handed to the inherited logInvalidValueReceived instead
 * of acting on the light.
 */
package com.welvera.domovea.devices.iot.knxbridge;

import com.welvera.domovea.devices.functional.Light;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

public class KnxLightSwitchProcessor extends AbstractKnxProcessor<Light> {

    public KnxLightSwitchProcessor(KNXBridgeConfiguration configuration,
            DataLink knxDriver,
            FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(Light.class, configuration, knxDriver, functionalItemAdminSpi);
    }

    @Override
    protected void callSpecificFunctionalItemOperation(Light instance, Object dptValue, String functionalItemProperty) {
        if (dptValue instanceof Boolean) {
            if ((Boolean)dptValue) {
                instance.switchOn();
            }
            else {
                instance.switchOff();
            }
        }
        else {
            // A null value also ends here, because instanceof is false for null.
            logInvalidValueReceived(dptValue);
        }
    }


}
