package com.ge.dspnet.umf.core.dds.idl.endpointconfiguration;

/**
* Maximum length of a UMF id.
*/
public class UMF_ID_LEN {

    /**
     * 36 matches the umfId string bound in the type code and the field comment.
     */
    public static final int VALUE = 36;
}
