package com.ge.dspmicro.storeforward.api;

import java.util.List;
import java.util.UUID;

import com.ge.dspmicro.validateroute.api.IValidateRoute;

/**
 * A store and forward service: data added is kept in a database, in order, and handed to the
 * forward callback; rows the callback could not forward stay and are retried.
 */
public interface IStoreForward {

    /** @return the unique id of this instance */
    UUID getId();

    /** @return the configured name of this instance */
    String getName();

    /** Sets the callback that forwards the rows; null stops forwarding (storing goes on). */
    void setForwardCallback(IForwardCallback forwardCallback);

    /** Stores data at the back of the store. */
    void add(IPersistable data);

    /** @return the head of the store, removed, or null when empty */
    IPersistable poll();

    /** @return the head of the store, kept, or null when empty */
    IPersistable peek();

    /** @return at most maxCount rows from the head, in the order stored, kept */
    List<IPersistable> peek(int maxCount);

    /** @return the number of stored rows */
    int count();

    /** Removes the row of that persistence id; @return the number of rows removed */
    int remove(long persistenceId);

    /** Removes all rows; @return the number of rows removed */
    int removeAll();

    /** @return the route validation of this store */
    IValidateRoute getValidateRoute();
}
