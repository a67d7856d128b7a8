/*
 * Checks that a color string is a hash followed by exactly six hexadecimal digits, in either case;
 * null is rejected.
 */
package com.welvera.domovea.utils.validators;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates rgb color using Regular Expression.<br>
 * 
 *
 */
public class ColorValidator {
    
    /**
     * For example #1A2b3C matches, while #FFF and 1A2B3C do not.
     */
    private static final String RGB_HEX_PATTERN = "^#([A-Fa-f0-9]{6})$";

    @CoverageIgnore(reason = "trivial")
    private ColorValidator(){ 
    }

    public static boolean validateRGB(String hexColorCode) {
        if (hexColorCode != null) {
            return validate(RGB_HEX_PATTERN, hexColorCode);
        } else {
            return false;
        }
    }

    /**
     * Uses the same six-digit rule as validateRGB.
     */
    public static boolean validateRGBW(String hexColorCode) {
        return validateRGB(hexColorCode);
    }

    private static boolean validate(final String patternRegex, final String color) {

        Pattern pattern = Pattern.compile(patternRegex);
        Matcher matcher = pattern.matcher(color);
        return matcher.matches();

    }
}
