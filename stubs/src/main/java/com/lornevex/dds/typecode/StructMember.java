// Stand-in for the DDS middleware API, not served: a member of a struct type code.
package com.lornevex.dds.typecode;

/** One member of a struct: name, whether it is a key, its type and id. */
public class StructMember {
    public final String name;
    public final boolean is_pointer;
    public final short bits;
    public final boolean is_key;
    public final TypeCode type;
    public final int id;
    public final boolean is_optional;

    public StructMember(String name, boolean isPointer, short bits, boolean isKey, TypeCode type, int id,
            boolean isOptional) {
        this.name = name;
        this.is_pointer = isPointer;
        this.bits = bits;
        this.is_key = isKey;
        this.type = type;
        this.id = id;
        this.is_optional = isOptional;
    }
}
