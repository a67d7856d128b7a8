/*
 * Holds an IP address and a port as one immutable value, putting the wildcard host in place of a
 * null address and rejecting ports outside 0 to 65535. The connection managers compare bindAddress
 * to ANY_SOCKET by reference, so that shared instance marks a bind address that was never set.
 */
package com.zalnoren.mbs.services.knx.ip;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class InetSocketAddress {

	private final InetAddress addr;
	private final int port;

	public static final InetAddress ANY_HOST;
	public static final InetSocketAddress ANY_SOCKET;
	
	static {
		InetAddress anyHost;
		try {
			anyHost = InetAddress.getByName("0.0.0.0");
		} catch (UnknownHostException e) {
			// If this lookup fails, ANY_HOST and the address inside ANY_SOCKET stay null, which is
			// why hashCode and equals allow a null address.
			anyHost = null;
		}
		ANY_HOST = anyHost;
		ANY_SOCKET = new InetSocketAddress(ANY_HOST, 0);
	}

	public InetSocketAddress(InetAddress addr, int port) {
		if (port < 0 || port > 0xffff) {
			throw new IllegalArgumentException("Invalid port: " + port);
		}
		this.addr = (addr == null) ? ANY_HOST : addr;
		this.port = port;
	}

	public InetSocketAddress(String host, int port) throws UnknownHostException {
		this(InetAddress.getByName(host), port);
	}
	
	public int getPort() {
		return port;
	}

	public InetAddress getAddress() {
		return addr;
	}

	@Override
	public String toString() {
		return addr + ":" + port;
	}

	@Override
	public int hashCode() {
		return (addr == null ? 0 : addr.hashCode()) + port;
	}

	@Override
	public boolean equals(Object socketAddr) {
		if (this == socketAddr) {
			return true;
		}
		
		if (!(socketAddr instanceof InetSocketAddress)) {
			return false;
		}
		
		InetSocketAddress iSockAddr = (InetSocketAddress)socketAddr;
		if (this.port != iSockAddr.port) {
			return false;
		}
		
		if (this.addr == null) {
			return iSockAddr.addr == null;
		}
		return this.addr.equals(iSockAddr.addr);
	}

}
