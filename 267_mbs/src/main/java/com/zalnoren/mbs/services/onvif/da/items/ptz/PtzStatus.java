/*
 * Read-only view of PTZ state returned by PtzService.getStatus. It gives positions, separate
 * movement states for pan-tilt and zoom, and an error string.
 */
package com.zalnoren.mbs.services.onvif.da.items.ptz;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

import org.osgi.annotation.versioning.ProviderType;

/**
 * PtzStatus for a given profile.
 * <p>type definition of ptz status.
 *
 */
@Name("PtzStatus")
@Version("1.0.0")
@Description("PtzStatus for a given profile.")
@ProviderType
public interface PtzStatus {
    PanTilt getPanTiltPosition();

    Zoom getZoomPosition();

    MoveStatus getMoveStatus();

    MoveStatus getZoomStatus();

    String getError();

    /**
     * Both status getters use this enum, so pan-tilt and zoom report the same three states.
     */
    enum MoveStatus {MOVING, UNKNOWN, IDLE}
}
