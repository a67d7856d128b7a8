/*
 * Immutable single-axis zoom value with a space string. PtzService uses it for zoom positions,
 * translations, speeds and velocities.
 */
package com.zalnoren.mbs.services.onvif.da.items.ptz;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Represents absolute or relative zoom.
 *
 */
@Version("1.0.0")
public final class Zoom {
    private final String space;
    /**
     * A primitive float, unlike PanTilt's Float fields, so a Zoom always carries a numeric value.
     */
    private final float x;

    @Constructor({"space", "x"})
    public Zoom(String space, float x) {
        this.space = space;
        this.x = x;
    }

    @Description("Represents the position in space.")
    public String getSpace() {
        return space;
    }

    @Description("Represents the zoom value.")
    public float getX() {
        return x;
    }

}
