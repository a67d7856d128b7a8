/*
 * Models one color component of a color switch report and renders it as text. parseColorReport
 * fills a Color from raw bytes according to the command class version. toString and
 * estimatedDurationToString format the result, and -1 in targetValue or
 * estimatedTransitionDurationLeft means that field was not part of the report.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.util.Util;

public class Color {

    /* possible color ids */
    public static final int COLOR_WARM_WHITE = 0;
    public static final int COLOR_COLD_WHITE = 1;
    public static final int COLOR_RED = 2;
    public static final int COLOR_GREEN = 3;
    public static final int COLOR_BLUE = 4;
    public static final int COLOR_AMBER = 5;
    public static final int COLOR_CYAN = 6;
    public static final int COLOR_PURPLE = 7;
    public static final int COLOR_INDEXED = 8;

    /**
     * Indexed by colorId, so the order must match the constants above; toString looks the name up
     * here.
     */
    public static final String[] colorNames = {"Warm White", "Cold White", "Red", "Green", "Blue", "Amber", "Cyan", "Purple", "Indexed Color"};


    /**
     * Duration encoding: bit 7 set means minutes and clear means seconds, with the count in the
     * low seven bits; 0xFE means unknown.
     */
    public static final int ESTIMATED_DURATION_SECONDS_MASK = 0x7F;
    public static final int ESTIMATED_DURATION_MINUTES_MASK = 0x80;
    public static final int ESTIMATED_DURATION_VALUE_UNKNOWN = 0xFE;

    public int colorId; // one of the values listed above
    public int currentValue;  // the current value of the color in the range 0x00... up to 0xff(based on the color capabilities)
    /**
     * A value of -1 marks a field that version 1 and 2 reports do not carry.
     */
    public int targetValue = -1;
    public int estimatedTransitionDurationLeft = -1;

    private static final int VER_01 = 1;
    private static final int VER_02 = 2;
    private static final int VER_03 = 3;

    public Color(int colorId, int currentValue) {
        this.colorId = colorId;
        this.currentValue = currentValue;
    }

    public Color() {
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(150);
        sb.append("Color [colorId = ");
        sb.append(colorId);
        sb.append(", name = ");
        sb.append(colorNames[colorId]);
        sb.append(", currentValue = ");
        sb.append(currentValue);
        if (targetValue != -1) {
            sb.append(", targetValue = ");
            sb.append(targetValue);
        }
        if (estimatedTransitionDurationLeft != -1) {
            sb.append(", estimatedTransitionDurationLeft = ");
            sb.append(estimatedDurationToString());
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Returns null when no duration was reported. For example, 0x1E gives 30 in seconds resolution
     * and 0x85 gives 5 in minutes resolution; the parenthesis shows Util.toHexString of the raw
     * value.
     */
    public String estimatedDurationToString() {
        if (estimatedTransitionDurationLeft == -1) {
            return null;
        }
        String hexStrDurationLeft;
        hexStrDurationLeft = Util.toHexString(estimatedTransitionDurationLeft);

        if ((estimatedTransitionDurationLeft & 0x80) != 0) {
            // 0xFE has bit 7 set, so the unknown marker is checked before the minutes branch would
            // read it as 126.
            if (estimatedTransitionDurationLeft == ESTIMATED_DURATION_VALUE_UNKNOWN) {
                return "Unknown";
            }

            return (estimatedTransitionDurationLeft & ESTIMATED_DURATION_SECONDS_MASK) + "(" + hexStrDurationLeft + " Resolution minutes)";
        } else {
            return estimatedTransitionDurationLeft + "(" + hexStrDurationLeft + " Resolution seconds)";
        }
    }

    /**
     * Versions 1 and 2 read the id and current value from bytes 0-1, and version 3 also reads the
     * target and duration from bytes 2-3. Any other version returns null, so callers must check
     * for it.
     */
    public static final Color parseColorReport(byte[] frames, int version) {
        Color report = new Color();
        switch (version) {
            case VER_01:
            case VER_02:
                report.colorId = (frames[0] & 0xFF);
                report.currentValue = (frames[1] & 0xFF);
                break;

            case VER_03:
                report.colorId = (frames[0] & 0xFF);
                report.currentValue = (frames[1] & 0xFF);
                report.targetValue = (frames[2] & 0xFF);
                report.estimatedTransitionDurationLeft = (frames[3] & 0xFF);
                break;

            default:
                report = null;
        }

        return report;
    }

}
