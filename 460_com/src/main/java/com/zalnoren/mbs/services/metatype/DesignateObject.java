/*
 * Plain mutable holder for one designation: a bundle string, a factory PID, three flags and an
 * attribute list, which both constructors leave null.
 */
package com.zalnoren.mbs.services.metatype;

import java.util.List;

public class DesignateObject {
    public String bundle;
    public boolean optional;
    public boolean merge;
    public String factoryPid;
    public boolean factory;
    public List<Attribute> attributes;

    public DesignateObject() {
    }

    public DesignateObject(String bundle, String factoryPid, boolean optional, boolean merge, boolean factory) {
        this.bundle = bundle;
        this.factoryPid = factoryPid;
        this.optional = optional;
        this.merge = merge;
        this.factory = factory;
    }
}
