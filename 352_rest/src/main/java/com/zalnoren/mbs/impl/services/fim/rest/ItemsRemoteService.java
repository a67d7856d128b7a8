/*
 * Serves the REST API for functional items: filtered and paginated listing, reading and updating
 * single items, and access to an item's references, properties and operations. Every public
 * handler reads its parameters from the HttpServletRequest set through injectRequestContext, so
 * that call must come first. Handlers then resolve the item through ItemsAccessor, build a
 * resource with ItemResourceFactory, and release the RepresentationConstraints in a finally block.
 * Collection listings store a snapshot of matching item UIDs in the CollectionPageService, keyed
 * by session id plus the filter URI, so later pages reuse that list and resolve each item again.
 * Failures are reported through ErrorDescriptionUtils as WebApplicationException responses.
 */
package com.zalnoren.mbs.impl.services.fim.rest;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.rest.fm.items.ItemCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.items.ItemsService;
import com.zalnoren.mbs.services.fim.rest.fm.items.operations.ItemOperationResource;
import com.zalnoren.mbs.services.fim.rest.fm.items.properties.ItemPropertyResource;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemResourceFactory;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemsAccessor;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemsRemoteUtils;
import com.zalnoren.mbs.services.rest.error.ErrorDescription;
import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;
import com.zalnoren.mbs.services.rest.pagination.CollectionPage;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageAccessor;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageService;
import com.zalnoren.mbs.services.rest.pagination.PaginationUtils;
import com.zalnoren.mbs.services.rest.util.BasicUtils;
import com.zalnoren.mbs.services.rest.util.context.RepresentationConstraints;
import com.zalnoren.mbs.services.rest.util.context.RequestContextUtils;
import com.zalnoren.mbs.services.rest.util.convert.GenericObjectConversionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.osgi.framework.InvalidSyntaxException;

/**
 * Implements the Remote REST API of the underlying remote functional item
 * services.
 * <p>
 * The class is not thread-safe.
 * 
 */
public class ItemsRemoteService implements ItemsService {

  /**
   * Current request, read by every handler and helper; null until injectRequestContext is called.
   * A new call replaces it, so an instance handles one request at a time.
   */
  private HttpServletRequest request;
  
  /**
   * Holds the per-session UID snapshots that let successive pages of one listing stay consistent.
   */
  private final CollectionPageService pageService;
  /**
   * Source of items, item lists and references; also passed on to ItemResourceFactory so it can
   * build nested resources.
   */
  private final ItemsAccessor itemsAccessor;
  
  public ItemsRemoteService (final ItemsAccessor itemsAccessor,
      final CollectionPageService pageService) {
    this.itemsAccessor = itemsAccessor;
    this.pageService = pageService;
  }

  /**
   * Filter parameters are decoded before the try because they are also needed to build the cache
   * key and the LDAP error message; only offset, limit and depth parsing happen inside the try.
   */
  public Response getItems () throws WebApplicationException {
    final String filter = RequestContextUtils.getQueryParameterValueDecoded (request, 
        "filter");
    final String name = RequestContextUtils.getQueryParameterValueDecoded (request, 
        "name");
    final Collection<String> tags = RequestContextUtils.getQueryParameterValuesDecoded (request, 
            "tags");
    final Collection<String> objectClass = ItemsRemoteUtils.getObjectClassParameter (
            request, false);
    final RepresentationConstraints constraints = ItemsRemoteUtils
            .getRepresentationConstraints (request, "references");
    
    try {
      // Any IllegalArgumentException thrown anywhere in this try, including inside the page
      // builder, is reported as the 400/50040 pagination error below.
      final int offset = RequestContextUtils.getOffset (request);
      final int limit = RequestContextUtils.getLimit (request);
      final int referencesDepth = ItemsRemoteUtils.getItemReferencesDepth (request);
      final ItemCollectionResource resource = getItemCollectionResourcePage (
              offset, limit, filter, name, tags, objectClass, referencesDepth, constraints);
      final Response.ResponseBuilder response = Response.ok (resource);
      // Range headers are derived from the entries actually returned on this page together with
      // the requested offset.
      RequestContextUtils.addResponseRangeHeaders (response, resource.getEntries (), offset);
      return constraints.toHttpHeaders (response).build ();
    }
    catch (final IllegalArgumentException e) {
        ErrorDescriptionUtils.throwWebApplicationException (400, 
            50040, 
            "Pagination parameters have to be integers.", 
            (String) null, (String) null, -1, e);
          
      // Reached only if the helper above returns without throwing; the method must still return a
      // value.
      return null;
    }
    catch (final InvalidSyntaxException ise) {
        // An invalid LDAP filter from the item query becomes 400/50020, with "filter" given as the
        // offending parameter and the raw filter text echoed in the message.
        ErrorDescriptionUtils.throwWebApplicationException (400, 
                50020, "The LDAP filter passed as query parameter contains " + 
                  "invalid syntax : " + filter, (String) null, "filter", -1, ise);
      
      return null;
    }
    finally {
      // Runs on success and on every error path, so constraints obtained before the try are always
      // released.
      constraints.release ();
    }
  }

