// Stand-in for the DDS middleware API, not served: a return code, thrown as an exception.
package com.lornevex.dds.infrastructure;

/** No sample is waiting to be taken. */
public class RETCODE_NO_DATA extends RETCODE_ERROR {
    private static final long serialVersionUID = 1L;
    public RETCODE_NO_DATA() { super(); }
    public RETCODE_NO_DATA(String message) { super(message); }
}
