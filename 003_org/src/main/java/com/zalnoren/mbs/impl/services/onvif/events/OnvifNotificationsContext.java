package com.zalnoren.mbs.impl.services.onvif.events;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

/**
 * The HTTP context of the notifications servlet: cameras post their event notifications without
 * a gateway login (the servlet itself matches each notification to a subscription), and the
 * servlet serves no resources.
 */
public class OnvifNotificationsContext implements HttpContext {

	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
		// Every request passes: cameras are asked for no gateway login.
		return true;
	}

	public URL getResource(String name) {
		// Null for every name: this context serves no resources.
		return null;
	}

	public String getMimeType(String name) {
		return null;
	}
}
