/*
 * Carries one update request passed to SoftwareUpdatable.install, download or cancel: a
 * correlation id, the software modules to process, an int weight, string metadata and a forced
 * flag. Each SoftwareModuleAction lists its artifacts, so the request forms a tree from update to
 * modules to artifacts. Values are stored without validation or copying.
 */
package com.zalnoren.mbs.services.things.agent.items.su.actions;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;
import java.util.Map;

/**
 * Represents an action to update a software.
 *
 */
@Version("2.0.0")
public class SoftwareUpdateAction {

    private final String correlationId;

    private final List<SoftwareModuleAction> softwareModules;

    private final int weight;

    private final Map<String, String> metadata;

    private final boolean forced;

    /**
     * The names must follow the constructor's parameter order; reordering one without the other
     * would assign values to the wrong properties.
     */
    @Constructor({ "correlationId", "softwareModules", "weight", "metadata", "forced" })
    public SoftwareUpdateAction(final String correlationId,
                                final List<SoftwareModuleAction> softwareModules,
                                final int weight,
                                final Map<String, String> metadata,
                                final boolean forced) {
        this.correlationId = correlationId;
        this.softwareModules = softwareModules;
        this.weight = weight;
        this.metadata = metadata;
        this.forced = forced;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public List<SoftwareModuleAction> getSoftwareModules() {
        return softwareModules;
    }

    public int getWeight() {
        return weight;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public boolean getForced() {
        return forced;
    }
}
