package com.welvera.domovea.utils;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * Utilities for StringUtils.
 */
public class StringUtils {

    // +++++++++++ CONSTRUCTOR +++++++++++

    /**
     * Private constructor to keep class not instantiable.
     */
    @CoverageIgnore(reason = "trivial")
    private StringUtils() {
        // do nothing
    }

    // +++++++++++ PUBLIC METHODS +++++++++++

    /**
     * Method to trunk a value to at most 100 characters.
     *
     * @param pValue
     *            String to trunk.
     * @return Truncated string.
     */
    public static String trunkStringProperty(final String pValue) {
        // Null input is returned as null.
        return trunkProperty(pValue, 100);
    }

    /**
     * Method to trunk a value given `oiseau-migrateur` to `oiseau-migr` (with a max size of 11).
     *
     * @param pValue
     *            String to trunk.
     * @param pMaxSize
     *            Max storage value.
     * @return Truncated string.
     */
    public static String trunkProperty(final String pValue, final int pMaxSize) {
        String trunkValue = pValue;
        if (trunkValue != null) {
            if (trunkValue.length() > pMaxSize) {
                // substring can split a surrogate pair if the cut falls between its two chars.
                trunkValue = trunkValue.substring(0, pMaxSize);
            }
        }
        return trunkValue;
    }

    /**
     * This method returns true if the specified string is null or empty (after trimming), false otherwise.
     *
     * @param s
     *            The string to test
     * @return true if string is null or empty, false otherwise
     */
    public static final boolean isEmptyOrNull(final String s) {
        // Whitespace-only strings count as empty, so "  " returns true.
        return s == null ? true : ("".equals(s.trim()));
    }
}