  public Response getItem (final String itemID) throws WebApplicationException {
    // The item is looked up before the constraints are obtained, so a 400 or 404 from getItemInfo
    // leaves nothing that needs releasing.
    final FunctionalItem item = getItemInfo (itemID);
    final RepresentationConstraints constraints = ItemsRemoteUtils
            .getRepresentationConstraints (request, "references");
    
    try {
      final int referencesDepth = ItemsRemoteUtils.getItemReferencesDepth (request);
      return constraints.toHttpHeaders (Response.ok (ItemResourceFactory.getItemResource (itemsAccessor, 
              null, item, constraints, referencesDepth))).build ();
    }
    finally {
      constraints.release ();
    }
  }

  /**
   * The body must hold at least one entry; the keys name and tags are each applied independently.
   * Failures are collected and reported together after both fields have been tried. A field that
   * updated successfully stays changed even if the other one fails.
   */
  public Response updateItem (final String itemID,
      final Map<String, ?> fields) throws WebApplicationException {
    final FunctionalItem item = getItemInfo (itemID);
    final RepresentationConstraints constraints = ItemsRemoteUtils
            .getRepresentationConstraints (request, "references");
    
    try {
      final int referencesDepth = ItemsRemoteUtils.getItemReferencesDepth (request);
      // A null or empty body is rejected with 400/50205 before any field is touched.
      if (fields == null || fields.isEmpty ()) {
          ErrorDescriptionUtils.throwWebApplicationException (400, 
              50205, "No functional item representation " + 
                "is specified for update!", (String) null, (String) null);
      }
      
      // Gathers one description per failed field, so a bad name does not stop the tags update from
      // being attempted.
      final List<ErrorDescription> errors = new LinkedList<> ();
      if (fields.containsKey ("name")) {
        try {
          // If either the conversion or setName throws IllegalArgumentException, the result is a
          // 400/50206 error tied to the field name.
          final String name = GenericObjectConversionUtils.convertString (fields.get ("name"));
          item.setName (name);
        }
        catch (final IllegalArgumentException iae) {
          errors.add (ErrorDescriptionUtils.getErrorDescription (400, 
              50206, iae.getMessage (), 
                  "The transferred functional item resource representation contains name which is invalid or not " + 
                  "accepted by the underlying service. Set valid functional item name!", 
                  "name"));
        } 
        catch (final IllegalStateException ise) {
          // IllegalStateException from the item is mapped to 500/50202.
          errors.add (ErrorDescriptionUtils.getErrorDescription (500, 
              50202, ise.getMessage (), "The undelying service is " + 
                  "unavailable or in an illegal state!", "name"));
        }
        catch (final SecurityException ise) {
            // SecurityException is mapped to 403/50050, with a fixed message in place of the
            // exception text.
            errors.add (ErrorDescriptionUtils.getErrorDescription (403, 
                50050, "Insufficient permissions.", 
                    "No permission to update functional item name.", "name"));
        }
      }
      
      if (fields.containsKey ("tags")) {
        try {      
          // convertSet or setTags raising IllegalArgumentException yields 400/50207 for the field
          // tags.
          final Set<String> tags = GenericObjectConversionUtils.convertSet (fields.get ("tags"));
          item.setTags (tags);
        }
        catch (final IllegalArgumentException iae) {
          errors.add (ErrorDescriptionUtils.getErrorDescription (400, 
              50207, iae.getMessage (), 
                  "The transferred functional item resource representation contains tags which are invalid " + 
                  "or not accepted by the underlying service. Item tags must be valid set containing " + 
                  "no null values!", "tags"));
        } 
        catch (final IllegalStateException ise) {
          errors.add (ErrorDescriptionUtils.getErrorDescription (500, 
              50202, "Could not update functional item tags.", "The " + 
                  "undelying service is unavailable or in an illegal state.", "tags"));
        }
        catch (final SecurityException ise) {
            errors.add (ErrorDescriptionUtils.getErrorDescription (403, 
                50050, "Insufficient permissions.", 
                    "No permission to update functional item tags.", "tags"));
        }
      }
      
      // Returns normally only when the errors list is empty; otherwise the whole update is
      // answered with an error response.
      throwWebApplicationException (errors);
      // The response is built from the item as it stands after the changes, using the depth read
      // before validation.
      return constraints.toHttpHeaders (Response.ok (ItemResourceFactory.getItemResource (itemsAccessor, 
              null, item, constraints, referencesDepth))).build ();
    }
    finally {
      constraints.release ();
    }
  }

