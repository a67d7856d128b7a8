/*
 * Immutable pair of a software module's name and version. The strings are kept as given, with no
 * checks.
 */
package com.zalnoren.mbs.services.things.agent.items.su.entities;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Names a software module by its name and version.
 */
@Version("2.0.0")
public class SoftwareModuleId {

    private final String name;

    private final String version;

    /**
     * The listed names follow the parameter order, name then version.
     */
    @Constructor({"name", "version"})
    public SoftwareModuleId(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
