// Stand-in for the DDS middleware API, not served: the failure every middleware call reports, as an unchecked exception.
package com.lornevex.dds.infrastructure;

/** A middleware call failed. */
public class RETCODE_ERROR extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public RETCODE_ERROR() { super(); }
    public RETCODE_ERROR(String message) { super(message); }
}
