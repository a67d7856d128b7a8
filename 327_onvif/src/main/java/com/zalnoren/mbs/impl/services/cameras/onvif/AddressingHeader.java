/*
 * Holds the addressing values for a SOAP request and renders them as header XML fragments that all
 * use the prefix "a", which getXmlnsAttribute declares; the constructor's defaults describe a
 * subscribe request to a local event service.
 */
package com.zalnoren.mbs.impl.services.cameras.onvif;

public class AddressingHeader {

	// message header
	public String xmlns;
    public String actionURL;
    public String toURL;
    // reference parameters
    public String subscriptionId;

    public AddressingHeader() {
    	xmlns = "http://www.w3.org/2005/08/addressing";
    	actionURL = "http://docs.oasis-open.org/wsn/bw-2/NotificationProducer/SubscribeRequest";
        toURL = "http://127.0.0.1/onvif/event_service";
    }
    
    public String getXmlnsAttribute() {
    	return "xmlns:a=\"" + xmlns + "\" ";
    }

    /**
     * The caller passes its own SOAP envelope prefix, which qualifies the mustUnderstand
     * attribute.
     */
    public String getActionHeaderElement(String prefixNameSpaceSoapEnvelope) {
        return "<a:Action " + prefixNameSpaceSoapEnvelope + ":mustUnderstand=\"1\">" + actionURL + "</a:Action>";
    }

    /**
     * Returns the same MessageID text on every call.
     */
    public String getMessageIDHeaderElement() {
        return "<a:MessageID>urn:uuid:750e95ed-76b0-443f-9eb3-1b9f45d30afc</a:MessageID>";
    }

    public String getReplyToHeaderElement() {
        return "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>";
    }

    public String getToHeaderElement(String prefixNameSpaceSoapEnvelope) {
    	return "<a:To " + prefixNameSpaceSoapEnvelope +":mustUnderstand=\"1\">" + toURL + "</a:To>";
    }

    /**
     * Yields an empty string when no subscriptionId is set, so callers can concatenate the result
     * unconditionally.
     */
    public String getReferenceParameter() {
        if (subscriptionId != null) {
        	return "<dom0:SubscriptionId xmlns:dom0=\"http://www.axis.com/2009/event\" a:IsReferenceParameter=\"true\">" + subscriptionId + "</dom0:SubscriptionId>";
        }
        return "";
    }

}
