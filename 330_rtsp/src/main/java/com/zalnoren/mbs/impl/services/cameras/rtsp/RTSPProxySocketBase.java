/*
 * Holds the shared state for one proxied RTP or RTCP stream endpoint, carried over UDP or over TCP
 * interleaving. Subclasses supply open and close, and forward what they receive to target, another
 * endpoint set with setTarget, by calling that endpoint's write.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import java.net.InetAddress;

public abstract class RTSPProxySocketBase
{
	public static final int SOCKET_TYPE_UDP = 0;
	public static final int SOCKET_TYPE_TCP = 1;
	
	public static final int TYPE_RTP  = 0; 
	public static final int TYPE_RTCP = 1; 
	
	private int             socketType; 
	protected RTSPSession   rtspSession  = null;
	protected String        streamID     = null;
	protected int           type;
	protected InetAddress   address;
	/**
	 * The subclasses cast target to their own class before writing, so a target must be of the
	 * same subclass.
	 */
	protected RTSPProxySocketBase target;
	protected boolean fullRTP = false;
	protected int lastRTPSequenceNumber = -1;
	
	public RTSPProxySocketBase(int socketType, RTSPSession rtspSession, String streamID, int type, InetAddress address)
	{
		this.socketType = socketType;
		this.rtspSession = rtspSession;
		this.streamID = streamID;
		this.type = type;
		this.address = address;
		// Boolean.getBoolean is true only when the system property equals "true" ignoring case; it
		// selects the RTPMessageFull parser.
		fullRTP = Boolean.getBoolean("cameras.rtp.full");
	}
	
	public int getSocketType()
	{
		return socketType;
	}
	
	public String getStreamID()
	{
		return streamID;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setTarget(RTSPProxySocketBase target)
	{
		this.target = target;
	}
	
	public InetAddress getAddress()
	{
		return address;
	}
	
	public boolean isTCP()
	{
		return socketType == SOCKET_TYPE_TCP;
	}
	
	public boolean isRTP()
	{
		return type == TYPE_RTP;
	}

	public abstract void open();
	public abstract void close();
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Needs a non-null rtspSession and camera.
		sb.append(rtspSession.getCamera().getCameraID());
		sb.append(socketType == SOCKET_TYPE_UDP ? " UDP" : " TCP").append(type == TYPE_RTP ? " RTP " : " RTCP ");
		sb.append(streamID).append("/").append(rtspSession.getSession()).append(" " ).append(address);
		return sb.toString();
	}
	
	protected static boolean isErrorOn()
	{
		// Always true, so the subclasses always log dropped RTP packets.
		return true;
	}
	
	protected static boolean isPrintOn()
	{
		return Logger.isRTPPrintOn();
	}
}
