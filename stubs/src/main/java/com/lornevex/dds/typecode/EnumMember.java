// Stand-in for the DDS middleware API, not served: a member of an enum type code.
package com.lornevex.dds.typecode;

/** One value of an enum: its name and ordinal. */
public class EnumMember {
    public final String name;
    public final int ordinal;

    public EnumMember(String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
    }
}
