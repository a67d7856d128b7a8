/*
 * Guava predicate that matches downloadable items whose pending-request list holds the given
 * request, as decided by that list's contains method.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.txa100.requestresponse.common.entity.DownloadableItem;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

public class DownloadableItemContainsRequestPredicate implements Predicate<DownloadableItem> {

    private Request request;

    public DownloadableItemContainsRequestPredicate(Request request) {
        this.request = request;
    }

    @Override
    public boolean apply(DownloadableItem item) {
        // Null items and items without pending requests never match, and this check also avoids
        // calling contains on a null list.
        if (item == null || CollectionUtils.isNullOrEmpty(item.getPendingRequests())) {
            return false;
        }

        return item.getPendingRequests().contains(request);
    }
}
