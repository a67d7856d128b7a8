package com.zalnoren.mbs.impl.services.cameras.rtsp;

/**
 * Relays a stream as interleaved frames: the client side sockets write on the client's RTSP
 * connection, the camera side sockets on the proxy's connection to the camera; each is registered
 * with the session so that frames read for its channel reach it.
 */
public class RTSPTransportTCP extends RTSPTransportBase {

	public RTSPTransportTCP(RTSPSession rtspSession, String streamID,
			RTSPTransportInfo sourceInfo, RTSPTransportInfo targetInfo) {
		super(rtspSession, streamID, sourceInfo, targetInfo);
		// Client side: sends on the client's RTSP connection, on the channels the client asked
		// for.
		RTSPProxySocketTCP rtpSource = new RTSPProxySocketTCP(rtspSession, streamID, RTSPProxySocketBase.TYPE_RTP,
				sourceInfo.getInetAddress(), sourceInfo.getInterleavedRTPChannel(),
				rtspSession.getClientHandler().getClientOutputStream());
		RTSPProxySocketTCP rtcpSource = new RTSPProxySocketTCP(rtspSession, streamID, RTSPProxySocketBase.TYPE_RTCP,
				sourceInfo.getInetAddress(), sourceInfo.getInterleavedRTCPChannel(),
				rtspSession.getClientHandler().getClientOutputStream());
		// Camera side: sends on the proxy's own connection to the camera, on the channels agreed
		// with it.
		RTSPProxySocketTCP rtpTarget = new RTSPProxySocketTCP(rtspSession, streamID, RTSPProxySocketBase.TYPE_RTP,
				targetInfo.getInetAddress(), targetInfo.getInterleavedRTPChannel(),
				rtspSession.getRTSPProxyRequest().getOutputStream());
		RTSPProxySocketTCP rtcpTarget = new RTSPProxySocketTCP(rtspSession, streamID, RTSPProxySocketBase.TYPE_RTCP,
				targetInfo.getInetAddress(), targetInfo.getInterleavedRTCPChannel(),
				rtspSession.getRTSPProxyRequest().getOutputStream());
		rtpSourceSocket = rtpSource;
		rtcpSourceSocket = rtcpSource;
		rtpTargetSocket = rtpTarget;
		rtcpTargetSocket = rtcpTarget;
		// Registered only after all four sockets exist, so the session can route incoming frames
		// by channel to each of them.
		rtspSession.addSourceTCPSocket(rtpSource);
		rtspSession.addSourceTCPSocket(rtcpSource);
		rtspSession.addTargetTCPSocket(rtpTarget);
		rtspSession.addTargetTCPSocket(rtcpTarget);
	}
}
