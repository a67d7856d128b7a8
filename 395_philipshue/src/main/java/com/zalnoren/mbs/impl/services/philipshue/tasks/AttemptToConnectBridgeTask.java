/*
 * Timer task that asks the Hue SDK to connect a bridge's access point on each run for as long as
 * the bridge reports it is a candidate to connect, and cancels itself once it is not.
 */
package com.zalnoren.mbs.impl.services.philipshue.tasks;

import com.philips.lighting.hue.sdk.PHHueSDK;
import com.zalnoren.mbs.impl.services.philipshue.HueBridgeImpl;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttemptToConnectBridgeTask extends TimerTask {

    private static final Logger LOG = LoggerFactory.getLogger(AttemptToConnectBridgeTask.class);

    private HueBridgeImpl hueBridgeImpl;
    private PHHueSDK phHueSDK;

    public AttemptToConnectBridgeTask(PHHueSDK phHueSDK, HueBridgeImpl hueBridgeImpl) {
        LOG.debug("[AttemptToConnectBridgeTask][Constructor] HueBridge: {}", hueBridgeImpl);

        this.phHueSDK = phHueSDK;
        this.hueBridgeImpl = hueBridgeImpl;
    }

    @Override
    public void run() {
        // Checked on every run, so the task stops as soon as the bridge no longer needs a
        // connection.
        if (hueBridgeImpl.isCandidateToConnect()) {
            LOG.debug("[AttemptToConnectBridgeTask][run] Attempt to connect HueBridge: {}", hueBridgeImpl);

            phHueSDK.connect(hueBridgeImpl.getPHAccessPoint());

        } else {
            LOG.debug("[AttemptToConnectBridgeTask][run] Cancel task. Bridge is does not need to re-connect. HueBridge: {}",
                    hueBridgeImpl);

            // TimerTask.cancel stops any later runs; the current run still finishes normally.
            cancel();
        }

    }

}
