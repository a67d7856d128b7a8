/*
 * Binds a UDP socket to a local port and relays datagrams. run(), started on a separate thread by
 * open(), receives each packet and hands it to target's write, which sends the same bytes on to
 * that endpoint's data address and port. close() stops the loop by closing the socket.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class RTSPProxySocketUDPUnicast extends RTSPProxySocketBase implements Runnable
{
	/**
	 * Size in bytes of each receive buffer; DatagramSocket.receive truncates longer datagrams to
	 * this length.
	 */
	private static int BUFFER = 2048;
	
	private DatagramSocket ds;
	private int socketPort;
	private int port;
	private boolean running;
	
	public RTSPProxySocketUDPUnicast(RTSPSession rtspSession, String streamID,
			int type, InetAddress dataAddress, int socketPort, int dataPort)
			throws Exception
	{
		super(RTSPProxySocketBase.SOCKET_TYPE_UDP, rtspSession, streamID, type, dataAddress);
		this.socketPort = socketPort;
		// Binding happens in the constructor, so a port already in use makes construction throw.
		ds = new DatagramSocket(socketPort);
		this.address = dataAddress;
		this.port = dataPort;
		// True from construction, so close() takes effect even if open() was never called.
		running = true;
	}

	@Override
	public void open()
	{
		Activator.executeRunnable(this, "RTSP socket: " + this);
	}

	@Override
	public void close()
	{
		if (!running)
		{
			return;
		}
		target = null;
		running = false;
		// Closing the socket makes a blocked receive throw; with running already false, that
		// exception ends run() without logging an error.
		ds.close();
	}
	
	public void write(DatagramPacket packet)
	{
		try
		{
			// Sends the received bytes, offset and length unchanged, readdressed to this
			// endpoint's data address and port.
			DatagramPacket sender = new DatagramPacket(packet.getData(), packet.getOffset(), packet.getLength(), address, port);
			if (isRTP())
			{
				// RTP that fails to parse is not sent; RTCP is sent without being checked.
				RTPMessage rtp = fullRTP ? RTPMessageFull.read(packet) : RTPMessage.read(packet);
				if (rtp == null)
				{
					if (isErrorOn())
					{
						print("SKIP null RTP");
					}
					return;
				}
				if (isPrintOn())
				{
					print("\r\nwrite " + rtp);
				}
				
			}
			ds.send(sender);
		}
		catch (Exception ex)
		{
			if (running)
			{
				Logger.error("Failed to write to " + address + " on " + port);
			}
		}
	}
	
	public void run()
	{
		running = true;
		while (running)
		{
			try
			{
				// Each pass allocates a new buffer, so the packet handed to target is not
				// overwritten by the next receive.
				DatagramPacket packet = new DatagramPacket(new byte[BUFFER], 0, BUFFER, address, port);
				ds.receive(packet);
				if (packet != null && target != null)
				{
					((RTSPProxySocketUDPUnicast)target).write(packet);
				}
			}
			catch (Exception ex)
			{
				if (running)
				{
					Logger.error("Failed to read from " + address + " on " + port);
				}
				// Any failure ends the loop for good; nothing restarts it.
				break;
			}
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(" socket: ").append(socketPort).append(" data: ").append(port);
		return sb.toString();
	}
	
	protected void print(String msg)
	{
		Logger.print("[UDP][" + address + ":" + port + "] " + msg);
	}
}
