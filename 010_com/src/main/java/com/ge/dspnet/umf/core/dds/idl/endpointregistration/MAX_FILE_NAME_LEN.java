/*
 * Bound of 255 for the configFileName and friendlyName members of the type code.
 */
package com.ge.dspnet.umf.core.dds.idl.endpointregistration;

public class MAX_FILE_NAME_LEN {
    public static final int VALUE = 255;
}
