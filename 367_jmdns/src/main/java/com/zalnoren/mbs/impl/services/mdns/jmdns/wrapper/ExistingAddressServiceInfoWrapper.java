/*
 * Registers a service on a JmDNS instance that already existed for the address and was reused
 * rather than created.
 */
package com.zalnoren.mbs.impl.services.mdns.jmdns.wrapper;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class ExistingAddressServiceInfoWrapper extends ServiceInfoWrapper {
	
	public ExistingAddressServiceInfoWrapper(ServiceInfo serviceInfo, JmDNS jmDNS, InetAddress address) {
		super(serviceInfo, jmDNS, address);
	}

	public void unregisterAndClose() throws IOException {
		// Only this service is removed, and the reused instance stays open.
		jmDNS.unregisterService(serviceInfo);					
	}

}
