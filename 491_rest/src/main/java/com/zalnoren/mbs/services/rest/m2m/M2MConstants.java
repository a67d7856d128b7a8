/*
 * URL path templates for the M2M REST API: a local base /m2m and a remote base /m2m/{gatewayID},
 * each extended with the same five service suffixes plus version.
 */
package com.zalnoren.mbs.services.rest.m2m;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface M2MConstants {

    String M2M_BASE_RESOURCE_PATH = "/m2m";
    String VERSION_RESOURCE_PATH = M2M_BASE_RESOURCE_PATH + "/version";
    String FIM_BASE_RESOURCE_PATH = M2M_BASE_RESOURCE_PATH + "/fim";
    String REMOTE_EVENTS_BASE_RESOURCE_PATH = M2M_BASE_RESOURCE_PATH + "/re";
    String DEVICE_MANAGEMENT_BASE_RESOURCE_PATH = M2M_BASE_RESOURCE_PATH + "/dm";
    String GROUPS_MANAGEMENT_BASE_RESOURCE_PATH = M2M_BASE_RESOURCE_PATH + "/gm";
    String AUTOMATION_MANAGEMENT_BASE_RESOURCE_PATH = M2M_BASE_RESOURCE_PATH + "/am";
    //Remote
    String M2M_BASE_RESOURCE_PATH_REMOTE = "/m2m/{gatewayID}";
    /**
     * Example: this resolves to /m2m/{gatewayID}/version, where the braces form a JAX-RS path
     * template variable filled with the gateway id.
     */
    String VERSION_RESOURCE_PATH_REMOTE = M2M_BASE_RESOURCE_PATH_REMOTE + "/version";
    String FIM_BASE_RESOURCE_PATH_REMOTE = M2M_BASE_RESOURCE_PATH_REMOTE + "/fim";
    String REMOTE_EVENTS_BASE_RESOURCE_PATH_REMOTE = M2M_BASE_RESOURCE_PATH_REMOTE + "/re";
    String DEVICE_MANAGEMENT_BASE_RESOURCE_PATH_REMOTE = M2M_BASE_RESOURCE_PATH_REMOTE + "/dm";
    String GROUPS_MANAGEMENT_BASE_RESOURCE_PATH_REMOTE = M2M_BASE_RESOURCE_PATH_REMOTE + "/gm";
    String AUTOMATION_MANAGEMENT_BASE_RESOURCE_PATH_REMOTE = M2M_BASE_RESOURCE_PATH_REMOTE + "/am";

}
