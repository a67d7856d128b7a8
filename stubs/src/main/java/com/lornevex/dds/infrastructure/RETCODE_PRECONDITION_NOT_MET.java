// Stand-in for the DDS middleware API, not served: a return code, thrown as an exception.
package com.lornevex.dds.infrastructure;

/** An entity is still in use, e.g. a participant that holds entities. */
public class RETCODE_PRECONDITION_NOT_MET extends RETCODE_ERROR {
    private static final long serialVersionUID = 1L;
    public RETCODE_PRECONDITION_NOT_MET() { super(); }
    public RETCODE_PRECONDITION_NOT_MET(String message) { super(message); }
}
