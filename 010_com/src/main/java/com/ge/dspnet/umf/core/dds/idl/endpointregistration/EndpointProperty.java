/*
 * Holds one name/value pair as a struct with public fields, value equality, a field-by-field copy
 * and an indented text dump laid out by the DDS CDR helper.
 */
package com.ge.dspnet.umf.core.dds.idl.endpointregistration;

import com.lornevex.dds.cdr.CdrHelper;
import com.lornevex.dds.infrastructure.Copyable;

import java.io.Serializable;

/**
 * EndpointProperty
 *
 * One name/value match criterion of an endpoint registration (IDL struct).
 */
public class EndpointProperty implements Copyable, Serializable {
    private static final long serialVersionUID = 1L;

    public String name = ""; /* maximum length = (255) */
    public String value = ""; /* maximum length = (255) */

    public EndpointProperty() {
    }

    public static Object create() {
        return new EndpointProperty();
    }

    /**
     * Equal only to an object of exactly this class, not a subclass, that has the same name and
     * value strings.
     */
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EndpointProperty other = (EndpointProperty) o;
        return name.equals(other.name) && value.equals(other.value);
    }

    public int hashCode() {
        // Sums the two hashes, so objects that are equal under equals always hash alike, and
        // swapping name and value also gives the same hash.
        return name.hashCode() + value.hashCode();
    }

    public Object copy_from(Object src) {
        EndpointProperty typedSrc = (EndpointProperty) src;
        name = typedSrc.name;
        value = typedSrc.value;
        return this;
    }

    public String toString() {
        return toString("", 0);
    }

    /**
     * A null desc drops the header line, while the empty desc passed by toString() still writes a
     * line holding only ":"; the fields are indented one level deeper than the header.
     */
    public String toString(String desc, int indent) {
        StringBuffer strBuffer = new StringBuffer();
        if (desc != null) {
            CdrHelper.printIndent(strBuffer, indent);
            strBuffer.append(desc).append(":\n");
        }
        CdrHelper.printIndent(strBuffer, indent + 1);
        strBuffer.append("name: ").append(name).append("\n");
        CdrHelper.printIndent(strBuffer, indent + 1);
        strBuffer.append("value: ").append(value).append("\n");
        return strBuffer.toString();
    }
}
