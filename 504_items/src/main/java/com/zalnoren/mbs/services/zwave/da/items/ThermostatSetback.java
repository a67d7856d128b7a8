/*
 * Declares a functional item that exposes the thermostat setback override as one read-write
 * property, PROPERTY_STATE, whose getter and setter exchange an OverrideState object.
 */
package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.data.OverrideState;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

@Item
@Name("Z-Wave Thermostat Setback")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Thermostat Setback Command Class.")
@ProviderType
public interface ThermostatSetback extends FunctionalItem {

    @Property(access = "RWE")
    @Description("Represents the state of the Thermostat Setback (Override).")
    String PROPERTY_STATE = "state";

    OverrideState getState() throws IOException;

    /**
     * Takes the same OverrideState type that getState returns, so a value read from getState can
     * be passed back to the setter.
     */
    void setState(OverrideState state) throws IOException;
}
