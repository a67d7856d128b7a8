/*
 * Guava predicate that keeps downloadable items whose product id appears in the given id list. The
 * list is stored as passed, without a copy, so later changes to it affect matching.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.txa100.requestresponse.common.entity.DownloadableItem;

import java.util.List;

public class DownloadableItemIdPredicate implements Predicate<DownloadableItem> {

    private List<Long> ids;

    public DownloadableItemIdPredicate(List<Long> ids) {
        this.ids = ids;
    }

    @Override
    public boolean apply(DownloadableItem item) {
        return ids.contains(item.getProductId());
    }
}
