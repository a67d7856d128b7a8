/*
 * Models a possibly parameterized class name as a chain of names, each linked to its type
 * parameter, and flattens the chain into a list.
 */
package com.zalnoren.mbs.impl.services.da.config.data.model.inner;

import java.util.ArrayList;
import java.util.List;

public class Clazz {
    private final String className;
    private final Clazz paramType;

    public Clazz(String name, Clazz type) {
        this.className = name;
        this.paramType = type;
    }

    public List<String> toList() {
        List<String> retval = new ArrayList<String>(3);
        // Clazz("List", Clazz("String", null)) gives [List, String], with the outer name first.
        addToList(this, retval);
        return retval;
    }

    private void addToList(Clazz clazz, List<String> buffer) {
        if (clazz != null) {
            buffer.add(clazz.className);
            addToList(clazz.paramType, buffer);
        }
    }
}
