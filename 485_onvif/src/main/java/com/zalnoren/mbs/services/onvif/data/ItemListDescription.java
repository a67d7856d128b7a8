/*
 * Immutable pairing of simple and element item descriptions, each map keyed by string; ItemList
 * splits item values the same way.
 */
package com.zalnoren.mbs.services.onvif.data;

import java.util.Map;

public final class ItemListDescription {

    private final Map<String, ItemDescription> simpleItemDescriptions;
    private final Map<String, ItemDescription> elementItemDescriptions;

    /**
     * The maps are kept by reference, not copied, so later changes by the caller show through the
     * getters.
     */
    public ItemListDescription(Map<String, ItemDescription> simpleItemDescriptions, Map<String, ItemDescription> elementItemDescriptions) {
        this.simpleItemDescriptions = simpleItemDescriptions;
        this.elementItemDescriptions = elementItemDescriptions;
    }

    public Map<String, ItemDescription> getSimpleItemDescriptions() {
        return simpleItemDescriptions;
    }

    public Map<String, ItemDescription> getElementItemDescriptions() {
        return elementItemDescriptions;
    }
}
