/*
 * Unchecked exception that carries either a message or a wrapped cause, and adds no fields or
 * behavior of its own.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.su.bundle;

public class SoftwareUpdatableException extends RuntimeException {

    private static final long serialVersionUID = 8922558017464710884L;

    public SoftwareUpdatableException(String message) {
        super(message);
    }

    public SoftwareUpdatableException(Exception ex) {
        super(ex);
    }

}
