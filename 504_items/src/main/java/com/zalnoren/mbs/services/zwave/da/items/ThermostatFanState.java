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
 * The state is read-only with events; values are the codes 0x00 to 0x08 below.
 */
@Item
@Name("Z-Wave Thermostat Fan State")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Thermostat Fan State Command Class.")
@ProviderType
public interface ThermostatFanState extends FunctionalItem {

    /**
     * Property value for thermostat fan operating state.
     *
     */
    @Property(access = "RE")
    @Description("Property value for thermostat fan operating state.")
    String PROPERTY_STATE = "state";

    /**
     * Returns a raw code; compare it with the constants IDLE through CIRCULATION_MODE_QUIET.
     */
    int getState() throws IOException;

    /**
     * Value describing the state when Fan is not running.
     */
    static final int IDLE = 0x00;

    /**
     * Value describing the state when Fan is running with low operating power state.
     */
    static final int RUNNING_LOW = 0x01;

    /**
     * Value describing the state when Fan is running with high operating power state.
     */
    static final int RUNNING_HIGH = 0x02;

    /**
     * Value describing the state when Fan is running with medium operating power state.
     */
    static final int RUNNING_MEDIUM = 0x03;

    /**
     * Value describing the state when Fan is running with circulation mode.
     */
    static final int CIRCULATION_MODE = 0x04;

    /**
     * Value describing the state when Fan is running with humidity circulation mode.
     */
    static final int CIRCULATION_MODE_HUMIDITY = 0x05;

    /**
     * Value describing the state when Fan is running with right-left circulation mode.
     */
    static final int CIRCULATION_MODE_RIGHT_LEFT = 0x06;

    /**
     * Value describing the state when Fan is running with up-down circulation mode.
     */
    static final int CIRCULATION_MODE_UP_DOWN = 0x07;

    /**
     * Value describing the state when Fan is running with quiet circulation mode.
     */
    static final int CIRCULATION_MODE_QUIET = 0x08;
}
