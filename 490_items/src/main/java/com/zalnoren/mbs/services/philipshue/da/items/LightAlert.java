/*
 * Declares a light alert control item: a writable mode property whose value is one of the
 * LightAlertMode constants, read with getMode and changed with setMode, which can fail with
 * IOException.
 */
package com.zalnoren.mbs.services.philipshue.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

@Item
@Name("LightAlert")
@Description(value = "Light Alert Control")
@Version("1.0.0")
public interface LightAlert extends FunctionalItem {

    @Property(access = "WRE")
    @Description(value = "Light Alert Mode.")
    public static final String PROPERTY_MODE = "mode";

    /**
     * Get alert mode
     * 
     * @return alert mode state
     */
    public LightAlertMode getMode();

    /**
     * Set alert mode
     * 
     * @param mode
     *            set the alert mode
     */
    public void setMode(LightAlertMode mode) throws IOException;

    /**
     * Values the mode property can take; getMode and setMode pass them as enum constants rather
     * than strings.
     */
    enum LightAlertMode {
        NONE,
        SELECT,
        LONG_SELECT;
    }
}
