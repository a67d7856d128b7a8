/*
 * OSGi component that turns the media service of an ONVIF device into one MediaServiceDC device
 * class object for each media sub-service (profile). The constructor fills the fixed sets of
 * supported service names and item classes. Activation stores the bundle context, which is then
 * handed to every object that createDeviceClassObjects builds. Before building anything, that
 * method asks the device's ConnectionService whether the device is online.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.media;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.onvif.ConnectionService;
import com.zalnoren.mbs.services.onvif.MediaSubService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.OnvifService;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDcSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceClassProvider;
import com.zalnoren.mbs.services.onvif.da.items.media.MediaService;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The component is configured under LOG_PID and also publishes the same value as its service.pid
 * property.
 */
@Component(
		service = OnvifDeviceClassProvider.class, 
		configurationPid = MediaItemsProvider.LOG_PID, 
		property = "service.pid=" + MediaItemsProvider.LOG_PID)
public class MediaItemsProvider implements OnvifDeviceClassProvider {

	/**
	 * One constant serves as configuration PID, service.pid and logger name.
	 */
	static final String LOG_PID = "mbs.onvif.da.items.provider.media";

    static final Logger LOG = LoggerFactory.getLogger(LOG_PID);
	
	/**
	 * The getters return these sets themselves, so callers share the provider's instances.
	 */
	final Set<String> services; 
	final Set<Class<? extends FunctionalItem>> items; 

	private BundleContext bc;

	public MediaItemsProvider() {
		services = new HashSet<String>();
		services.add("MediaService");
		items = new HashSet<Class<? extends FunctionalItem>>();
		items.add(MediaService.class);
	}

	/**
	 * bc stays null until activation, and each MediaServiceDC receives whatever value it holds at
	 * creation time.
	 */
	@Activate
	protected void activate(ComponentContext ctxt) {
		bc = ctxt.getBundleContext();
	}

	public String getProviderId() {
		return "media";
	}

	public Set<String> getSupportedOnvifServices() {
		return services;
	}

	public Set<Class<? extends FunctionalItem>> getSupportedDeviceClasses() {
		return items;
	}

	/**
	 * dcClass appears only in the debug log. For a media service with two profiles, the result
	 * holds two MediaServiceDC objects, with service IDs "Media-" followed by each profile token.
	 */
	public OnvifDcSpi [] createDeviceClassObjects(OnvifDevice onvifDevice, OnvifService onvifService, Class<? extends FunctionalItem> dcClass) throws IllegalArgumentException {
		String address = onvifDevice.getAddress();
		List<OnvifDcSpi> dcos = new LinkedList<OnvifDcSpi>();
		// Fully qualified because the simple name MediaService here refers to the imported item
		// interface.
		if (onvifService instanceof com.zalnoren.mbs.services.onvif.MediaService) {
			com.zalnoren.mbs.services.onvif.MediaService mediaService = (com.zalnoren.mbs.services.onvif.MediaService) onvifService;
			try {
				ConnectionService secureConnectionService = (ConnectionService) onvifDevice.getService(ConnectionService.class);
				boolean online = secureConnectionService.isOnline();
				// An offline device yields null rather than an empty array.
				if (!online) {
					LOG.debug("No Media Items because the device {} with address {} is not online", onvifDevice.getID(), onvifDevice.getAddress());
					return null;
				}
				Collection<MediaSubService> mediaSubServices = mediaService.getSubServices();
				for (MediaSubService subService : mediaSubServices) {
					LOG.debug("MediaSubService DC for {} : {}", address, subService.getProfileToken());
					MediaServiceDC dc = new MediaServiceDC(bc, subService, onvifDevice);
					dcos.add(dc);
				}
			} catch (OnvifException e) {
				// The array then holds only the objects added before the exception, which is none
				// if the sub-service list could not be read.
				LOG.warn("No Media Items because error reading Media Sub Services for {} at {}", onvifDevice.getID(), onvifDevice.getAddress(), e);
			}
		} else {
			// Any other service type falls through with an empty list and yields an empty array.
			LOG.error("Media items provider error ", (Throwable) null);
		}
		LOG.debug("Created DC SPIs for {} / {} : {}", onvifService, dcClass, dcos);
		return dcos.toArray(new OnvifDcSpi [dcos.size()]);
	}

	@Deactivate
	void deactivate() {
	}
}
