/*
 * Guava predicate that matches downloadable items whose state integer equals the configured one.
 * For example, a state of 2 matches only items whose getState().getIntValue() returns 2.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.txa100.requestresponse.common.entity.DownloadableItem;

public class DownloadableItemStatePredicate implements Predicate<DownloadableItem> {

    private Integer state;

    public DownloadableItemStatePredicate(Integer state) {
        this.state = state;
    }

    @Override
    public boolean apply(DownloadableItem item) {
        return state.intValue() == item.getState().getIntValue();
    }
}
