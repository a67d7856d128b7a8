// Stand-in for the DDS middleware API, not served: a name/value property of a QoS.
package com.lornevex.dds.infrastructure;

/** One name/value property. */
public class Property_t {
    public String name = "";
    public String value = "";
    public boolean propagate;
    public String toString() { return name + "=" + value; }
}
