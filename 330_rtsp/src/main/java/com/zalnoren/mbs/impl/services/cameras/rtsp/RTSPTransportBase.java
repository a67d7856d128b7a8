/*
 * Base for relaying a stream's RTP and RTCP: subclasses fill in the four source and target
 * sockets, and this class pairs them, opens them and closes them. Each source socket gets its
 * target socket as its target, and the other way round.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

public class RTSPTransportBase {
	
	protected RTSPSession rtspSession;
	protected String streamID;
	
	protected RTSPTransportInfo sourceInfo;	
	
	protected RTSPProxySocketBase rtpSourceSocket;
	protected RTSPProxySocketBase rtcpSourceSocket;
		
	protected RTSPProxySocketBase rtpTargetSocket;
	protected RTSPProxySocketBase rtcpTargetSocket;
	
	protected RTSPTransportInfo targetInfo;
	
	
	public RTSPTransportBase(RTSPSession rtspSession, String streamID, 
			RTSPTransportInfo sourceInfo, RTSPTransportInfo targetInfo){
	
		this.rtspSession = rtspSession;
		this.streamID = streamID;
		
		this.sourceInfo = sourceInfo;
		this.targetInfo = targetInfo;
		
	}
	
	public void open() throws Exception{
		
		// Set targets for source/target sockets
		rtpSourceSocket.setTarget(rtpTargetSocket);
		// All four sockets must be assigned before open, since they are dereferenced here before
		// the null checks below.
		rtpTargetSocket.setTarget(rtpSourceSocket);
		rtcpSourceSocket.setTarget(rtcpTargetSocket);
		rtcpTargetSocket.setTarget(rtcpSourceSocket);
		
		// Only the RTP target and both RTCP sockets are opened here; the RTP source socket is not.
		if (rtpTargetSocket != null){				
			rtpTargetSocket.open();
		}				
		if (rtcpSourceSocket != null){
			rtcpSourceSocket.open();
		}
		if (rtcpTargetSocket != null){
			rtcpTargetSocket.open();
		}
		
	}
	
	public void close(){
		// Target sockets are closed before source sockets.
		if (rtpTargetSocket != null){
			rtpTargetSocket.close();
		}
		if (rtcpTargetSocket != null){
			rtcpTargetSocket.close();
		}		
		if (rtpSourceSocket != null){
			rtpSourceSocket.close();
		}
		if (rtcpSourceSocket != null){
			rtcpSourceSocket.close();
		}
	}
	
}
