/*
 * Builds, once at class load, the two fixed documents the /m2m endpoint returns: a root resource
 * with five discovery links (am, dm, fim, gm, re) and its own href, and a version resource with
 * specification and implementation versions. The static block fills both before any getter can
 * run. The getters return those same shared instances, so a caller that changes one changes what
 * every later request sees. Each link helper builds a new DiscoveryLink with a relative href, a
 * fixed description and GET.
 */
package com.zalnoren.mbs.impl.services.rest.m2m;

import com.zalnoren.mbs.services.rest.VersionResource;
import com.zalnoren.mbs.services.rest.link.DiscoveryLink;
import com.zalnoren.mbs.services.rest.link.DiscoveryLink.Method;
import com.zalnoren.mbs.services.rest.m2m.M2MResource;

import javax.ws.rs.core.UriBuilder;

public final class M2MRemoteServiceFactory {

    public static final String SPECIFICATION_VERSION = "1.0.0"; //$NON-NLS-1$

    private M2MRemoteServiceFactory() {}

    /**
     * Lists the specification versions this one accepts; right now that is only its own value,
     * 1.0.0.
     */
    public static final String[] COMPATIBLE_SPECIFICATION_VERSIONS = new String[]{"1.0.0"}; //$NON-NLS-1$

    public static final String IMPLEMENTATION_VERSION = "1.0.0"; //$NON-NLS-1$

    public static final String[] COMPATIBLE_IMPLEMENTATION_VERSIONS = new String[]{"1.0.0"}; //$NON-NLS-1$

    private static VersionResource versionResource;

    /**
     * This field initializer runs before the static block below because static initializers run in
     * source order; if this line came after the block, setAm would be called on null.
     */
    private static M2MResource m2mResource = new M2MResource();

    static {

        // Each helper returns a new DiscoveryLink, so no link object is shared between the five
        // fields.
        m2mResource.setAm(getAutomationManagementDiscoveryLink());
        m2mResource.setDm(getDeviceManagementDiscoveryLink());
        m2mResource.setFim(getFimManagementDiscoveryLink());
        m2mResource.setGm(getGroupstManagementDiscoveryLink());
        m2mResource.setRe(getRemoteEventManagementDiscoveryLink());
        // UriBuilder.fromPath(...).build() gives a relative URI with no scheme or host, such as
        // /m2m; every href here is made this way. It needs a JAX-RS runtime at class load, and if
        // none is found, class initialization fails and every later use of this class throws.
        m2mResource.setHref(UriBuilder.fromPath("/m2m").build());

        versionResource = new VersionResource();
        versionResource.setHref(UriBuilder.fromPath("/m2m/version").build());
        versionResource.setSpecificationVersion(SPECIFICATION_VERSION);
        versionResource.setImplementationVersion(IMPLEMENTATION_VERSION);
        versionResource.setCompatibleSpecificationVersions(COMPATIBLE_SPECIFICATION_VERSIONS);
        versionResource.setCompatibleImplementationVersions(COMPATIBLE_IMPLEMENTATION_VERSIONS);
    }

    /**
     * Returns the instance from the static block, never a copy; it is non-null once the class has
     * initialized.
     */
    public static VersionResource getVersionResource() {
        return versionResource;
    }

    public static M2MResource getM2MResource() {
        return m2mResource;
    }

    /**
     * Every link helper has this shape: an href under /m2m, a fixed description and Method.GET. A
     * new link needs a helper like this plus a setter call in the static block.
     */
    private static DiscoveryLink getDeviceManagementDiscoveryLink() {
        DiscoveryLink deviceManagementDiscoveryLink = new DiscoveryLink();
        deviceManagementDiscoveryLink.setHref(UriBuilder.fromPath("/m2m/dm").build());
        deviceManagementDiscoveryLink.setDescription("Locates device management services for discovery and management of connected devices and corresponding protocols and adapters registered on the system");//$NON-NLS-1$
        deviceManagementDiscoveryLink.setMethod(Method.GET);
        return deviceManagementDiscoveryLink;
    }

    private static DiscoveryLink getFimManagementDiscoveryLink() {
        DiscoveryLink fimManagementDiscoveryLink = new DiscoveryLink();
        fimManagementDiscoveryLink.setHref(UriBuilder.fromPath("/m2m/fim").build());
        fimManagementDiscoveryLink.setDescription("Locates functional items management services for discovery and management of functional items and their properties and operations");//$NON-NLS-1$
        fimManagementDiscoveryLink.setMethod(Method.GET);
        return fimManagementDiscoveryLink;
    }

    private static DiscoveryLink getRemoteEventManagementDiscoveryLink() {
        DiscoveryLink remoteEventManagementDiscoveryLink = new DiscoveryLink();
        remoteEventManagementDiscoveryLink.setHref(UriBuilder.fromPath("/m2m/re").build());
        remoteEventManagementDiscoveryLink.setDescription("Link to the remote events management service for creating event subscriptions and receiving notifications for the state change of various resources registered in the system");//$NON-NLS-1$
        remoteEventManagementDiscoveryLink.setMethod(Method.GET);
        return remoteEventManagementDiscoveryLink;
    }

    private static DiscoveryLink getGroupstManagementDiscoveryLink() {
        DiscoveryLink groupsManagementDiscoveryLink = new DiscoveryLink();
        groupsManagementDiscoveryLink.setHref(UriBuilder.fromPath("/m2m/gm").build());
        groupsManagementDiscoveryLink.setDescription("Locates groups management services for discovery and management of groups and group providers registered on the system.");//$NON-NLS-1$
        groupsManagementDiscoveryLink.setMethod(Method.GET);
        return groupsManagementDiscoveryLink;
    }

    private static DiscoveryLink getAutomationManagementDiscoveryLink() {
        DiscoveryLink automationManagementDiscoveryLink = new DiscoveryLink();
        automationManagementDiscoveryLink.setHref(UriBuilder.fromPath("/m2m/am").build());
        automationManagementDiscoveryLink.setDescription("locates automation management services for working with the rule engine provided on the system."); //$NON-NLS-1$
        automationManagementDiscoveryLink.setMethod(Method.GET);
        return automationManagementDiscoveryLink;
    }

}
