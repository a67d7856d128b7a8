/*
 * Pairs two sets of configuration records, one added and one updated, exactly as given to the
 * constructor; the getters hand back those same set objects, not copies.
 */
package com.zalnoren.mbs.impl.services.da.config.data.model.inner;

import com.zalnoren.mbs.services.da.config.ConfigurationInfo;

import java.util.HashSet;

public class StateChange {
    private HashSet<ConfigurationInfo> added;
    private HashSet<ConfigurationInfo> updated;

    public StateChange(HashSet<ConfigurationInfo> added, HashSet<ConfigurationInfo> updated) {
        this.added = added;
        this.updated = updated;
    }

    public HashSet<ConfigurationInfo> getAdded() {
        return added;
    }

    public HashSet<ConfigurationInfo> getUpdated() {
        return updated;
    }
}
