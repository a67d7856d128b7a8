/*
 * Timer task that sets the alert of a single light to NONE when it runs. The bridge MAC and light
 * id are read in the constructor so log messages in run and cancel can name them without calling
 * the bridge again. An exception from setting the alert is logged and not rethrown, so the Timer's
 * thread keeps running other tasks.
 */
package com.zalnoren.mbs.impl.services.philipshue.tasks;

import com.zalnoren.mbs.services.philipshue.PhilipsHueBridge;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets LightAlert.NONE to the given light.
 * 
 */
public class SetNoneLightAlertTask extends TimerTask {

    private static final Logger LOG = LoggerFactory.getLogger(AttemptToConnectBridgeTask.class);

    private PhilipsHueLight hueLight;
    private String bridgeMacAddress;
    private String lightId;

    public SetNoneLightAlertTask(PhilipsHueBridge hueBridge, PhilipsHueLight hueLight) {
        this.hueLight = hueLight;
        // Only the MAC is kept from the bridge; the bridge object itself is not held.
        this.bridgeMacAddress = hueBridge.getMacAddress();
        this.lightId = hueLight.getId();
    }

    @Override
    public void run() {
        if (hueLight == null) {
            LOG.debug("[SetNoneLightAlertTask][run] hueBridge: {}, Skip setting NONE LightAlert to lightId:{}. Reason: the bridge or the light do not already exist.",
                    bridgeMacAddress, lightId);

            return;
        }

        try {
            hueLight.setLightAlert(PhilipsHueLight.LightAlert.NONE);
            // Success is logged only after the call returns, so a thrown exception skips this and
            // goes to the error log instead.
            LOG.debug("[SetNoneLightAlertTask][run] hueBridge: {}, Set NONE LightAlert to lightId:{}",
                    bridgeMacAddress, lightId);
        } catch (Exception e) {
            LOG.error("[SetNoneLightAlertTask][run] hueBridge: " + bridgeMacAddress
                    + ", Failed setting NONE LightAlert to lightId: " + hueLight.getId(), e);
        }
    }

    @Override
    public boolean cancel() {
        // Logs then delegates; TimerTask.cancel returns true only if it stopped a pending run.
        LOG.debug("[SetNoneLightAlertTask][cancel] hueBridge: {}, Cancel task to lightId: {}", bridgeMacAddress,
                lightId);

        return super.cancel();
    }

}
