/*
 * Listens on a local port and hands each accepted client socket back as a SocketConnection, which
 * it records in accConnections. The constructor registers the notifier with SocketBase so that
 * bundle stop can close it. close shuts the accepted connections before the listening socket. The
 * closed flag is checked under the object's lock by accept, removeConnection and close.
 */
package com.zalnoren.mbs.impl.services.io.socket;

import com.zalnoren.mbs.services.io.connector.util.AbstractConnectionNotifier;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
* Implementation of the {@link StreamConnectionNotifier} connection 
* interface. Contains: <ul> <li> socket - the server socket; <li> URL - the 
* connection URL; <li> own_timeout - true if socket timeout is user defined. 
* </ul>
*/
class ServerSocketConnection extends AbstractConnectionNotifier 
    implements StreamConnectionNotifier
{
	private ServerSocket socket;
	private String urlStr;
	private boolean closed = false;
	private boolean own_timeout;
	Vector accConnections;

    ServerSocketConnection(String arg, int port, int timeout) throws IOException
    {
		socket = new ServerSocket(port);
		setInfo("local_address", socket.getInetAddress().getHostAddress());
		setInfo("local_port", String.valueOf(port));
		// A positive caller timeout makes accept timeouts reach the caller. Otherwise the
		// mbs.io.socketTimeout system property (default 0, meaning none) serves only as a wake-up
		// interval.
		if (timeout > 0)
			own_timeout = true;
		else 
		{
			timeout = new Integer(System.getProperty(
					"mbs.io.socketTimeout", "0")).intValue();
			own_timeout = false;
		}
		if (timeout > 0)
		{
			socket.setSoTimeout(timeout);
			setInfo("timeout", String.valueOf(timeout));
		}
		urlStr = arg;
		if (!SocketBase.addConnection(this))
	    {
		    throw new IOException(Messages.BUNDLE_STOPPED);
	    }
	    Activator.log.info(
				Messages.fmt(Messages.CONN_OPENED, arg));

	}

    public Object put(Object key, Object value) 
    {
        Object oldValue = get(key);
        
        // Only the timeout key is acted on, and its value must be an Integer. A socket error while
        // applying it leaves the info unchanged.
        if ("timeout".equals(key))
        {
            try 
            {
                socket.setSoTimeout(((Integer)value).intValue());
                setInfo("timeout", value);
                own_timeout = ((Integer)value).intValue() > 0;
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

	public void close() throws IOException
    {
	    close(true);
    }

	public StreamConnection acceptAndOpen() throws IOException
	{
		Socket soc;
		SocketConnection sc = null;
		IOException errAccept = null;
		while (true)
		{
			if (closed) 
			{
				errAccept = new IOException(Messages.CONN_CLOSED);
				break;
			}
			
			try
			{
				soc = socket.accept();
				sc = new SocketConnection(soc, this);
			}
			catch (IOException exc)
			{
			    // With a caller-set timeout, the timeout is passed on to the caller. With the
			    // property timeout, the loop retries. After close, the loop ends with a closed
			    // error.
			    if (exc instanceof InterruptedIOException)
			    {
					if (closed)
					{
						errAccept = new IOException(Messages.CONN_CLOSED);
						continue;
					}
					else if (!own_timeout)
					    continue;
					errAccept = exc;
	            }
			    else
			    {
			    	errAccept = new IOException(exc.toString());
			    }
			}
			break;
		}
				
		// Rechecking closed under the lock makes an accept that finishes after close throw,
		// instead of adding to a list that close has already dropped.
		synchronized (this)
		{
			if (closed) 
			{
				throw new IOException(Messages.CONN_CLOSED);
			}

			if (sc != null)
			{
				if (accConnections == null)
				{
					accConnections = new Vector(3, 1);
				}
				accConnections.addElement(sc);
			}
		}
		
	    if (errAccept != null)
	    {
	        throw errAccept;
	    }

		return sc;
	}

	public void removeConnection(SocketConnection sc)
	{
		synchronized (this)
		{
			if (closed) return;
			accConnections.removeElement(sc);
		}
	}

	public void close(boolean fromUser) throws IOException
	{
	    synchronized (this)
        {
	        if (closed) return;
	        closed = true;
        }
        
	    notifyClosed();

		if (accConnections != null)
		{
			// Accepted connections are closed with fromUser false, so they do not call
			// removeConnection on this notifier while the list is being walked.
			for (int i = 0; i < accConnections.size(); i++)
			{
				try 
				{
					((SocketConnection)accConnections.elementAt(i)).close(false);
				} 
				catch (Exception e)
				{
				}
			}
		}

		accConnections = null;
		socket.close();
		
		// SocketBase.closeAll passes false here, so the notifier does not try to remove itself
		// from the vector that closeAll is iterating.
		if (fromUser)
	        SocketBase.removeConnection(this);
		Activator.log.info(
				Messages.fmt(Messages.URI_CLOSED, urlStr));
	}

}
