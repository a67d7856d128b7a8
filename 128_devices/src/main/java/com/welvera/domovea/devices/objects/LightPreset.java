/*
 * Holds a light preset that is either a colour given as hue, saturation and brightness or a white
 * temperature percentage, selected by its type string. Instances are compared, hashed and cloned
 * by the contents of the hsb array rather than its identity. The static checkIsValid is the
 * validation entry point: it dispatches on the type and calls the private check helpers, each of
 * which throws IllegalArgumentException with a message built from the preset's JSON form.
 */
package com.welvera.domovea.devices.objects;

import com.google.gson.Gson;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

import java.util.Arrays;
import java.util.Objects;

public class LightPreset implements Cloneable {
    /**
     * Every validation message starts with this prefix, then the preset's JSON from toString, then
     * "]." and the reason.
     */
    private static final String ERROR_INVALID_LIGHT_PRESET = "Invalid light preset [";

    public static final String PROPERTY_TYPE = "type";
    public static final String PROPERTY_HSB = "hsb";
    public static final String PROPERTY_WT = "wt";

    private String type;
    private int[] hsb;
    private Integer wt;

    @Constructor({ PROPERTY_TYPE, PROPERTY_HSB, PROPERTY_WT })
    public LightPreset(String type, int[] hsb, Integer wt) {
        this.type = type;
        // The array is copied so the caller's array is not stored; a null array stays null.
        this.hsb = (hsb == null) ? null : Arrays.copyOf(hsb, hsb.length);
        this.wt = wt;
    }

    @Getter(PROPERTY_TYPE)
    @Description("Get preset type (either \"hsb\" or \"wt\")")
    public final String getType() {
        return type;
    }

    @Getter(PROPERTY_HSB)
    @Description("Get preset hsb value (hue, saturation, brightness)")
    public final int[] getHsb() {
        return hsb;
    }

    @Getter(PROPERTY_WT)
    @Description("Get preset white temperature percentage")
    public final Integer getWt() {
        return wt;
    }

    @Override
    public LightPreset clone() {
        // The constructor copies hsb, so the clone gets its own array while type and wt are
        // shared.
        return new LightPreset(type, hsb, wt);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the array contents, so two presets that equals accepts also get
        // the same hash.
        return Objects.hash(type, Arrays.hashCode(hsb), wt);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        LightPreset lp = (LightPreset) obj;
        return Objects.equals(type, lp.type) && Arrays.equals(hsb, lp.hsb) && Objects.equals(wt, lp.wt);
    }

    @Override
    public String toString() {
        // Gson serialises the fields, giving for example {"type":"wt","wt":40}; the validation
        // messages embed this text.
        return new Gson().toJson(this);
    }

    public static void checkIsValid(LightPreset lightPreset) {
        // A null preset is accepted without any check.
        if (lightPreset != null) {
            String type = lightPreset.getType();
            // This check has to come first because a switch on a null String throws
            // NullPointerException.
            if (type == null) {
                throw new IllegalArgumentException(
                        ERROR_INVALID_LIGHT_PRESET + lightPreset + "]. Type cannot be null.");
            }
            switch (type) {
            case "hsb":
                checkHsb(lightPreset);
                // An "hsb" preset must leave wt null.
                checkNull(lightPreset, PROPERTY_WT, lightPreset.getWt());
                break;
            case "wt":
                checkWt(lightPreset);
                // A "wt" preset must leave hsb null.
                checkNull(lightPreset, PROPERTY_HSB, lightPreset.getHsb());
                break;
            default:
                throw new IllegalArgumentException(
                        ERROR_INVALID_LIGHT_PRESET + lightPreset + "]. Invalid type : [" + type + "]");
            }
        }
    }

    private static void checkNull(LightPreset lightPreset, String propertyName, Object value) {
        if (value != null) {
            throw new IllegalArgumentException(
                    ERROR_INVALID_LIGHT_PRESET + lightPreset + "]. " + propertyName + " should be null.");
        }
    }

    private static void checkNotNull(LightPreset lightPreset, String propertyName, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(
                    ERROR_INVALID_LIGHT_PRESET + lightPreset + "]. " + propertyName + " should NOT be null.");
        }
    }

    private static void checkEquals(LightPreset lightPreset, String propertyName, int expected, int value) {
        if (value != expected) {
            throw new IllegalArgumentException(ERROR_INVALID_LIGHT_PRESET + lightPreset + "]. " + propertyName
                    + " should be equal to " + expected + " but was : " + value + ".");
        }
    }

    private static void checkHsb(LightPreset lightPreset) {
        int[] hsb = lightPreset.getHsb();
        if (hsb == null) {
            throw new IllegalArgumentException(ERROR_INVALID_LIGHT_PRESET + lightPreset
                    + "]. Hsb cannot be null when type is \"hsb\".");
        }
        // The length is checked before indexing, so hsb[0] to hsb[2] cannot go out of bounds; {10,
        // 20} fails with "hsb array length should be equal to 3 but was : 2."
        checkEquals(lightPreset, "hsb array length", 3, hsb.length);
        // Hue allows 0 to 360, while saturation and brightness allow 0 to 100, all inclusive.
        checkInRange(lightPreset, "hue", hsb[0], 0, 360);
        checkInRange(lightPreset, "saturation", hsb[1], 0, 100);
        checkInRange(lightPreset, "brightness", hsb[2], 0, 100);
    }

    private static void checkWt(LightPreset lightPreset) {
        Integer wt = lightPreset.getWt();
        // Checking for null first keeps the unboxing into checkInRange's int parameter from
        // throwing NullPointerException.
        checkNotNull(lightPreset, PROPERTY_WT, wt);
        checkInRange(lightPreset, PROPERTY_WT, wt, 0, 100);
    }

    private static void checkInRange(LightPreset lightPreset, String propertyName, int value, int min, int max) {
        // Both bounds are inclusive, so 0 and 100 pass; a wt of 101 fails with "wt (101) must be
        // in [0-100]."
        if (value < min || value > max) {
            throw new IllegalArgumentException(ERROR_INVALID_LIGHT_PRESET + lightPreset + "]. " + propertyName + " ("
                    + value + ") must be in [" + min + "-" + max + "].");
        }
    }
}
