package com.ge.dspnet.umf.core.api;

/**
 * How an endpoint is deployed; a peer-to-peer endpoint discovers its peers by multicast.
 */
public enum EndpointDeploymentType {
    PEER_TO_PEER("Peer-to-peer");

    /** The type used when none is configured. */
    public static final EndpointDeploymentType DEFAULT_TYPE = PEER_TO_PEER;

    private final String typeName;

    EndpointDeploymentType(String typeName) {
        this.typeName = typeName;
    }

    @Override
    public String toString() {
        return typeName;
    }

    /**
     * Gives the type whose name (or constant name) matches, ignoring case and surrounding blanks; null for
     * a null, empty or unknown name.
     */
    public static EndpointDeploymentType getDeploymentType(String typeAsString) {
        // Null gives null rather than throwing. An empty string matches no name and also gives
        // null.
        if (typeAsString == null) {
            return null;
        }
        String name = typeAsString.trim();
        for (EndpointDeploymentType type : values()) {
            // Both "Peer-to-peer" and "PEER_TO_PEER" match in any case, e.g. " peer-to-peer "
            // gives PEER_TO_PEER.
            if (type.typeName.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
