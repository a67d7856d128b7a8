/*
 * Maps a device mask version to a configuration object index through a fixed, read-only table
 * built once when the class loads. It also offers the distinct indexes as a read-only set, which
 * is built on the first request.
 */
package com.welvera.easy.services.catalog;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CatalogConstants {
    /*
     * Configuration object index by device mask version.
     */
    private static final Map<Integer, Integer> CONFIGURATION_OBJECT_INDEXES = initializeConfigurationObjectIndexesMap();
    /**
     * Stays null until the first call to getAllConfigurationObjectIndex fills it.
     */
    private static Set<Integer> CONFIGURATION_OBJECT_INDEXES_SET = null;

    public static final String PARAMETER_SUBUNIT = "catalog.parameter.SubUnit";

    private CatalogConstants() {
    }

    private static Map<Integer, Integer> initializeConfigurationObjectIndexesMap() {
        Map<Integer, Integer> config = new HashMap<>();
        config.put(0x0012, 1);
        config.put(0x2010, 1);
        config.put(0x2110, 1);
        config.put(0x0701, 5);
        config.put(0x2300, 24);
        return Collections.unmodifiableMap(config);
    }

    /**
     * Returns null both for a null mask version and for one missing from the table, so callers
     * cannot tell these apart; for example, 0x0701 gives 5.
     */
    public static Integer getConfigurationObjectIndexForMaskVersion(Integer maskVersion) {
        if (maskVersion == null) {
            return null;
        }
        return CONFIGURATION_OBJECT_INDEXES.get(maskVersion);
    }

    /**
     * Duplicate values collapse: the five entries give the three indexes 1, 5 and 24.
     */
    public static Collection<Integer> getAllConfigurationObjectIndex() {
        if (CONFIGURATION_OBJECT_INDEXES_SET == null) {
            Set<Integer> confSet = new HashSet<>();
            confSet.addAll(CONFIGURATION_OBJECT_INDEXES.values());
            CONFIGURATION_OBJECT_INDEXES_SET = Collections.unmodifiableSet(confSet);
        }
        return CONFIGURATION_OBJECT_INDEXES_SET;
    }
}
