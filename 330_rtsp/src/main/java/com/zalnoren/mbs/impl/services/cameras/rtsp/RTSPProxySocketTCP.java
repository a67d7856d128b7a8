/*
 * Stands for one channel of an RTSP connection carrying interleaved RTP or RTCP. Messages passed
 * to messageReceived are forwarded to target's write, which stamps them with the target's own
 * channel and writes them to its output stream. All methods that change or read running and target
 * are synchronized on the instance.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import java.io.OutputStream;
import java.net.InetAddress;

public class RTSPProxySocketTCP extends RTSPProxySocketBase
{
	private int channel;
	private OutputStream out = null;
	private boolean running;
	
	public RTSPProxySocketTCP(RTSPSession rtspSession, String streamID, int type, InetAddress address, int channel, OutputStream out)
	{
		super(RTSPProxySocketBase.SOCKET_TYPE_TCP, rtspSession, streamID, type, address);
		this.channel = channel;
		this.out = out;
	}
	
	public int getChannel()
	{
		return channel;
	}
	
	@Override
	public synchronized void open()
	{
		// Until open(), and again after close(), messageReceived drops every message.
		running = true;
	}
	
	@Override
	public synchronized void close()
	{
		running = false;
		target = null;
	}
	
	public synchronized void write(TCPInterleavedMessage message) throws Exception
	{
		if (message == null)
		{
			return;
		}
		
		// RTP data is parsed only to check it and to log it; data that parses to null is dropped.
		// RTCP is forwarded unparsed.
		if (isRTP())
		{
			RTPMessage rtp = fullRTP ? RTPMessageFull.read(message.getData()) : RTPMessage.read(message.getData());
			if (rtp == null)
			{
				if (isErrorOn())
				{
					print("SKIP null RTP");
				}
				return;
			}
			if (Logger.isRTPPrintOn())
			{
				Logger.print("\r\n" + toString() + " WRITE\r\n" + rtp);
			}
		}
		else
		{
			if (Logger.isRTPPrintOn())
			{
				Logger.print("\r\n" + toString() + " WRITE\r\n" + message);
			}
		}
		// Changes the passed message in place: the two sides may number their channels
		// differently, so the message takes this endpoint's channel before it is written.
		message.setChannel(channel);
		TCPInterleavedMessage.write(out, message, true);
	}
	
	public synchronized void messageReceived(TCPInterleavedMessage message)
	{
		if (!running)
		{
			return;
		}
		
		if (Logger.isTCPPrintOn())
		{
			Logger.print("\r\n" + toString() + " READ\r\n" + message);
		}
		
		if (message == null)
		{
			return;
		}
		
		// A failed write detaches the target, so later messages are dropped until setTarget is
		// called again.
		if (target != null)
		{
			try
			{
				((RTSPProxySocketTCP)target).write(message);
			}
			catch (Exception ex)
			{
				if (Logger.isTCPPrintOn())
				{
					ex.printStackTrace();
				}
				target = null;
			}
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(" channel: ").append(channel);
		return sb.toString();
	}
	
	protected void print(String msg)
	{
		Logger.print("[TCP][" + address + ":" + channel + "] " + msg);
	}
}
