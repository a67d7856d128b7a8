package com.hg.osgi.fwk.management.resources.utils;

import com.hg.osgi.fwk.management.resources.services.ResourceItem;
import com.hg.osgi.fwk.management.resources.services.StorageService;

import java.io.File;
import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceAdminUtils
{
	private static Logger logger = LoggerFactory.getLogger(ResourceAdminUtils.class);

	protected ResourceAdminUtils(){}

	/**
	 * Returns null when no ResourceItem matches the uid or its service is gone; otherwise it
	 * returns whatever the storage service resolves for the item's storage type and path.
	 */
	public static File getResourceFile(String uid, BundleContext bundleContext, StorageService storageService){
		File resource = null;
		logger.info("start Download resourceFile");
		ServiceReference<ResourceItem> srItem = getItemByUid(uid, bundleContext);
		if(srItem != null){
			logger.info("srItem is null");
			ResourceItem item = bundleContext.getService(srItem);
			if(item != null){
				logger.info("item is null");
				String path = item.getPath();
				resource = storageService.getResource(item.getStorageType(), path);
				logger.info(path);
			}
			// Release the reference on every path where it was found, including when getService
			// returned null, so the service use count obtained above is balanced.
			bundleContext.ungetService(srItem);
		}
		logger.info("Finish Download resourceFile");
		return resource;
	}
	/**
	 * Retrieves a ResourceItem service reference by its uid
	 * 
	 * @param uid the uid of the resource item
	 * @param bundleContext the context used to look up the service
	 * @return the first matching service reference, or null if none is found
	 */
	public static ServiceReference<ResourceItem> getItemByUid(final String uid, final BundleContext bundleContext)
	{
		ServiceReference<ResourceItem> result = null;
		try
		{
			// The uid is escaped so that its characters cannot change the filter's structure; a
			// null context yields no match.
			final Collection<ServiceReference<ResourceItem>> serviceReferences = (bundleContext != null)
					? bundleContext.getServiceReferences(ResourceItem.class, "(uid=" + escapeFilterValue(uid) + ")") : null;
			if (serviceReferences != null && !serviceReferences.isEmpty())
			{
				// With several matches, only the first in iteration order is used.
				result = serviceReferences.iterator().next();
			}
		}
		catch (InvalidSyntaxException e)
		{
			// A bad filter is logged and treated as no match.
			logger.error("An InvalidSyntaxException is thrown in getItemByUid({}).", uid, e);
		}
		return result;
	}

	// Escapes the characters that have a special meaning in an LDAP filter value
	private static String escapeFilterValue(final String value)
	{
		if (value == null)
		{
			return null;
		}
		final StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			final char c = value.charAt(i);
			// For example, a(b* becomes a\(b\*.
			if (c == '\\' || c == '*' || c == '(' || c == ')')
			{
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}

}
