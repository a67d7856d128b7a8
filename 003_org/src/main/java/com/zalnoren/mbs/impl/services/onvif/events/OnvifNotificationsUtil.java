/*
 * Builds WS-BaseNotification Subscribe and Renew requests as SOAP 1.2 envelopes, sends them to an
 * ONVIF device, and reads the replies. sendSoapRequestInitialSubscription posts a Subscribe that
 * names the consumer address and an initial lifetime, then parses the reply into a
 * SubscriptionReference. sendSoapRequestRenewSubscription takes that reference and posts a Renew
 * to its address. When the reference has a subscription ID, the Renew echoes it in the header.
 * Subscribe must therefore succeed before any renew. Debug output is controlled by the
 * onvif.events.soap.debug system property, which is read again on each check.
 */
package com.zalnoren.mbs.impl.services.onvif.events;

import com.zalnoren.mbs.impl.services.onvif.AbstractSoap;
import com.zalnoren.mbs.impl.services.onvif.Log;
import com.zalnoren.mbs.impl.services.onvif.OnvifDeviceImpl;
import com.zalnoren.mbs.impl.services.onvif.SoapAuthentication;
import com.zalnoren.mbs.impl.services.onvif.SoapResponse;
import com.zalnoren.mbs.services.onvif.OnvifException;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.UUID;

public class OnvifNotificationsUtil {

	/**
	 * All members are static, so the constructor is private.
	 */
	private OnvifNotificationsUtil() {
	}

	protected static boolean isDebugOn() {
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		// Because it is read on every call, setting the property at runtime turns SOAP tracing on
		// or off at once.
		return Boolean.getBoolean("onvif.events.soap.debug");
	}

	private static void debug(String msg) {
		if (isDebugOn())
			Log.info("[ONVIF Events] " + msg);
	}

	private static void error(String message, Throwable t) {
		Log.error(message, t);
	}

	/**
	 * Any failure is raised as an OnvifException that carries the target URL. This includes the
	 * status check below, whose own OnvifException is caught by the catch block and wrapped again.
	 * On success the returned reference is whatever the parser extracted from the reply.
	 */
	public static SubscriptionReference sendSoapRequestInitialSubscription(String notificationServerHostAlias, String url, OnvifDeviceImpl device, int seconds,
			SoapAuthentication deviceAuthentication) throws OnvifException {
		SubscriptionReference subscriptionReference = null;
		try {
			if (isDebugOn())
				debug("Sending ONVIF SOAP request to device " + url);
			// seconds becomes a relative xs:duration, so 60 gives PT60S.
			StringBuilder subscribeMessage = createSOAPRequestInitialSubscription(url, notificationServerHostAlias, seconds, deviceAuthentication);
			if (isDebugOn())
				debug(new Date() + " Subscribe request: " + subscribeMessage);

			HttpURLConnection conn = (HttpURLConnection) device.openConnection(url);
			// This SOAP action must match the Action header written into the envelope.
			SoapResponse resp = AbstractSoap.sendHttpSoapXML("SubscribeRequest", conn, subscribeMessage, "http://docs.oasis-open.org/wsn/bw-2/NotificationProducer/SubscribeRequest");
			String responseXML = resp.data;
			int responseCode = resp.code;

			if (responseCode >= 400) {
				String message = "Unable to create initial subscription.";
				Log.debug("[ONVIF WS-BASE] Unable to create initial subscription, reason: Response Core " + responseCode);
				Log.error(message);
				throw new OnvifException(message, null);
			}
			if (isDebugOn())
				debug("\nResponse SOAP Message:\n" + responseXML);
			// Fields the reply does not carry can come back null here, for example the
			// subscription ID. Renew then leaves them out.
			subscriptionReference = OnvifEventsParser.getSubscriptionAddressReference(responseXML);
		} catch (Exception e) {
			throw new OnvifException("Error occurred while sending SOAP Subscribe Request to " + url, e);
		}
		if (isDebugOn()) {
			debug("Subscription URL: " + subscriptionReference);
		}
		return subscriptionReference;
	}

