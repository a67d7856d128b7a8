package com.zalnoren.mbs.impl.services.cameras.rtsp;

/**
 * Relays a stream over UDP: the client side sockets use the proxy's server ports towards the
 * client's ports, the camera side sockets the proxy's client ports towards the camera's server ports.
 */
public class RTSPTransportUDPUnicast extends RTSPTransportBase {

	public RTSPTransportUDPUnicast(RTSPSession rtspSession, String streamID,
			RTSPTransportInfo sourceInfo, RTSPTransportInfo targetInfo) throws Exception {
		super(rtspSession, streamID, sourceInfo, targetInfo);
		// The argument order is the local port, then the remote port; the camera side below has
		// the roles reversed. Nothing is registered with the session here, unlike with TCP.
		rtpSourceSocket = new RTSPProxySocketUDPUnicast(rtspSession, streamID, RTSPProxySocketBase.TYPE_RTP,
				sourceInfo.getInetAddress(), sourceInfo.getServerRTPPort(), sourceInfo.getClientRTPPort());
		rtcpSourceSocket = new RTSPProxySocketUDPUnicast(rtspSession, streamID, RTSPProxySocketBase.TYPE_RTCP,
				sourceInfo.getInetAddress(), sourceInfo.getServerRTCPPort(), sourceInfo.getClientRTCPPort());
		rtpTargetSocket = new RTSPProxySocketUDPUnicast(rtspSession, streamID, RTSPProxySocketBase.TYPE_RTP,
				targetInfo.getInetAddress(), targetInfo.getClientRTPPort(), targetInfo.getServerRTPPort());
		rtcpTargetSocket = new RTSPProxySocketUDPUnicast(rtspSession, streamID, RTSPProxySocketBase.TYPE_RTCP,
				targetInfo.getInetAddress(), targetInfo.getClientRTCPPort(), targetInfo.getServerRTCPPort());
	}
}
