package com.zalnoren.mbs.impl.services.fim.permissions;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemPermission;
import com.zalnoren.mbs.services.fim.rest.fm.items.ItemCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.items.ItemResource;
import com.zalnoren.mbs.services.fim.rest.fm.items.operations.ItemOperationCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.items.operations.ItemOperationResource;
import com.zalnoren.mbs.services.fim.rest.fm.items.properties.ItemPropertyCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.items.properties.ItemPropertyResource;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.policy.PolicyException;
import com.zalnoren.mbs.services.remote.RemoteServicePermission;
import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;
import com.zalnoren.util.acc.ACCAdmin;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.security.AccessControlContext;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ProcessingException;

import org.glassfish.jersey.message.internal.OutboundJaxrsResponse;
import org.glassfish.jersey.server.SubjectSecurityContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicySecurityContext implements SubjectSecurityContext
{
	public static final Logger logger = LoggerFactory.getLogger(PolicySecurityContext.class);
	
	private static final String IDENTITY_TYPE_USERADMIN = "useradmin";
	private static final String FIM_SERVICE = "/m2m/fim/items";
	private static final String PROPS_PREFIX = "/properties/";
	private static final String OPS_PREFIX = "/operations/";
	
	private HttpServletRequest request;
	private PolicyAdmin policyAdmin;
	private ACCAdmin accAdmin;
	private Map<String, FunctionalItem> items;

	public PolicySecurityContext(HttpServletRequest request, PolicyAdmin policyAdmin, ACCAdmin accAdmin, Map<String,FunctionalItem> items)
	{
		this.request = request;
		this.accAdmin = accAdmin;
		this.policyAdmin = policyAdmin;
		this.items = items;
	}

	@Override
	public Principal getUserPrincipal()
	{
		return request.getUserPrincipal();
	}

	@Override
	public boolean isUserInRole(String role)
	{
		return request.isUserInRole(role);
	}

	@Override
	public boolean isSecure()
	{
		return request.isSecure();
	}

	@Override
	public String getAuthenticationScheme()
	{
		return request.getAuthType();
	}

	@Override
	public Object doAsSubject(PrivilegedAction action)
	{
		long start = 0;
		if(logger.isDebugEnabled()) start = System.currentTimeMillis();
		long findIdentities = -1;
		long getAcc = -1;
		long checkRSP = -1;
		long updateIds = -1;
		long runGet = -1;
		long perms = -1;
		long runPost = -1;
		int permChecks = -1;
		
		String user = (String)request.getSession().getAttribute("org.osgi.service.http.authentication.remote.user");
		if(user == null)
		{
			ErrorDescriptionUtils.throwWebApplicationException(HttpURLConnection.HTTP_FORBIDDEN, 50050, "No user is specified in the request context!", null, null, -1, null);
		}
		
		String requestUri = request.getRequestURI();
		try
		{
			requestUri = URLDecoder.decode(requestUri, "UTF-8");
			logger.debug("Uri decoded= {}", requestUri);
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("Could not decode request uri.. Will use original uri= {}", requestUri, e);
		}
		try
		{
			// Finds identities
			List<Identity> identities = policyAdmin.findIdentities(user, IDENTITY_TYPE_USERADMIN, null);
			if(logger.isDebugEnabled()) findIdentities = System.currentTimeMillis();
			
			if(identities == null || identities.isEmpty())
			{
				ErrorDescriptionUtils.throwWebApplicationException(HttpURLConnection.HTTP_FORBIDDEN, 50050, "No identity is found for user " + user, null, null, -1, null);	
			}
			
			// Gets complex acc
			AccessControlContext acc = policyAdmin.getComplexACC(identities);
			// The complex context is built from every identity found, so the remote permission and
			// all item checks below are judged against their combined grants.
			if(logger.isDebugEnabled()) getAcc = System.currentTimeMillis();
			
			// Checks remote perm
			RemoteServicePermission perm = new RemoteServicePermission(requestUri, request.getMethod());
			try
			{
				acc.checkPermission(perm);
			}
			catch (SecurityException e)
			{
				ErrorDescriptionUtils.throwWebApplicationException(HttpURLConnection.HTTP_FORBIDDEN, 50050, "Insufficient permissions for user " + user, 
																	"The user specified in the request context does not have the required remote permissions for invoking the resource operation!", null, -1, e);	
			}
			if(logger.isDebugEnabled()) checkRSP = System.currentTimeMillis();
			
			// Add id on doAS 
			String securityId = null;
			for(Identity id : identities)
			{
				if (id.getType().equals(IDENTITY_TYPE_USERADMIN))
				{
					// Only the first "useradmin" identity is registered; securityId stays null
					// when none matches, and the finally block still passes it to
					// removeSecurityId.
					accAdmin.addSecurityId(securityId = id.getUID(), acc);
					break;
				}
			}
			
			// Update current identities
			policyAdmin.updateCurrentIdentities(identities);
			if(logger.isDebugEnabled()) updateIds = System.currentTimeMillis();
			
			// The finally block clears the current identities and the registered security id on
			// every exit, including thrown errors, so they do not leak into the next request
			// handled by this thread.
			try
			{
				// We process only requests to fim service.
				if(requestUri.startsWith(FIM_SERVICE))
				{
					Object obj = null;
					if(request.getMethod().equals("GET"))
					{
						// For GET the resource runs first and its result is then filtered, so a
						// denied read surfaces only after the action has already executed.
						obj = action.run();
						if(logger.isDebugEnabled()) runGet = System.currentTimeMillis();
						
						// Special handling for GET request (filter results).
						if(obj instanceof OutboundJaxrsResponse)
						{
							OutboundJaxrsResponse response = (OutboundJaxrsResponse) obj;
							if(response.hasEntity())
							{
								Object entity = response.getEntity();
								if(entity instanceof ItemResource)
								{
									permChecks = checkGetItemResource((ItemResource) entity, acc);
								}
								else if(entity instanceof ItemCollectionResource)
								{
									permChecks = checkGetItems((ItemCollectionResource) entity, acc);
								}
								else if(entity instanceof ItemPropertyCollectionResource)
								{
									// For sub-resources the item uid comes from the path segment
									// after "/m2m/fim/items/", e.g.
									// "/m2m/fim/items/lamp1/properties" gives "lamp1".
									String itemUid = getItemUid(requestUri);
									permChecks = 1;
									FunctionalItem item = checkGetItem(itemUid, acc);
									permChecks += checkGetItemProperties(item, (ItemPropertyCollectionResource) entity, acc);
								}
								else if(entity instanceof ItemPropertyResource)
								{
									String itemUid = getItemUid(requestUri);
									permChecks = 1;
									FunctionalItem item = checkGetItem(itemUid, acc);
									permChecks++;
									// A single property or operation is not filtered out; a
									// missing READ permission throws SecurityException and becomes
									// a 403 for the whole request.
									checkGetItemProperty(item, (ItemPropertyResource) entity, acc);
								}
								else if(entity instanceof ItemOperationCollectionResource)
								{
									String itemUid = getItemUid(requestUri);
									permChecks = 1;
									FunctionalItem item = checkGetItem(itemUid, acc);
									permChecks += checkGetItemOperations(item, (ItemOperationCollectionResource) entity, acc);
								}
								else if(entity instanceof ItemOperationResource)
								{
									String itemUid = getItemUid(requestUri);
									permChecks = 1;
									FunctionalItem item = checkGetItem(itemUid, acc);
									permChecks++;
									checkGetItemOperation(item, (ItemOperationResource) entity, acc);
								}
							}
						}
						if(logger.isDebugEnabled()) perms = System.currentTimeMillis();
					}
					else if(request.getMethod().equals("PUT"))
					{
						// Remove last slash.
						String uri = requestUri;
						if(uri.endsWith("/")) uri = uri.substring(0, uri.length() - 1);
						
						String itemUid = getItemUid(uri);
						permChecks = 1;
						FunctionalItem item = checkGetItem(itemUid, acc);
						
						// The tail is everything after the item uid, e.g.
						// "/m2m/fim/items/lamp1/properties/name" gives "/properties/name", and an
						// empty tail means the item itself.
						String tail = uri.substring(FIM_SERVICE.length() + itemUid.length() + 1);
						if(tail.length() == 0)
						{
							// set name & tags
							permChecks += 2;
							checkSetProperty(item, "name", acc);
							checkSetProperty(item, "tags", acc);
						}
						else if(tail.startsWith(PROPS_PREFIX))
						{
							// set specific property.
							permChecks++;
							checkSetProperty(item, tail.substring(PROPS_PREFIX.length()), acc);
						}
						else if(tail.startsWith(OPS_PREFIX))
						{
							// invoke operation.
							permChecks++;
							checkInvokeOperation(item, tail.substring(OPS_PREFIX.length()), acc);
						}
						if(logger.isDebugEnabled()) perms = System.currentTimeMillis();
						// For PUT every permission is checked before the action runs, so a denied
						// write or invoke never reaches the resource.
						obj = action.run();
						if(logger.isDebugEnabled()) runPost = System.currentTimeMillis();
					}
					
					if(logger.isDebugEnabled())
					{
						// Timings are deltas between the stamps taken above; stamps left at -1
						// give meaningless values for steps that did not run.
						String uriAndQueryStr = requestUri + "/" + request.getQueryString();
						try
						{
							uriAndQueryStr = URLDecoder.decode(uriAndQueryStr, "UTF-8");
						}
						catch (UnsupportedEncodingException e)
						{
						}
						StringBuilder sb = new StringBuilder("[INV] Processed request " + uriAndQueryStr);
						sb.append("\n      findIdentities: ") .append(findIdentities - start)
							.append(" getAcc: ").append(getAcc - findIdentities)
							.append(" checkRSP: ").append(checkRSP - getAcc)
							.append(" updateIds: ").append(updateIds - checkRSP);
						// runGet stays -1 only when the PUT branch ran, which selects the PUT
						// timing layout.
						if(runGet == -1)
						{
							sb.append(" check ").append(permChecks)
								.append(" perms: ").append(perms - updateIds)
								.append(" runPost ").append(runPost - perms);
						}
						else
						{
							sb.append(" runGet: ").append(runGet - updateIds)
							.append(" check ").append(permChecks)
							.append(" perms: ").append(perms - runGet);
						}
						sb.append("\n      Total: " + (System.currentTimeMillis() - start));
						logger.debug(sb.toString());
					}
					
					return obj;
				}
				return action.run();	
			}
			// Handle security or item access errors.
			catch (IllegalStateException iae)
			{
				ErrorDescriptionUtils.throwWebApplicationException(HttpURLConnection.HTTP_NOT_FOUND, 50201, "No functional item found.", null, null, -1, iae);
			}
			catch (SecurityException e)
			{
				ErrorDescriptionUtils.throwWebApplicationException(HttpURLConnection.HTTP_FORBIDDEN, 50050, "Insufficient permissions for user " + user, 
																   "The user specified in the request context does not have the required remote permissions for invoking the resource operation!", null, -1, e);	
			}
			catch (ProcessingException e)
			{
				Throwable cause = e.getCause();
				if(cause instanceof SecurityException)
				{
					ErrorDescriptionUtils.throwWebApplicationException(HttpURLConnection.HTTP_FORBIDDEN, 50050, "Insufficient permissions for user " + user, 
							"The user specified in the request context does not have the required permissions for invoking the resource operation!", null, -1, e);
				}
				else
				{
					throw e;
				}
			}
			finally
			{
				policyAdmin.updateCurrentIdentities(null);
				accAdmin.removeSecurityId(securityId);
			}
		}
		catch (PolicyException pe)
		{
			ErrorDescriptionUtils.throwWebApplicationException(HttpURLConnection.HTTP_FORBIDDEN, 50050, "No identity povider is found for user " + user, null, null, -1, pe);
		}
		// Reached only if the error helper returns without throwing.
		return null;
	}

	/**
	 * Removes from the collection, in place, every item that is unknown or not readable, so the
	 * caller's response entity shrinks; returns the number of checks made.
	 */
	private int checkGetItems(ItemCollectionResource items, AccessControlContext acc) throws SecurityException
	{
		int checks = 0;
		Collection<ItemResource> entries = items.getEntries();
		if(entries != null)
		{
			Iterator<ItemResource> iter = entries.iterator();
			while (iter.hasNext())
			{
				// Item level.
				try
				{
					checks += checkGetItemResource(iter.next(), acc);
				}
				// Is thrown if an item is not present in the items map.
				catch (IllegalStateException iae)
				{
					iter.remove();
				}
				catch (SecurityException se)
				{
					iter.remove();
				}
			}
		}
		return checks;
	}
	
	/**
	 * An item needs GET permission; with "*" READ all its content stays, otherwise properties and
	 * operations are filtered one by one. A failed GET propagates to the caller.
	 */
	private int checkGetItemResource(ItemResource item, AccessControlContext acc) throws SecurityException
	{
		String itemUid = item.getId();
		int checks = 1;
		FunctionalItem functionalItem = checkGetItem(itemUid, acc);
		// Item level.
		try
		{
			checks++;
			acc.checkPermission(new FunctionalItemPermission(functionalItem, "*", "READ"));
		}
		catch(SecurityException e)
		{
			checks += checkGetItemProperties(functionalItem, item.getProperties(), acc);
			checks += checkGetItemOperations(functionalItem, item.getOperations(), acc);
		}
		return checks;
	}
	
	/**
	 * Throws IllegalStateException for an unknown uid and SecurityException when GET is not
	 * granted.
	 */
	private FunctionalItem checkGetItem(String itemUid, AccessControlContext acc) throws SecurityException
	{
		Map<String,Object> props = new HashMap<>();
		props.put("uid", itemUid);
		FunctionalItem item = items.get(itemUid);
		if(item == null)
		{
			String message = "FunctionalItem with UID=" + itemUid + " does not exist!";
			logger.error(message);
			throw new IllegalStateException(message);
		}
		
		acc.checkPermission(new FunctionalItemPermission(item, "GET"));
		return item;
	}
	
	/**
	 * Unreadable properties are removed in place; null collections or entries count as zero
	 * checks.
	 */
	private int checkGetItemProperties(FunctionalItem item, ItemPropertyCollectionResource properties, AccessControlContext acc) throws SecurityException
	{
		int checks = 0;
		if(properties != null)
		{
			Collection<ItemPropertyResource> entries = properties.getEntries();
			if(entries != null)
			{
				Iterator<ItemPropertyResource> iter = entries.iterator();
				while (iter.hasNext())
				{
					try
					{
						checks++;
						checkGetItemProperty(item, iter.next(), acc);
					}
					catch(SecurityException se)
					{
						iter.remove();
					}
				}
			}
		}
		return checks;
	}
	
	private void checkGetItemProperty(FunctionalItem item, ItemPropertyResource property, AccessControlContext acc) throws SecurityException
	{
		acc.checkPermission(new FunctionalItemPermission(item, property.getName(), "READ"));
	}
	
	/**
	 * Unreadable operations are removed in place; null collections or entries count as zero
	 * checks.
	 */
	private int checkGetItemOperations(FunctionalItem item, ItemOperationCollectionResource operations, AccessControlContext acc) throws SecurityException
	{
		int checks = 0;
		if(operations != null)
		{
			Collection<ItemOperationResource> entries = operations.getEntries();
			if(entries != null)
			{
				Iterator<ItemOperationResource> iter = entries.iterator();
				while (iter.hasNext())
				{
					try 
					{
						checks++;
						checkGetItemOperation(item, iter.next(), acc);
					}
					catch(SecurityException se)
					{
						iter.remove();
					}
				}
			}
		}
		return checks;
	}
	
	private void checkGetItemOperation(FunctionalItem item, ItemOperationResource opeartion, AccessControlContext acc) throws SecurityException
	{
		acc.checkPermission(new FunctionalItemPermission(item, opeartion.getName(), "READ"));
	}
	
	private void checkSetProperty(FunctionalItem item, String propertyName, AccessControlContext acc)  throws SecurityException
	{
		acc.checkPermission(new FunctionalItemPermission(item, propertyName, "WRITE"));
	}
	
	private void checkInvokeOperation(FunctionalItem item, String operationName, AccessControlContext acc)  throws SecurityException
	{
		acc.checkPermission(new FunctionalItemPermission(item, operationName, "EXEC"));
	}
	
	private String getItemUid(String uri)
	{
		int start = FIM_SERVICE.length() + 1; // The +1 is for the slash.
		int end = uri.indexOf('/', start);
		// With no further slash the rest of the uri is the uid.
		if(end == -1) return uri.substring(start);
		return uri.substring(start, end);
	}
}
