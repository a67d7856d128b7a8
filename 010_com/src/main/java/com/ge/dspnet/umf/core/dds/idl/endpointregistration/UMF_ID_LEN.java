/*
 * Bound of 36 for the umfId string member of the type code.
 */
package com.ge.dspnet.umf.core.dds.idl.endpointregistration;

public class UMF_ID_LEN {
    public static final int VALUE = 36;
}
