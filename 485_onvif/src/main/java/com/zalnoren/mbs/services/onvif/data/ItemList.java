/*
 * Read-only view of item values, split into simple and element maps.
 */
package com.zalnoren.mbs.services.onvif.data;

import java.util.Map;

public interface ItemList {

    Map<String, Object> getSimpleItems();

    Map<String, Object> getElementItems();
}
