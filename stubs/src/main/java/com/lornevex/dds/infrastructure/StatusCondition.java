// Stand-in for the DDS middleware API, not served: a condition on the status changes of an entity.
package com.lornevex.dds.infrastructure;

/** Triggers while its entity has a changed status among the enabled ones. */
public class StatusCondition extends Condition {
    /** Gives the entity's changed status bits. */
    public interface Source {
        int get_status_changes();
    }

    private final Source entity;
    private volatile int enabled = 0xFFFFFFFF;

    public StatusCondition(Source entity) { this.entity = entity; }

    public void set_enabled_statuses(int mask) {
        enabled = mask;
        signal();
    }

    public boolean get_trigger_value() {
        return (entity.get_status_changes() & enabled) != 0;
    }

    /** Called by the entity when its status changes. */
    public void changed() { signal(); }
}
