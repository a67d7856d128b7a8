/*
 * Builds an org.welnetra Attribute from a com.zalnoren one by copying its adref and content.
 */
package org.welnetra.impl.services.metatype;

import java.util.List;
import java.util.Vector;

import org.welnetra.services.metatype.Attribute;

/**
 * Copies a com.zalnoren Attribute into the org.welnetra form.
 */
class AttrWrapper extends Attribute {
    AttrWrapper(com.zalnoren.mbs.services.metatype.Attribute attr) {
        this.adref = attr.adref;
        // List content becomes a new Vector with the same elements; any other content, null
        // included, is assigned as the same object.
        if (attr.content instanceof List) {
            this.content = new Vector<String>((List<String>) attr.content);
        } else {
            this.content = attr.content;
        }
    }
}
