/*
 * Tracks which factory UIDs are present and tells the progress monitor, after each change, whether
 * all twelve UIDs in the required list are among them. Each add or remove recomputes the flag and
 * pushes it to the monitor, even when the set did not change.
 */
package com.welvera.domovea.system.application.services.impl;

import com.welvera.domovea.system.application.services.DomoveaFactoryListener;
import com.welvera.domovea.utils.ObjectUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DomoveaFactoryListenerImpl implements DomoveaFactoryListener {

    /**
     * Required UIDs; containsAll ignores extra UIDs in the tracked set, so only a missing required
     * UID makes the flag false.
     */
    private static final Set<String> ALL_FACTORY_UIDS = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList(
                    "fim:automation:HomeStatusFactory",
                    "fim:automation:SequenceAdmin",
                    "fim:automation:TariffScheduledAdmin",
                    "fim:device:factory",
                    "fim:device:iot:netatmo:manager",
                    "fim:device:iot:philipshue:manager",
                    "fim:device:iot:sonos:manager",
                    "fim:homeitems:admin",
                    "fim:measures:MeasuresAdmin",
                    "fim:notifications:NotificationAdmin",
                    "fim:users:permission:manager",
                    "fim:users:settings:manager"
    )));


    private ProgressMonitorImpl progressMonitor;
    /**
     * UIDs currently seen; as a set, adding the same UID twice keeps one entry, so one later
     * remove takes it out.
     */
    private final Set<String> factoryUIDs;

    public DomoveaFactoryListenerImpl(ProgressMonitorImpl progressMonitor) {
        this.progressMonitor = progressMonitor;
        this.factoryUIDs = new HashSet<>();
    }

    public void addFactoryUid(String uid) {
        factoryUIDs.add(uid);
        updateIsFullyLoadedValue();
    }

    public void removeFactoryUid(String uid) {
        // Removing an absent UID leaves the set as it was, but the flag is still recomputed and
        // pushed.
        factoryUIDs.remove(uid);
        updateIsFullyLoadedValue();
    }

    private void updateIsFullyLoadedValue() {
        progressMonitor.updateIsFullyLoadedInDomoveService(factoryUIDs.containsAll(ALL_FACTORY_UIDS));
    }

    /**
     * Callers get the result of ObjectUtils.clone on the set, not the field itself.
     */
    public Set<String> getFactoryUids() {
        return ObjectUtils.clone(factoryUIDs);
    }
}
