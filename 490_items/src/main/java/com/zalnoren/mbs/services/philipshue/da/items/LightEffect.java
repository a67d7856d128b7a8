package com.zalnoren.mbs.services.philipshue.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

/**
 * Writable, reportable effect mode ("WRE"); it shares the property name "mode" with LightAlert, so
 * the two are told apart by item, not property.
 */
@Item
@Name("LightEffect")
@Description(value = "LightEffect Control")
@Version("1.0.0")
public interface LightEffect extends FunctionalItem {

    @Property(access = "WRE")
    @Description(value = "Light Effect Mode.")
    public static final String PROPERTY_MODE = "mode";

    /**
     * Get current effect mode.
     * 
     * @return effect mode state
     */
    public LightEffectMode getMode();

    /**
     * Set the effect mode.
     * 
     * @param mode
     *            set the effect mode
     */
    public void setMode(LightEffectMode mode) throws IOException;

    /**
     * HUE device Effect modes
     */
    public enum LightEffectMode {
        /**
         * NONE stops any running effect; COLOR_LOOP is the only effect defined.
         */
        NONE,
        COLOR_LOOP;
    }
}
