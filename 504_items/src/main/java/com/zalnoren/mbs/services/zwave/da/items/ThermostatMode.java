/*
 * Declares a functional item for a thermostat's operating mode. It pairs a read-write mode
 * property, typed by the nested Mode enum, with a supported-modes property that returns a set of
 * those same constants. Each Mode constant stores a fixed int code that getValue() returns.
 */
package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

@Item
@Name("Z-Wave Thermostat Mode")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Thermostat Mode Command Class, Version 1 and 2.")
@ProviderType
public interface ThermostatMode extends FunctionalItem {

    public enum Mode {
        /**
         * Codes run from 0 to 13 and then jump to 15, so code 14 matches no constant. For
         * FULL_POWER, ordinal() gives 14 while getValue() gives 15.
         */
        OFF(0x00), HEAT(1), COOL(2), AUTO(3), AUXILIARY_HEAT(4), RESUME(5), FAN_ONLY(6), FURNACE(7), DRY_AIR(8), MOIST_AIR(
                9), AUTO_CHANGEOVER(10), ENERGY_SAVE_HEAT(11), ENERGY_SAVE_COOL(12), AWAY(13), FULL_POWER(15);

        private final int value;

        private Mode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    @Property(access = "RWE")
    @Description("Represents the thermostat mode of the device. Refer to the supported by the device thermostat modes to get the possible values for this property.")
    String PROPERTY_MODE = "mode";

    Mode getMode() throws IOException;

    void setMode(Mode mode) throws IOException;

    @Property(access = "RE")
    @Description("Represents the supported by the device thermostat modes.")
    String PROPERTY_SUPPORTED_MODES = "supportedModes";

    /**
     * Supported modes come back as Mode constants, not raw int codes.
     */
    Set<Mode> getSupportedModes() throws IOException;

}
