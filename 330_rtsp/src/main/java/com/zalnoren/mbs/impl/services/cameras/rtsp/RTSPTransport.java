/*
 * Chooses and drives the delivery implementation for one media stream of a session, based on the
 * source transport info. Opening builds a TCP interleaved or UDP unicast transport and opens it,
 * and closing forwards to that delegate.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

/**
 * Wraps RTSPTransportBase and adds some additional methods
 *
 */
public class RTSPTransport {
	
	private RTSPSession rtspSession;
	private String streamID;
	
	private RTSPTransportInfo sourceInfo;	
	private RTSPTransportInfo targetInfo;
	
	private boolean running;
	
	private RTSPTransportBase transport;
	
	
	public RTSPTransport(RTSPSession rtspSession, String streamID, 
			RTSPTransportInfo sourceInfo, RTSPTransportInfo targetInfo){
	
		this.rtspSession = rtspSession;
		this.streamID = streamID;
		
		this.sourceInfo = sourceInfo;
		this.targetInfo = targetInfo;
		running = false;
	}
	
	public void open() throws Exception{
		// The running flag makes open and close idempotent; it is set before the delegate is
		// built.
		if (running){
			return;
		}
		running = true;
		
		// Unicast is the only delivery accepted. Interleaved TCP is used when the source asks for
		// it and UDP otherwise; multicast and anything else throw with the delivery name.
		if (sourceInfo.isUnicastDelivery()){
			if (sourceInfo.isTCPInterleaved()){
				transport = new RTSPTransportTCP(rtspSession, streamID, sourceInfo, targetInfo);
			}else{
				transport = new RTSPTransportUDPUnicast(rtspSession, streamID, sourceInfo, targetInfo);
			}
			transport.open();
		}else if (sourceInfo.isMulticastDelivery()){
			// Multicast delivery is not supported
			throw new Exception("Unsupported delivery method: " + sourceInfo.getDelivery());
		}else{
			// NOT UNICAST NEITHER MULTICAST
			throw new Exception("Unsupported delivery method: " + sourceInfo.getDelivery());
		}
	}
	
	
	public void close(){
		if (!running){
			return;
		}
		running = false;
		// transport is null if open threw before creating it.
		if (transport != null){
			transport.close();
		}
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("\r\n").append(streamID);
		sb.append("\r\n").append(" transport: ").append(transport);
		sb.append("\r\n").append(" source: ").append(sourceInfo);
		sb.append("\r\n").append(" target: ").append(targetInfo);
		return sb.toString();
	}
	
}
