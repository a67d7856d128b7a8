package com.ge.dspnet.umf.core.api;

import com.ge.dspnet.umf.core.shared.UmfcoreUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The transports an endpoint can discover and transfer over. The first three are built into the middleware,
 * the others are plugins.
 */
public enum TransportType {
    /**
     * The short names are what getTransportType accepts and toString prints. Declaration order is
     * the order sortTransportTypes gives.
     */
    SHARED_MEMORY("shmem"), UDPV4("udpv4"), UDPV6("udpv6"), TCP("tcp"), TLS("tls"), DTLS("dtls");

    private final String typeName;

    TransportType(String typeName) {
        this.typeName = typeName;
    }

    @Override
    public String toString() {
        return typeName;
    }

    /** Gives the type of a configured name (its short name or constant name, any case), or null if unknown. */
    public static TransportType getTransportType(String typeAsString) {
        // Null gives null rather than throwing; an empty or unknown name also gives null.
        if (typeAsString == null) {
            return null;
        }
        String name = typeAsString.trim();
        for (TransportType type : values()) {
            if (type.typeName.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    /** Sorts a list of types into their declared order, so that printed lists do not depend on set order. */
    public static void sortTransportTypes(List<TransportType> transportTypes) {
        // An enum's natural order is its declaration order, e.g. [tls, udpv4] sorts to [udpv4,
        // tls].
        Collections.sort(transportTypes);
    }

    /**
     * Tells whether a type can be used on the given system: shared memory not inside OSGi, UDPv6 not on
     * Windows 7 (version 6.1).
     */
    public static boolean isSupportedType(TransportType type, String osName, String osVersion) {
        if (type == SHARED_MEMORY) {
            // Inside OSGi, shared memory is never reported as supported.
            return !UmfcoreUtil.isOsgi();
        }
        if (type == UDPV6) {
            // A null name or version counts as supported. e.g. "Windows 7" with "6.1" gives false,
            // while "6.2" gives true.
            return !(osName != null && osName.startsWith("Windows") && osVersion != null && osVersion.startsWith("6.1"));
        }
        return true;
    }

    /** The built-in types (shared memory, UDPv4, UDPv6) found among the discovery and transfer types. */
    public static Set<TransportType> getDomainQosBuiltinTransports(Set<TransportType> discoveryTransports,
            Set<TransportType> transferTransports) {
        // A set, so a type found in both inputs appears once. A null input is skipped.
        Set<TransportType> builtin = new HashSet<TransportType>();
        for (Set<TransportType> set : Arrays.asList(discoveryTransports, transferTransports)) {
            if (set == null) {
                continue;
            }
            for (TransportType type : set) {
                if (type == SHARED_MEMORY || type == UDPV4 || type == UDPV6) {
                    builtin.add(type);
                }
            }
        }
        return builtin;
    }
}
