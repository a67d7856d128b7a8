/*
 * Wraps an opaque java.awt.Color in the same way as RGB, and adds a white level derived from the
 * colour. It also provides an RGB view and a lower-case hex code. Equality, hashing and the
 * Map-or-same-type compareTo follow RGB's rules, with comparison by packed colour difference.
 */
package com.welvera.domovea.devices.objects;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Numeric;

import java.awt.Color;
import java.util.Map;

public class RGBW implements Comparable<Object> {

    protected int white;

    protected final Color color;

    @Constructor({ "red", "green", "blue" })
    public RGBW(int red, int green, int blue) {
        this.color = new Color(red, green, blue);
    }

    public RGBW(String hexValue) {
        this.color = Color.decode(hexValue);
    }

    @Numeric(min = "0", max = "255")
    @Description("Represents the white value.")
    public int getWhite() {
        // White is the smallest of the three components; for (200, 150, 100) it is 100.
        return Math.min(getRed(), Math.min(getGreen(), getBlue()));
    }

    public RGB getRGB() {
        // Each call builds a new RGB object with the same three components.
        return new RGB(getRed(), getGreen(), getBlue());
    }

    @Numeric(min = "0", max = "255")
    @Description("Represents the green value.")
    public int getGreen() {
        return color.getGreen();
    }

    @Numeric(min = "0", max = "255")
    @Description("Represents the blue value.")
    public int getBlue() {
        return color.getBlue();
    }

    @Numeric(min = "0", max = "255")
    @Description("Represents the red value.")
    public int getRed() {
        return color.getRed();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RGBW another = (RGBW) obj;
        return color.equals(another.color);
    }

    @Override
    public int hashCode() {
        return color.hashCode();
    }

    /**
     * Gets the hex color code of this {@link RGBW} object.
     *
     * @return the hex color code, as "#rrggbb" in lower case
     */
    public String getHexCode() {
        // Unlike RGB.getHexCode, the output is lower case, so (255,128,0) gives "#ff8000" here and
        // "#FF8000" there.
        return String.format("#%02x%02x%02x", getRed(), getGreen(), getBlue());
    }

    @Override
    public int compareTo(Object object) {
        // The method returns -1 for unsupported arguments, including RGB objects, because only the
        // RGBW class matches the second branch.
        int comparedValue = -1;

        if (object instanceof Map) {
            Map<?, ?> mapCompared = (Map<?, ?>) object;
            Number r = decode(mapCompared.get("red"));
            Number g = decode(mapCompared.get("green"));
            Number b = decode(mapCompared.get("blue"));
            if (r != null && g != null && b != null) {
                comparedValue = compareTo(new Color(r.intValue(), g.intValue(), b.intValue()));
            }
        } else if (object instanceof RGBW) {
            RGBW other = (RGBW) object;
            comparedValue = compareTo(other.color);
        }

        return comparedValue;
    }

    private static Number decode(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            try {
                // The string is trimmed, then read as decimal, as hex with "0x" or "#", or as
                // octal with a leading zero; unparsable text gives null.
                return Long.decode(((String) value).trim());
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return null;
    }

    private int compareTo(Color c) {
        // The alpha bytes of both opaque colours cancel, so only the 24-bit RGB difference
        // remains, with no int overflow.
        return color.getRGB() - c.getRGB();
    }
}
