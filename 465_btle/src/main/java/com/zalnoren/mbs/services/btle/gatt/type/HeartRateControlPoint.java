package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Heart Rate Control Point Characteristic object.
 * <p>
 * <b>Characteristic Format:</b> uint8<br>
 * <b>Characteristic Enumerations:</b><br>
 * <table border="0">
 *
 *   <tr><td><b>Code</b></td>    <td><b>Semantic</b></td></tr>
 *   <tr><td><code> 1 </code></td><td>Reset Energy Expended: resets the value
 * of the Energy Expended field in the Heart Rate Measurement characteristic to
 * <code>0</code></td></tr>
 *
 * </table>
 */
public final class HeartRateControlPoint {
    /**
     * The Heart Rate Control Point value for Reset
     * (Resets energy expended field to <code>0</code>).
     */
    private static final short VALUE_RESET =
        (short) 0x01;

    /** The Heart Rate ControlPoint Enumeration for Reset. */
    public static final HeartRateControlPoint RESET =
        new HeartRateControlPoint(VALUE_RESET,
            "Reset Energy Expended: resets the value of the Energy Expended "
            + "field in the Heart Rate Measurement characteristic to 0");

    /**
     * Give the Heart Rate Control Point value.
     * @return the Control Point value
     */
    public short getValue() {
        // RESET, value 1, is the only instance because the constructor is private.
        return value;
    }

    /**
     * Give the information for the Heart Rate Control Point value.
     * @return the control point type description
     */
    public String getInformation() {
        return this.info;
    }

    /**
     * Give the raw byte data.
     * @return the raw data
     */
    public byte[] getBytesData() {
        // The same array is returned on every call and shared by all callers, so changing it
        // alters the encoded RESET command.
        return data;
    }

    /**
     * Construct a HeartRateControlPoint.
     * @param value
     * @param info
     */
    private HeartRateControlPoint(short value, String info) {
        // The encoding is computed once here, so data always matches value.
        this.value = value;
        this.info = info;
        // encoded as uint8
        this.data = BtUtils.characteristicSetIntValue(this.value,
            17);
    }

    /** The Heart Rate Control Point value. */
    private final short value;

    /** The information for the Heart Rate Control Point value. */
    private final String info;

    /** The raw data. */
    private final byte[] data;
}
