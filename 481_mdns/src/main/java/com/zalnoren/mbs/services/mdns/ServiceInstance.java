package com.zalnoren.mbs.services.mdns;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * A DNS-SD service instance: a {@link ServiceDescriptor} offered in a domain on a host and port,
 * at the given addresses.
 */
public class ServiceInstance {

	/** the descriptor of the service */
	protected ServiceDescriptor serviceDescriptor;

	/** the domain, e.g. "local" */
	protected String domain;

	/** the host name */
	protected String host;

	/** the port */
	protected int port;

	/** optional location */
	protected String location;

	/** the addresses of the instance, may be null */
	protected InetAddress[] inetAddresses;

	/** the type with domain, e.g. "_http._tcp.local." */
	protected String fullyQualifiedType;

	public ServiceInstance(ServiceDescriptor serviceDescriptor, String domain, String host, int port,
			String location, InetAddress... inetAddresses) {
		this.serviceDescriptor = serviceDescriptor;
		this.domain = domain;
		this.host = host;
		this.port = port;
		this.location = location;
		this.inetAddresses = inetAddresses;
		// The descriptor must not be null. A null domain still yields "local", e.g. "_http._tcp"
		// becomes "_http._tcp.local.", while getDomain stays null.
		this.fullyQualifiedType = serviceDescriptor.getType() + "." + (domain == null ? "local" : domain) + ".";
	}

	public ServiceDescriptor getServiceDescriptor() {
		return serviceDescriptor;
	}

	public String getDomain() {
		return domain;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getLocation() {
		return location;
	}

	public InetAddress[] getInetAddresses() {
		return inetAddresses;
	}

	public String getFullyQualifiedType() {
		return fullyQualifiedType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ServiceInstance)) {
			return false;
		}
		ServiceInstance s = (ServiceInstance) o;
		// Addresses must match in the same order. Passing no varargs gives an empty array, not
		// null.
		return port == s.port && ServiceDescriptor.eq(serviceDescriptor, s.serviceDescriptor)
				&& ServiceDescriptor.eq(domain, s.domain) && ServiceDescriptor.eq(host, s.host)
				&& ServiceDescriptor.eq(location, s.location) && Arrays.equals(inetAddresses, s.inetAddresses);
	}

	@Override
	public int hashCode() {
		// Uses only fields that equals also compares, so equal instances hash alike.
		return (serviceDescriptor == null ? 0 : serviceDescriptor.hashCode()) * 31 + port;
	}

	@Override
	public String toString() {
		return "ServiceInstance[" + serviceDescriptor + ", domain=" + domain + ", host=" + host + ", port=" + port
				+ "]";
	}
}
