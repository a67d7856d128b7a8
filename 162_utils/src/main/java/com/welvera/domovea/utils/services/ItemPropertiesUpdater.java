/*
 * Applies a map of string property names to string values in one call.
 */
package com.welvera.domovea.utils.services;

import java.util.Map;

public interface ItemPropertiesUpdater {

    void updateProperties(Map<String, String> properties);
}
