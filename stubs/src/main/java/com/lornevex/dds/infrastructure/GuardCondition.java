// Stand-in for the DDS middleware API, not served: a condition set by the application.
package com.lornevex.dds.infrastructure;

/** A condition the application triggers itself. */
public class GuardCondition extends Condition {
    private volatile boolean value;

    public boolean get_trigger_value() { return value; }

    public void set_trigger_value(boolean value) {
        this.value = value;
        signal();
    }
}
