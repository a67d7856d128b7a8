/*
 * Groups a software module's identity with the artifacts to fetch for it and free-form string
 * metadata. SoftwareUpdateAction holds a list of these, and each SoftwareArtifactAction in that
 * list carries its own links and checksums, giving the chain update, module, artifact, link.
 */
package com.zalnoren.mbs.services.things.agent.items.su.actions;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.things.agent.items.su.entities.SoftwareModuleId;

import java.util.List;
import java.util.Map;

/**
 * Represents information regarding a software module and its artifacts.
 *
 */
@Version("2.0.0")
public class SoftwareModuleAction {

    private final SoftwareModuleId softwareModule;
    private final List<SoftwareArtifactAction> artifacts;
    private final Map<String, String> metadata;

    /**
     * The names map properties to parameters by position, so keep them aligned when adding or
     * reordering parameters.
     */
    @Constructor({ "softwareModule", "artifacts", "metadata" })
    public SoftwareModuleAction(final SoftwareModuleId softwareModule, final List<SoftwareArtifactAction> artifacts,
            final Map<String, String> metadata) {
        this.softwareModule = softwareModule;
        this.artifacts = artifacts;
        this.metadata = metadata;
    }

    public SoftwareModuleId getSoftwareModule() {
        return softwareModule;
    }

    public List<SoftwareArtifactAction> getArtifacts() {
        return artifacts;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}
