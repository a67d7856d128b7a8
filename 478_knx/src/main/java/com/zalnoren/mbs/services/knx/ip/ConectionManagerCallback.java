/*
 * Events raised by a connection manager's receive thread; returning false from onPacketReceived
 * passes the packet to a waiting sendReceive.
 */
package com.zalnoren.mbs.services.knx.ip;

import java.io.IOException;

public interface ConectionManagerCallback {
	
	void onSocketError(Throwable tw);
	
	void onSocketIdle();
	
	/**
	 * @return true if packet was handled.
	 */
	boolean onPacketReceived(int serviceCode, byte[] buffer, int frameLength) throws IOException;
	
	void onInvalidPacket(byte[] buffer, int frameLength, Throwable th);

}
