/*
 * Parses a management bind response eagerly: the constructor keeps the payload and, when the
 * status byte is 0, builds one BindingEntryImpl per listed entry. The header is [status][total
 * entry count][start index][list count], and entries start at byte 4. Each entry reports where the
 * next one begins, so variable-length entries are walked in order. With a non-zero status the
 * entry array stays null.
 */
package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.zdo.BindingEntry;
import com.zalnoren.mbs.services.zigbee.zdo.MgmtBindResponse;

import java.io.IOException;

/**
 * Implementation of the management bind response interface.
 * 
 */
public class MgmtBindResponseImpl implements MgmtBindResponse {

    private final byte[] rspData;
    
    private BindingEntry bindingEntries[];

    /**
     * Constructs the object by parsing the given response payload.
     * 
     * @param rspData The response payload.
     * @throws IOException if the payload cannot be parsed.
     */
    public MgmtBindResponseImpl(final byte[] rspData) throws IOException {
        this.rspData = rspData;

        if (getStatus() == 0) {
            parseBindingTableEntries();
        }
    }
    
    public int getAllBindingTableEntriesCount() {
        return 0xFF & rspData[1];
    }
    
    public BindingEntry[] getBindingTableEntries() {
        return bindingEntries;
    }

    private void parseBindingTableEntries() throws IOException {
        bindingEntries = new BindingEntry[0xFF & rspData[3]];
        int offset = 4;
        for (int i = 0; i < bindingEntries.length; ++i) {
            // If the next offset falls outside the payload before the list count is reached,
            // parsing stops with an IOException instead of building an entry from missing bytes.
            if (offset < 0 || offset >= rspData.length) {
                throw new IOException(
                        "Binding table list exceeds the response payload");
            }
            bindingEntries[i] = new BindingEntryImpl(rspData, offset);
            offset = ((BindingEntryImpl) bindingEntries[i]).getNextBindingEntryOffset();
        }
    }
    
    public int getStartIndex() {
        return 0xFF & rspData[2];
    }

    public int getStatus() {
        return 0xFF & rspData[0];
    }
}
