package com.zalnoren.mbs.services.zwave.config.cco_0086_0001_0016;

import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCConfiguration;
import com.zalnoren.mbs.services.zwave.device.autoconfig.CustomConfiguration;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

/*
 * Device configurator for:
 * MANUFACTURER_ID  = 0x0086;
 * PRODUCT_TYPE     = 0x0001;
 * PRODUCT_ID       = 0x0016;
 * 
 * The configurator contains logic for automatic device configuration.
 */
@LogSource
public class Configurator extends CustomConfiguration {

    /* logger */
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(Configurator.class);
    
    /**
     * Entry point for automatic configuration. Does nothing when either argument is null; an
     * IOException from sending is logged and not rethrown, so configuration failure never reaches
     * the caller.
     */
    public void applyConfig(ZWaveController zWaveCtrl, ZWaveDevice device) {
        // Method index 1 matches the position of "applyConfig" in this class's LogMeta name list.
        int ____method_id = 1;
        try {
            if (zWaveCtrl != null && device != null) {
                // Logging is guarded by logger.enabled so the varargs array is only built when
                // tracing is on.
                if (logger.enabled) logger.trace_debug_new("Configurator.java", 117, 1, "Configuring device id: %d",
                        new Object[] {device.getNodeID()});
                
                /* ================= Configure Buttons and mode ===================== */
                setButtonModeConfigParam(SCENE_MODE_VALUE_PARAM_ID, zWaveCtrl.getNodeId(), device);
            }
        } catch (IOException e) {
            // Device is non-null here, since the try body only sends inside the null check.
            if (logger.enabled) logger.trace_debug_new("Configurator.java", 145, 1, e, "Error configuring device: %s",
                    new Object[] {device});
        }
    }

    /**
     * Sets a one-byte configuration parameter on the device via the Configuration command class.
     * 
     * @parameter
     * buttonModeParamId    - Button mode parameter id
     * buttonModeParamValue - Value to set (the controller node id)
     * device               - Z-Wave device
     * 
     * @message
     * Log trace:
     *      - "varId: %d, value(ctrl.nodeId): %d, len: %d"
     * 
     * @throws
     * IOException if an error occurs while sending a message
     */
    private void setButtonModeConfigParam(final int buttonModeParamId, final int buttonModeParamValue,
            final ZWaveDevice device) throws IOException {            
        // Method index 2 matches "setButtonModeConfigParam" in LogMeta.
        int ____method_id = 2;
        CCConfiguration ccConf = 
                (CCConfiguration) device.getZWaveCommandClass(CCConfiguration.COMMAND_CLASS_CONFIGURATION, 0);

        // Writes a one-byte parameter, so the controller node id passed in must fit in one byte.
        // There is no null check on the cast command class, so a device lacking class 112 throws
        // NullPointerException, which the IOException handler does not catch.
        ccConf.setVar(buttonModeParamId, 1, buttonModeParamValue);
        
        // The logged length 1 must stay in step with the length passed to setVar.
        if (logger.enabled) logger.trace_debug_new("Configurator.java", 160, 2,
                "varId: %d, value(ctrl.nodeId): %d, len: %d", 
                new Object[] {(buttonModeParamId),(buttonModeParamValue), (1)});             
    }
    
    /**
     * Parameter 250 receives the controller node id as its value.
     */
    private static final int SCENE_MODE_VALUE_PARAM_ID = 250;
}
