package com.ge.dspnet.datariver.send.api;

import com.ge.dspnet.datariver.common.util.DataRiverRequest;

import java.util.UUID;

/**
 * IRiverSession is an interface defining methods for sending data in a session and destroying the session.

 */

public interface IRiverSession {

    /**
     * Sends one transfer within this session and returns its transfer UUID.
     */
    UUID send(DataRiverRequest request);

    /**
     * Ends the session; sends after this point are not covered by the shown code.
     */
    void destroySession();

}
