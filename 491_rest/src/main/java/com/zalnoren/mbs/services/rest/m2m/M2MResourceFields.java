/*
 * Element names for the five discovery links of the M2M resource.
 */
package com.zalnoren.mbs.services.rest.m2m;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface M2MResourceFields {

    String DM = "dm";
    String GM = "gm";
    String AM = "am";
    String FIM = "fim";
    String RE = "re";

}
