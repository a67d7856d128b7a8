/*
 * Carries one removal request passed to SoftwareUpdatable.remove or cancelRemove: a correlation
 * id, the installed software to remove as DependencyDescription entries, an int weight, string
 * metadata and a forced flag. Every value is stored as given, with no checks or copying, so null
 * lists or maps reach whoever reads them.
 */
package com.zalnoren.mbs.services.things.agent.items.su.actions;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.things.agent.items.su.entities.DependencyDescription;

import java.util.List;
import java.util.Map;

/**
 * Represents an action to remove a software.
 *
 */
@Version("2.0.0")
public class SoftwareRemoveAction {

    private final String correlationId;
    private final List<DependencyDescription> software;
    private final int weight;
    private final Map<String, String> metadata;
    private final boolean forced;

    /**
     * Parameter order is correlationId, software, weight, metadata, forced, matching the names
     * listed here position by position.
     */
    @Constructor({ "correlationId", "software", "weight", "metadata", "forced" })
    public SoftwareRemoveAction(final String correlationId,
                                final List<DependencyDescription> software,
                                final int weight,
                                final Map<String, String> metadata,
                                final boolean forced) {
        this.correlationId = correlationId;
        this.software = software;
        this.weight = weight;
        this.metadata = metadata;
        this.forced = forced;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public List<DependencyDescription> getSoftware() {
        return software;
    }

    public int getWeight() {
        return weight;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    /**
     * Uses the get prefix rather than is for the boolean forced flag.
     */
    public boolean getForced() {
        return forced;
    }
}
