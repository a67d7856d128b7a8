/*
 * Snapshot of a PTZ status as built by PtzServiceDC.getStatus: pan-tilt and zoom positions, the
 * move status for pan-tilt and for zoom, and an error string. All of them are stored in final
 * fields at construction and returned unchanged by the getters.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.ptz;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.onvif.da.items.ptz.PanTilt;
import com.zalnoren.mbs.services.onvif.da.items.ptz.PtzStatus;
import com.zalnoren.mbs.services.onvif.da.items.ptz.Zoom;

@Version("1.0.0")
public final class PtzStatusImpl implements PtzStatus {

    private final PanTilt panTiltPosition;
    private final Zoom zoomPosition;
    private final MoveStatus moveStatus;
    private final MoveStatus zoomStatus;
    private final String error;

    /**
     * The annotation lists the parameter names in the same order as the arguments, so reordering
     * one side means changing the other. Any argument may be null; getStatus passes null positions
     * through.
     */
    @Constructor(value = { "panTiltPosition", "zoomPosition", "moveStatus", "zoomStatus",
            "error" })
    public PtzStatusImpl(PanTilt panTiltPosition, Zoom zoomPosition, MoveStatus moveStatus, MoveStatus zoomStatus, String error) {
        this.panTiltPosition = panTiltPosition;
        this.zoomPosition = zoomPosition;
        this.moveStatus = moveStatus;
        this.zoomStatus = zoomStatus;
        this.error = error;
    }

    @Description("Represents the pan-tilt position.")
    public PanTilt getPanTiltPosition() {
        return this.panTiltPosition;
    }

    @Description("Represents the zoom position.")
    public Zoom getZoomPosition() {
        return this.zoomPosition;
    }

    @Description("Represents the move status.")
    public MoveStatus getMoveStatus() {
        return this.moveStatus;
    }

    @Description("Represents the zoom status.")
    public MoveStatus getZoomStatus() {
        return this.zoomStatus;
    }

    @Description("Represents the error status.")
    public String getError() {
        return this.error;
    }
}
