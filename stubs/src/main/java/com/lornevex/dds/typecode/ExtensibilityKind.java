// Stand-in for the DDS middleware API, not served: how a type may be extended.
package com.lornevex.dds.typecode;

/** How a type may be extended. */
public enum ExtensibilityKind {
    FINAL_EXTENSIBILITY, EXTENSIBLE_EXTENSIBILITY
}
