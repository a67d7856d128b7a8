// Stand-in for the DDS middleware API, not served: a return code, thrown as an exception.
package com.lornevex.dds.infrastructure;

/** A QoS value that can no longer change was changed. */
public class RETCODE_IMMUTABLE_POLICY extends RETCODE_ERROR {
    private static final long serialVersionUID = 1L;
    public RETCODE_IMMUTABLE_POLICY() { super(); }
    public RETCODE_IMMUTABLE_POLICY(String message) { super(message); }
}
