package com.zalnoren.mbs.services.upnp.export;

import java.io.InputStream;

/**
 * Variant of UPnPHTMLResource that looks resources up by resource name and server name instead of
 * path and language.
 */
public interface UPnPHTMLResourceEx
{

	/**
	 * Holds the same value as the constant in UPnPHTMLResource.
	 */
	public static final long serialVersionUID = -3819410108757026683L;

	/**
	 * This method returns the presentation resource name that will be appeded to the device rootUrl 
	 */
	
	public String getPresentationalHTMLResourceName();
	
	/**
	 * This method returns an InputStream resource for the presentational device
	 * @param resourceName the path requested by the web browser
	 * @param serverName the name of the server the resource belongs to
	 */
	 public InputStream getResourceInputStream(String resourceName, String serverName);

	
	/**
	 * This method returns resource mime type for the presentational resource; 
	 * if method returns null, the output mime type is assumed as "text/html"
	*/
	
	public String getResourceMIMEType(String resourceName, String serverName);
	/**
	 * Size of the named resource, read with the same name and server pair as the stream and MIME
	 * type.
	 */
	public long getResourceSize(String resourceName, String serverName);
	
	
	/**
	 * The presentation resource name is appended to this root URL.
	 */
	public void setRootURL(String rootURL);
}
