/*
 * Immutable value holding a space string and two boxed Float coordinates, x for pan and y for
 * tilt. PtzService uses it for positions, translations and speeds. The fields are Float rather
 * than float and nothing is checked, so either coordinate may be null.
 */
package com.zalnoren.mbs.services.onvif.da.items.ptz;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Represents a PTZ position.
 *
 */
@Version("1.0.0")
public final class PanTilt {
    private final String space;
    private final Float x;
    private final Float y;

    @Constructor({"space", "x", "y"})
    public PanTilt(String space, Float x, Float y) {
        this.space = space;
        this.x = x;
        this.y = y;
    }

    @Description("Represents the position in space.")
    public String getSpace() {
        return space;
    }

    @Description("Represents the pan.")
    public Float getX() {
        return x;
    }

    @Description("Represents the tilt.")
    public Float getY() {
        return y;
    }

}
