/*
 * A common property map of string pairs, shared by device and group descriptors.
 */
package com.welvera.domovea.helper.service;

import java.util.Map;

public interface ItemDescriptor {
    Map<String, String> getProperties();
}
