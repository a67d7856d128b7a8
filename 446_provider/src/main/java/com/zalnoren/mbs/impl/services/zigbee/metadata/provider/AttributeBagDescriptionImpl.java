/*
 * Descriptor for the ZCL bag attribute type, adding nothing to AttributeCollectionDescriptionImpl
 * beyond the AttributeBagDescription interface.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeBagDescription;

import java.io.IOException;

/**
 * Implementation of ZCL Attribute Bag type descriptor.
 */
public class AttributeBagDescriptionImpl extends AttributeCollectionDescriptionImpl implements AttributeBagDescription {
    AttributeBagDescriptionImpl(String[] dbPath) throws IOException {
        super(dbPath);
    }
    AttributeBagDescriptionImpl(int id, String name, int type, boolean isOptional) {
        super(id, name, type, isOptional);
    }
}
