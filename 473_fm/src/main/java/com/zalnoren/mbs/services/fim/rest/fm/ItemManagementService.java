package com.zalnoren.mbs.services.fim.rest.fm;

import com.zalnoren.mbs.services.fim.rest.fm.items.ItemsService;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.ItemsMetadataService;
import com.zalnoren.mbs.services.rest.VersionResource;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Must equal BASE_RESOURCE_PATH; the annotation value cannot reference the constant's
 * concatenation elsewhere without keeping both in sync.
 */
@Path("/m2m/fim")
@ProviderType
public interface ItemManagementService {

	/**
	 * Returns the functional item management base resource with links to the
	 * items and the metadata.
	 */
	@GET
	ItemManagementResource getFunctionalItemManagementBase() throws WebApplicationException;

	/**
	 * Returns information about the RESTful API version and the software
	 * release version of the functional item management.
	 */
	@GET
	@Path("version")
	VersionResource getFunctionalItemManagementVersion() throws WebApplicationException;

	/**
	 * Sub-resource locator with no HTTP method, so the returned ItemsService handles the rest of
	 * the path.
	 */
	@Path("items")
	ItemsService getFunctionalItemFactoriesService();

	@Path("metadata")
	ItemsMetadataService getItemsMetadataService();

}
