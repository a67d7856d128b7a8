package com.zalnoren.mbs.services.upnp.export;

import java.io.InputStream;

/**
 * Supplies the presentation page of an exported device. The browser path usually equals
 * getPresentationalHTMLResourceName(). A null MIME type is served as "text/html".
 */
public interface UPnPHTMLResource
{

/**
 * Holds the same value as the constant in UPnPHTMLResourceEx.
 */
public static final long serialVersionUID = -3819410108757026683L;

/**
 * This method returns the presentation resource name that will be appeded to the device rootUrl 
 */

public String getPresentationalHTMLResourceName();

/**
 * This method returns an InputStream resource for the presentational device
 * @param path the path requested by the web browser. By default path equals the presentation resource 
 * returned from getPresentationalHTMLResourceName, so the InputStream can be returned immediately.
 * @param lang the requested language
 */
 public InputStream getResourceInputStream(String path, String lang);


/**
 * This method returns resource mime type for the presentational resource; 
 * if method returns null, the output mime type is assumed as "text/html"
*/
public String getResourceMIMEType(String path);

}