	/**
	 * A SOAP fault or an HTTP status of 400 or more returns false. A thrown exception, such as an
	 * I/O error, is logged and rethrown as an OnvifException.
	 */
	public static boolean sendSoapRequestRenewSubscription(SubscriptionReference subscriptionReference, OnvifDeviceImpl device, int seconds,
			SoapAuthentication deviceAuthentication) throws OnvifException {
		try {
			if (isDebugOn())
				debug(new Date() + " Sending ONVIF Renew Subscription to device " + subscriptionReference);
			StringBuilder renewMessage = createSOAPRequestToRenewSubscription(subscriptionReference, seconds, deviceAuthentication);
			if (isDebugOn())
				debug(new Date() + " Renew request: " + renewMessage);

			// The Renew goes to the subscription manager address the device returned, not to the
			// event service URL used for Subscribe.
			String url = subscriptionReference.getReferenceAddress();
			HttpURLConnection conn = (HttpURLConnection) device.openConnection(url);
			SoapResponse resp = AbstractSoap.sendHttpSoapXML("RenewRequest", conn, renewMessage, "RenewRequest");
			String responseXML = resp.data;
			if (isDebugOn())
				debug(new Date() + " Renew response: " + responseXML);

			// The substring test matches opening and closing fault tags with any prefix, such as
			// "<env:Fault>" or "</s:Fault>".
			boolean hasOnvifFault = responseXML.indexOf("Fault>") != -1;
			if (hasOnvifFault || resp.code >= 400) {
				error("Renew not successful for device " + subscriptionReference + ": \n" + responseXML, null);
				return false;
			}
			return true;
		} catch (Exception e) {
			error("Error occurred while sending SOAP Renew Request to " + subscriptionReference, e);
			throw new OnvifException("Error occurred while sending SOAP Renew Request to " + subscriptionReference, e);
		}
	}

	private static StringBuilder createSOAPRequestInitialSubscription(String url, String notificationServerHostAlias, int seconds,
			SoapAuthentication deviceAuthentication) {

		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
		builder.append(
				"<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">");
		builder.append("<env:Header>");
		builder.append("<a:Action env:mustUnderstand=\"true\">http://docs.oasis-open.org/wsn/bw-2/NotificationProducer/SubscribeRequest</a:Action>");
		UUID uuid = UUID.randomUUID();
		builder.append("<a:MessageID>urn:uuid:" + uuid.toString() + "</a:MessageID>");
		builder.append("<a:ReplyTo>");
		builder.append("<a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>");
		builder.append("</a:ReplyTo>");
		builder.append("<a:To env:mustUnderstand=\"true\">" + url + "</a:To>");
		// Under TLS authentication no WS-Security header is added. Otherwise it must be appended
		// here, while env:Header is still open.
		if (!deviceAuthentication.isTLSAuth())
			deviceAuthentication.addAuthentication(builder, true);
		builder.append("</env:Header>");
		builder.append(
				"<env:Body xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		builder.append("<Subscribe xmlns=\"http://docs.oasis-open.org/wsn/b-2\">");
		builder.append("<ConsumerReference>");
		builder.append("<a:Address>");
		// The consumer address is inserted as given, without XML escaping. The device sends its
		// notifications there.
		builder.append(notificationServerHostAlias);
		builder.append("</a:Address>");
		builder.append("</ConsumerReference>");
		builder.append("<InitialTerminationTime>PT" + seconds + "S</InitialTerminationTime>");
		builder.append("</Subscribe>");
		builder.append("</env:Body>");
		builder.append("</env:Envelope>");
		return builder;
	}

	private static StringBuilder createSOAPRequestToRenewSubscription(SubscriptionReference subscriptionReference, int seconds,
			SoapAuthentication deviceAuthentication) {
		StringBuilder builder = new StringBuilder();

		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
		builder.append(
				"<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">");
		builder.append("<env:Header>");
		builder.append("<a:Action env:mustUnderstand=\"true\">http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/RenewRequest</a:Action>");
		UUID uuid = UUID.randomUUID();
		builder.append("<a:MessageID>urn:uuid:" + uuid.toString() + "</a:MessageID>");
		builder.append("<a:ReplyTo>");
		builder.append("<a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>");
		builder.append("</a:ReplyTo>");
		builder.append("<a:To env:mustUnderstand=\"true\">" + subscriptionReference.getReferenceAddress() + "</a:To>");
		if (!deviceAuthentication.isTLSAuth())
			deviceAuthentication.addAuthentication(builder, true);
		// The SubscriptionId header is sent only when the Subscribe reply provided one. Its
		// namespace comes from that reply. IsReferenceParameter marks it as an echoed
		// WS-Addressing reference parameter.
		if (subscriptionReference.getParamSubscriptionID() != null) {
			builder.append("<dom0:SubscriptionId xmlns:dom0=\"" + subscriptionReference.getSubscriptionNameSpace()
					+ "\" a:IsReferenceParameter=\"true\">" + subscriptionReference.getParamSubscriptionID() + "</dom0:SubscriptionId>");
		}
		builder.append("</env:Header>");
		builder.append(
				"<env:Body xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		builder.append("<Renew xmlns=\"http://docs.oasis-open.org/wsn/b-2\">");
		builder.append("<TerminationTime>PT" + seconds + "S</TerminationTime>");
		builder.append("</Renew>");
		builder.append("</env:Body>");
		builder.append("</env:Envelope>");
		return builder;
	}

}
