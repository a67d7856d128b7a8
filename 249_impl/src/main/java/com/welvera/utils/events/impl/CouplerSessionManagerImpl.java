package com.welvera.utils.events.impl;

import com.welvera.utils.session.AbstractSessionManager;
import com.welvera.utils.session.CouplerSessionManager;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * This is a kind of sessionManager which is able to handle parallel coupler action on same device data.
 * A coupler session starts only for the first event in time, all other events (all events which occurs
 * while a session is in running) have the same operation id.
 * a coupler session for an operation is close only when every calls {@link #open(String)} and {@link #close()}
 * methods are finished.
 */
@Component
@Service(CouplerSessionManager.class)
public class CouplerSessionManagerImpl extends AbstractSessionManager implements CouplerSessionManager {

    /**
     * Counts nested opens for the running operation id; each nested close decrements it before the
     * real close happens.
     */
    private AtomicInteger sameOperationCounter = new AtomicInteger(0);


    /**
     * Builds a fresh id from the class name plus a random UUID, so this never joins a running
     * session; a null object opens nothing.
     */
    public void open(Object object) {
        if (object != null) {
            open(object.getClass().getSimpleName() + UUID.randomUUID());
        }
    }

    protected String getOperationId(String operationId) {
        logger.debug("coupler session for {}: asked", operationId);
        return operationId;
    }

    @Override
    public void open(String operationId) {
        // A repeated open with the running id only increments the counter, e.g. three opens of the
        // same id need three closes before super.close runs.
        if (currentOperationId != null && currentOperationId.equals(operationId)) {
            logger.debug("coupler session for {} is not opened as a session of same id is already running", operationId);
            sameOperationCounter.incrementAndGet();
        } else {
            super.open(operationId);
        }
    }

    /**
     * Only logs; the session bookkeeping is done by the superclass open.
     */
    protected void doOpen(String operationId) {
        logger.debug("coupler session for {}: opened", operationId);
    }

    @Override
    public void close() {
        // The check and the decrement happen atomically, so only one close consumes each nested open.
        if (sameOperationCounter.getAndUpdate(count -> count > 0 ? count - 1 : count) > 0) {
            logger.debug("coupler session for {} is not closed as a session of same id is still running", currentOperationId);
        } else {
            super.close();
        }
    }

    protected void doClose() {
        logger.debug("coupler session for {}: closed", currentOperationId);
    }
}
