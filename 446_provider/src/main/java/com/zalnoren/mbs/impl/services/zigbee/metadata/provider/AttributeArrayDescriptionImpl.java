/*
 * Descriptor for the ZCL array attribute type; its single element descriptor and its serialization
 * all come from AttributeCollectionDescriptionImpl.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeArrayDescription;

import java.io.IOException;

/**
 * Implementation of ZCL Attribute Array type descriptor.
 */
public class AttributeArrayDescriptionImpl extends AttributeCollectionDescriptionImpl implements AttributeArrayDescription {

    AttributeArrayDescriptionImpl(String[] dbPath) throws IOException {
        super(dbPath);
    }
    AttributeArrayDescriptionImpl(int id, String name, int type, boolean isOptional) {
        super(id, name, type, isOptional);
    }
}
