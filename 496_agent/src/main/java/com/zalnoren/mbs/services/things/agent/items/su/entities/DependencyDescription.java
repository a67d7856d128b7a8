/*
 * Immutable value describing one installed software item. @Constructor lists the four constructor
 * parameter names in their declared order, and each name matches a getter. @Version marks the
 * version of this type.
 */
package com.zalnoren.mbs.services.things.agent.items.su.entities;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Describes one piece of installed software: its group (vendor), name, version and type
 * (for example "osgi:bundle").
 */
@Version("2.0.0")
public class DependencyDescription {

    private final String group;

    private final String name;

    private final String version;

    private final String type;

    @Constructor({"group", "name", "version", "type"})
    public DependencyDescription(String group, String name, String version, String type) {
        this.group = group;
        this.name = name;
        this.version = version;
        this.type = type;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }
}
