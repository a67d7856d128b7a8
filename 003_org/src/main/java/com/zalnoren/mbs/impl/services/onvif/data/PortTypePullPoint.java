/*
 * Supplies implementing types with a default SOAP action URI for pull point subscription requests.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

public interface PortTypePullPoint {
	
	default String getSoapAction() {
		return "http://www.pellatec.org/ver10/events/wsdl/PullPointSubscription";
	}
	
}
