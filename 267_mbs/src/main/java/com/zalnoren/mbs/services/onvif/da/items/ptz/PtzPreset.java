/*
 * Immutable preset record pairing a token and a name with a PanTilt and a Zoom position.
 * PtzService.getPresets returns a list of these, and gotoPreset and removePreset take the token
 * back as their key.
 */
package com.zalnoren.mbs.services.onvif.da.items.ptz;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * PTZ preset.
 *
 */
@Version("1.0.0")
public final class PtzPreset {
    private final String name;
    private final PanTilt panTiltPosition;
    private final Zoom zoomPosition;
    private final String token;

    /**
     * The annotation lists token first, matching the constructor's parameter order rather than the
     * field order. No argument is checked, so any of the four may be null.
     */
    @Constructor({"token", "name", "panTiltPosition", "zoomPosition"})
    public PtzPreset(String token, String name, PanTilt panTiltPosition, Zoom zoomPosition) {
        this.token = token;
        this.name = name;
        this.panTiltPosition = panTiltPosition;
        this.zoomPosition = zoomPosition;
    }

    @Description("Represents the preset token.")
    public String getToken() {
        return token;
    }

    @Description("Represents the preset name.")
    public String getName() {
        return name;
    }

    @Description("Represents the pan-tilt position.")
    public PanTilt getPanTiltPosition() {
        return panTiltPosition;
    }

    @Description("Represents the zoom position.")
    public Zoom getZoomPosition() {
        return zoomPosition;
    }

}
