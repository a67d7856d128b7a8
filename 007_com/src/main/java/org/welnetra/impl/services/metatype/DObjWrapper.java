package org.welnetra.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.Attribute;

import java.util.Vector;

import org.welnetra.services.metatype.DesignateObject;

/**
 * Copies a com.zalnoren designate into the org.welnetra form field by field.
 */
class DObjWrapper extends DesignateObject {
    DObjWrapper(com.zalnoren.mbs.services.metatype.DesignateObject dobj) {
        this.bundle = dobj.bundle;
        this.factory = dobj.factory;
        this.factoryPid = dobj.factoryPid;
        this.optional = dobj.optional;
        this.merge = dobj.merge;
        // When the source has no attributes, the copy keeps its default.
        if (dobj.attributes != null) {
            this.attributes = new Vector<Object>(dobj.attributes.size());
            for (Object obj: dobj.attributes) {
                // Only com.zalnoren Attribute entries are converted; any other entry is kept as the
                // same object.
                if (obj instanceof Attribute) {
                    this.attributes.add(new AttrWrapper((Attribute) obj));
                } else {
                    this.attributes.add(obj);
                }
            }
        }
    }
}
