package com.zalnoren.mbs.services.knx.ip;

import java.io.IOException;
import java.io.OutputStream;

public class PackageBuilder implements Constants {

	private OutputStream os;

	public PackageBuilder() {
	}
	
	public PackageBuilder(OutputStream os) {
		init(os);
	}
	
	public final void init(OutputStream os) {
		this.os = os;
	}

	/**
	 * bodyLength excludes the header; the written total adds 6, e.g. body 8 gives 14.
	 */
	public final PackageBuilder header(int serviceType, int bodyLength) throws IOException {
		os.write(HEADER_SIZE_10);
		os.write(EIBNETIP_VERSION_10);
		write2(serviceType);
		write2(HEADER_SIZE_10+bodyLength);
		return this;
	}

	public final PackageBuilder hpai(int protocol, InetSocketAddress address) throws IOException {
		os.write(HPAI_STRUCTURE_LENGTH);
		os.write(protocol);
		// Only the first 4 bytes are written, so the address must be IPv4; a shorter array fails
		// with an index error.
		byte[] bs = address.getAddress().getAddress();
		for (int i = 0; i < 4; ++i) {
			os.write(bs[i]);
		}
		write2(address.getPort());
		return this;
	}

	/** Write complete search request with given bind address. */
	public final PackageBuilder searchReq(int protocol, InetSocketAddress address) throws IOException {
		return 	header(SEARCH_REQUEST, HPAI_STRUCTURE_LENGTH)
				.hpai(protocol, address);
	}
	
	/** Write complete description request with given bind address. */
	public final PackageBuilder descriptionReq(int protocol, InetSocketAddress address) throws IOException {
		return 	header(DESCRIPTION_REQUEST, HPAI_STRUCTURE_LENGTH)
				.hpai(protocol, address);
	}

	/** Write complete connection request with given bind address (channel) and server address (data). */
	public final PackageBuilder connectionReq(int length, int protocol, InetSocketAddress bindAddr, InetSocketAddress serverAddr) throws IOException {	
		// length is the size of the connection request information that the caller writes after
		// the two HPAIs.
		header(CONNECT_REQUEST, 16/*HPAI_STRUCTURE_LENGTH*2*/+length)
		.hpai(protocol, bindAddr)
		.hpai(protocol, serverAddr);
		return this;	
	}

	/** Write complete connection state request. */
	public final PackageBuilder connectionStateReq(int communicationChannelID, int protocol, InetSocketAddress address) throws IOException {
		// Body of 10 is the channel id, a reserved zero byte and an 8-byte HPAI.
		header(CONNECTIONSTATE_REQUEST, 10);
		os.write(communicationChannelID);
		os.write(0);
		return hpai(protocol, address);
	}

	/** Write connection header only. Type dependent content is left to the caller. */
	public final PackageBuilder connectionHeader(int communicationChannelID, int sequenceCounter) throws IOException {
		// The connection header is 4 bytes: size, channel id, sequence counter, reserved.
		os.write(4/* connection header size */);
		os.write(communicationChannelID);
		os.write(sequenceCounter);
		os.write(0);
		return this;
	}

	/** Write complete disconnection request. */
	public final PackageBuilder disconnectReq(int communicationChannelID, int protocol, InetSocketAddress address) throws IOException {
		 header(DISCONNECT_REQUEST, 10);
		 os.write(communicationChannelID);
		 os.write(0);
		 return hpai(protocol, address);
	}

	/** Write complete disconnection response. */
	public final PackageBuilder disconnectResp(int communicationChannelID, int status) throws IOException {
		header(DISCONNECT_RESPONSE, 2);
		os.write(communicationChannelID);
		os.write(status);
		return this;
	}

	/**
	 * Writes the low 16 bits big-endian; higher bits are dropped, e.g. 0x10205 becomes 0x02 0x05.
	 */
	private void write2(int val) throws IOException {
		os.write(val>>8&0xff);
		os.write(val>>0&0xff);
	}
}
