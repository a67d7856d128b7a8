package com.welvera.knx.system.rest.services.events;

/**
 * Event topics of the KNX media.
 */
public final class KnxSystemEventConstants {


    /**
     * Holds constants only and is never instantiated.
     */
    private KnxSystemEventConstants() {
        // hide constructor
    }

    /**
     * Topic posted when the KNX media gets connected.
     */
    public static final String KNX_MEDIA_CONNECTED = "com/hager/txa100/knxmedia/ConnectEvent"; //$NON-NLS-1$

    /**
     * Topic posted when the KNX media gets disconnected.
     */
    public static final String KNX_MEDIA_DISCONNECTED = "com/hager/txa100/knxmedia/DisconnectEvent"; //$NON-NLS-1$

}
