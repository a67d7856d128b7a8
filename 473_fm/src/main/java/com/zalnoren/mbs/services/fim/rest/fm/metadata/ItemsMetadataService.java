/*
 * Declares a read-only JAX-RS metadata API in which every method is a GET. The relative path first
 * selects items or beans, then narrows by object class or class name to properties, operations,
 * eventable operations, or creation metadata. Path segments bind to String arguments through
 * @PathParam. Each method returns a raw Response and may throw WebApplicationException to report
 * an HTTP error.
 */
package com.zalnoren.mbs.services.fim.rest.fm.metadata;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface ItemsMetadataService
{
  @GET
  @Path("items")
  Response getItemsMetadata() throws WebApplicationException;

  @GET
  @Path("items/{objectClass}")
  Response getItemMetadata( @PathParam("objectClass") String objectClass )
    throws WebApplicationException;

  @GET
  @Path("items/{objectClass}/properties")
  Response getItemPropertiesMetadata( @PathParam("objectClass") String objectClass )
    throws WebApplicationException;

  @GET
  @Path("items/{objectClass}/properties/{propertyName}")
  Response getItemPropertyMetadata( @PathParam("objectClass") String objectClass,
                                    @PathParam("propertyName") String propertyName )
    throws WebApplicationException;

  @GET
  @Path("items/{objectClass}/operations")
  Response getItemOperationsMetadata( @PathParam("objectClass") String objectClass )
    throws WebApplicationException;

  /**
   * Eventable operations are served under their own path segment, apart from the plain operations
   * list.
   */
  @GET
  @Path("items/{objectClass}/eventableOperations")
  Response getItemEventableOperationsMetadata( @PathParam("objectClass") String objectClass )
    throws WebApplicationException;

  @GET
  @Path("items/{objectClass}/operations/{operationName}")
  Response getItemOperationMetadata( @PathParam("objectClass") String objectClass,
                                     @PathParam("operationName") String operationName )
    throws WebApplicationException;

  @GET
  @Path("items/{objectClass}/eventableOperations/{operationName}")
  Response getItemEventableOperationMetadata( @PathParam("objectClass") String objectClass,
                                              @PathParam("operationName") String operationName )
    throws WebApplicationException;

  /**
   * Both this template and "items/{objectClass}" match "items/creation"; JAX-RS prefers the
   * template with more literal characters, so the request comes here instead of reaching
   * getItemMetadata with objectClass "creation".
   */
  @GET
  @Path("items/creation")
  Response getItemsCreationMetadata() throws WebApplicationException;

  /**
   * Overloads the no-argument method in Java only; JAX-RS picks between them by path, never by
   * signature.
   */
  @GET
  @Path("items/creation/{objectClass}")
  Response getItemsCreationMetadata( @PathParam("objectClass") String objectClass )
    throws WebApplicationException;

  /**
   * Narrows the creation metadata of one object class to a single factoryID.
   */
  @GET
  @Path("items/creation/{objectClass}/{factoryID}")
  Response getItemCreationMetadata( @PathParam("objectClass") String objectClass,
                                    @PathParam("factoryID") String factoryID )
      throws WebApplicationException;

  @GET
  @Path("beans")
  Response getBeansMetadata() throws WebApplicationException;

  @GET
  @Path("beans/{className}")
  Response getBeanMetadata( @PathParam("className") String className )
    throws WebApplicationException;

  /**
   * As with items, the literal "creation" segment wins over the "beans/{className}" template.
   */
  @GET
  @Path("beans/creation")
  Response getBeansCreationMetadata() throws WebApplicationException;

  @GET
  @Path("beans/creation/{className}")
  Response getBeanCreationMetadata( @PathParam("className") String className )
    throws WebApplicationException;
  
}
