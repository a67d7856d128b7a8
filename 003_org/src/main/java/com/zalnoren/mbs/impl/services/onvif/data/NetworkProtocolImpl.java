/*
 * Describes one network protocol entry with its type, enabled flag and a single port. fromSoap
 * flattens a SOAP protocol list into such entries, one per port.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import com.zalnoren.mbs.services.onvif.data.NetworkProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the {@link NetworkProtocol}
 * interface which holds information about the supported network protocols. 
 */
public class NetworkProtocolImpl implements NetworkProtocol {
	private NetworkProtocolType type;
	private boolean isEnabled;
	private int port;

	public NetworkProtocolImpl(NetworkProtocolType type, boolean isEnabled, int port) {
		this.type = type;
		this.isEnabled = isEnabled;
		this.port = port;
	}

	public NetworkProtocolType getType() {
		return type;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public int getPort() {
		return port;
	}
	
	/**
	 * Emits one entry per port. A SOAP HTTP protocol with ports [80, 8080] yields two entries that
	 * share type and enabled flag, and a protocol with a null port list yields none. The input
	 * list itself must not be null.
	 */
	public static List<NetworkProtocol> fromSoap(List<org.pellatec.ver10.schema.NetworkProtocol> soapProtocols) {
		List<NetworkProtocol> protocols = new ArrayList<>();
		for (org.pellatec.ver10.schema.NetworkProtocol soapProtocol : soapProtocols) {
			NetworkProtocolType type = NetworkProtocolImpl.fromSoap(soapProtocol.getName());
			List<Integer> ports = soapProtocol.getPort();
			if (ports != null) {
				for (Integer port : ports) {
					protocols.add(new NetworkProtocolImpl(type, soapProtocol.isEnabled(), port));
				}
			}
		}
		
		return protocols;
	}

	public static NetworkProtocolType fromSoap(org.pellatec.ver10.schema.NetworkProtocolType soapType) {
		// Maps each schema type to the enum constant of the same name.
		switch (soapType) {
		case HTTP:
			return NetworkProtocolType.HTTP;
		case HTTPS:
			return NetworkProtocolType.HTTPS;
		case RTSP:
			return NetworkProtocolType.RTSP;
		}

		// not attainable
		return NetworkProtocolType.RTSP;
	}
}
