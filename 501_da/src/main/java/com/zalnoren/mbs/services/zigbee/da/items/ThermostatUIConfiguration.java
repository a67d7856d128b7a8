package com.zalnoren.mbs.services.zigbee.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Purposed for a ZigBee specific device class which represents part of the
 * ZigBee Thermostat User Interface Configuration cluster.
 * 
 */
@Item
@Name("Thermostat UI Configuration")
@Description("Represents part of the ZigBee Thermostat User Interface Configuration cluster.")
@Version("1.0.0")
@ProviderType
public interface ThermostatUIConfiguration extends FunctionalItem {

    /**
     * The property name matches the getDisplayMode and setDisplayMode pair below.
     */
    @Property(access = "RW")
   @Description("Represents temperature display mode.")
    public final static String PROPERTY_DISPLAY_MODE = "displayMode";

    /**
     * The property name matches the getKeypadLockout and setKeypadLockout pair below.
     */
    @Property(access = "RW")
   @Description("Represents keypad lockout.")
    public final static String PROPERTY_KEYPAD_LOCKOUT = "keypadLockout";

    /**
     * Gets the temperature display mode for a Thermostat.
     * 
     * @return the mode
     * @throws IOException on communication failure
     */
    public DisplayMode getDisplayMode() throws IOException;

    /**
     * Set the temperature display mode for a Thermostat.
     * 
     * @param mode the mode
     * @throws IOException on communication failure
     */
    public void setDisplayMode(@Description("The display mode.") DisplayMode mode)
            throws IOException;

    /**
     * Gets the level of keypad lockout.
     * 
     * @return the {@link KeypadLockout}
     * @throws IOException on communication failure
     */
    public KeypadLockout getKeypadLockout() throws IOException;

    /**
     * Set the level of keypad lockout.
     * 
     * @param lockout the lockout to be set
     * @throws IOException on communication failure
     */
    public void setKeypadLockout(@Description("The keypad lockout.") KeypadLockout lockout)
            throws IOException;

    /**
     * Represents temperature display modes.
     */
    public enum DisplayMode {

        /**
         * Constant order gives the ordinals 0 and 1; reordering changes any mapping that relies on
         * ordinal().
         */
        CELSIUS, FAHRENHEIT
    }

    /**
     * Represents levels of keypad lockout.
     */
    public enum KeypadLockout {

        /**
         * Constant order gives the ordinals 0 to 5, starting with NO_LOCKOUT; inserting or
         * reordering constants shifts any mapping that relies on ordinal().
         */
        NO_LOCKOUT, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5
    }
}
