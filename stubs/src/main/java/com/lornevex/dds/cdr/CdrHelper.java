// Stand-in for the DDS middleware API, not served: print helpers of the generated types.
package com.lornevex.dds.cdr;

/** Helpers for the generated types' toString. */
public final class CdrHelper {
    private CdrHelper() { }

    /** Appends indent levels of indentation (three spaces each). */
    public static void printIndent(StringBuffer sb, int indent) {
        for (int i = 0; i < indent; i++) {
            sb.append("   ");
        }
    }
}
