package com.zalnoren.mbs.services.da.rest.dm.util;

import com.zalnoren.mbs.services.da.AdapterInfo;
import com.zalnoren.mbs.services.da.rest.dm.adapter.AdapterCollectionResource;
import com.zalnoren.mbs.services.da.rest.dm.adapter.AdapterResource;
import com.zalnoren.mbs.services.rest.util.context.RepresentationConstraints;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

/**
 * Builds adapter REST representations; every adapter URI is rooted at "/m2m/dm/adapters".
 */
public final class AdapterResourceFactory {
	
	private AdapterResourceFactory() {
		// prevent instantiation
	}
	
	/**
	 * Constructs the adapter resource object with the given parameters.
	 * 
	 * @param adapter the adapter configuration information.
	 * @param constraints the representation constraints specifying the state of the returned adapter resource.
	 * @return the adapter resource according to the given parameters.
	 */
	public static AdapterResource getAdapterResource(AdapterInfo adapter, RepresentationConstraints constraints) {
		AdapterResource resource = new AdapterResource();
		
		// Each field is filled only when the constraints include it; excluded fields stay unset on
		// the fresh resource.
		if (constraints.include("href")) {
			resource.setHref(getAdapterResourceURI(adapter));
		}
		if (constraints.include("name")) {
			resource.setName(adapter.getName());
		}
		if(constraints.include("version")) {
			resource.setVersion(adapter.getVersion());
		}
		if(constraints.include("operations")){
			resource.setOperations(adapter.getOperations());
		}
		if(constraints.include("removeArguments")){
			resource.setRemoveArguments(adapter.getRemoveArguments());
		}
		return resource;
	}
	
	/**
	 * Constructs the link-only adapter resource object with the given parameter.
	 * @param adapter the adapter configuration information.
	 * @return the link-only adapter resource.
	 */
	public static AdapterResource getAdapterResourceLink(AdapterInfo adapter) {
		AdapterResource resource = new AdapterResource();
		
		resource.setName(adapter.getName());
		// A link carries name and href regardless of constraints, so clients can always follow it.
		resource.setHref(getAdapterResourceURI(adapter));
		return resource;
	}
	
	/**
	 * Constructs the adapter resource URI with the given parameter.
	 * @param adapter the service that adapter resource is representing.
	 * @return the adapter resource URI.
	 */
	public static URI getAdapterResourceURI(AdapterInfo adapter) { 
		// The adapter name becomes one path segment, e.g. name "zb" gives "/m2m/dm/adapters/zb";
		// segment() encodes a slash in the name rather than adding a level.
		return UriBuilder.fromPath("/m2m/dm/adapters")
				.segment(adapter.getName()).build();
	}
	
	/**
	 * Constructs the adapter collection resource object with the given parameters.
	 * @param adapters the services that adapter resources are representing.
	 * @param constraints the representation constraints specifying the state of the adapter resources in the returned adapter collection resource.
	 * @return the adapter collection resource according to the given parameters.
	 */
	public static AdapterCollectionResource getAdapterCollectionResource(Collection<AdapterInfo> adapters, RepresentationConstraints constraints) {
		AdapterCollectionResource collection = getAdapterCollectionResourceLink();
		
		// An empty input leaves entries unset instead of setting an empty list, so the result
		// looks the same as a bare link.
		if (!adapters.isEmpty()) {
			Collection<AdapterResource> entries = new ArrayList<AdapterResource>(adapters.size());
			for (AdapterInfo adapter : adapters) {
				entries.add(getAdapterResource(adapter, constraints));
			}
			collection.setEntries(entries);
		}
		return collection;
	}
	
	/**
	 * Constructs the link-only adapter collection resource object.
	 * 
	 * @return the link-only adapter collection resource.
	 */
	public static AdapterCollectionResource getAdapterCollectionResourceLink() {
		AdapterCollectionResource collection = new AdapterCollectionResource();
		collection.setHref(getAdapterCollectionResourceURI());
		return collection;
	}
	
	/**
	 * Constructs the adapter collection resource URI object.
	 * @return the adapter collection resource URI object.
	 */
	public static URI getAdapterCollectionResourceURI() { 
		return UriBuilder.fromPath("/m2m/dm/adapters").build();
	}

}
