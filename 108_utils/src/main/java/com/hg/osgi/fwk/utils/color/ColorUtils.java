package com.hg.osgi.fwk.utils.color;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * Color conversion and calculation utilities methods.
 */
public class ColorUtils {

    /**
     * Private constructor to prevent instanciation.
     */
    @CoverageIgnore(reason = CoverageIgnore.NON_DETERMINISTIC)
    private ColorUtils() {
    }

    /**
     * Returns a RGB vector corresponding to given white temperature.
     *
     * @param whiteTemperature
     *            input white temperature (between 1000K and 40000K)
     * @return the RGB vector as float values between 0.0 and 1.0
     */
    public static float[] getRgbFromTemperature(int whiteTemperature) {
        // The range check runs first, so the lower branches below for 850 and 1900 cover only 1000
        // to 1900 and 1000 to 850.
        if (whiteTemperature < 1000 || whiteTemperature > 40000) {
            throw new IllegalArgumentException("White temperature must be between 1000K and 40000K");
        }
        double colorTemp;
        final float[] rgb = new float[3];
        // The polynomials take the temperature in thousands of kelvin: 6500K gives 6.5.
        colorTemp = whiteTemperature / 1000.;

        // Red stays at full value for warm temperatures.
        if (whiteTemperature < 6527) {
            rgb[0] = 1;
        } else {
            final double redpoly[] = { 4.93596077, -1.29917429, 0.164810386, -0.0116449912, 4.86540872e-4, -1.19453511e-5,
                    1.59255189e-7, -8.89357601e-10 };
            rgb[0] = (float) poly(redpoly, colorTemp);
        }

        // This branch is never taken, because the range check already rejects anything below 1000.
        if (whiteTemperature < 850) {
            rgb[1] = 0;
        } else if (whiteTemperature <= 6600) {
            final double greenpoly[] = { -0.49593172, 1.08442658, -0.917444217, 0.494501179, -0.148487675, 0.0249910386,
                    -0.0022152853, 8.06118266e-05 };
            rgb[1] = (float) poly(greenpoly, colorTemp);
        } else {
            final double greenpoly[] = { 3.06119745, -0.676337896, 0.0828276286, -0.00572828699, 2.35931130e-4, -5.73391101e-6,
                    7.58711054e-8, -4.21266737e-10 };
            rgb[1] = (float) poly(greenpoly, colorTemp);
        }

        // Blue is off below 1900K and full at 6600K and above.
        if (whiteTemperature < 1900) {
            rgb[2] = 0;
        } else if (whiteTemperature < 6600) {
            final double bluepoly[] = { 0.493997706, -0.859349314, 0.545514949, -0.181694167, 0.0416704799, -0.00601602324,
                    0.000480731598, -1.61366693e-05 };
            rgb[2] = (float) poly(bluepoly, colorTemp);
        } else {
            rgb[2] = 1;
        }
        // Back to 1 because floating point not so precise.
        rgb[0] = setInRange(rgb[0], 0f, 1f);
        rgb[1] = setInRange(rgb[1], 0f, 1f);
        rgb[2] = setInRange(rgb[2], 0f, 1f);
        return rgb;
    }

    /**
     * Evaluates a polynom.
     *
     * @param coefficients
     *            array of real factors
     * @param x
     *            x
     * @return y
     */
    private static double poly(double[] coefficients, double x) {
        // The coefficients go in increasing power, starting from the constant term.
        double result = coefficients[0];
        double xn = x; // xà puissance n
        for (int i = 1; i < coefficients.length; i++) {
            result += xn * coefficients[i];
            xn *= x;
        }
        return result;
    }

    /**
     * Returns a HSL vector corresponding to given RGB vector.
     *
     * @param red
     *            red chromatic component (0-255)
     * @param green
     *            green chromatic component (0-255)
     * @param blue
     *            blue chromatic component (0-255)
     * @return the HSL vector as float values between 0.0 and 1.0
     */
    public static float[] toHSLfromRGB(int red, int green, int blue) {
        checkRange("red", red, 0, 255);
        checkRange("green", green, 0, 255);
        checkRange("blue", blue, 0, 255);

        // Each channel is scaled to 0..1, for example 255 gives 1.0.
        final double r = (double) red / 255.;
        final double g = (double) green / 255.;
        final double b = (double) blue / 255.;

        double h = 0;
        double s = 0;
        double l;
        final double maxValue = Math.max(Math.max(r, g), b);
        final double minValue = Math.min(Math.min(r, g), b);
        l = (maxValue + minValue) / 2.;
        final double c = maxValue - minValue;

        // When the channels are all equal, the chroma is zero: the colour is grey, and hue and
        // saturation stay 0.
        if (Math.abs(c) > 1E-6) {
            // Saturation
            s = c / (1. - Math.abs(l * 2 - 1));
            // 0<Hue<1
            if (Math.abs(maxValue - r) < 1E-6) {
                // Adding 6 and taking the modulo again turns a negative sector into 0..6: g less
                // than b wraps hue toward 1.
                h = ((g - b) / c % 6 + 6) % 6 / 6;
            } else if (Math.abs(maxValue - g) < 1E-6) {
                h = (2 + (b - r) / c) / 6;
            } else if (Math.abs(maxValue - b) < 1E-6) {
                h = (4 + (r - g) / c) / 6;
            }
        }

        // back to the float and rounded values
        final float floatHue = setInRange(h, 0f, 1f);
        final float floatSaturation = setInRange(s, 0f, 1f);
        final float floatLightness = setInRange(l, 0f, 1f);

        return new float[] { floatHue, floatSaturation, floatLightness };
    }

