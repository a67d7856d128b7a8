/*
 * Mutable ServiceInstance that the mDNS admin uses as a cache entry. It copies an incoming
 * instance, normalises the domain and rebuilds the fully qualified type. Later it can be
 * overwritten in place from a newer instance through update.
 */
package com.zalnoren.mbs.impl.services.mdns.jmdns;

import com.zalnoren.mbs.services.mdns.ServiceDescriptor;
import com.zalnoren.mbs.services.mdns.ServiceInstance;

import java.net.InetAddress;

/**
 * Implementation of {@link ServiceInstance}.
 * This implementation exposes to its clients functionality to adjust its internal state as needed.
 *
 */
public class JmdnsServiceInstance extends ServiceInstance {

	/**
	 * Copies the descriptor into a ServiceDescriptorImpl so that setServiceDescriptor can replace
	 * its TXT record later.
	 */
	public JmdnsServiceInstance(final ServiceInstance serviceInstance) {
		this(
			new ServiceDescriptorImpl(serviceInstance.getServiceDescriptor()), //
			serviceInstance.getDomain(), //
			serviceInstance.getHost(), //
			serviceInstance.getPort(), //
			serviceInstance.getLocation(), //
			serviceInstance.getInetAddresses());
	}

	public JmdnsServiceInstance(final ServiceDescriptorImpl serviceDescriptor, //
		final String domain, final String host, final int port, final String location, final InetAddress... inetAddresses) {
		super(serviceDescriptor, domain, host, port, location, inetAddresses);
		// Runs after super so the domain is normalised and fullyQualifiedType is rebuilt from the
		// stored descriptor, e.g. a null domain with type _http._tcp gives domain local and
		// _http._tcp.local.
		updateDomain(domain);
	}

	/**
	 * Only the TXT record is taken over, and the cached descriptor keeps its name and type. The
	 * cast relies on construction always passing a ServiceDescriptorImpl to the superclass.
	 */
	void setServiceDescriptor(ServiceDescriptor serviceDescriptor) {
		((ServiceDescriptorImpl) this.serviceDescriptor).setTxtRecord(serviceDescriptor
			.getTxtRecord());
	}

	public void updateDomain(String domain) {
		if (domain == null) {
			domain = "local.";
		}

		// Strips one trailing dot so the field holds the bare domain (local. becomes local), and
		// the next line adds the dot back when building the type.
		this.domain = (domain.endsWith(".")) ? domain.substring(0, domain.length() - 1) : domain;
		this.fullyQualifiedType = serviceDescriptor.getType() + "." + this.domain + ".";
	}

	public void setFullyQualifiedType(String fullyQualifiedType) {
		this.fullyQualifiedType = fullyQualifiedType;
	}

	/**
	 * Copies TXT record, domain, host, port, addresses and location. Because the domain goes
	 * through updateDomain, any value set earlier by setFullyQualifiedType is replaced by the
	 * rebuilt one.
	 */
	public void update(ServiceInstance serviceInstance) {
		setServiceDescriptor(serviceInstance.getServiceDescriptor());
		updateDomain(serviceInstance.getDomain());

		this.host = serviceInstance.getHost();
		this.port = serviceInstance.getPort();
		this.inetAddresses = serviceInstance.getInetAddresses();
		this.location = serviceInstance.getLocation();
	}

}
