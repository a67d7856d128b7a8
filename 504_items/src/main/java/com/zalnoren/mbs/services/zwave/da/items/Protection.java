/*
 * Declares a functional item that exposes a device's protection state as a single read-write
 * property named by PROPERTY_STATE. Its getter and setter exchange constants of the nested State
 * enum, and each constant keeps a fixed int code set by its private constructor.
 */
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
 * Z-Wave Protection Command Class.
 *
 */
@Item
@Name("Z-Wave Protection, Version 1")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Protection Command Class, Version 1.")
@ProviderType
public interface Protection extends FunctionalItem {

    @Property(access = "RWE")
    @Description("Represents the protection state of the device.")
    String PROPERTY_STATE = "state";

    State getState() throws IOException;

    void setState(State state) throws IOException;

    enum State {
	/**
	 * Codes 0 to 2 equal each constant's ordinal, but value() returns the code stored by the
	 * constructor.
	 */
	UNPROTECTED(0), PROTECTION_BY_SEQUENCE(1), NO_OPERATION_POSSIBLE(2);

	final int value;

	public int value() {
	    return value;
	}

	private State(int value) {
	    this.value = value;
	}
    }
}
