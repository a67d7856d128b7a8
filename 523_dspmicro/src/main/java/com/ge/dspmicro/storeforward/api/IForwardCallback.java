package com.ge.dspmicro.storeforward.api;

import com.ge.dspmicro.validateroute.api.IPingMessage;

/**
 * Forwards the rows a store and forward service has stored, one at a time in the order stored.
 */
public interface IForwardCallback {

    /**
     * Forwards one stored row.
     *
     * @param data the row
     * @return what became of it
     */
    ForwardStatus forward(IPersistable data);

    /**
     * Takes a route validation ping on to the next hop, which pongs it.
     *
     * @param pingMessage the ping that passed the store hop
     */
    void forward(IPingMessage pingMessage);
}
