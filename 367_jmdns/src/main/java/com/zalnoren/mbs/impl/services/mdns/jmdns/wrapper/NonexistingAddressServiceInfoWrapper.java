/*
 * Registers a service on a JmDNS instance that was created just for its address.
 */
package com.zalnoren.mbs.impl.services.mdns.jmdns.wrapper;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class NonexistingAddressServiceInfoWrapper extends ServiceInfoWrapper {
	
	public NonexistingAddressServiceInfoWrapper(ServiceInfo serviceInfo, JmDNS jmDNS, InetAddress address) {
		super(serviceInfo, jmDNS, address);
	}

	public void unregisterAndClose() throws IOException {
		// This wrapper created the instance, so it closes the whole instance rather than keeping
		// it.
		jmDNS.close();
	}

}
