package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.commandclasses.CCSecurity2;

/**
 * Enum for the security level of a Z-Wave node.
 *
 */
public enum SecurityClass {
    /**
     * Describes not secure node.
     */
    NON_SECURE(CCSecurity2.SecurityClass.NON_SECURE.getValue()),

    /**
     * Describes the first s2 security class.
     */
    S2_UNAUTHENTICATED(CCSecurity2.SecurityClass.S2_UNAUTHENTICATED.getValue()),

    /**
     * Describes the second s2 security class.
     */
    S2_AUTHENTICATED(CCSecurity2.SecurityClass.S2_AUTHENTICATED.getValue()),

    /**
     * Describes the third s2 security class.
     */
    S2_ACCESS_CONTROL(CCSecurity2.SecurityClass.S2_ACCESS_CONTROL.getValue()),

    /**
     * Describes the old Z-Wave security.
     */
    SECURITY_0(CCSecurity2.SecurityClass.SECURITY_0.getValue());

    /**
     * Holds the value taken from the matching CCSecurity2 constant, so both enums stay aligned.
     */
    private int id;

    /**
     * Creates new security class with the specified id.
     * 
     * @param id
     *            integer value
     */
    private SecurityClass (int id) {
	// Each constant copies its id from CCSecurity2.SecurityClass, so changing that enum changes
	// these ids too.
	this.id = id;
    }

    /**
     * Gets the corresponding integer value.
     * 
     * @return the integer value of this security class
     */
    public int getId() {
	return id;
    }
}
