/*
 * Guava predicate that matches requests whose state differs from the configured MessageState,
 * compared with MessageState.equals. Null requests never match.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.Request;

public class StateIsNotPredicate implements Predicate<Request> {

    private final MessageState type;

    public StateIsNotPredicate(MessageState type) {
        this.type = type;
    }

    @Override
    public boolean apply(Request input) {
        if (input == null) {
            return false;
        }
        return !type.equals(input.getState());
    }

}
