package com.zalnoren.mbs.impl.services.things.agent.utils;

/**
 * Model (definition) parts of an item interface without a Definition annotation: its package is
 * the namespace, its simple name the name, its item version the version.
 */
public final class ModelUtil {

    private static final String DEFAULT_VERSION = "1.0.0";

    private ModelUtil() {
    }

    public static String getNamespace(String interfaceName) {
        int dot = interfaceName.lastIndexOf('.');
        // A name without a package gives "".
        return dot < 0 ? "" : interfaceName.substring(0, dot);
    }

    public static String getName(String interfaceName) {
        String name = interfaceName.substring(interfaceName.lastIndexOf('.') + 1);
        // a nested interface: Outer$Inner gives Inner
        return name.substring(name.lastIndexOf('$') + 1);
    }

    /**
     * The version as major.minor.micro ("2" gives "2.0.0"); no version gives 1.0.0.
     */
    public static String getVersion(String version) {
        if (version == null || version.trim().isEmpty()) {
            return DEFAULT_VERSION;
        }
        String[] parts = version.trim().split("\\.");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(i < parts.length ? parts[i] : "0");
        }
        return sb.toString();
    }
}
