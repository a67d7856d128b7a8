/*
 * Wraps one TCP socket as a stream connection, either dialled out by the factory or handed over by
 * a listening notifier after accept. Outgoing connections register in SocketBase's list. Accepted
 * ones keep a reference to their notifier instead. close removes the connection from whichever of
 * the two owns it. Opening a stream checks the closed flag and the access mode bits.
 */
package com.zalnoren.mbs.impl.services.io.socket;

import com.zalnoren.mbs.services.io.connector.util.AbstractConnectionNotifier;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
* Implementation of the {@link StreamConnection} connection interface.
* Contains: <ul> <li> socket - the socket; <li> mode - can r/w; <li> URL - 
* connection URL; <li> closed - flag showing the socket state. </ul>
*/
class SocketConnection extends AbstractConnectionNotifier
    implements StreamConnection
{
	private Socket socket;
	private int mode;
	private String urlStr;
	private boolean closed;
	ServerSocketConnection ssc;

	/**
	 * Connects immediately, so a failure in new Socket propagates before anything is registered.
	 * If the bundle has already stopped, addConnection closes this connection and the constructor
	 * throws.
	 */
	SocketConnection(
		String fullURL, String host, int port, int timeout, int mode)
        throws IOException
	{
		socket = new Socket(host, port);
		closed = false;
		this.mode = mode;
		setInfo("local_address",
				socket.getLocalAddress().getHostAddress());
		setInfo("local_port", String.valueOf(socket.getLocalPort()));
		setInfo("address", socket.getInetAddress().getHostAddress());
		setInfo("port", String.valueOf(socket.getPort()));
		if (timeout > 0)
		{
			socket.setSoTimeout(timeout);
			setInfo("timeout", String.valueOf(socket.getSoTimeout()));
		}
		urlStr = fullURL;
	    if (!SocketBase.addConnection(this))
		{
	        throw new IOException(Messages.BUNDLE_STOPPED);
		}
		Activator.log.info(
				Messages.fmt(Messages.CONN_OPENED, fullURL));
	}

	/**
	 * Accepted sockets are always read-write and are not registered with SocketBase. Their URL is
	 * rebuilt from the peer's address and port.
	 */
	SocketConnection(Socket soc, ServerSocketConnection a_ssc)
	{
		closed = false;
		socket = soc;
		mode = Connector.READ_WRITE;
		setInfo("local_address",
				socket.getLocalAddress().getHostAddress());
		setInfo("local_port", String.valueOf(socket.getLocalPort()));
		setInfo("address", socket.getInetAddress().getHostAddress());
		setInfo("port", String.valueOf(socket.getPort()));
		urlStr = "socket://" + socket.getInetAddress().getHostAddress() +
			":" + socket.getPort();
		ssc = a_ssc;
	}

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
	    return urlStr;
	}

	protected Connection getConnection()
	{
	    return this;
	}

	public InputStream openInputStream() throws IOException
	{
		if (closed)
		{
			throw new IOException(Messages.CONN_CLOSED);
		}
		// Connector.READ is 1 and WRITE is 2. A connection opened WRITE only (2) therefore gives 2
		// & 1 = 0 here and is refused.
		if ((mode & Connector.READ) == 0)
		{
			throw new IOException(Messages.CANNOT_READ);
		}
		return socket.getInputStream();
	}

	public OutputStream openOutputStream() throws IOException
	{
		if (closed)
		{
			throw new IOException(Messages.CONN_CLOSED);
		}
		if ((mode & Connector.WRITE) == 0)
		{
			throw new IOException(Messages.CANNOT_WRITE);
		}
		return socket.getOutputStream();
	}

	public DataInputStream openDataInputStream() throws IOException
	{
		return new DataInputStream(openInputStream());
	}

	public DataOutputStream openDataOutputStream() throws IOException
	{
		return new DataOutputStream(openOutputStream());
	}

	public void close() throws IOException
    {
	    close(true);
    }

	/**
	 * Only the first call proceeds past the lock; later calls return at once. Owners that are
	 * already walking their own list pass false, so the connection does not remove itself from
	 * that list.
	 */
	public void close(boolean fromUser) throws IOException
	{
	    synchronized (this)
        {
	        if (closed) return;
	        closed = true;
	    }

	    notifyClosed();
	    
		socket.close();
		if (fromUser)
		{
			if (ssc != null)
				ssc.removeConnection(this);
			else
				SocketBase.removeConnection(this);
		}
		Activator.log.info(
				Messages.fmt(Messages.URI_CLOSED, urlStr));
	}

}
