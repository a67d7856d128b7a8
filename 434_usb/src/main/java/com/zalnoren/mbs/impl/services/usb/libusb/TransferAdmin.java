/*
 * Matches transfer completions to listeners by transfer id. completedTransfer delivers an event to
 * every registered listener with that id and stores it when none exists; registerListener later
 * replays a stored one. Both run inside the listeners monitor, so a completion can't fall between
 * registering and replaying, and listener callbacks run while that monitor is held.
 */
package com.zalnoren.mbs.impl.services.usb.libusb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TransferAdmin {

    private final List listeners = new ArrayList(1);

    /* list of TransferEvent */
    private final List unHandledEvents = new ArrayList(1);

    public TransferAdmin() {
    }

    /**
     * Replays at most one stored completion with the same id. The event is removed from the list
     * when it is delivered.
     */
    public void registerListener(TransferEventListerner listener) {
        synchronized (listeners) {
            listeners.add(listener);
            for (Iterator it = unHandledEvents.iterator(); it.hasNext();) {
                TransferEvent e = (TransferEvent) it.next();
                if (listener.getId() == e.getId()) {
                    it.remove();
                    listener.completedTransfer(e);
                    break;
                }
            }
        }
    }

    public void unregisterListener(TransferEventListerner listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Several listeners sharing one id each receive the same event object.
     */
    void completedTransfer(int status, long transferId, int length) {
        TransferEvent event = new TransferEvent(transferId, status, length);
        boolean found = false;
        synchronized (listeners) {
            for (Iterator it = listeners.iterator(); it.hasNext();) {
                TransferEventListerner l = (TransferEventListerner) it.next();
                if (l.getId() == transferId) {
                    l.completedTransfer(event);
                    found = true;
                }
            }
            if (!found) {
                // A stored event stays until a listener with the same id registers.
                unHandledEvents.add(event);
            }
        }
    }
}
