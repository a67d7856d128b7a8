/*
 * Serves adapter listings and single-adapter lookups over REST, reading adapters from DeviceAdmin
 * and paging the listing through CollectionPageService. The owner must call injectRequestContext
 * before each request, because offset, limit, representation constraints, the request path and the
 * session id are all read from the stored request field. getAdapters reads offset and limit and
 * builds a page resource with range headers. The first listing request for a session and path
 * stores a snapshot of adapter names in a page accessor; later requests page over that snapshot
 * and turn each name back into its current adapter info. Bad input is thrown through
 * ErrorDescriptionUtils as HTTP 400 or 404.
 */
package com.zalnoren.mbs.impl.services.da.rest.dm;

import com.zalnoren.mbs.services.da.AdapterInfo;
import com.zalnoren.mbs.services.da.DeviceAdmin;
import com.zalnoren.mbs.services.da.rest.dm.adapter.AdapterCollectionResource;
import com.zalnoren.mbs.services.da.rest.dm.adapter.AdaptersService;
import com.zalnoren.mbs.services.da.rest.dm.util.AdapterResourceFactory;
import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;
import com.zalnoren.mbs.services.rest.pagination.CollectionPage;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageAccessor;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageService;
import com.zalnoren.mbs.services.rest.pagination.PaginationUtils;
import com.zalnoren.mbs.services.rest.util.context.RepresentationConstraints;
import com.zalnoren.mbs.services.rest.util.context.RequestContextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.osgi.framework.InvalidSyntaxException;

public class AdaptersRemoteService implements AdaptersService {

    private final DeviceAdmin deviceAdmin;
    private final CollectionPageService pageService;
    
    /**
     * Replaced by injectRequestContext before each call; every method below reads the current
     * request from this field.
     */
    private HttpServletRequest request;
    
    public AdaptersRemoteService(DeviceAdmin deviceAdmin, CollectionPageService pageService) {
        
        this.deviceAdmin = deviceAdmin;
        this.pageService = pageService;
    }
    
    /**
     * @see com.zalnoren.mbs.services.da.rest.dm.adapter.AdaptersService#getAdapters()
     */
    public Response getAdapters() {
        
        // Acquired before the try so that the finally block has something to release; a syntax
        // error here is thrown as a 400 before anything needs releasing.
        RepresentationConstraints constraints = getRepresentationConstraints();
        
        try {
            
            // An IllegalArgumentException raised anywhere in this try, while reading or applying
            // offset and limit, is turned into a 400 with code 50040 below.
            int offset = RequestContextUtils.getOffset(request);
            int limit = RequestContextUtils.getLimit(request);
            
            AdapterCollectionResource resource =
                getAdapterCollectionResourcePage(offset, limit, constraints);
            
            Response.ResponseBuilder response = Response.ok(resource);
            // Range headers are derived from the entries actually placed in this page together
            // with the requested offset.
            RequestContextUtils.addResponseRangeHeaders(response, resource.getEntries(), offset);
            
            return constraints.toHttpHeaders(response).build();

        } catch (IllegalArgumentException iae) {
            
            ErrorDescriptionUtils.throwWebApplicationException(
                400,
                50040,
                "Invalid value for offset and/or limit.",
                "Add valid offset and limit.",
                null,
                -1,
                iae);
            
        } finally {
            
            // Runs on every exit, including when a WebApplicationException is thrown from the try
            // or the catch.
            constraints.release();
        }
        
        // Reached only if throwWebApplicationException returns instead of throwing; Java still
        // needs a return statement after the catch.
        return null;
    }

    /**
     * @see com.zalnoren.mbs.services.da.rest.dm.adapter.AdaptersService#getAdapter(java.lang.String)
     */
    public Response getAdapter(String adapterName) {
        
        // The adapter is looked up before constraints are acquired, so a missing name or an
        // unknown adapter fails without leaving constraints to release.
        AdapterInfo adapter = getProtocolAdapterInfo(adapterName);
        RepresentationConstraints constraints = getRepresentationConstraints();
        try {
            return constraints.toHttpHeaders(
                Response.ok(
                    AdapterResourceFactory.getAdapterResource(
                        adapter,
                        constraints))).build();
        } finally {
            constraints.release();
        }
    }
    
    /**
     * Injects the {@link HttpServletRequest} for the current process of request.
     * 
     * @param request the current request.
     */
    void injectRequestContext(HttpServletRequest request) {
        this.request = request;
    }

    /* ************************************** PRIVATE HELPER METHODS ************************************** */
    
    /**
     * Gets an adapter info by name.
     * 
     * @throws WebApplicationException
     *     if the name is missing or no adapter found for the given name
     */
    private AdapterInfo getProtocolAdapterInfo(String adapterName) {
        
        // A null, empty or whitespace-only name such as "  " is rejected with 400 code 50141
        // before DeviceAdmin is asked.
        if (adapterName == null || adapterName.trim().length() == 0) {
            ErrorDescriptionUtils.throwWebApplicationException(
                400,
                50141,
                "Adapter name is missing!",
                null,
                null);
        }
        
        AdapterInfo adapter = deviceAdmin.getAdapterInfo(adapterName);
        
        // An unknown name is reported as 404 with code 50140.
        if (adapter == null) {
            // no protocol adapter information found for the given name - throw WebApplicationException 
            ErrorDescriptionUtils.throwWebApplicationException(
                404, 
                50140,
                "No adapter found with name : " + adapterName,
                null,
                null);                        
        }
        
        return adapter; 
    }
    
