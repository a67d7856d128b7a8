package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.data.ProtectionV2State;

import java.io.IOException;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Z-Wave Command class for supporting flexible management of access control features like "RF lock" (protection from wireless control) or "user code".
 *
 */
@Item
@Name("Z-Wave Protection, Version 2")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Protection Command Class, Version 2.")
@ProviderType
public interface ProtectionV2 extends FunctionalItem {

    /**
     * Local and RF protection travel together in one ProtectionV2State value.
     */
    @Property(access = "RWE")
    @Description(value = "Represents the protection state of the device - local and RF.")
    String PROPERTY_STATE = "state";

    /**
     * Gets the protection state of the device.
     * 
     * @return the local and RF protection state
     * @throws IOException
     */
    ProtectionV2State getState() throws IOException;

    /**
     * Sets the protection state of the device.
     * 
     * @param state
     *            the new state that should be set.
     * @throws IOException
     */
    void setState(ProtectionV2State state) throws IOException;

    /**
     * Read-only; callers should pick local states from this set before calling setState.
     */
    @Property(access = "R")
    @Description(value = "Represents the supported by the device local protection states.")
    String PROPERTY_SUPPORTED_LOCAL_STATES = "supportedLocalStates";

    /**
     * Gets the supported local protection states.
     * 
     * @return the supported local protection states
     * @throws IOException
     */
    Set<Integer> getSupportedLocalStates() throws IOException;

    /**
     * Read-only; the RF states a device accepts are listed here as integers, separate from the
     * local set.
     */
    @Property(access = "R")
    @Description(value = "Represents the supported by the device RF protection states.")
    String PROPERTY_SUPPORTED_RF_STATES = "supportedRFStates";

    /**
     * Gets the supported RF protection states.
     * 
     * @return supported RF protection states
     * @throws IOException
     */
    Set<Integer> getSupportedRFStates() throws IOException;
}
