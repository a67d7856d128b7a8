package com.zalnoren.mbs.services.zigbee.da.items;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * A value class that represents the ZigBee Mgmt_Lqi_req command response and
 * contains the network address of the device which responded, its IEEE address
 * as well as the data that represents its neighbor list.
 * 
 */
@Version("1.0.0")
public class RouterNeighborTable {

    private final byte[] ieeeAddress;

    private final byte[] networkAddress;

    private final Set<Neighbor> neighbors;

    /**
     * Creates a new neighbor table.
     * 
     * @param ieeeAddress the EUID64 of the network device.
     * @param networkAddress the network address of the device.
     * @param neighbors the neighbors of the device.
     * @throws IllegalArgumentException is any of the arguments is
     *         <code>null</code>.
     */
    @Constructor({"ieeeAddress", "networkAddress", "neighbors"})
    public RouterNeighborTable(byte[] ieeeAddress, byte[] networkAddress, Set<Neighbor> neighbors) {
        // All three arguments are checked before any field is assigned, so equals and hashCode can
        // use them without null checks.
        assertNotNull("The IEEE address cannot be null.", ieeeAddress);
        assertNotNull("The network address cannot be null.", networkAddress);
        assertNotNull("The neighbors cannot be null.", neighbors);
        // The arrays are stored as passed and returned as is by the getters, so a change by the
        // caller shows up here and in hashCode.
        this.ieeeAddress = ieeeAddress;
        this.networkAddress = networkAddress;
        // The view is read-only for callers, but changes made through the original set still show
        // through.
        this.neighbors = Collections.unmodifiableSet(neighbors);
    }

    /**
     * @return the IEEE address of the router.
     */
    @Getter("ieeeAddress")
    @Description("Represents the IEEE address of the router.")
    public byte[] getIEEEAddress() {
        return ieeeAddress;
    }

    /**
     * @return the network address of the router.
     */
    @Description("Represents the network address of the router.")
    public byte[] getNetworkAddress() {
        return networkAddress;
    }

    /**
     * @return the neighbours of the router, represented by instances of the
     *         {@link Neighbor Neighbor} class.
     */
    @Description("Represents the neighbours of the router.")
    public Set<Neighbor> getNeighbors() {
        return neighbors;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof RouterNeighborTable) {
            RouterNeighborTable another = (RouterNeighborTable) obj;
            // Byte arrays are compared by content through ByteUtils.match; array equals would
            // compare only identity.
            return ByteUtils.match(this.ieeeAddress, another.ieeeAddress)
                    && ByteUtils.match(this.networkAddress, another.networkAddress)
                    && this.neighbors.equals(another.neighbors);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int hashCodeMultiplier = 31;
        // Arrays.hashCode hashes by content, in line with the content comparison in equals.
        int hashCode = hashCodeMultiplier + Arrays.hashCode(ieeeAddress);
        hashCode = hashCodeMultiplier * hashCode + neighbors.hashCode();
        hashCode = hashCodeMultiplier * hashCode + Arrays.hashCode(networkAddress);
        return hashCode;
    }

    private static void assertNotNull(String errorMessage, Object obj) {
        if (null == obj) {
            throw new IllegalArgumentException(errorMessage);
        }
    }
}
