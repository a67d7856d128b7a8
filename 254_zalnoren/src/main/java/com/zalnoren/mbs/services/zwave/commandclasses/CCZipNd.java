/*
 * Declares Z/IP node discovery: lookups from an IPv6 address or from a node id to a
 * NodeAdvertisement. The advertisement bundles a validity state, node id, address and home id in
 * final fields, and its equality and hash cover all four.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provides node advertisements for nodes of the ZWave network, resolving
 * between IP addresses and node ids.
 */
@ProviderType
public interface CCZipNd {
    int	COMMAND_CLASS_ZIP_ND = 0x58;

    /**
     * Command codes within class 0x58, declared as byte rather than int.
     */
    byte ZIP_ND_NODE_SOLICITATION = 3;
    byte ZIP_ND_INV_NODE_SOLICITATION = 4;
    byte ZIP_ND_NODE_ADV = 1;

    /**
     * Numeric validity codes; their values 0, 1 and 2 equal the ordinals of the Validity constants
     * of the same names, so Validity.values()[code] converts any code in range.
     */
    int INFORMATION_OK = 0;
    int INFORMATION_OBSOLETE = 1;
    int INFORMATION_NOT_FOUND = 2;

    /**
     * Looks up the node advertisement for the given IPv6 address.
     */
    NodeAdvertisement nodeSolicitation(Inet6Address ipAddress) throws IOException;

    /**
     * Looks up the node advertisement for the given node id.
     */
    NodeAdvertisement inverseNodeSolicitation(int nodeId) throws IOException;

    class NodeAdvertisement {

        public static enum Validity {
            INFORMATION_OK, INFORMATION_OBSOLETE, INFORMATION_NOT_FOUND
        }

        public final Validity validity;
        public final int nodeId;
        public final InetAddress ipAddress;
        /**
         * Held by reference, not copied, so later changes to the caller's array show through;
         * equals compares its contents.
         */
        public final byte[] homeId;

        public NodeAdvertisement(Validity validity, int nodeId, InetAddress ipAddress, byte[] homeId) {
            this.validity = validity;
            this.nodeId = nodeId;
            this.ipAddress = ipAddress;
            this.homeId = homeId;
        }

        @java.lang.Override
        public String toString() {
            return "NodeAdvertisement{" + "validity=" + validity + ", nodeId=" + nodeId + ", ipAddress=" + ipAddress + ", homeId=" + Arrays.toString(homeId) + '}';
        }

        /**
         * Two advertisements are equal when validity, node id, address (where both may be null)
         * and home id contents all match; the getClass check rejects subclasses.
         */
        @java.lang.Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NodeAdvertisement that = (NodeAdvertisement) o;

            if (nodeId != that.nodeId) return false;
            if (validity != that.validity) return false;
            if (ipAddress != null ? !ipAddress.equals(that.ipAddress) : that.ipAddress != null) return false;
            return Arrays.equals(homeId, that.homeId);
        }

        /**
         * Combines the same four fields as equals with the multiplier 31, so equal objects hash
         * alike; a null validity or address adds 0.
         */
        @java.lang.Override
        public int hashCode() {
            int result = validity != null ? validity.hashCode() : 0;
            result = 31 * result + nodeId;
            result = 31 * result + (ipAddress != null ? ipAddress.hashCode() : 0);
            result = 31 * result + Arrays.hashCode(homeId);
            return result;
        }
    }
}
