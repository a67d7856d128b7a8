// Stand-in for the DDS middleware API, not served: blocks a thread until one of its conditions triggers.
package com.lornevex.dds.infrastructure;

/** Blocks until one of the attached conditions triggers. */
public class WaitSet {
    private final java.util.List<Condition> conditions = new java.util.concurrent.CopyOnWriteArrayList<Condition>();

    public void attach_condition(Condition c) {
        conditions.add(c);
        c.waitSets.add(this);
    }

    /**
     * Waits until a condition triggers and puts the triggered ones into active.
     * @throws RETCODE_ERROR (a timeout) when the time runs out first
     */
    public synchronized void wait(ConditionSeq active, Duration_t timeout) {
        long ms = timeout.millis();
        long end = System.currentTimeMillis() + ms;
        while (true) {
            for (Condition c : conditions) {
                if (c.get_trigger_value()) {
                    active.add(c);
                }
            }
            if (!active.isEmpty()) {
                return;
            }
            long left = end - System.currentTimeMillis();
            // Zero here waits without limit; in DDS it times out at once.
            if (ms != 0 && left <= 0) {
                throw new RETCODE_ERROR("timeout");
            }
            try {
                super.wait(ms == 0 ? 0 : left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RETCODE_ERROR("interrupted");
            }
        }
    }
}