  /**
   * Pages through the item's direct references in the same way getItems pages through all items,
   * with its own snapshot key per item.
   */
  public Response getItemReferences (final String itemID) throws WebApplicationException {
    final FunctionalItem item = getItemInfo (itemID);
    final RepresentationConstraints constraints = ItemsRemoteUtils
            .getRepresentationConstraints (request, "references");
    
    try {
      final int offset = RequestContextUtils.getOffset (request);
      final int limit = RequestContextUtils.getLimit (request);
      final int referencesDepth = ItemsRemoteUtils.getItemReferencesDepth (request);
      final ItemCollectionResource resource = getReferenceCollectionResourcePage (
              item, referencesDepth, offset, limit, constraints);    
      final Response.ResponseBuilder response = Response.ok (resource);
      RequestContextUtils.addResponseRangeHeaders (response, resource.getEntries (), offset);
      return constraints.toHttpHeaders (response).build ();
    }
    catch (final IllegalArgumentException e) {
        ErrorDescriptionUtils.throwWebApplicationException (400, 
            50040, 
            "Pagination parameters have to be integers.", 
            (String) null, (String) null, -1, e);
          
      return null;
    }
    finally {
      constraints.release ();
    }
  }

  public Response getItemProperties (final String itemID) throws WebApplicationException {
    final FunctionalItem item = getItemInfo (itemID);
    // Called without the "references" argument that the item and collection handlers pass.
    final RepresentationConstraints constraints = ItemsRemoteUtils
            .getRepresentationConstraints (request);
    
    try {
      return constraints.toHttpHeaders (Response.ok (ItemResourceFactory.getItemPropertyCollectionResource (
              itemsAccessor, null, item, item.getItemMetadata ().getProperties (), constraints))).build ();
    }
    finally {
      constraints.release ();
    }
  }

  public Response getItemProperty (final String itemID,
      final String propertyName) throws WebApplicationException {
    final FunctionalItem item = getItemInfo (itemID);
    final RepresentationConstraints constraints = ItemsRemoteUtils
            .getRepresentationConstraints (request);
    
    try {
      // The property name is checked against the item's metadata for its main object class; the
      // returned PropertyMetadata drives how the value is rendered.
      final String objectClass = ItemsRemoteUtils.getMainObjectClass (item);
      final PropertyMetadata propertyMetadata = ItemsRemoteUtils.validateItemPropertyName (
              objectClass, propertyName, item.getItemMetadata ());
      return constraints.toHttpHeaders (Response.ok (ItemResourceFactory.getItemPropertyResource (itemsAccessor, 
              null, item, propertyName, propertyMetadata, constraints, true))).build ();
    }
    finally {
      constraints.release ();
    }
    
  }
  
