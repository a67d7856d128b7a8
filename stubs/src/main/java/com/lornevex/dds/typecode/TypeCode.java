// Stand-in for the DDS middleware API, not served: a plain descriptor of a data type.
package com.lornevex.dds.typecode;

/** Describes a data type: its kind, bound (strings, sequences), element type and members. */
public class TypeCode {
    public static final TypeCode TC_OCTET = new TypeCode(TCKind.TK_OCTET, 0);

    final TCKind kind;
    final int bound;
    final TypeCode content;
    final String name;
    final ExtensibilityKind extensibility;
    final StructMember[] members;
    final EnumMember[] enumMembers;

    /** A string (or primitive) type with a bound; 0 means unbounded. */
    public TypeCode(TCKind kind, int bound) {
        this(kind, bound, null, null, null, null, null);
    }

    /** A sequence of up to bound elements of the content type. */
    public TypeCode(int bound, TypeCode content) {
        this(TCKind.TK_SEQUENCE, bound, content, null, null, null, null);
    }

    TypeCode(TCKind kind, int bound, TypeCode content, String name, ExtensibilityKind ext, StructMember[] members,
            EnumMember[] enumMembers) {
        this.kind = kind;
        this.bound = bound;
        this.content = content;
        this.name = name;
        this.extensibility = ext;
        this.members = members;
        this.enumMembers = enumMembers;
    }

    /** @return the most bytes one value of this type takes as CDR (alignment included) */
    public int get_serialized_max_size() {
        switch (kind) {
            case TK_OCTET:
                return 1;
            case TK_ENUM:
                return 4;
            case TK_STRING:
                return 4 + (bound == 0 ? 255 : bound) + 1 + 3;
            case TK_SEQUENCE:
                return 4 + bound * content.get_serialized_max_size() + 3;
            default:
                int size = 0;
                for (StructMember m : members) {
                    size += m.type.get_serialized_max_size() + 3;
                }
                return size;
        }
    }

    public String toString() { return name != null ? name : kind.name(); }
}
