package com.zalnoren.mbs.services.btle.gatt.type;

import java.util.HashMap;
import java.util.Map;

/**
 * Heading source coding object.
 * <p>
 * Raw value to semantic value mapping table:
 * <table border="0">
 *
 *   <tr><td><b>Code</b></td>    <td><b>Semantic</b></td></tr>
 *   <tr><td><code> 0 </code></td><td>Heading based on movement</td></tr>
 *   <tr><td><code> 1 </code></td><td>Heading based on magnetic compass
 * </td></tr>
 * </table>
 */
public final class HeadingSource {

    /** The heading source enumeration value for Movement. */
    private static final byte VALUE_HEADING_SOURCE_MOVEMENT =
        (byte) 0x00;

    /** The heading source enumeration value for Magnetic Compass. */
    private static final byte VALUE_HEADING_SOURCE_MAGNETIC = (byte) 0x01;

    /** Provides the HeadingSource for "0x00". */
    public static final HeadingSource HEADING_SOURCE_MOVEMENT =
        new HeadingSource(VALUE_HEADING_SOURCE_MOVEMENT,
            "Heading based on movement");

    /**
     * Provides the HeadingSource for "0x01". */
    public static final HeadingSource HEADING_SOURCE_MAGNETIC_COMPASS =
        new HeadingSource(VALUE_HEADING_SOURCE_MAGNETIC,
            "Heading based on magnetic compass");

    /**
     * Give the headingSource object corresponding to the headingSource
     * ordinal.
     * @param value - heading source ordinal
     * @return the Heading source object corresponding to the HeadingSource
     * ordinal
     */
    public static HeadingSource getHeadingSource(byte value) {
        // Returns null for any value other than 0 or 1.
        return HS_INSTANCES.get(Byte.valueOf(value));
    }

    /**
     * Gives the identifier value of the HeadingSource type.
     * @return the identifier value of the HeadingSource type
     */
    public byte getValue() {
        return this.value;
    }

    /**
     * Gives the information about the HeadingSource identifier value.
     * @return the information about the HeadingSource identifier value
     */
    public String getInformation() {
        return this.info;
    }

    /**
     * Construct a HeadingSource.
     * @param value
     * @param info
     */
    private HeadingSource(byte value, String info) {
        // The constructor is private, so the two constants are the only instances and can be
        // compared by identity.
        this.value = value;
        this.info = info;
    }

    /** The HeadingSource identifier value. */
    private final byte value;

    /** The HeadingSource semantic description. */
    private final String info;

    /** The map containing the HeadingSource identifier values and their
     * corresponding HeadingSource objects.
     */
    private static final Map<Byte, HeadingSource> HS_INSTANCES =
        new HashMap<Byte, HeadingSource>();

    static {
        // This block must follow the HS_INSTANCES declaration. Static initializers run in textual
        // order, and the map has to exist before it is filled.
        HS_INSTANCES.put(Byte.valueOf(VALUE_HEADING_SOURCE_MOVEMENT),
            HEADING_SOURCE_MOVEMENT);
        HS_INSTANCES.put(Byte.valueOf(VALUE_HEADING_SOURCE_MAGNETIC),
            HEADING_SOURCE_MAGNETIC_COMPASS);
    }
}
