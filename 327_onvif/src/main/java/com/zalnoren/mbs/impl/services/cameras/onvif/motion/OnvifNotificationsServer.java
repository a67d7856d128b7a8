/*
 * Runs a TCP listener that ONVIF cameras connect to for event notifications, and sends
 * WS-Notification Subscribe and Renew SOAP requests that point cameras at that listener. A static
 * initializer fixes the listener URL once per class load, from a system property or from the first
 * site-local interface address. A successful subscribe records the subscription address and the
 * driver's motion handler for each camera host in two maps guarded by one lock. Each accepted
 * connection is handed to a CameraClientThread that is given this server. startServer must run
 * before any connection is accepted, and stopServer closes the socket, clears subscriptions and
 * stops the client threads.
 */
package com.zalnoren.mbs.impl.services.cameras.onvif.motion;

import com.zalnoren.mbs.impl.services.cameras.onvif.AddressingHeader;
import com.zalnoren.mbs.impl.services.cameras.onvif.Driver;
import com.zalnoren.mbs.impl.services.cameras.onvif.Logger;
import com.zalnoren.mbs.impl.services.cameras.onvif.OnvifControl;
import com.zalnoren.mbs.impl.services.cameras.onvif.OnvifParser;
import com.zalnoren.mbs.impl.services.cameras.onvif.OnvifRequest;
import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class OnvifNotificationsServer implements Runnable {

	private static final String NOTIFICATIONS_INTERVAL_KEY = "cameras.onvif.notifications.interval";
	private static final String NOTIFICATIONS_SERVER_IP_KEY = "cameras.onvif.notifications.server";
	private static final String NOTIFICATIONS_SERVER_PORT_KEY = "cameras.onvif.notifications.port";
	/**
	 * Read once at class load from the system property, with a default of 8095, so setting the
	 * property later has no effect.
	 */
	private static final int LISTENING_PORT = Integer.getInteger(NOTIFICATIONS_SERVER_PORT_KEY, 8095);
	private static final String ALIAS = "/notifications";
	/**
	 * Together with thread, this decides whether run keeps accepting connections: a server thread
	 * whose reference no longer matches leaves its loop.
	 */
	private boolean running = true;
	private ServerSocket serverSocket;
	private ArrayList<CameraClientThread> clients;

	/**
	 * Maps a camera host to the subscription manager address that the camera returned in its
	 * SubscribeResponse.
	 */
	private HashMap<String, String> subscriptions = new HashMap<>();
	private HashMap<String, MotionDetectionHandler> motionHandlers = new HashMap<>();

	/**
	 * One monitor guards both maps, the client list, the server socket and the running/thread
	 * pair.
	 */
	private Object lock = new Object();
	private Thread thread;
	private Driver driver;	
	static String localAddress;
	private static String EVENT_SERVER_URL;
	static {
		try {
			String localAddressSysProp = System.getProperty(NOTIFICATIONS_SERVER_IP_KEY);
			if(localAddressSysProp != null) {
				localAddress = localAddressSysProp;
				if (Logger.isDebugOn())
					Logger.debug("local address configured: " + localAddress);
			} else {
				localAddress = detectIPAddress();
				if (Logger.isDebugOn())
					Logger.debug( "local address detected: " + localAddress);
			}
		} catch (Exception e) {
			Logger.error("Error getting local address", e);
		}
		EVENT_SERVER_URL = "http://" + localAddress + ":" + LISTENING_PORT + ALIAS;
	}

	public OnvifNotificationsServer(Driver driver) {
		this.driver = driver;
	}

	/**
	 * Walks the interfaces in enumeration order and returns the first address that is not loopback
	 * and is site-local, meaning an IPv4 private range. If none is found, it falls back to the
	 * loopback string.
	 */
	private static String detectIPAddress() throws SocketException {
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces.hasMoreElements()) {
			NetworkInterface iface = interfaces.nextElement();
			if (Logger.isDebugOn())
				Logger.debug("detected interface " + iface);
			Enumeration<InetAddress> addresses = iface.getInetAddresses();
			while (addresses.hasMoreElements()) {
				InetAddress address = addresses.nextElement();
				if (Logger.isDebugOn())
					Logger.debug("detected address " + address);
				if (address.isLoopbackAddress()) {
					if (Logger.isDebugOn())
						Logger.debug("skipped loopback address: " + address);
					continue;
				}

				if (address.isSiteLocalAddress()) {
					Logger.info("detected IP " + address.getHostAddress());
					return address.getHostAddress();
				}
				
				if (Logger.isDebugOn()) {
					Logger.debug("skipped non site local address " + address);
				}
			}
		}
		Logger.error("No IP address detected", null);
		return "127.0.0.1";
	}

	public static int getNotificationSubscriptionInterval() {
		// in seconds
		int interval = Integer.getInteger(NOTIFICATIONS_INTERVAL_KEY, 60);
		return interval;
	}

	/**
	 * Half the subscription lifetime, so that a renewal lands before the subscription expires: the
	 * default of 60 gives 30. Integer division means an interval of 1 gives 0.
	 */
	public static int getNotificationRenewInterval() {
		return getNotificationSubscriptionInterval() / 2;
	}

	public String getSubscriptionAddress(String cameraIP) {
		synchronized (this.lock) {
			return this.subscriptions.get(cameraIP);
		}
	}

	private void updateSubscriptionAddress(String cameraIP, String subscriptionAddress) {
		synchronized (this.lock) {
			this.subscriptions.put(cameraIP, subscriptionAddress);
			if(Logger.isDebugOn())
				Logger.debug("added subscriptionReference for camera " + cameraIP + " = " + subscriptionAddress);
		}
	}

	public void removeSubscriptionAddress(String cameraIP) {
		synchronized (this.lock) {
			this.subscriptions.remove(cameraIP);
			if(Logger.isDebugOn())
				Logger.debug("removed subscriptionReference for camera " + cameraIP);
		}
	}

	MotionDetectionHandler getMotionHandler(String cameraIP) {
		synchronized (this.lock) {
			MotionDetectionHandler handler = this.motionHandlers.get(cameraIP);
			if(Logger.isDebugOn())
				Logger.debug( "get motionHandler for camera " + cameraIP + " = " + handler);
			return handler;
		}
	}

	private void updateMotionHandler(String cameraIP, MotionDetectionHandler handler) {
		synchronized (this.lock) {
			this.motionHandlers.put(cameraIP, handler);
			if(Logger.isDebugOn())
				Logger.debug("added motion handler for camera " + cameraIP + " = " + handler);
		}
	}

	/**
	 * The handler is closed as well as removed, while the lock is still held.
	 */
	private void removeMotionHandler(String cameraIP) {
		synchronized (this.lock) {
			MotionDetectionHandler handler = this.motionHandlers.remove(cameraIP);
			if (handler != null) {
				handler.close();
				if(Logger.isDebugOn())
					Logger.debug("removed motion handler for camera " + cameraIP);
			}
		}
	}

	public static String getCameraIP(Camera cam) throws MalformedURLException {
		Map props = cam.getProperties();
		String address = (String)props.get("address");
		String url;
		if(address.indexOf("://") != -1)
			url = address;
		else
			url = "http://" + address;
		return new URL(url).getHost();
	}

	/**
	 * Only a malformed address is caught here; the map entries are then left in place.
	 */
	public void removeCamera(Camera cam) {
		try {
			String cameraIP = getCameraIP(cam);
			this.removeSubscriptionAddress(cameraIP);
			this.removeMotionHandler(cameraIP);
		} catch (MalformedURLException e) {
			Logger.error("Error removing camera " + cam.getCameraID(), e);
		}
	}

	/**
	 * The thread reference is stored under the lock before start, so the identity check in run
	 * matches this thread.
	 */
	public void startServer() {
		Thread newThread = new Thread(this, "Onvif notifications server - " + localAddress + ":" + LISTENING_PORT);
		synchronized (this.lock) {
			this.running = true;
			this.thread = newThread;
		}
		newThread.start();		
	}

	/**
	 * Clearing thread and running makes the accept loop's condition fail. Closing the socket makes
	 * a blocked accept throw, and that exception is not logged because running is false.
	 */
	public void stopServer() {
		this.thread = null;
		synchronized (this.lock) {
			this.running = false;
			try {
				if (this.serverSocket != null) {
					this.serverSocket.close();
					this.serverSocket = null;
				}
			} catch (IOException e) {
				Logger.error("Error stopping notification server", e);
			}
			// Only subscriptions are cleared here; motion handlers stay in their map.
			this.subscriptions.clear();
			// clients is only created once the server thread has run
			if (this.clients != null) {
				for (CameraClientThread client: this.clients) {
					client.stop();
				}
				this.clients.clear();
			}
		}
	}

	public void run() {
		if(Logger.isDebugOn())
			Logger.debug("starting notifications server on port " + LISTENING_PORT);

        Socket clientSocket = null;		
		synchronized (this.lock) {
			// Stops a thread that was superseded by a later startServer, or stopped before it got
			// to run, from binding the port.
			if(this.running && this.thread == Thread.currentThread()) {
				this.serverSocket = null;
				try {
					// If binding fails, serverSocket stays null and the first accept throws, which
					// ends the loop through the catch below.
					this.serverSocket = new ServerSocket(LISTENING_PORT);
				}
				catch (IOException e) {
					Logger.error("Could not listen on port " + LISTENING_PORT, e);
				}
				Logger.info("Notification server started on port " + LISTENING_PORT);
				this.clients = new ArrayList<>();
			}
		}

		try {
			while (running && this.thread == Thread.currentThread()) {
				clientSocket = this.serverSocket.accept();
				// The connecting socket's host address identifies the camera to its client thread.
				String cameraIP = clientSocket.getInetAddress().getHostAddress();
				if(Logger.isDebugOn())
					Logger.debug("\nCamera connected to port " + LISTENING_PORT + ", camera IP: " + cameraIP);
				// The client is registered under the lock so that stopServer can find and stop it.
				synchronized (this.lock) {
					CameraClientThread cameraClientThread = new CameraClientThread(this);
					this.clients.add(cameraClientThread);
					cameraClientThread.start(clientSocket, cameraIP);
				}

			}
		}
		catch (Throwable ex) {
			// Errors during a normal shutdown are not logged.
			if(running)
				Logger.error("Error in notifications server " + ex.getMessage(), ex);
		}
		Logger.info("Stopped notification server on port " + LISTENING_PORT);
	}

	/**
	 * Any failure is logged rather than thrown, and the method then returns null. A reference is
	 * returned only when an Address was parsed from the response.
	 */
	public SubscriptionReference sendSubscribeForEvents(OnvifRequest onvifRequest, String url, Camera camera) {
		String subscriptionAddress = null;
		String subscriptionIdParameter = null;
		try {
			int seconds = OnvifNotificationsServer.getNotificationSubscriptionInterval();
			if(Logger.isDebugOn()) {
				Logger.debug(
						"Sending ONVIF subscribe for notifications request to camera " + camera.getCameraID() + " - " + url +
						" for " + seconds + " seconds");
			}
			
			// This server's URL is sent as the consumer, and url, the camera's event service,
			// becomes the WS-Addressing To header.
			Node response = sendSubscribeForEvents(onvifRequest, EVENT_SERVER_URL, seconds, camera, url);
			if(Logger.isDebugOn())
				Logger.debug("RESPONSE: " + response.getTextContent());

			subscriptionAddress = OnvifParser.getNodeValue(new String[]{"SubscribeResponse", "SubscriptionReference", "Address"}, response);
			subscriptionIdParameter = OnvifParser.getNodeValue(new String[]{"SubscribeResponse", "SubscriptionReference", "ReferenceParameters", "SubscriptionId"}, response);

			// The map key comes from the host in the subscription address, which need not match
			// the host in the camera's configured address.
			String cameraIP = new URL(subscriptionAddress).getHost();
			this.updateSubscriptionAddress(cameraIP, subscriptionAddress);
			MotionDetectionHandler motionHandler = this.driver.getCameraMotionHandler(camera, false);
			this.updateMotionHandler(cameraIP, motionHandler);
		} catch (Throwable e) {
			Logger.error( "Error occurred while sending SOAP Subscribe Request to Camera " + camera.getCameraID() + " - " + url, e);
		}
		if(Logger.isDebugOn())
			Logger.debug("Subscription URL: " + subscriptionAddress);
		Logger.info("Subscription URL: " + subscriptionAddress + " for camera " + camera.getCameraID());
		SubscriptionReference subscriptionReference = null;
		if(subscriptionAddress != null) {
			subscriptionReference = new SubscriptionReference();
			subscriptionReference.renewAddress = subscriptionAddress;
			subscriptionReference.paramSubscriptionID = subscriptionIdParameter;
		}
		return subscriptionReference;
	}

	/**
	 * Returns true only when the first child of the response body has a name without "Fault". A
	 * null response, a fault or any exception gives false.
	 */
	public static boolean sendRenewSubscription(OnvifRequest onvifRequest, SubscriptionReference subscriptionReference, Camera camera) {
		try {
			int seconds = OnvifNotificationsServer.getNotificationSubscriptionInterval();
			if(Logger.isDebugOn())
				Logger.debug( "Sending renew ONVIF subscription to camera " + camera.getCameraID() + " - " + subscriptionReference + " for time interval: " + seconds + " seconds");

			// A renew goes to the subscription manager address, not to the event service.
			onvifRequest.setServiceURL(subscriptionReference.renewAddress);
			Node responseBody = sendRenewSubscriptionImpl(onvifRequest, subscriptionReference, seconds, camera);

			if(responseBody== null) {
				if(Logger.isDebugOn())
					Logger.debug( "Renew not successful for camera " + camera.getCameraID() + " - " + subscriptionReference);
				return false;
			}

			Node responseChild = responseBody.getFirstChild();
			if(Logger.isDebugOn())
				Logger.debug( "RESPONSE: " + responseChild.getNodeName() + " - " + responseChild.getTextContent());

			// For example, a child named "RenewResponse" gives true, while "SOAP-ENV:Fault" falls
			// through to false.
			if(responseChild.getNodeName().indexOf("Fault") == -1)
				return true;

			if(Logger.isDebugOn())
				Logger.debug( "Renew not successful for camera " + camera.getCameraID() + " - " + subscriptionReference);
			Logger.info( "Renew not successful for camera " + camera.getCameraID() + " - " + subscriptionReference);
		} catch (Throwable e) {
			Logger.error( "Error occurred while sending SOAP Renew Request to Camera " + camera.getCameraID() + " - " + subscriptionReference, e);
		}
		return false;
	}

	/**
	 * InitialTerminationTime is an ISO 8601 duration: 60 seconds is written as "PT60S". Errors
	 * from the request reach the caller as CameraException.
	 */
	@SuppressWarnings("restriction")
	private static Node sendSubscribeForEvents(OnvifRequest onvifRequest, String eventsServerURL, int seconds, Camera camera, String eventServiceURL) throws CameraException 
	{	
		StringBuffer sb = new StringBuffer();
		sb.append("<Subscribe").append(OnvifControl.generateXMLNS("http://docs.oasis-open.org/wsn/b-2")).append( ">");
		sb.append("<ConsumerReference>");
		sb.append("<Address").append(OnvifControl.generateXMLNS("http://www.w3.org/2005/08/addressing")).append( ">");
		sb.append(eventsServerURL);
		sb.append("</Address>");
		sb.append("</ConsumerReference>");
		sb.append("<InitialTerminationTime>").append("PT").append( seconds).append( "S").append("</InitialTerminationTime>");
		sb.append("</Subscribe>");

		String action = "http://docs.oasis-open.org/wsn/bw-2/NotificationProducer/SubscribeRequest";
		AddressingHeader addressingHeader = new AddressingHeader();
		addressingHeader.actionURL = action;
		addressingHeader.toURL = eventServiceURL;
		onvifRequest.setAddressingHeader(addressingHeader);
		Node parent = OnvifControl.sendOnvifRequest(onvifRequest, "Notifications/SubscribeRequest", action, sb.toString(), camera);
		return parent;
	}

	@SuppressWarnings("restriction")
	private static Node sendRenewSubscriptionImpl(OnvifRequest onvifRequest, SubscriptionReference subscriptionReference, int seconds, Camera camera) throws Exception {
		try {
			if (Logger.isDebugOn())
				Logger.debug(new Date() + " Sending ONVIF Renew Subscription to camera " + subscriptionReference);
			StringBuffer sb = new StringBuffer();
			sb.append("<Renew").append(OnvifControl.generateXMLNS("http://docs.oasis-open.org/wsn/b-2")).append( ">");
			sb.append("<TerminationTime>").append("PT").append( seconds).append( "S").append( "</TerminationTime>");
			sb.append("</Renew>");

			String action = "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/RenewRequest";
			AddressingHeader addressingHeader = new AddressingHeader();
			addressingHeader.actionURL = action;
			addressingHeader.toURL = subscriptionReference.renewAddress;
            // The SubscriptionId reference parameter from the subscribe response is sent back in
            // the addressing header.
            addressingHeader.subscriptionId = subscriptionReference.paramSubscriptionID;
			onvifRequest.setAddressingHeader(addressingHeader);
			Node parent = OnvifControl.sendOnvifRequest(onvifRequest, "Notifications/RenewRequest", action, sb.toString(), camera);
			return parent;
		} catch (Throwable e) {
			Logger.error( "Error occurred while sending SOAP Request to Server", e);
		}
		return null;
	}

}
