package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.zdo.MgmtLqiResponse;
import com.zalnoren.mbs.services.zigbee.zdo.NeighborTableEntry;

/**
 * Implementation of the <code>MgmtLqiResponse</code> interface.
 * 
 *  
 * @see MgmtLqiResponse
 */
public class MgmtLqiResponseImpl implements MgmtLqiResponse {

    /** The response payload. */
    private final byte[] payload;
    
    /** The offset to the payload. */
    private final int offset;

    /**
     * Constructs the response from the specified <code>payload</code>.
     * 
     * @param payload the response payload.
     * @param offset the offset to the payload.
     */
    public MgmtLqiResponseImpl(final byte[] payload, final int offset) {
        this.payload = payload;
        this.offset = offset;
    }

    public int getNeighborTableEntries() {
        return payload[offset + 1] & 0xFF;
    }

    /**
     * Entries are 22 bytes each after a 4-byte header; the count is clamped to complete entries
     * present. Example: offset 0 and a 70-byte payload give at most (70-4)/22 = 3 entries.
     */
    public NeighborTableEntry[] getNeighborTableList() {
        int length = Math.min(getNeighborTableListCount(),
                Math.max(0, (payload.length - offset - 4) / 22));
        // Returns null instead of an empty array when no entry fits.
        if (length == 0) {
            return null;
        }
        
        NeighborTableEntry[] neighborTable = new NeighborTableEntry[length];
        // each neighbor table entry is 22 bytes long
        for (int i = 0; i < length; i++) {
            neighborTable[i] = new NeighborTableEntryImpl(payload, offset + 4 + i
                    * 22);
        }
        
        return neighborTable;
    }

    public int getNeighborTableListCount() {
        //payload offset:   [0]        [1]            [2]          [3]
        //              status byte, [Entry Count], [Start Index], [List Count]
        return payload[offset + 3] & 0xFF;
    }

    public int getStartIndex() {
        return payload[offset + 2] & 0xFF;
    }

    public int getStatus() {
        return payload[offset] & 0xFF;
    }

    /**
     * Gets the string representation of the object.
     * 
     * @return the string representation of the command.
     */
    public String toString() {
        // Entries are printed only for status 0. The printed list count is the declared value,
        // which may exceed the entries actually listed.
        StringBuilder sb= new StringBuilder("MgmtLqiResponse: ");

        sb.append("\n");
        sb.append("\tStatus: ");
        sb.append(getStatus());
        if (getStatus() == 0) {
            sb.append("\n");
            sb.append("\tTotal Neighbor table entries: ");
            sb.append(getNeighborTableEntries());
            sb.append("\n");
            sb.append("\tStart Index: ");
            sb.append(getStartIndex());
            sb.append("\n");
            sb.append("\tNeighbor table list count: ");
            int length =  getNeighborTableListCount();
            sb.append(length);
            sb.append("\n");

            NeighborTableEntry[] entries = getNeighborTableList();
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    sb.append(entries[i]);
                }
            }
        }

        return sb.toString();
    }
}
