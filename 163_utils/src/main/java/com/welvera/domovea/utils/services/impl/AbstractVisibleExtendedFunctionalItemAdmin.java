package com.welvera.domovea.utils.services.impl;

import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class for <b>visible</b> functional item admin. This ensures that the 'isVisible' property is
 * always true. <br />
 *
 * @param <T> The FunctionalItem type
 */

public abstract class AbstractVisibleExtendedFunctionalItemAdmin<T extends FunctionalItem> extends AbstractExtendedFunctionalItemAdmin<T> {

    /**
     * Instantiates a new abstract visible functional item admin domovea.
     *
     * @param uid the unique id
     */
    protected AbstractVisibleExtendedFunctionalItemAdmin(String uid) {
        super(uid);
    }

    /**
     * The parent map is copied, so forcing isVisible never alters the map returned by the
     * superclass.
     */
    @Override
    public Map<String, ?> getAttributes() {

        Map<String, Object> result = new HashMap<>(super.getAttributes());

        // Set isVisible to true
        result.put("isVisible", Boolean.TRUE);

        return result;
    }
}