  /**
   * The item and the property name are validated in the same way as in getItemProperty before the
   * value is written.
   */
  public Response setItemProperty (final String itemID,
      final String propertyName, final ItemPropertyResource property)
      throws WebApplicationException {
    final FunctionalItem item = getItemInfo (itemID);
    final RepresentationConstraints constraints = ItemsRemoteUtils
            .getRepresentationConstraints (request);

    try {
      final String objectClass = ItemsRemoteUtils.getMainObjectClass (item);
      final PropertyMetadata propertyMetadata = ItemsRemoteUtils.validateItemPropertyName (
              objectClass, propertyName, item.getItemMetadata ());
      // A missing request body sets the property to null rather than being rejected here.
      final Object propertyValue = (property != null) ? property.getValue () : null;
      ItemsRemoteUtils.setItemProperty (itemsAccessor, item, propertyName, propertyValue, propertyMetadata);
      // Unlike getItemProperty, which passes true as the last argument, this call reinitialises
      // the submitted resource with false.
      return constraints.toHttpHeaders (Response.ok (ItemResourceFactory.reinitItemPropertyResource (property, 
              itemsAccessor, null, item, propertyName, propertyMetadata, constraints, false))).build ();
    }
    finally {
      constraints.release ();
    }
  }

  public Response getItemOperations (final String itemID) throws WebApplicationException {
    final FunctionalItem item = getItemInfo (itemID);
    final RepresentationConstraints constraints = ItemsRemoteUtils
            .getRepresentationConstraints (request);
    
    try {
      return constraints.toHttpHeaders (Response.ok (ItemResourceFactory
              .getItemOperationCollectionResource (itemsAccessor, null, item, 
                      item.getItemMetadata ().getOperations (), constraints))).build ();
    }
    finally {
      constraints.release ();
    }
  }

  public Response getItemOperation (final String itemID,
      final String operationName) throws WebApplicationException {
    final FunctionalItem item = getItemInfo (itemID);
    final RepresentationConstraints constraints = ItemsRemoteUtils
            .getRepresentationConstraints (request);
    
    try {
      // The operation name is validated against the item's metadata, and the resulting
      // OperationMetadata is passed to the resource builder.
      final String objectClass = ItemsRemoteUtils.getMainObjectClass (item);
      final OperationMetadata operationMetadata = ItemsRemoteUtils.validateItemOperationName (
              objectClass, operationName, item.getItemMetadata ());
      return constraints.toHttpHeaders (Response.ok (ItemResourceFactory.getItemOperationResource (itemsAccessor, 
              null, item, operationName, operationMetadata, constraints))).build ();
    }
    finally {
      constraints.release ();
    }
  }

  /**
   * The operation name is validated, the operation is invoked through ItemsRemoteUtils, and the
   * call's arguments and result are returned inside the operation resource.
   */
  public Response invokeItemOperation (final String itemID,
      final String operationName, final ItemOperationResource operation)
      throws WebApplicationException {
    final FunctionalItem item = getItemInfo (itemID);
    final RepresentationConstraints constraints = ItemsRemoteUtils
            .getRepresentationConstraints (request);
    
    try {
      final String objectClass = ItemsRemoteUtils.getMainObjectClass (item);
      final OperationMetadata operationMetadata = ItemsRemoteUtils.validateItemOperationName (
              objectClass, operationName, item.getItemMetadata ());
      // A missing body invokes the operation with null arguments.
      final List<Object> arguments = (operation != null) ? operation.getArguments () : null;
      final Object result = ItemsRemoteUtils.invokeItemOperation (itemsAccessor, item, operationName, 
              arguments, operationMetadata);
      return constraints.toHttpHeaders (Response.ok (ItemResourceFactory.getItemOperationResource (
              operation, itemsAccessor, null, item, operationName, arguments, result, operationMetadata, 
              constraints))).build ();
    }
    finally {
      constraints.release ();
    }
  }
  