    /**
     * Returns a RGB vector corresponding to given HSL vector.
     *
     * @param hue
     *            hue color angle (0-1)
     * @param saturation
     *            saturation (0-1)
     * @param lightness
     *            lightness (0-1)
     * @return the RGB vector as int values between 0 and 255
     */
    public static int[] toRGBfromHSL(float hue, float saturation, float lightness) {
        // Values outside 0..1 throw, including hue exactly above 1; hue 1.0 lands in the last
        // sector.
        checkRange("hue", hue, 0f, 1f);
        checkRange("saturation", saturation, 0f, 1f);
        checkRange("lightness", lightness, 0f, 1f);

        double r;
        double g;
        double b;

        // Grey Color
        if (Math.abs(saturation) < 1E-6) {
            // Grey: all channels take the lightness only, for example 0.5 gives 128.
            r = g = b = Math.round(255. * lightness);
        } else {
            // Others Color
            final double chroma = (1. - Math.abs(2. * lightness - 1.)) * saturation;
            // The hue spans six sectors of 1/6 each; x is the middle component of the current
            // sector.
            final double h1 = hue * 6.;
            final double x = chroma * (1 - Math.abs(h1 % 2 - 1));
            // Adding m lifts every channel, so that the lightness matches.
            final double m = lightness - chroma / 2.;

            if (hue < 1. / 6.) {
                r = Math.round((chroma + m) * 255.);
                g = Math.round((x + m) * 255.);
                b = Math.round(m * 255.);
            } else if (hue < 2. / 6.) {
                r = Math.round((x + m) * 255.);
                g = Math.round((chroma + m) * 255.);
                b = Math.round(m * 255.);
            } else if (hue < 3. / 6.) {
                r = Math.round(m * 255.);
                g = Math.round((chroma + m) * 255.);
                b = Math.round((x + m) * 255.);
            } else if (hue < 4. / 6.) {
                r = Math.round(m * 255.);
                g = Math.round((x + m) * 255.);
                b = Math.round((chroma + m) * 255.);
            } else if (hue < 5. / 6.) {
                r = Math.round((x + m) * 255.);
                g = Math.round(m * 255.);
                b = Math.round((chroma + m) * 255.);
            } else {
                r = Math.round((chroma + m) * 255.);
                g = Math.round(m * 255.);
                b = Math.round((x + m) * 255.);
            }
        }

        // back to the int and clamped values
        final int red = setInRange(r, 0, 255);
        final int green = setInRange(g, 0, 255);
        final int blue = setInRange(b, 0, 255);

        return new int[] { red, green, blue };
    }

    /**
     * Clamps a float value into a wanted range.
     *
     * @param x
     *            the input value
     * @param min
     *            the min range
     * @param max
     *            the max range
     * @return the clamped value
     */

    private static float setInRange(double x, float min, float max) {
        // A NaN input fails both comparisons and comes out as a NaN cast.
        if (x < min) {
            return min;
        } else if (x > max) {
            return max;
        } else {
            return (float) x;
        }
    }

    /**
     * Clamps an int value into a wanted range.
     *
     * @param x
     *            the input value
     * @param min
     *            the min range
     * @param max
     *            the max range
     * @return the clamped value
     */
    private static int setInRange(double x, int min, int max) {
        if (x < min) {
            return min;
        } else if (x > max) {
            return max;
        } else {
            // The int cast truncates, but every value passed in has already been rounded.
            return (int) x;
        }
    }

    /**
     * Both bounds are inclusive.
     */
    private static void checkRange(String valueName, int value, int min, int max) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(valueName + " value must be in range[" + min + "-" + max + "]");
        }
    }

    private static void checkRange(String valueName, float value, float min, float max) {
        // A NaN value passes this check, because every comparison with NaN is false.
        if (value < min || value > max) {
            throw new IllegalArgumentException(valueName + " value must be in range[" + min + "-" + max + "]");
        }
    }
}
