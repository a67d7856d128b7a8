// Stand-in for the DDS middleware API, not served: samples that can copy another sample of their type into themselves.
package com.lornevex.dds.infrastructure;

/** A sample that copies the values of another sample of its type into itself. */
public interface Copyable {
    /** @return this sample (or the value that replaces it) after the copy */
    Object copy_from(Object src);
}
