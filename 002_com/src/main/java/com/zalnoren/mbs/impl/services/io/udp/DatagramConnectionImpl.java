/*
 * Sends and receives UDP packets through one DatagramSocket, converting between JavaME Datagram
 * objects and java.net packets. Without a host, the socket binds the URI's port and every datagram
 * must carry its own destination. With a host, it binds a free port and the URI becomes the
 * default destination, recorded in setAddr. The connection enters DatagramBase's table under its
 * local port string on construction and leaves it on close.
 */
package com.zalnoren.mbs.impl.services.io.udp;

import com.zalnoren.mbs.services.io.connector.util.AbstractConnectionNotifier;
import com.zalnoren.mbs.services.io.connector.util.URI;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

/**
* Datagram connection implementation.
*/
class DatagramConnectionImpl extends AbstractConnectionNotifier 
    implements DatagramConnection
{
	private DatagramSocket socket;
	private String url;
	private int maxLength;
	private int nomLength;
	private int mode;
	private boolean setAddr;

	DatagramConnectionImpl(String full_url, String host, int port, int maxLength, 
        int nomLength, int timeout, int mode) throws IOException
	{
	    this.mode = mode;
	    if (host == null || host.length() == 0)
	    {
	        socket = new DatagramSocket(port);
	        setInfo("local_port", String.valueOf(port));
	        setAddr = false;
	    }
	    else
	    {
		    // Port 0 lets the system pick a free local port, which is then read back for the info
		    // and the table key.
		    socket = new DatagramSocket(0);
		    setInfo("local_port", String.valueOf(socket.getLocalPort()));
		    setInfo("address", host);
		    setInfo("port", String.valueOf(port));
		    setAddr = true;
	    }
	    
	    if (timeout > 0)
	    {
			socket.setSoTimeout(timeout);
			setInfo("timeout", String.valueOf(timeout));
			if(Activator.LOG_DEBUG)
			    Activator.log.debug(Messages.fmt(Messages.CONN_SET_TIMEOUT, full_url, 
        			    Integer.toString(timeout)), null);	
	    }

	    this.maxLength = maxLength;
	    this.nomLength = nomLength;
	    this.url = full_url;
     
	    // The key is the local_port info string set above, the same value close uses to remove the
	    // entry.
	    DatagramBase.add(get("local_port"), this);
	    if(Activator.LOG_DEBUG)
	    	Activator.log.debug(Messages.fmt(Messages.CONN_OPENED, full_url), null);
	}

    /**
     * Only the timeout key is acted on, and its value must be an Integer. A socket error is
     * ignored and leaves the info unchanged.
     */
    public Object put(Object key, Object value) 
    {
        Object oldValue = get(key);
        
        if ("timeout".equals(key))
        {
            try 
            {
                socket.setSoTimeout(((Integer)value).intValue());
                setInfo("timeout", value);
            } 
            catch (IOException e)
            {
            }
        }
        
        return oldValue;
    }

	protected String getConnectionURL()
	{
	    return url;
	}

	protected Connection getConnection()
	{
	    return this;
	}

	public int getMaximumLength()
	{
		return maxLength;
	}

	public int getNominalLength()
	{
		return nomLength;
	}

	public void send(Datagram dgram) throws IOException
	{
		// A datagram with no address is accepted only when the URI named a host. Such a datagram
		// goes to that host and port.
		if (dgram == null || dgram.getLength() > maxLength
				|| (dgram.getAddress() == null && !setAddr))
		{
			throw new IllegalArgumentException(
				Messages.ERR_DATAGRAM);
		}
		if ((mode & Connector.WRITE) == 0)
		{
			throw new IOException(Messages.ERR_NO_WRITE);
		}
		
		if(Activator.LOG_DEBUG)
		    Activator.log.debug(Messages.fmt(Messages.CONN_RCV, url, 
			    Integer.toString(dgram.getData().length)), null);
		
		DatagramPacket p;
		p = new DatagramPacket(dgram.getData(), dgram.getLength());
		if (dgram.getAddress() == null)
		{
			p.setAddress(InetAddress.getByName(URI.getHost(url)));
			p.setPort(URI.getPort(url));
		}
		else
		{
			// A DatagramImpl already holds a resolved InetAddress, so no name lookup is needed.
			// Any other Datagram must give a datagram-prefixed string, which is parsed and
			// resolved here.
			if (dgram instanceof DatagramImpl)
			{
				DatagramImpl di = (DatagramImpl) dgram;
				p.setAddress(di.getInetAddress());
				p.setPort(di.getPort());
			}
			else
			{
			    
				String url = dgram.getAddress();
				if (url == null || !url.startsWith(DatagramBase.SCHEME))
			    {
				    throw new IllegalArgumentException(
					    Messages.ERR_SCHEME);
				}
				p.setAddress(InetAddress.getByName(URI.getHost(url)));
				p.setPort(URI.getPort(url));
			}
		}
		
		if(Activator.LOG_DEBUG)
		    Activator.log.debug(Messages.fmt(Messages.CONN_SEND, url, 
			    Integer.toString(p.getData().length)), null);
		
		socket.send(p);
	}

	public synchronized void receive(Datagram dgram) throws IOException
	{
		if ((mode & Connector.READ) == 0)
		{
			throw new IOException(Messages.ERR_NO_READ);
		}
		DatagramPacket p;
		// The packet receives into the datagram's buffer up to its current length, and that length
		// is then cut to the bytes received. A reused datagram therefore takes only that many
		// bytes next time unless its length is reset.
		p = new DatagramPacket(dgram.getData(), dgram.getLength());
		socket.receive(p);
		dgram.setLength(p.getLength());
		if (dgram instanceof DatagramImpl)
		{
			DatagramImpl dg = (DatagramImpl) dgram;
			dg.setAddress(p.getAddress(), p.getPort());
		}
		else
		{
			dgram.setAddress("datagram://"
					+ p.getAddress().getHostAddress() + ":" + p.getPort());
		}
	}

	public Datagram newDatagram(int size) throws IOException
	{
		return newDatagram(new byte[size], size);
	}

	public Datagram newDatagram(byte buf[], int size) throws IOException
	{
		DatagramImpl ret = new DatagramImpl(buf, size);
		// When the URI named a host, new datagrams are pre-addressed to it, so send can use them
		// as they are.
		if (setAddr)
			ret.setAddress(url);
		return ret;
	}

	public Datagram newDatagram(int size, String addr) throws IOException
	{
		return newDatagram(new byte[size], size, addr);
	}

	public Datagram newDatagram(byte buf[], int size, String addr)
			throws IOException
	{
		DatagramImpl ret = new DatagramImpl(buf, size);
		ret.setAddress(addr);
		return ret;
	}

	public void close()
	{
	    notifyClosed();
		DatagramBase.remove(get("local_port"));
		socket.close();
		if(Activator.LOG_DEBUG)
		    Activator.log.debug(Messages.fmt(Messages.CONN_CLOSED, url), null);
	}
}
