/*
 * Describes a collection attribute type by holding one element descriptor, attributeEntry, next to
 * the base attribute fields, and serializes that element after those fields.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeDescription;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for Attribute Array, Bag and Set collection types of ZCL Attribute types.
 */
public class AttributeCollectionDescriptionImpl extends AttributeDescriptionImpl {

    private AttributeDescriptionImpl attributeEntry;
    
    AttributeCollectionDescriptionImpl(String[] dbPath) throws IOException {
        super(dbPath);
    }
    
    AttributeCollectionDescriptionImpl(int id, String name, int type, boolean isOptional) {
        super(id, name, type, isOptional);
    }
    
    public AttributeDescription getAttributeEntry() {
        return attributeEntry;
    }

    /**
     * Package-private; callers outside this package only read the element through
     * getAttributeEntry.
     */
    void setAttributeEntry(AttributeDescriptionImpl itemType) {
        this.attributeEntry = itemType;
    }

    @Override
    public void readObject(InputStream is) throws Exception {
        super.readObject(is);
        attributeEntry = ZCLUtils.readAttributeEntry(is);
    }

    @Override
    public void writeObject(OutputStream out) throws Exception {
        super.writeObject(out);
        // The element's type is written ahead of its fields, while readObject hands the stream to
        // ZCLUtils.readAttributeEntry, so this prefix and that reader must stay in step.
        PDataStream.writeInt(attributeEntry.getType(), out);
        attributeEntry.writeObject(out);
    }
}
