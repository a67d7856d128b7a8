/*
 * Descriptor for the ZCL set attribute type, adding nothing to AttributeCollectionDescriptionImpl
 * beyond the AttributeSetDescription interface.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeSetDescription;

import java.io.IOException;

/**
 * Implementation of ZCL Attribute Set type descriptor.
 */
public class AttributeSetDescriptionImpl extends AttributeCollectionDescriptionImpl implements AttributeSetDescription {
    AttributeSetDescriptionImpl(String[] dbPath) throws IOException {
        super(dbPath); 
    }
    AttributeSetDescriptionImpl(int id, String name, int type, boolean isOptional) {
        super(id, name, type, isOptional);
    }
}
