package com.zalnoren.mbs.services.knx.ip.structures;

import com.zalnoren.mbs.services.knx.IllegalFrameException;
import com.zalnoren.mbs.services.knx.NotSupportedException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** The basic KNXnet/IP data structure. */
public class Structure {

    /** The length of the structure in bytes. */
    private int structureLength;
    /** Defines the type of the structure. */
    private final int structureType;

    /**
     * Creates an empty structure.
     * 
     * @param structureType the type of the related structure.
     */
    protected Structure(final int structureType) {
        super();
        this.structureType = structureType;
    }

    /**
     * Reads the structure from the given byte array.
     * 
     * @param data the data buffer to read from.
     * @param offset the offset of the structure.
     * @throws IllegalFrameException if the data contains insufficient amount of bytes or the
     *             structure type is invalid.
     * @throws NullPointerException if the given byte array is <code>null</code>.
     * @throws IndexOutOfBoundsException if the call tries to access data outside the byte array's
     *             bounds.
     */
    public void read(final byte[] data, final int offset) {
        // Read structure length
        structureLength = data[offset] & 0xFF;
        // The bounds are checked against the array length, not the number of valid bytes, so
        // leftover data in a larger buffer can pass.
        if ((structureLength + offset) > data.length) {
            throw new IllegalFrameException("Not enough bytes for the structure");
        }
        // Check structure type
        int type = data[offset + 1] & 0xFF;
        // A type mismatch means the bytes at this offset belong to another structure, so parsing
        // stops here.
        if (structureType != type) {
            throw new IllegalFrameException("Invalid structure type - expected " + structureType
                    + ", got " + type);
        }
    }

    /**
     * Write the structure into the given byte array.
     * 
     * @param data the buffer to write into.
     * @param offset the offset to write at.
     * @throws NotSupportedException always.
     */
    public void write(final byte[] data, final int offset) {
        // Structures can only be parsed; writing is not supported.
        throw new NotSupportedException("reserved for future use");
    }

    /**
     * Releases the structure data held by the object.
     * 
     * @see Structure
     */
    public void release() {
        // Nothing to release by default
    }

    /**
     * Gets the length of the structure in bytes.
     * 
     * @return the structureLength.
     */
    public final int getStructureLength() {
        return structureLength;
    }

    /**
     * Sets the length of the structure in bytes.
     * 
     * @param length the length to set.
     */
    public final void setStructureLength(final int length) {
        structureLength = length;
    }

    /**
     * Gets the type of the structure.
     * 
     * @return the structureType.
     */
    public final int getStructureType() {
        return structureType;
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder(50);
        sb.append("structureLength:=");
        sb.append(structureLength);
        sb.append(" structureType:=");
        sb.append(structureType);
        return sb.toString();
    }

    /**
     * Reads an IPv4 address from the given data array using the given offset.
     * 
     * @param data the data buffer to read from.
     * @param offset the offset of the address.
     * @return the IP address.
     * @throws IllegalFrameException if the address cannot be created.
     */
    public static final InetAddress readIP4(final byte[] data, int offset) {
        // The address is built from four unsigned bytes as a dotted literal, so the lookup needs
        // no name resolution.
        final String ip = (data[offset++] & 0xff) + "." + (data[offset++] & 0xff) + "." +
                (data[offset++] & 0xff) + "." + (data[offset++] & 0xff);

        try {
            return InetAddress.getByName(ip);
        } catch (final UnknownHostException e) {
            // The checked exception becomes the unchecked frame error that the parsers use.
            throw new IllegalFrameException("Invalid IP address (" + ip + "): " + e);
        }
    }
}
