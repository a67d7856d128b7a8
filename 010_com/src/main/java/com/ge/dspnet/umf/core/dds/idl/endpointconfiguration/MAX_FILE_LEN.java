package com.ge.dspnet.umf.core.dds.idl.endpointconfiguration;

/**
* Maximum size in bytes of a file's content.
*/
public class MAX_FILE_LEN {

    /**
     * 20*1024 = 20480 bytes, the bound on content in EndpointConfiguration and its type code.
     */
    public static final int VALUE = 20*1024;
}