  private FunctionalItem getItemInfo (final String itemID) throws WebApplicationException {

    // Null, empty and whitespace-only identifiers, for example "  " which trims to length 0, are
    // rejected with 400/50203 before any lookup.
    if ((itemID == null) || (itemID.trim().length() == 0)) {
        ErrorDescriptionUtils.throwWebApplicationException (400, 
            50203, "Functional item identifier is missing!", 
                (String) null, (String) null);
    }
    
    final FunctionalItem item = itemsAccessor.getItem (itemID);
    // An unknown identifier yields 404/50201, with the identifier included in the message.
    if (item == null) {
        ErrorDescriptionUtils.throwWebApplicationException (404, 
            50201, "No functional item found " + 
                "with identifier " + itemID, (String) null, (String) null);
    }
    
    return item;
  }
  
  /**
   * Returns one page of items matching the filters. On the first request for a given filter set it
   * stores the UID list; later requests with the same filters in the same session read from that
   * stored list.
   */
  private ItemCollectionResource getItemCollectionResourcePage (
          final int offset, final int limit, final String filter, final String name, 
          final Collection<String> tags, final Collection<String> objectClass,
          final int referencesDepth, final RepresentationConstraints constraints)
          throws InvalidSyntaxException {
    final UriBuilder uri = UriBuilder.fromPath (ItemsRemoteUtils.createPagePath (request));
    // Only the filters that are present are added, so requests that differ only in omitted
    // parameters produce the same URI and share one snapshot.
    if (filter != null)
      uri.queryParam ("filter", filter);
    if (name != null)
      uri.queryParam ("name", name);
    if (tags != null)
      uri.queryParam ("tags", BasicUtils.constructSimpleConstraintsString (tags));
    if (objectClass != null)
      uri.queryParam ("objectClass", BasicUtils.constructSimpleConstraintsString (objectClass));
    
    // The key is the session id plus the filter URI; for session S and URI P?name=n it is
    // "S-P?name=n". Constraints and depth are added to the URI later, so they do not affect the
    // key, and requests differing only in those share a snapshot.
    final String accessorID = request.getSession ().getId () + "-" + uri.build ().toASCIIString ();
    CollectionPageAccessor<String> pageAccessor = pageService.getCollectionPageAccessor (accessorID, String.class);
    
    // No snapshot yet: the accessor is queried, and this is where an InvalidSyntaxException from
    // the filter can occur.
    if (pageAccessor == null) {
      
      final Collection<FunctionalItem> items = itemsAccessor.getItems (filter, name, tags, objectClass);
      if (items.isEmpty ()) {
        // An empty result accepts only offset 0; for example offset 10 on zero matches gives
        // 400/50040.
        if (offset != 0) {
          ErrorDescriptionUtils.throwWebApplicationException (400, 
              50040, 
              "Non zero offset cannot be applied to an empty collection resource.", 
              "Set offset to zero or simply remove the pagination constraints from the request.", 
              (String) null, -1, null);
          
          return null;
        }
        
        // An empty result returns a bare collection link and stores no snapshot, so the next
        // request queries the items again.
        return ItemResourceFactory.getItemCollectionResourceLink (null);
        
      }

      final Collection<String> itemIDs = getItemIDs (items);
      pageAccessor = pageService.addCollectionPageAccessor (itemIDs, 
              request.getSession ().getId (), accessorID);
    }
    
    // Each UID on the page is looked up again, so the entries reflect the current state of the
    // items rather than the state when the snapshot was taken.
    final Collection<FunctionalItem> itemsPage = getItemsPage (pageAccessor, offset, limit);
    final ItemCollectionResource resource = ItemResourceFactory.getItemCollectionResource (itemsAccessor, 
        null, itemsPage, constraints, referencesDepth);
    // Constraints and depth are appended after the key was computed; the resulting URI is used
    // only to build the pagination links.
    constraints.toQueryParameters (uri);
    // A depth of -1 is left out of the links.
    if (referencesDepth != -1)
      uri.queryParam ("depth", referencesDepth);
    // The total is the snapshot size, so it can exceed the number of items that still resolve.
    PaginationUtils.initPaginationCollectionFields (resource, uri, offset, limit, 
        pageAccessor.getCollection ().size ());
    
    return resource;
  }
  
