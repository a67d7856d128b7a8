/*
 * Turns the service capabilities that an ONVIF device reports into flat string properties and adds
 * the supported version of each listed Device, Media and PTZ service. Each service except the
 * connection service is asked for its capabilities, and putCategory writes one category at a time
 * into the shared map. A failure on one service is logged and skipped, so the other services still
 * fill in their properties.
 */
package com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter;

import com.zalnoren.mbs.services.onvif.ConnectionService;
import com.zalnoren.mbs.services.onvif.DeviceService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.OnvifService;
import com.zalnoren.mbs.services.onvif.data.Capabilities;
import com.zalnoren.mbs.services.onvif.data.Service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Flattens the per-service capabilities of a device (the newer form, used when the device lists
 * its services) into string properties: "onvif.Capabilities.&lt;category&gt;" holds the names of
 * the capabilities that are true, "onvif.Capabilities.&lt;category&gt;.&lt;name&gt;" each other
 * value, and "onvif.Services.&lt;service&gt;.SupportedVersion" each listed service's version.
 */
public class OnvifServiceCapabilitiesUtil {
	private OnvifServiceCapabilitiesUtil() {}

	public static void initServiceCapabilitiesAttributes(Map<String, String> props, OnvifDevice onvifDevice) {
		// Categories from all services are collected in order, and a category reported twice
		// appears twice. Its properties are then written by the later service.
		List<String> categories = new ArrayList<String>();
		Collection<OnvifService> services = onvifDevice.getServices();
		if (services != null) {
			for (OnvifService service : services) {
				if (service instanceof ConnectionService) {
					continue; // the connection service has no capabilities of its own
				}
				try {
					Capabilities caps = service.getServiceCapabilities();
					if (caps != null && caps.getCategories() != null) {
						for (String category : caps.getCategories()) {
							categories.add(category);
							putCategory(props, caps, category);
						}
					}
				} catch (OnvifException e) {
					Logger.error("Cannot read ONVIF service capabilities of " + service.getId(), e);
				}
			}
		}
		// Always written, as "[]" when nothing was read, in List.toString form such as "[A, B]".
		props.put("onvif.Capabilities.Categories", categories.toString());
		try {
			// A separate try means a failure here keeps the capability properties already written.
			DeviceService deviceService = onvifDevice.getService(DeviceService.class);
			List<Service> listed = deviceService.getServices();
			if (listed != null) {
				for (Service s : listed) {
					String name = serviceName(s.getNamespace());
					if (name != null) {
						props.put("onvif.Services." + name + ".SupportedVersion", s.getVersion());
					}
				}
			}
		} catch (OnvifException e) {
			Logger.error("Cannot read ONVIF services", e);
		}
	}

	private static void putCategory(Map<String, String> props, Capabilities caps, String category)
			throws OnvifException {
		Collection<String> names = caps.getSupportedCapabilities(category);
		if (names == null) {
			// Without names the category gets no property at all, not even an empty list.
			return;
		}
		List<String> enabled = new ArrayList<String>();
		for (String name : names) {
			Object value = caps.getValue(category, name);
			// true values are collected into the category's list, false values are dropped, and
			// other values get their own key. For values {A=true, B=false, C=5} this writes
			// "onvif.Capabilities.cat" = "[A]" and "onvif.Capabilities.cat.C" = "5".
			if (value instanceof Boolean) {
				if (((Boolean) value).booleanValue()) {
					enabled.add(name);
				}
			} else if (value != null) {
				props.put("onvif.Capabilities." + category + "." + name, value.toString());
			}
		}
		props.put("onvif.Capabilities." + category, enabled.toString());
	}

	/** The service's name from its namespace, e.g. ".../ver20/ptz/wsdl" gives "PTZ". */
	private static String serviceName(String namespace) {
		if (namespace == null) {
			return null;
		}
		// Matching is case-insensitive on path segments, and namespaces of any other service give
		// null, so they get no version property.
		String ns = namespace.toLowerCase();
		if (ns.contains("/device/")) {
			return "Device";
		} else if (ns.contains("/media/")) {
			return "Media";
		} else if (ns.contains("/ptz/")) {
			return "PTZ";
		}
		return null;
	}
}
