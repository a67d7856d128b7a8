/*
 * Builds, once at class load, the fixed discovery resources of the item service. These are a
 * version resource and an item-management root whose links point to the items space and to a
 * metadata resource, which in turn links the items and beans metadata spaces. Static initializers
 * run in source order, so versionResource is built before fimResource. The public getters return
 * the same shared instances on every call, so a caller that changes one changes what every later
 * caller sees.
 */
package com.zalnoren.mbs.services.fim.rest.fm.util;

import com.zalnoren.mbs.services.fim.rest.fm.ItemManagementResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.MetadataManagementResource;
import com.zalnoren.mbs.services.rest.VersionResource;
import com.zalnoren.mbs.services.rest.link.DiscoveryLink;

import javax.ws.rs.core.UriBuilder;

public final class BaseResourceFactory {
    
    /**
     * Private constructor: the class is used only through its static members.
     */
    private BaseResourceFactory() {
    }
    
    // Version Resource
    
    public static final String SPECIFICATION_VERSION = "1.1.0";
	/**
	 * Includes the current SPECIFICATION_VERSION itself.
	 */
	public static final String[] COMPATIBLE_SPECIFICATION_VERSIONS = new String[] { "1.0.0", "1.1.0"};
    public static final String IMPLEMENTATION_VERSION = "1.1.0"; 
	/**
	 * Lists only 1.0.0, so unlike the specification list it does not include the current
	 * IMPLEMENTATION_VERSION 1.1.0.
	 */
	public static final String[] COMPATIBLE_IMPLEMENTATION_VERSIONS = new String[] { "1.0.0" };
	/**
	 * Set once in the static block below and only read afterwards through getVersionResource.
	 */
	private static VersionResource versionResource;
	static {
	    // Resource
	    versionResource = new VersionResource();
	    // fromPath(...).build() gives a relative URI with no scheme or host, only the path.
	    versionResource.setHref(UriBuilder.fromPath("/m2m/fim/version").build());
	    versionResource.setSpecificationVersion(SPECIFICATION_VERSION);
	    versionResource.setImplementationVersion(IMPLEMENTATION_VERSION);
	    versionResource.setCompatibleSpecificationVersions(COMPATIBLE_SPECIFICATION_VERSIONS);
	    versionResource.setCompatibleImplementationVersions(COMPATIBLE_IMPLEMENTATION_VERSIONS);
	}
    /**
     * Returns the one instance created during class initialization.
     */
    public static VersionResource getVersionResource() {
        return versionResource;
    }
	
    // Functional Item Service Resource
    
    private static ItemManagementResource fimResource;
    static {
        // Resource
        fimResource = new ItemManagementResource();
        // The helpers below create new link objects on each call, but they are only called here,
        // so exactly one set is built.
        fimResource.setHref(UriBuilder.fromPath("/m2m/fim").build());
        // Items Discovery Link and Sub-Resource
        fimResource.setItems(getItemsDiscoveryLink());
        // Metadata Discovery Link and Sub-Resource
        fimResource.setMetadata(getMetadataDiscoveryLinks());
    }
    /**
     * Returns the same root instance, with its items link and metadata sub-resource already
     * attached.
     */
    public static ItemManagementResource getFunctionalItemManagementResource() {
        return fimResource;
    }
    private static DiscoveryLink getItemsDiscoveryLink() {
        // Resource Link
        DiscoveryLink fis = new DiscoveryLink();
        fis.setHref(UriBuilder.fromPath("/m2m/fim/items").build());
        // The same description text is reused verbatim by both metadata links below.
        fis.setDescription("Locates the functional items management service URI space. Resources that represent available functional items and their properties and operations are located as sub resources of the functional items resource.");
        fis.setMethod(DiscoveryLink.Method.GET);
        return fis;
    }
    /**
     * Builds the metadata root at /m2m/fim/metadata and attaches the items and beans metadata
     * links to it.
     */
    private static MetadataManagementResource getMetadataDiscoveryLinks() {
        // Resource
        MetadataManagementResource metadata = new MetadataManagementResource();
        metadata.setHref(UriBuilder.fromPath("/m2m/fim/metadata").build());
        // Items Metadata Discovery Link and Sub-Resource
        metadata.setItems(getItemsMetadataDiscoveryLink());
        // Beans Metadata Discovery Link and Sub-Resource
        metadata.setBeans(getBeansMetadataDiscoveryLink());
        // Nested into the root as its metadata sub-resource, not exposed on its own.
        return metadata;
    }
    private static DiscoveryLink getItemsMetadataDiscoveryLink() {
        // Resource Link
        DiscoveryLink items = new DiscoveryLink();
        items.setHref(UriBuilder.fromPath("/m2m/fim/metadata/items").build());
        // Same text as the items link above, although this link points to the metadata path.
        items.setDescription("Locates the functional items management service URI space. Resources that represent available functional items and their properties and operations are located as sub resources of the functional items resource.");
        items.setMethod(DiscoveryLink.Method.GET);
        return items;
    }
    private static DiscoveryLink getBeansMetadataDiscoveryLink() {
        // Resource Link
        DiscoveryLink beans = new DiscoveryLink();
        beans.setHref(UriBuilder.fromPath("/m2m/fim/metadata/beans").build());
        // Same description again; only the href tells it apart from the items metadata link.
        beans.setDescription("Locates the functional items management service URI space. Resources that represent available functional items and their properties and operations are located as sub resources of the functional items resource.");
        beans.setMethod(DiscoveryLink.Method.GET);
        return beans;
    }

    
}
