// Stand-in for the DDS middleware API, not served: a return code, thrown as an exception.
package com.lornevex.dds.infrastructure;

/** A parameter was not valid, e.g. an unknown QoS profile. */
public class RETCODE_BAD_PARAMETER extends RETCODE_ERROR {
    private static final long serialVersionUID = 1L;
    public RETCODE_BAD_PARAMETER(String message) { super(message); }
}
