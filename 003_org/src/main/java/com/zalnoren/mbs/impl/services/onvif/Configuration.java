package com.zalnoren.mbs.impl.services.onvif;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class Configuration {

	private static final String NOTIFICATIONS_INTERVAL_KEY = "onvif.notifications.interval";
	private static final String NOTIFICATIONS_SERVER_IP_KEY = "onvif.notifications.server";
	private static final String DISCOVERY_SERVER_IP_KEY = "onvif.discovery.server";
	private static final String DISCOVERY_SERVER_PORT_KEY = "onvif.discovery.port";

	/**
	 * Standard WS-Discovery multicast port, used when onvif.discovery.port is unset or is not a
	 * valid integer.
	 */
	private static final int MULTICAST_PORT = 3702;

	private String notificationsLocalAddress;
	private String discoveryLocalAddress;
	private int discoveryMulticastPort;

	/**
	 * Set by setUpdated and never cleared in this class.
	 */
	private boolean isUpdated;

	public Configuration() {
		initDefaults();
	}

	private void initDefaults() {
		initNotificationServerLocalAddress();
		initDiscoveryLocalAddress();
		initDiscoveryMulticastPort();
	}

	private void initDiscoveryMulticastPort() {
		// Integer.getInteger falls back to 3702 when the property is absent or cannot be parsed as
		// an int.
		discoveryMulticastPort = Integer.getInteger(DISCOVERY_SERVER_PORT_KEY, MULTICAST_PORT);
	}

	/**
	 * The renew interval plus 10.
	 */
	public static int getNotificationSubscriptionInterval() {
		// With the default renew interval of 20, this returns 30.
		return getNotificationRenewInterval() + 10;
	}

	/**
	 * Can be set by 'onvif.notifications.interval' key, defaults to 20.
	 */
	protected static int getNotificationRenewInterval() {
		return Integer.getInteger(NOTIFICATIONS_INTERVAL_KEY, 20);
	}

	/**
	 * Can be set by 'onvif.discovery.server' key
	 */
	private void initDiscoveryLocalAddress() {
		// On any exception the address keeps its previous value, which is null on the first call.
		try {
			String discoveryLocalAddressSysProp = System.getProperty(DISCOVERY_SERVER_IP_KEY);
			
			if (discoveryLocalAddressSysProp != null) {
				discoveryLocalAddress = discoveryLocalAddressSysProp;
				if(Log.isDebugEnabled()){
					Log.debug("local address for Discovery configured: " + discoveryLocalAddress);
				}
			} else  {
				discoveryLocalAddress = detectIPAddress();
				if (Log.isDebugEnabled()) {
					Log.debug("local address for Discovery detected: " + discoveryLocalAddress);
				}
			}
		} catch (Exception e) {
			Log.error("Error getting local address for Discovery", e);
		}
	}

	/**
	 * Can be set by 'onvif.notifications.server' key
	 */
	private void initNotificationServerLocalAddress() {
		// As with the discovery address, a failure leaves the previous value, null at
		// construction, and is only logged.
		try {
			String notificationsLocalAddressSysProp = System.getProperty(NOTIFICATIONS_SERVER_IP_KEY);
			
			if (notificationsLocalAddressSysProp != null) {
				notificationsLocalAddress = notificationsLocalAddressSysProp;
				if(Log.isDebugEnabled()){
					Log.debug("local address for Notifications server configured: " + notificationsLocalAddress);
				}
			} else  {
				notificationsLocalAddress = detectIPAddress();
				if (Log.isDebugEnabled()) {
					Log.debug("local address for Notifications server detected: " + notificationsLocalAddress);
				}
			}
		} catch (Exception e) {
			Log.error("Error getting local address for Notifications server", e);
		}
	}

	
	/**
	 * Interfaces and their addresses are scanned in the order the platform returns them, and the
	 * first one that validateAddress accepts is returned.
	 */
	private static String detectIPAddress() throws SocketException {
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); 
		while (interfaces.hasMoreElements()) { 
			NetworkInterface iface = interfaces.nextElement(); 
			if (Log.isDebugEnabled()) {
				Log.debug("detected interface " + iface);
			}

			// first non-loopback site local address wins
			Enumeration<InetAddress> addresses = iface.getInetAddresses(); 
			while (addresses.hasMoreElements()) { 
				InetAddress address = addresses.nextElement();
				if (Log.isDebugEnabled()) {
					Log.debug("detected address " + address);
				}
				String detectedIP = validateAddress(address);
				if (detectedIP != null) {
					return detectedIP;
				}
			} 
		}
		// The error is logged with a newly created exception so a stack trace appears, but the
		// method still returns the loopback address instead of throwing.
		String msg = "No IP address detected. Setting local IP address to 127.0.0.1";
		Log.error(msg, new RuntimeException(msg));
		return "127.0.0.1";
	}
	
	
	private static String validateAddress(InetAddress address) {
		if (!address.isLoopbackAddress()) { 
			// Site-local covers private IPv4 ranges such as 192.168.x.x or 10.x.x.x, so public and
			// link-local addresses are skipped.
			if (address.isSiteLocalAddress()) {				
				Log.debug("validate local IP " + address.getHostAddress());
				return address.getHostAddress();
			} else {
				if (Log.isDebugEnabled()) {
					Log.debug("skipped non site local address " + address);
				}
			}
		} else {
			if (Log.isDebugEnabled()) {
				Log.debug("skipped loopback address: " + address);
			}
		}
		return null;
	}


	public boolean isUpdated() {
		return isUpdated;
	}

	public void setUpdated() {
		isUpdated = true;
	}

	public String getNotificationsLocalAddress() {
		return notificationsLocalAddress;
	}

	public String getDiscoveryLocalAddress() {
		// Detection runs again on each call, so every call may walk all network interfaces.
		initDiscoveryLocalAddress();
		return discoveryLocalAddress;
	}

	public int getDiscoveryMulticastPort() {
		initDiscoveryMulticastPort();
		return discoveryMulticastPort;
	}
}
