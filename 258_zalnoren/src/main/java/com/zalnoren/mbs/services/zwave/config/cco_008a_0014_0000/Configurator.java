/*
 * Configures a Z-Wave device so that each of its buttons sends BASIC_SET frames encapsulated. It
 * does this by writing one parameter through the device's Configuration command class. applyConfig
 * takes the controller and the device, looks up that command class, writes parameter 4 with the
 * encapsulated option, and traces each step. A send failure is logged and not rethrown.
 */
package com.zalnoren.mbs.services.zwave.config.cco_008a_0014_0000;

import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCConfiguration;
import com.zalnoren.mbs.services.zwave.commandclasses.ZWaveCommandClass;
import com.zalnoren.mbs.services.zwave.device.autoconfig.CustomConfiguration;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

/*
 * Device configurator that makes every single button of the device send
 * an encapsulated BASIC_SET frame.
 */
@LogSource
public class Configurator extends CustomConfiguration {

    /* logger */
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(Configurator.class);

    /**
     * Does nothing when either argument is null. An IOException from writing the parameter is
     * caught and logged, so callers do not see a send failure.
     */
    public void applyConfig(ZWaveController zWaveCtrl, ZWaveDevice device) {
        int ____method_id = 1;
        try {
            if (zWaveCtrl != null && device != null) {
                if (logger.enabled) logger.trace_debug_new("Configurator.java", 57, 1, "Configuring device id: %d",
                        new Object[] {device.getNodeID()});
              
                // A device that lacks the Configuration command class is skipped, and nothing is
                // logged beyond the opening trace.
                final ZWaveCommandClass zWaveCC = device
                        .getZWaveCommandClass(CCConfiguration.COMMAND_CLASS_CONFIGURATION, 0);
                if (zWaveCC != null) {
                    final CCConfiguration ccConf = (CCConfiguration) zWaveCC;
                    if (ccConf != null) {
                        // Uses the two-argument setVar, unlike the three-argument form with an
                        // explicit length. The success trace below runs only if this call returns
                        // without throwing.
                        ccConf.setVar(ENCAPSULATED_CCBASICSET_PARAM_ID,
                                ENCAPSULATED_CCBASICSET_PARAM_VALUE_ENCAP);
                        if (logger.enabled) logger.trace_debug_new("Configurator.java", 67, 1, 
                                "Every single button sends an encapsulated BASIC_SET frame.", new Object[0]);
                    }
                }
            }
        } catch (IOException e) {
            if (logger.enabled) logger.trace_debug_new("Configurator.java", 72, 1, e, "Error configuring device: %s",
                    new Object[] {device});
        }

    }

    /**
     * Config parameters
     */
    private static final int ENCAPSULATED_CCBASICSET_PARAM_ID = 4;

    /**
     * Options:
     * 0 = BASIC_SET sent unencapsulated
     * -1 = BASIC_SET sent encapsulated
     */
    private static final byte ENCAPSULATED_CCBASICSET_PARAM_VALUE_ENCAP = -1;
    /**
     * The option value for unencapsulated sending, 0, as listed in the options above.
     */
    private static final byte ENCAPSULATED_CCBASICSET_PARAM_VALUE_UNENCAP = 0;

}
