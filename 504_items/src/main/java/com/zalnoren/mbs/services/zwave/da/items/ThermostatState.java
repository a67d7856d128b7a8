package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Read-only operating state with events; getState returns the raw codes listed below.
 */
@Item
@Name("Z-Wave Thermostat Operating State")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Thermostat Operating State Command Class, Version 1.")
@ProviderType
public interface ThermostatState extends FunctionalItem {

    /**
     * Property name for thermostat operating state.
     */
    @Property(access = "RE")
    @Description("Represents the thermostat operating state.")
    String PROPERTY_STATE = "state";

    /**
     * Expected values are IDLE 0x00 through ECONOMIZER 0x06.
     */
    int getState() throws IOException;

    /**
     * Constant describing the idle state.
     */
    int IDLE = 0x00;

    /**
     * Constant describing the heating state.
     */
    int HEATING = 0x01;

    /**
     * Constant describing the cooling state.
     */
    int COOLING = 0x02;

    /**
     * Constant describing the fan only state.
     */
    int FAN_ONLY = 0x03;

    /**
     * Constant describing the pending heat state.
     */
    int PENDING_HEAT = 0x04;

    /**
     * Constant describing the pending cooling state.
     */
    int PENDING_COOL = 0x05;

    /**
     * Constant describing the vent or economizer state.
     */
    int ECONOMIZER = 0x06;
}
