/*
 * Guava predicate that matches non-null requests whose id appears in a given list of ids.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.ArrayList;
import java.util.List;

public class RequestIdPredicate implements Predicate<Request> {

    private List<Long> ids;

    public RequestIdPredicate(List<Long> ids) {
        // The ids are copied here, so later changes to the caller's list do not affect matching. A
        // null list throws at this point.
        this.ids = new ArrayList<>(ids);
    }

    @Override
    public boolean apply(Request input) {
        if (input == null) {
            return false;
        }
        return ids.contains(input.getId());
    }

}
