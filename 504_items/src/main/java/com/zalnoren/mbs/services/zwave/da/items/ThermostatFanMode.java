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
@Name("Z-Wave Thermostat Fan Mode")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Thermostat Fan Mode Command Class.")
@ProviderType
public interface ThermostatFanMode extends FunctionalItem {

    /**
     * Mode is a plain int; values outside getSupportedModes are not rejected by this type.
     */
    @Property(access = "RWE")
    @Description("Represents the fan mode of the device. Refer to the supported values to get the possible modes that could be set to the device.")
    String PROPERTY_MODE = "mode";

    /**
     * Returns one of the constants below, such as AUTO or ON_HIGH, or another device code.
     */
    int getMode() throws IOException;

    void setMode(int mode) throws IOException;

    @Property(access = "R")
    @Description("Represents the supported by the device fan modes.")
    String PROPERTY_SUPPORTED_MODES = "supportedModes";

    /**
     * The set lists which of the mode codes the device accepts.
     */
    Set<Integer> getSupportedModes() throws IOException;

    /**
     * Auto operation, fan speed controlled by the device automatically.
     */
    static final int AUTO = 0;
    /**
     * Continuous operation with low speed.
     */
    static final int ON = 1;

    /**
     * Auto operation with possibly high speed, controlled by the device automatically.
     */
    static final int AUTO_HIGH = 2;

    /**
     * Continuous operation with possibly high speed.
     */
    static final int ON_HIGH = 3;
}
