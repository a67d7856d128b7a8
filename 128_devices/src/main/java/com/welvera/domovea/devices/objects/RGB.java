/*
 * Wraps an opaque java.awt.Color built either from three 0-255 components or from a hex string,
 * and exposes the components, an upper-case "#RRGGBB" code and value-based equality. compareTo
 * accepts another RGB, or a Map with "red", "green" and "blue" entries whose values are numbers or
 * decodable strings. Both cases reduce to the private compareTo(Color), which subtracts packed
 * colour values.
 */
package com.welvera.domovea.devices.objects;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Numeric;

import java.awt.Color;
import java.util.Map;

public class RGB implements Comparable<Object>, Cloneable {


    protected final Color color;

    @Constructor({ "red", "green", "blue" })
    public RGB(int red, int green, int blue) {
        // Color throws IllegalArgumentException for any component outside 0-255, and sets alpha to
        // fully opaque.
        this.color = new Color(red, green, blue);
    }

    public RGB(String hexValue) {
        // Color.decode accepts forms such as "#FF8000" or "0xFF8000", throws NumberFormatException
        // on unparsable text, and yields an opaque colour.
        this.color = Color.decode(hexValue);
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
        RGB another = (RGB) obj;
        // Color equality compares the packed ARGB value, so RGB(255,128,0) equals RGB("#FF8000").
        return color.equals(another.color);
    }

    @Override
    public int hashCode() {
        return color.hashCode();
    }

    /**
     * Gets the hex color code of this {@link RGB} object.
     *
     * @return the hex color code, as "#RRGGBB" in upper case
     */
    public String getHexCode() {
        return String.format("#%02X%02X%02X", getRed(), getGreen(), getBlue());
    }

    @Override
    public int compareTo(Object object) {
        // The method returns -1 when the argument is neither a Map nor an RGB, or when the map
        // lacks a usable component.
        int comparedValue = -1;

        if (object instanceof Map) {
            Map<?, ?> mapCompared = (Map<?, ?>) object;
            Number r = decode(mapCompared.get("red"));
            Number g = decode(mapCompared.get("green"));
            Number b = decode(mapCompared.get("blue"));
            if (r != null && g != null && b != null) {
                // Components outside 0-255 make the Color constructor throw
                // IllegalArgumentException here.
                comparedValue = compareTo(new Color(r.intValue(), g.intValue(), b.intValue()));
            }
        } else if (object instanceof RGB) {
            RGB other = (RGB) object;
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
                // Long.decode reads trimmed decimal text, hex with "0x" or "#", and octal with a
                // leading zero; any other text gives null.
                return Long.decode(((String) value).trim());
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return null;
    }

    private int compareTo(Color c) {
        // Both colours are opaque, so the alpha bytes cancel; (1,0,0) minus (0,0,0) gives 65536,
        // (0,0,1) minus (0,0,0) gives 1, and the result stays within plus or minus 0xFFFFFF.
        return color.getRGB() - c.getRGB();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the same Color instance.
        return super.clone();
    }
}
