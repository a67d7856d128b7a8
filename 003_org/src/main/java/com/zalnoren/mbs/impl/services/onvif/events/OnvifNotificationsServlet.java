/*
 * Receives ONVIF event notifications posted over HTTP, extracts the notifications from the SOAP
 * envelope, and forwards each to the events handler of the device whose subscription it names.
 * doPost passes this servlet and the SERVLET code to PrivilegedRunner, and dispatchPrivileged maps
 * that code to doPost0. The running flag, set by start and cleared by stop, gates both reading of
 * the body and error logging. A notification is accepted only if its subscription URL host
 * resolves to the sender's address, and then the server maps that URL to a device address,
 * retrying with the https scheme. Every request is answered with "Done" as text/xml.
 */
package com.zalnoren.mbs.impl.services.onvif.events;

import com.zalnoren.mbs.impl.services.onvif.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HttpServlet which handles ONVIF notifications.
 */
public class OnvifNotificationsServlet extends HttpServlet implements
		PrivilegedDispatcher {
	private static final long serialVersionUID = 6702902752456061813L;

	/**
	 * False until start is called, so an unstarted servlet reads no body lines and the empty
	 * content then fails the envelope check.
	 */
	private boolean running;

	// Onvif events helper object
	private OnvifNotificationsServer onvifNotificationsServer;

	/**
	 * Action code matched in dispatchPrivileged; any other code does nothing.
	 */
	private static final int SERVLET = 0;

	/**
	 * Creates instance of OnvifNotificationsServlet
	 * 
	 * @param onvifNotificationsServer
	 *            OnvifNotificationsServer
	 */
	public OnvifNotificationsServlet(OnvifNotificationsServer onvifNotificationsServer) {
		this.onvifNotificationsServer = onvifNotificationsServer;
	}

	private static boolean isPrintEventsOn() {
		// True only when the system property is set to "true", ignoring case.
		return Boolean.getBoolean("onvif.events.print");
	}

	private static void print(String msg) {
		if (isPrintEventsOn()) {
			Log.info("[ONVIF Events] " + msg);
		}
	}

	/**
	 * Makes the Servlet functional.
	 */
	public void start() {
		running = true;
	}

	/**
	 * Sets the functionality of the Servlet to false.
	 */
	public void stop() {
		running = false;
	}

	/**
	 * Implementation of doGet() method of HttpServlet.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		response.setContentType("text/xml");
		PrintWriter body = response.getWriter();
		// GET does no handling and always answers "Done".
		body.println("Done");
	}

	/**
	 * Implementation of doPost() method of HttpServlet. Runs the handling
	 * as a privileged action.
	 */
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		try {
			// The request and response go as the first two arguments, which dispatchPrivileged
			// casts back.
			PrivilegedRunner.doPrivileged(null, this, SERVLET, request, response, null, null);
		} catch (Exception e) {
			// Exceptions are logged and swallowed, and no body is written here.
			Log.error("[NotificationsServlet] Exception handling notifications.", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Object dispatchPrivileged(int type, Object arg1, Object arg2,
			Object arg3, Object arg4) throws Exception {
		switch (type) {
		case SERVLET:
			HttpServletRequest request = (HttpServletRequest) arg1;
			HttpServletResponse response = (HttpServletResponse) arg2;
			doPost0(request, response);
			break;

		default:
			break;
		}

		// Always null, because no caller of this action needs a result.
		return null;
	}

	/**
	 * Processes each notification and passes it to the events handler of
	 * its device.
	 */
	protected void doPost0(HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		// The connection's peer address, later checked against the host in each notification's
		// subscription URL.
		String deviceIPonly = request.getRemoteAddr();
		if (Log.isDebugEnabled()) {
			Log.debug("notification from onvif device " + deviceIPonly);
		}
		StringBuilder xmlContent = new StringBuilder();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(request.getInputStream()));
			// Lines are joined without separators, and a stop during the read ends the loop with
			// partial content.
			for(String inputLine; running && (inputLine = in.readLine()) != null;) {
				xmlContent.append(inputLine);
			}

			if (Log.isDebugEnabled()) {
				Log.debug("RECEIVED: " + xmlContent);
			}
			
			// Requires a prefixed envelope such as soap:Envelope xmlns:soap=..., so an unprefixed
			// Envelope with a default namespace is rejected.
			if (xmlContent.toString().indexOf(":Envelope xmlns:") != -1) {
				ArrayList<NotificationImpl> notifications = OnvifEventsParser.filterNotifications(xmlContent.toString());

				if (Log.isDebugEnabled()) {
					Log.debug(new Date() + " - notifications: " + notifications);
				}
				
				if (!notifications.isEmpty()) {
					for (NotificationImpl notification : notifications) {
						// Notifications that fail to match are skipped one by one, and the rest of
						// the message is still delivered.
						String deviceAddress = matchSubscriptionAddress(notification, deviceIPonly);
						if (deviceAddress != null) {
							EventsHandler eventsHandler = onvifNotificationsServer.getEventsHandler(deviceAddress);
							if (eventsHandler != null) {
								eventsHandler.handleNotification(notification);
							} else {
								Log.debug("Received event for unsubscribed eventsHandler");
							}
						} else {
							Log.debug("Device address from the subscription does not match.");
						}
					}
				} else {
					Log.debug("No valid notifications parsed from the xml content.");
				}
			} else {
				Log.debug("Not found valid notification message in the xml content.");
			}
		} catch (Exception e) {
			// Errors are logged only while running, so failures caused by a stop stay quiet.
			if (running) {
				Log.error("Error with notifications from device " + deviceIPonly, e);
			}
		}

		// Written after success or failure alike, so the device always gets "Done".
		response.setContentType("text/xml");
		PrintWriter body = response.getWriter();
		body.println("Done");
	}

	/**
	 * Gets the device address corresponding to the subscription reference of the notification
	 * @param notification Notification
	 * @return String the device address, or null if none matches
	 */
	protected String matchSubscriptionAddress(NotificationImpl notification,
			String deviceIPonly) {
		if (notification == null) {
			return null;
		}
		if (isPrintEventsOn()) {
			print(new Date() + " - device: " + deviceIPonly + " - notification: " + notification);
		}

		// notification is not null ...
		String subscriptionFromResponse = notification.getSubscriptionReference();
		// Rejects a notification whose subscription host does not resolve to the sender, before
		// any lookup is made.
		if (!isSentByHost(subscriptionFromResponse, deviceIPonly)) {
			return null;
		}
		String deviceAddress = onvifNotificationsServer.getDeviceAddress(subscriptionFromResponse);

		if (isPrintEventsOn()) {
			print("subscriptionURL from notification alarm: '" + subscriptionFromResponse + "' == deviceAddress: '" + deviceAddress + "'");
		}
		
		if (deviceAddress == null || deviceAddress.length() == 0) {
			// retry the lookup with the same subscription URL using the https scheme
			try {
				URL subscriptionURL = new URL(subscriptionFromResponse);
				String messageHost = subscriptionURL.getHost();
				int messagePort = subscriptionURL.getPort();
				String messageFile = subscriptionURL.getFile();
				URL workaroundURL = new URL("https", messageHost, messagePort, messageFile);
				String workaroundURLstr = workaroundURL.toString();

				deviceAddress = onvifNotificationsServer.getDeviceAddress(workaroundURLstr);

				if (isPrintEventsOn()) {
					print("subscriptionURL-fix from notification alarm: '" + workaroundURLstr + "' == deviceAddress: '" + deviceAddress + "'");
				}
				
				if (deviceAddress != null && deviceAddress.length() != 0) {
					return deviceAddress;
				}
			} catch (MalformedURLException e) {
				if (Log.isDebugEnabled()) {
					// Logged at error level, but only when debug logging is on.
					Log.error("error in URL protocol fix", e);
				}
				return null;
			}
		} else {
			return deviceAddress;
		}

		// Reached when the https retry also finds no device address.
		return null;
	}

	private static boolean isSentByHost(String subscriptionURL, String remoteAddr) {
		try {
			InetAddress remote = InetAddress.getByName(remoteAddr);
			// Names may resolve to several addresses, and any one equal to the sender counts; a
			// malformed URL or an unknown host throws an IOException and yields false.
			for (InetAddress address : InetAddress.getAllByName(new URL(subscriptionURL).getHost())) {
				if (address.equals(remote)) {
					return true;
				}
			}
		} catch (IOException e) {
			return false;
		}
		return false;
	}
}
