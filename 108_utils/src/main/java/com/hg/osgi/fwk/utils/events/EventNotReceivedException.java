/*
 * Checked exception that waitForBarrier throws on timeout, or with the InterruptedException as
 * cause when the wait is interrupted.
 */
package com.hg.osgi.fwk.utils.events;

public class EventNotReceivedException extends Exception {

    private static final long serialVersionUID = 5729955605264663803L;

    public EventNotReceivedException(String message, Throwable cause) {
        super(message, cause);
    }

    public EventNotReceivedException(String message) {
        super(message);
    }
}
