/*
 * Timer task that sets the alert of bridge lights to NONE, either every light or only those whose
 * ids belong to one group. The constructor fixes the bridge MAC and a group id up front for
 * logging, storing "default" when no group is given, and run uses that id to choose between the
 * two loops. Each light is set on its own, so one failure is logged and the remaining lights are
 * still reset.
 */
package com.zalnoren.mbs.impl.services.philipshue.tasks;

import com.zalnoren.mbs.impl.services.philipshue.HueGroupImpl;
import com.zalnoren.mbs.services.philipshue.PhilipsHueBridge;
import com.zalnoren.mbs.services.philipshue.PhilipsHueGroup;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets LightAlert.NONE to all lights of the given group, or to all lights of the bridge if no group is given.
 */
public class SetNoneLightAlertGroupTask extends TimerTask {

    private static final Logger LOG = LoggerFactory.getLogger(AttemptToConnectBridgeTask.class);

    /**
     * Marker id stored when no group is passed; a real group whose id equals this string is also
     * treated as all lights.
     */
    private static final String DEFAULT_GROUP_ID = "default";

    private PhilipsHueBridge hueBridge;
    private PhilipsHueGroup hueGroup;
    private String bridgeMacAddress;
    private String groupId;

    public SetNoneLightAlertGroupTask(PhilipsHueBridge hueBridge, PhilipsHueGroup hueGroup) {
        this.hueBridge = hueBridge;
        this.hueGroup = hueGroup;
        // Read in the constructor so log lines can name the bridge later; this requires hueBridge
        // to be non-null here.
        this.bridgeMacAddress = hueBridge.getMacAddress();

        if (hueGroup == null) {
            this.groupId = DEFAULT_GROUP_ID;
        } else {
            this.groupId = hueGroup.getId();

            // keep a copy of the group
            this.hueGroup = new HueGroupImpl(hueGroup);
        }
    }

    @Override
    public void run() {
        if (hueBridge == null) {
            LOG.debug("[SetNoneLightAlertGroupTask][run] hueBridge: {}, Skip setting NONE LightAlert to all lights in the group with Id: {}. Reason: the bridge does not already exist.",
                    bridgeMacAddress, groupId);
            return;
        }

        LOG.debug("[SetNoneLightAlertGroupTask][run] hueBridge: {}, Set NONE LightAlert to all lights in the group with Id: {}",
                bridgeMacAddress, groupId);
        if (DEFAULT_GROUP_ID.equals(groupId)) {
            // No group was given, so every light the bridge currently reports is reset.
            for (PhilipsHueLight philipsHueLight : hueBridge.getLights()) {
                setNoneLightAlert(philipsHueLight);
            }
        } else {
            for (PhilipsHueLight philipsHueLight : hueBridge.getLights()) {
                // A light is reset only if its id is in the group's light id list, checked once
                // per bridge light.
                if (hueGroup.getLightIds().contains(philipsHueLight.getId())) {
                    setNoneLightAlert(philipsHueLight);
                }
            }
        }
    }

    private void setNoneLightAlert(PhilipsHueLight philipsHueLight) {
        // Exceptions are caught per light so the loop in run goes on to the remaining lights.
        try {
            philipsHueLight.setLightAlert(PhilipsHueLight.LightAlert.NONE);
        } catch (Exception e) {
            LOG.error("[SetNoneLightAlertGroupTask][run] hueBridge: " + bridgeMacAddress
                    + ", Failed setting NONE LightAlert to light with id: " + philipsHueLight.getId()
                    + " in the group with Id: " + groupId, e);
        }
    }

    @Override
    public boolean cancel() {
        // Logs before delegating; super.cancel returns true only if it prevented a scheduled run.
        LOG.debug("[SetNoneLightAlertGroupTask][cancel] hueBridge: {}, Cancel task to Group with Id: {}",
                bridgeMacAddress, groupId);

        return super.cancel();
    }

}
