package com.welvera.domovea.utils.services.impl;

import java.util.Map;

/**
 * Static helpers only; the private constructor prevents instantiation.
 */
public class MapUtilsService {

    private MapUtilsService() {
    }

    /**
     * Returns the attribute value.<br>
     * <ul>
     * <li>
     * Return "" if key or map is null, or if the value is not a String. <li>
     * Return the value when it is a String. <li>
     * </ul>
     *
     * @param pKey
     *            - {@link String} value
     * @param pMap
     *            - {@linkplain Map<String, Object>} Map
     * @return the String value for the key, or an empty string
     */
    public static String getMapValueAsString(final String pKey, final Map<String, ?> pMap) {
        // Never returns null: a missing key, null arguments or a value of another type all give
        // "".
        String lValue = "";
        if ((pKey != null) && (pMap != null)) {
            Object lAttributeValue = pMap.get(pKey);
            if ((lAttributeValue != null) && (lAttributeValue instanceof String)) {
                lValue = (String) lAttributeValue;
            }
        }
        return lValue;
    }

}
