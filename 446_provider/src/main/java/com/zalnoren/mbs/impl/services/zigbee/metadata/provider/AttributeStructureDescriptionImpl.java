/*
 * Describes a structure attribute type as the base attribute fields plus an ordered array of
 * member descriptors. Members are appended one at a time. Serialization writes the base fields
 * first, then the member count, then each member's type followed by its fields.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeStructureDescription;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of ZCL Attribute Structure type descriptor.
 */
public class AttributeStructureDescriptionImpl extends AttributeDescriptionImpl implements AttributeStructureDescription {

    private AttributeDescriptionImpl[] attributeEntries;

    AttributeStructureDescriptionImpl(String[] dbPath) throws IOException {
        super(dbPath);
    }

    AttributeStructureDescriptionImpl(int id, String name, int type, boolean isOptional) {
        super(id, name, type, isOptional);
    }
    
    public AttributeDescription[] getAttributeEntries() {
        return attributeEntries;
    }

    /**
     * Grows the array by one copy per call and keeps insertion order. The array stays null until
     * the first call; three members cost one creation and two copies.
     */
    void addAttributeEntry(AttributeDescriptionImpl attrEntry) {
        if (attributeEntries == null) {
            attributeEntries = new AttributeDescriptionImpl[]{attrEntry};
        } else {
            AttributeDescriptionImpl[] attributeEntriesPlus = new AttributeDescriptionImpl[attributeEntries.length + 1];
            System.arraycopy(attributeEntries, 0, attributeEntriesPlus, 0, attributeEntries.length);
            attributeEntriesPlus[attributeEntries.length] = attrEntry;
            attributeEntries = attributeEntriesPlus;
        }
    }

    @Override
    public void readObject(InputStream is) throws Exception {
        // super first, matching the write order
        super.readObject(is);
        
        // The count read first sizes the array. Each member is then handed to
        // ZCLUtils.readAttributeEntry, which has to match the per-member type prefix that
        // writeObject writes.
        attributeEntries = new AttributeDescriptionImpl[PDataStream.readInt(is)];
        for (int i = 0; i < attributeEntries.length; i++) {
            attributeEntries[i] = ZCLUtils.readAttributeEntry(is);
        }
    }

    @Override
    public void writeObject(OutputStream os) throws Exception {
        // super first, matching the read order
        super.writeObject(os);
        
        PDataStream.writeInt(attributeEntries.length, os);
        for (int i = 0; i < attributeEntries.length; i++) {
            PDataStream.writeInt(attributeEntries[i].getType(), os);
            attributeEntries[i].writeObject(os);
        }
    }
}
