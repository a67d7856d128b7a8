package com.zalnoren.mbs.services.upnp.api;

import java.util.Dictionary;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.upnp.UPnPDevice;

/**
 * Control point settings for UPnP discovery. Timeouts and intervals are in seconds. The add
 * methods for filters and URL replacements return an id, and that same id is what the matching
 * remove method takes.
 */
public interface UPnPControlPoint {
	/** Key for managing control point properties as filters */
	public final static String UPNP_CONTROL_POINT_FILTER = "upnp.cp.filter";

	/** Key for managing control point properties as urls */
	public final static String UPNP_CONTROL_POINT_SCPD_URL =			"upnp.cp.upnpservice.SCPDURL";
	/**
	 * The SCPD, control and event-sub keys go in the Dictionary passed to
	 * addServiceUrlsReplacement. Each key replaces one kind of service URL.
	 * UPNP_CONTROL_POINT_URL_REPLACEMENT_SERVICE is the fall-back when none of these is given.
	 */
	public final static String UPNP_CONTROL_POINT_CONTROL_URL =			"upnp.cp.upnpservice.controlURL";
	/**
	 * The key prefix "upnp.cp.upnpservice." is shared with the SCPD and control keys, so all
	 * service URL keys can be told apart from the filter key.
	 */
	public final static String UPNP_CONTROL_POINT_EVENTSUB_URL = 		"upnp.cp.upnpservice.eventSubURL";
	
	/**
	 * The property allows replacing urls of a upnpservice. If URL to be replaced exactly 
	 * matches some URL of a UPnP service the SCPDURL, CONTROLURL and EVENTSUBURL will be
	 * replaced. If the URL is different only its host and port will be replaced with the 
	 * ones used in the rootDeviceURL property of the device. 
	 */
	public final static String UPNP_CONTROL_POINT_URL_REPLACEMENT_SERVICE = "upnp.cp.upnpservice.url.replacement.service";

	/** The UPNP_DEVICE_UDN property is used for filtering only those devices with a specific udn */
	public final static String UPNP_DEVICE_UDN  = "UPnP.device.UDN";

	/** The UPNP_DEVICE_TYPE property is used for filtering only those devices with a specific type. */
	public final static String UPNP_DEVICE_TYPE = "UPnP.device.type";

	/** The UPNP_SERVICE_TYPE property is used for filtering only those services with a specific type. */
	public final static String UPNP_SERVICE_TYPE = "UPnP.service.type";

	/** The UPNP_SERVICE_ID property is used for filtering only those services with a specific id. */
	public final static String UPNP_SERVICE_ID  = "UPnP.service.id";
	
	
    /**
     * Sets the timeout for devices.
     * Entities whose aliveness has not been confirmed during the given period of time are removed 
     * 
     * @param timeout the timeout for removing unused devices from the cache (in seconds).
     */
	public void setMSearchTimeOut(int timeout);

    /**
     * Sets the search interval.
     * 
     * @param interval the interval for searching for new and removing dead devices (in seconds).
     */
	public void setMSearchInterval(int interval);

    /**
     * Forces sending M-SEARCH request.
     * All present generic devices are rediscovered.
     */
	public void forceSearch();

    /**
     * Removes an already discovered device from the cache while the device's control point is still alive.
     * 
     * @param device the device to be removed 
     */
	public void forceRemoveDeviceFromCache(UPnPDevice device);

    /**
     * Removes an already discovered device from the cache while 
     * the device's control point  is still alive.
     * 
     * @param udn the UDN of the device to be removed 
     */
	public void forceRemoveDeviceFromCache(String udn);
	
    /**
     * Adds a filter for device rejection. The control point should not serve devices that match the filter.
     * 
     * @param filter the filter that matches devices to be rejected.  
     * @return the id of the added filter
     * @exception InvalidSyntaxException
     */
	public Object addRejectDeviceFilter(String filter) throws InvalidSyntaxException;

    /**
     * Adds a filter for device acceptance. The control point should serve devices that match the filter.
     * @param filter the filter that matches devices to be accepted.  
     * @return the id of the added filter
     * @exception InvalidSyntaxException
     */
	public Object addAcceptDeviceFilter(String filter) throws InvalidSyntaxException;

    /**
     * Removes a filter for device acceptance or rejection from a list of filters. 
     * @param filter the id of the filter to be removed.  
     */
	public void removeDeviceFilter(Object filter);

    /**
     * Adds url replacement rule.
     * The devices with populated fields of the <code>properties</code> would be configured per these rule. 
     *
     * @param properties replacement rules for UPnPService urls. 
     * The properties can define the following url types:
     * <li> SCPD url - {@link UPnPControlPoint#UPNP_CONTROL_POINT_SCPD_URL}  
     * <li>Control url - {@link UPnPControlPoint#UPNP_CONTROL_POINT_CONTROL_URL}
     * <li>Event sub url - {@link UPnPControlPoint#UPNP_CONTROL_POINT_EVENTSUB_URL}
     *<br/>
     * UPNP_CONTROL_POINT_URL_REPLACEMENT_SERVICE may be used as a fall-back.
     * 
     * @return the id of the added property. Could be used to remove the property later.
     */
	public Object addServiceUrlsReplacement(Dictionary properties);

    /**
     * Removes url replacement rules.
     * 
     * @param id The returned result of {@link UPnPControlPoint#addServiceUrlsReplacement(Dictionary)} call. 
     */
	public void removeServiceUrlsReplacement(Object id);

    /**
     * Sets an HTTP timeout for xml documents download (device description xml, service xml).
     * @param timeout the timeout value in seconds.
     */
	public void setXCPDDownloadTimeout(int timeout);
}
