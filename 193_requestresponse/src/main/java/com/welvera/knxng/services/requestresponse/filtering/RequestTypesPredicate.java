/*
 * Guava predicate that matches requests whose type is one of the given strings, using contains and
 * so equals. Null requests never match.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.ArrayList;
import java.util.Collection;

public class RequestTypesPredicate implements Predicate<Request> {

    private Collection<String> types;

    public RequestTypesPredicate(Collection<String> types) {
        // Copying the collection keeps the predicate independent of later changes by the caller.
        this.types = new ArrayList<>(types);
    }

    @Override
    public boolean apply(Request request) {
        if (request == null) {
            return false;
        }
        return types.contains(request.getType());
    }

}
