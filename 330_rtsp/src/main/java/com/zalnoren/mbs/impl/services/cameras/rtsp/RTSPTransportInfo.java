/*
 * Holds the parts of one Transport spec, rebuilds the header text from them and carries the peer
 * address. A parser fills the fields through the setters; the channel and port fields start at -1,
 * which here means not given. generateHeader writes the protocol, then the optional profile and
 * lower transport joined by slashes. Then come, separated by semicolons, the delivery, the
 * interleaved channels, the client and server port pairs and last any extra tokens in the order
 * they were added. copy gives a separate object with its own extras list.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The parts of one RTSP Transport header spec (for example
 * "RTP/AVP;unicast;client_port=57316-57317"), and the address of the peer it describes.
 */
public class RTSPTransportInfo {

	private String transportProtocol;
	private String profile;
	private String lowerTransport;
	private String delivery;
	private boolean tcpInterleaved;
	/**
	 * Both channels print only when setTCPInterleaved has been called, not because of their own
	 * value.
	 */
	private int interleavedRTPChannel = -1;
	private int interleavedRTCPChannel = -1;
	/**
	 * Only clientRTPPort decides whether client_port is written; the RTCP half is printed along
	 * with it whatever its value.
	 */
	private int clientRTPPort = -1;
	private int clientRTCPPort = -1;
	/**
	 * As with the client pair, serverRTPPort alone decides whether server_port is written.
	 */
	private int serverRTPPort = -1;
	private int serverRTCPPort = -1;
	/**
	 * Extra raw tokens, written back after all known parameters in the order they were added.
	 */
	private List others = new ArrayList();
	private InetAddress inetAddress;

	public void setTransportProtocol(String transportProtocol) {
		this.transportProtocol = transportProtocol;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public void setLowerTransport(String lowerTransport) {
		this.lowerTransport = lowerTransport;
	}

	public String getDelivery() {
		return delivery;
	}

	public void setDelivery(String delivery) {
		this.delivery = delivery;
	}

	/**
	 * Exact, case-sensitive match; a null delivery makes both this and isMulticastDelivery return
	 * false.
	 */
	public boolean isUnicastDelivery() {
		return "unicast".equals(delivery);
	}

	public boolean isMulticastDelivery() {
		return "multicast".equals(delivery);
	}

	public boolean isTCPInterleaved() {
		return tcpInterleaved;
	}

	/**
	 * One-way: the flag cannot be cleared again on this object.
	 */
	public void setTCPInterleaved() {
		tcpInterleaved = true;
	}

	public int getInterleavedRTPChannel() {
		return interleavedRTPChannel;
	}

	public void setInterleavedRTPChannel(int channel) {
		interleavedRTPChannel = channel;
	}

	public int getInterleavedRTCPChannel() {
		return interleavedRTCPChannel;
	}

	public void setInterleavedRTCPChannel(int channel) {
		interleavedRTCPChannel = channel;
	}

	public int getClientRTPPort() {
		return clientRTPPort;
	}

	public void setClientRTPPort(int port) {
		clientRTPPort = port;
	}

	public int getClientRTCPPort() {
		return clientRTCPPort;
	}

	public void setClientRTCPPort(int port) {
		clientRTCPPort = port;
	}

	public int getServerRTPPort() {
		return serverRTPPort;
	}

	public void setServerRTPPort(int port) {
		serverRTPPort = port;
	}

	public int getServerRTCPPort() {
		return serverRTCPPort;
	}

	public void setServerRTCPPort(int port) {
		serverRTCPPort = port;
	}

	/**
	 * Keeps a part of the spec that has no field of its own, such as "ttl=127".
	 */
	public void addOther(String token) {
		others.add(token);
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	public void setInetAddress(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
	}

	public RTSPTransportInfo copy() {
		RTSPTransportInfo copy = new RTSPTransportInfo();
		copy.transportProtocol = transportProtocol;
		copy.profile = profile;
		copy.lowerTransport = lowerTransport;
		copy.delivery = delivery;
		copy.tcpInterleaved = tcpInterleaved;
		copy.interleavedRTPChannel = interleavedRTPChannel;
		copy.interleavedRTCPChannel = interleavedRTCPChannel;
		copy.clientRTPPort = clientRTPPort;
		copy.clientRTCPPort = clientRTCPPort;
		copy.serverRTPPort = serverRTPPort;
		copy.serverRTCPPort = serverRTCPPort;
		// The extras list is copied, so tokens added to the copy do not appear in this object's
		// header; the address object is shared.
		copy.others = new ArrayList(others);
		copy.inetAddress = inetAddress;
		return copy;
	}

	/**
	 * @return the Transport header value for these parts
	 */
	public String generateHeader() {
		// For example, protocol RTP, profile AVP, delivery unicast and client ports 57316 and
		// 57317 give "RTP/AVP;unicast;client_port=57316-57317".
		StringBuilder sb = new StringBuilder();
		sb.append(transportProtocol);
		if (profile != null) {
			sb.append('/').append(profile);
		}
		if (lowerTransport != null) {
			sb.append('/').append(lowerTransport);
		}
		if (delivery != null) {
			sb.append(';').append(delivery);
		}
		if (tcpInterleaved) {
			// Channels print as RTP then RTCP, so 0 and 1 give ";interleaved=0-1".
			sb.append(";interleaved=").append(interleavedRTPChannel).append('-').append(interleavedRTCPChannel);
		}
		if (clientRTPPort != -1) {
			sb.append(";client_port=").append(clientRTPPort).append('-').append(clientRTCPPort);
		}
		if (serverRTPPort != -1) {
			sb.append(";server_port=").append(serverRTPPort).append('-').append(serverRTCPPort);
		}
		for (int i = 0; i < others.size(); i++) {
			sb.append(';').append(others.get(i));
		}
		return sb.toString();
	}

	public String toString() {
		// The address is appended only for display; it is not part of the header.
		return generateHeader() + " [" + inetAddress + "]";
	}
}
