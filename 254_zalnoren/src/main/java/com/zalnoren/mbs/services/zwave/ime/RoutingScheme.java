package com.zalnoren.mbs.services.zwave.ime;

/**
 * This class represents routing scheme of IME.
 *
 */
public final class RoutingScheme {

    /**
     * the routing scheme idle value in IME
     */
    public static final int IDLE_VALUE = 0x00;

    /**
     * the routing scheme direct transmission value in IME
     */
    public static final int DIRECT_TRANSMISSION_VALUE = 0x01;

    /**
     * the routing scheme application route value in IME
     */
    public static final int APPLICATION_ROUTE_VALUE = 0x02;

    /**
     * the routing scheme last working route value in IME
     */
    public static final int LAST_WORKING_ROUTE_VALUE = 0x03;

    /**
     * the routing scheme get next to last route value in IME
     */
    public static final int NEXT_TO_LAST_ROUTE_VALUE = 0x04;

    /**
     * the routing scheme return route controller auto value in IME
     */
    public static final int RETURN_ROUTE_CONTROLLER_AUTO_VALUE = 0x05;

    /**
     * the routing scheme direct resort value in IME
     */
    public static final int DIRECT_RESORT_VALUE = 0x06;

    /**
     * the routing scheme explorer frame value in IME
     */
    public static final int EXPLORER_FRAME_VALUE = 0x07;

    public final int scheme;

    public RoutingScheme(final byte[] array, final int index) {
        // Read unsigned and matched against the constants from 0 to 7; other values pass through
        // unchanged.
        this.scheme = array[index + 1] & 0xFF;
    }

    @Override
    public String toString() {
        return "RoutingScheme{" + // NON-NLS
                "scheme=" + scheme + // NON-NLS
                '}';
    }

}