    private RepresentationConstraints getRepresentationConstraints() {
        
        try {
            
            // The constraints expression comes from the current request; invalid filter syntax
            // becomes a 400 with code 50021 carrying the parser's message.
            return RepresentationConstraints.get(request);
            
        } catch (InvalidSyntaxException ise) {
            
            ErrorDescriptionUtils.throwWebApplicationException(
                400,
                50021,
                "Representation constraints expression has invalid syntax : " + ise.getMessage(),
                null,
                null,
                -1,
                ise);
        }
        
        return null;
    }

    /**
     * Builds a adapter collection resource.
     */
    private AdapterCollectionResource getAdapterCollectionResourcePage(
        int offset, int limit, RepresentationConstraints constraints) {
        
        // construct request path 
        String path = request.getRequestURI().substring(request.getContextPath().length());
        // remove the trailing slash , if any
        path = (path.charAt(path.length() - 1) == '/') ? path.substring(0, path.length() - 1) : path;
        // Example: request URI "/ctx/m2m/dm/adapters/" with context path "/ctx" leaves
        // "/m2m/dm/adapters/", the trailing slash is stripped to "/m2m/dm/adapters", and the
        // leading slash is kept. The accessor id built below from this path excludes the
        // constraint parameters, which are appended afterwards.
        path = (path.charAt(0) == '/') ? path : '/' + path;
        // initialize a builder from the request path
        UriBuilder uri = UriBuilder.fromPath(path);

        // get the accesor id for the repeating request - the request must be current session specific
        String accessorID = 
            request.getSession().getId() + "-" + uri.build().toASCIIString();
        
        // append the constraints to the request path
        constraints.toQueryParameters(uri);
        
        // retrieve the collection page accesor
        CollectionPageAccessor<String> accessor = pageService.getCollectionPageAccessor(accessorID, String.class);
        
        // No accessor yet for this session and path, so this is the first page request. Only names
        // are snapshotted, so each later page is resolved against the adapters present at that
        // time.
        if (accessor == null) {
            
            // first request - create accessor and store the collection in it
            Set<AdapterInfo> adapters = deviceAdmin.getAdapterInfos();

            // With no adapters, offset 0 yields an empty collection link resource and any other
            // offset is a 400. No accessor is created in that case, so the next request asks
            // DeviceAdmin again.
            if (adapters.isEmpty()) {
                
                if (offset != 0) {
                    
                    ErrorDescriptionUtils.throwWebApplicationException(
                        400,
                        50040,
                        "Non zero offset cannot be applied to an empty collection resource.",
                        "Set offset to zero or simply remove the pagination constraints from the request.",
                        null,
                        -1,
                        null);
                    // Only reached if the error helper returns without throwing.
                    return null;
                    
                } else {
                    
                    // return an empty resource
                    return AdapterResourceFactory.getAdapterCollectionResourceLink();
                }
            }
            
            Collection<String> adapterNames = new ArrayList<String>(adapters.size());
            for (AdapterInfo adapter : adapters) {
                adapterNames.add(adapter.getName());
            }
            
            // Registered under the session id and accessorID, so a later request with the same
            // session and path gets this accessor back from getCollectionPageAccessor.
            accessor = pageService.addCollectionPageAccessor(
                adapterNames, 
                request.getSession().getId(),
                accessorID);         
        }

        // The total passed to the pagination fields below is the size of the stored name snapshot,
        // not the number of adapters resolved for this page.
        Collection<AdapterInfo> adaptersPage = getAdaptersPage(accessor, offset, limit);
        
        // construct the collection resource of this page
        AdapterCollectionResource resource = 
            AdapterResourceFactory.getAdapterCollectionResource(adaptersPage, constraints);

        // add collection fields
        PaginationUtils.initPaginationCollectionFields(
            resource, uri, offset, limit, accessor.getCollection().size());
        
        return resource; 
    }
    
    /**
     * Slices the stored names with accessor.getPage and maps each name to its current AdapterInfo.
     * An IllegalArgumentException from getPage is reported as 400 with code 50040; a name whose
     * adapter DeviceAdmin no longer returns is skipped, so a page can hold fewer entries than the
     * limit.
     */
    private Collection<AdapterInfo> getAdaptersPage(
        CollectionPageAccessor<String> accessor, int offset, int limit) {
        
        CollectionPage<String> adapterNamesPage = null;
        try {
            
            adapterNamesPage = accessor.getPage(offset, limit);
            
        } catch (IllegalArgumentException e) {
            
            ErrorDescriptionUtils.throwWebApplicationException(
                400,
                50040,
                "Offset need to be in range and limit has to be a positive number.",
                "Make sure offset is in range and limit is positive number.",
                null,
                -1,
                e);
            // Only reached if the error helper returns without throwing.
            return null;
        }
        
        // retrieve the corresponding adapter infos from the adapter names
        Collection<AdapterInfo> adaptersPage = new ArrayList<AdapterInfo>(adapterNamesPage.size());
        
        for (String adapterName : adapterNamesPage) {
            
            AdapterInfo adapter = deviceAdmin.getAdapterInfo(adapterName);
            if (adapter != null) {
                // it might be undeployed adapter while building the list
                adaptersPage.add(adapter);
            }
        }
        
        return adaptersPage;
    }
}
