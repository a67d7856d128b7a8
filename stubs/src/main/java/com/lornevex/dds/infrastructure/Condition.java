// Stand-in for the DDS middleware API, not served: what a wait set waits for.
package com.lornevex.dds.infrastructure;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Something a WaitSet waits for; it wakes the wait sets it is attached to when it triggers. */
public abstract class Condition {
    final List<WaitSet> waitSets = new CopyOnWriteArrayList<WaitSet>();

    /** @return true when the condition holds */
    public abstract boolean get_trigger_value();

    /** Wakes the attached wait sets so that they look at their conditions again. */
    protected void signal() {
        for (WaitSet ws : waitSets) {
            synchronized (ws) {
                ws.notifyAll();
            }
        }
    }
}
