package com.zalnoren.mbs.impl.services.io.udp;

import com.zalnoren.mbs.services.io.connector.util.AbstractDatagram;
import com.zalnoren.mbs.services.io.connector.util.URI;

import java.io.IOException;
import java.net.InetAddress;

import javax.microedition.io.Datagram;

/**
* Datagram implementation.
*/
class DatagramImpl extends AbstractDatagram 
{
	private InetAddress address = null;
	private int port = -1;
	private String strAddr = null;

	DatagramImpl(int length)
	{
	    super(length);
	}

	DatagramImpl(byte[] bytes, int length)
	{
	    super(bytes, 0, length);
	}
    
	public String getAddress()
	{
		return strAddr;
	}

	InetAddress getInetAddress()
	{
		return address;
	}

	int getPort()
	{
		return port;
	}

	void setAddress(InetAddress addr, int port)
	{
		this.address = addr;
		this.port = port;
		// The string uses getHostName, so it may hold a resolved name rather than the numeric
		// address that was given.
		strAddr = "datagram://" + address.getHostName() + ":" + port;
	}

	public void setAddress(String url) throws IOException
	{
		if (url != null && url.startsWith("datagram://"))
		{
			setAddress(InetAddress.getByName(URI.getHost(url)), URI
					.getPort(url));
		}
		else
		{
			throw new IllegalArgumentException(
				Messages.ERR_SCHEME);
		}
	}

	/**
	 * Another DatagramImpl's fields are copied directly. Any other Datagram's string address is
	 * parsed, and a lookup failure becomes IllegalArgumentException.
	 */
	public void setAddress(Datagram reference)
	{
		if (reference instanceof DatagramImpl)
		{
			setAddress(((DatagramImpl) reference).address,
				((DatagramImpl) reference).port);
		}
		else
		{
			try
			{
				setAddress(reference.getAddress());
			}
			catch (IOException ex)
			{
				throw new IllegalArgumentException(
					Messages.fmt(Messages.ERR_SET_ADDRESS, ex));
			}
		}
	}

}