  private ItemCollectionResource getReferenceCollectionResourcePage (
          final FunctionalItem item, final int referencesDepth, final int offset, 
          final int limit, final RepresentationConstraints constraints) {
    // The path is fixed as /m2m/fim/items/{uid}/references, giving each item its own snapshot key
    // per session.
    final UriBuilder uri = UriBuilder.fromPath ("/m2m/fim/items")
            .segment (item.getUID ()).segment ("references");
    final String accessorID = request.getSession ().getId () + "-" + uri.build ().toASCIIString ();
    CollectionPageAccessor<String> pageAccessor = pageService.getCollectionPageAccessor (accessorID, String.class);
    
    if (pageAccessor == null) {
      
      // Only direct references (depth 1) are listed; referencesDepth affects only how each entry
      // is represented.
      final Collection<FunctionalItem> references = itemsAccessor.getItemReferences (item, 1);
      // The same empty-collection rule as for items applies: offset 0 returns a link, any other
      // offset returns 400/50040.
      if (references.isEmpty ()) {
        if (offset != 0) {
          ErrorDescriptionUtils.throwWebApplicationException (400, 
              50040, 
              "Non zero offset cannot be applied to an empty collection resource.", 
              "Set offset to zero or simply remove the pagination constraints from the request.", 
              (String) null, -1, null);
          
          return null;
        }
        
        return ItemResourceFactory.getReferenceItemCollectionResourceLink (null, item.getUID ());
        
      }

      final Collection<String> referencesIDs = getItemIDs (references);
      pageAccessor = pageService.addCollectionPageAccessor (referencesIDs, 
              request.getSession ().getId (), accessorID);
    }
    
    // Page entries are resolved from the stored UIDs just as in the item listing.
    final Collection<FunctionalItem> referencesPage = getItemsPage (pageAccessor, offset, limit);
    final ItemCollectionResource resource = ItemResourceFactory.getReferenceItemCollectionResource (itemsAccessor, 
        null, item, referencesPage, constraints, referencesDepth);
    constraints.toQueryParameters (uri);
    if (referencesDepth != -1)
      uri.queryParam ("depth", referencesDepth);
    PaginationUtils.initPaginationCollectionFields (resource, uri, offset, limit, 
        pageAccessor.getCollection ().size ());
    
    return resource;
  }
  
  private static Collection<String> getItemIDs (final Collection<FunctionalItem> items) {
    // The list is sized up front; UIDs keep the iteration order of the source collection, which
    // fixes the page order.
    final Collection<String> itemIDs = new ArrayList<> (items.size ());
    
    for (final FunctionalItem item : items) {
      itemIDs.add (item.getUID ());
    }
    
    return itemIDs;
  }
  
  private Collection<FunctionalItem> getItemsPage (
          final CollectionPageAccessor<String> pageAccessor, final int offset, 
          final int limit) {
    final Collection<FunctionalItem> itemsPage = new ArrayList<> ();
    
    // Slices the stored UID list by offset and limit.
    final CollectionPage <String> page = ItemsRemoteUtils.getCollectionPage (pageAccessor, 
        offset, limit, String.class);
    for (final String itemID : page) {
      final FunctionalItem item = itemsAccessor.getItem (itemID);
      // UIDs whose items can no longer be found are skipped, so a page can hold fewer entries than
      // limit even though the total still counts them.
      if (item != null) {
        itemsPage.add (item);
      }
    }
    
    return itemsPage;
  }
  
  /**
   * Does nothing for an empty list, throws the single error unchanged, and wraps two or more
   * errors in one 400. For example, a 403 on name together with a 400 on tags becomes a single 400
   * that lists both descriptions.
   */
  private static void throwWebApplicationException (final List<ErrorDescription> errors) {
    if (!errors.isEmpty ()) {
      if (errors.size () == 1) {
        ErrorDescriptionUtils.throwWebApplicationException (errors.get (0));
      }
      else {
        ErrorDescriptionUtils.throwWebApplicationException (400, 
            "Multiple validation errors occured while processing the resource representation!", 
            "Please see the nested error descriptions for more details.", (String) null, errors);
      }
    }
  }
  
  void injectRequestContext (final HttpServletRequest request) {
    // Must be called before any handler, because each handler reads this field.
    this.request = request;
  }
}
