package com.zalnoren.mbs.services.knx.ip.structures;

import com.zalnoren.mbs.services.knx.IllegalFrameException;
import com.zalnoren.mbs.services.knx.ip.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The SUPP_SVC_FAMILIES structure. */
public class SUPP_SVC_FAMILIES extends Structure implements Constants {

    /** The logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(SUPP_SVC_FAMILIES.class);

    /** The structure type the class corresponds to. */
    public static final int STRUCTURE_TYPE = 0x02;

    /** The version of the Core service family. */
    private int core;
    /** The version of the Device Management service family. */
    private int deviceManagement;
    /** The version of the Tunneling service family. */
    private int tunneling;
    /** The version of the Routing service family. */
    private int routing;
    /** The version of the Remote Logging service family. */
    private int remoteLogging;
    /** The version of the Remote Configuration service family. */
    private int remoteConfiguration;
    /** The version of the Object Server service family. */
    private int objectServer;

    /** Creates an empty <code>SUPP_SVC_FAMILIES</code> instance. */
    public SUPP_SVC_FAMILIES() {
        super(STRUCTURE_TYPE);
    }

    /**
     * <p>
     * Read the <code>SUPP_SVC_FAMILIES</code> structure.
     * </p>
     * <p>
     * <b>NOTE:</b> Data is not copied - the references to the data of the structure are strong.
     * Releasing is not required.
     * </p>
     * 
     * @param data the data buffer to read from.
     * @param offset the offset in the data buffer to start reading from.
     * @see Structure#read(byte[], int)
     */
    public void read(final byte[] data, final int offset) {
        super.read(data, offset);

        // After the 2-byte header, entries come in family/version byte pairs, so an odd length
        // cannot be split into pairs.
        if (0 != (getStructureLength() % 2)) {
            throw new IllegalFrameException("Structure length not even!");
        }

        // Resetting clears versions left over from an earlier read on a reused instance.
        objectServer = 0;
        remoteConfiguration = 0;
        remoteLogging = 0;
        tunneling = 0;
        deviceManagement = 0;

        // Store services
        int tmp = offset + 2;
        // For example, a length of 8 gives (8-2)/2 = 3 pairs.
        final int count = (getStructureLength() - 2) / 2;
        for (int i = 0; i < count; i++) {
            // The mask reads the byte as unsigned, 0-255, so the codes above 0x7f are not
            // negative.
            final int family = data[tmp++] & 0xff;
            final int version = data[tmp++] & 0xff;

            // If a family appears more than once, its last version wins.
            switch (family) {

                case 0x02: // Core
                    core = version;
                    break;

                case 0x03: // Device Management
                    deviceManagement = version;
                    break;

                case 0x04: // Tunneling
                    tunneling = version;
                    break;

                case 0x05: // Routing
                    routing = version;
                    break;

                case 0x06: // Remote Logging
                    remoteLogging = version;
                    break;

                case 0x07: // Remote Configuration
                    remoteConfiguration = version;
                    break;

                case 0x08: // Object Server
                    objectServer = version;
                    break;

                default:
                    // Unknown families are logged and skipped, so newer devices do not fail
                    // parsing.
                    LOGGER.debug("SUPP_SVC_FAMILIES.read(): family = {}, value = {}.",
                            String.valueOf(family), String.valueOf(version));
                    break;
            }
        }
    }

    /**
     * Gets the Device Management service family's version.
     * 
     * @return the deviceManagementVersion.
     */
    public final int getDeviceManagement() {
        return deviceManagement;
    }

    /**
     * Sets the Device Management service family's version.
     * 
     * @param deviceManagementVersion the deviceManagementVersion to set.
     */
    public final void setDeviceManagement(final int deviceManagementVersion) {
        this.deviceManagement = deviceManagementVersion;
    }

    /**
     * Gets the Tunneling service family's version.
     * 
     * @return the tunnelingVersion.
     */
    public final int getTunneling() {
        return tunneling;
    }

    /**
     * Sets the Tunneling service family's version.
     * 
     * @param tunnelingVersion the tunnelingVersion to set.
     */
    public final void setTunneling(final int tunnelingVersion) {
        this.tunneling = tunnelingVersion;
    }

    /**
     * Gets the Remote Logging service family's version.
     * 
     * @return the remoteLoggingVersion.
     */
    public final int getRemoteLogging() {
        return remoteLogging;
    }

    /**
     * Sets the Remote Logging service family's version.
     * 
     * @param remoteLogging the remoteLoggingVersion to set.
     */
    public final void setRemoteLogging(final int remoteLogging) {
        this.remoteLogging = remoteLogging;
    }

    /**
     * Gets the Remote Configuration service family's version.
     * 
     * @return the remoteConfigurationVersion.
     */
    public final int getRemoteConfiguration() {
        return remoteConfiguration;
    }

    /**
     * Sets the Remote Configuration service family's version.
     * 
     * @param remoteConfiguration the remoteConfigurationVersion to set.
     */
    public final void setRemoteConfiguration(final int remoteConfiguration) {
        this.remoteConfiguration = remoteConfiguration;
    }

    /**
     * Gets the Object Server service family's version.
     * 
     * @return the objectServerVersion.
     */
    public final int getObjectServer() {
        return objectServer;
    }

    /**
     * Sets the Object Server service family's version.
     * 
     * @param objectServerVersion the objectServerVersion to set.
     */
    public final void setObjectServer(final int objectServerVersion) {
        this.objectServer = objectServerVersion;
    }

    /**
     * Gets the core.
     * 
     * @return the core.
     */
    public final int getCore() {
        return core;
    }

    /**
     * Sets the core.
     * 
     * @param core the core to set.
     */
    public final void setCore(final int core) {
        this.core = core;
    }

    /**
     * Gets the routing.
     * 
     * @return the routing.
     */
    public final int getRouting() {
        return routing;
    }

    /**
     * Sets the routing.
     * 
     * @param routing the routing to set.
     */
    public final void setRouting(final int routing) {
        this.routing = routing;
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder(200);
        sb.append("SUPP_SVC_FAMILIES::[");
        sb.append(super.toString());
        sb.append(" core:=");
        sb.append(core);
        sb.append(" deviceManagement:=");
        sb.append(deviceManagement);
        sb.append(" tunneling:=");
        sb.append(tunneling);
        sb.append(" routing:=");
        sb.append(routing);
        sb.append(" remoteLogging:=");
        sb.append(remoteLogging);
        sb.append(" remoteConfiguration:=");
        sb.append(remoteConfiguration);
        sb.append(" objectServer:=");
        sb.append(objectServer);
        sb.append(']');
        return sb.toString();
    }
}
