// Stand-in for the DDS middleware API, not served: the kinds of type codes.
package com.lornevex.dds.typecode;

/** Kinds of types a TypeCode describes. */
public enum TCKind {
    TK_OCTET, TK_STRING, TK_SEQUENCE, TK_STRUCT, TK_ENUM
}
