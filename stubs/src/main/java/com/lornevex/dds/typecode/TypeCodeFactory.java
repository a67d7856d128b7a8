// Stand-in for the DDS middleware API, not served: makes struct and enum type codes.
package com.lornevex.dds.typecode;

/** Makes struct and enum type codes. */
public class TypeCodeFactory {
    public static final TypeCodeFactory TheTypeCodeFactory = new TypeCodeFactory();

    public TypeCode create_struct_tc(String name, ExtensibilityKind extensibility, StructMember[] members) {
        return new TypeCode(TCKind.TK_STRUCT, 0, null, name, extensibility, members.clone(), null);
    }

    public TypeCode create_enum_tc(String name, ExtensibilityKind extensibility, EnumMember[] members) {
        return new TypeCode(TCKind.TK_ENUM, 0, null, name, extensibility, null, members.clone());
    }
}
