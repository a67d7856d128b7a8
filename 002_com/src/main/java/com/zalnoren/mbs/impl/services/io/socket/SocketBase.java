/*
 * Turns socket URIs into client or listening connections. It keeps a static list of every open
 * connection so the bundle can close them all on stop. After closeAll, the static closed flag
 * makes addConnection close any new connection and report failure. Constructing a new SocketBase
 * clears the flag and starts a fresh list.
 */
package com.zalnoren.mbs.impl.services.io.socket;

import com.zalnoren.mbs.services.io.connector.util.URI;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;

import org.osgi.service.io.ConnectionFactory;

/**
* Implementation of the {@link ConnectionFactory} service.
*/
class SocketBase implements ConnectionFactory
{
    final static String SCHEME = "socket";

	private static Vector conn = null;
	private static final Object SYNCH = new Object();
    private static boolean closed = false;


	public SocketBase()
	{
	    closed = false;
		conn = new Vector(5);
	}

	static void closeAll()
	{
        synchronized (SYNCH)
        {
            if (closed) return;
            closed = true;
        }

		int size = conn.size();
		for (int i = 0; i < size; i++)
		{
			// Connections are closed with fromUser false, so they do not call back into
			// removeConnection.
			closeConnection(conn.elementAt(i));
		}
		conn = null;
	}

	private static final void closeConnection(Object c)
	{
	    try
	    {
		    if (c instanceof SocketConnection)
		    {
		        ((SocketConnection)c).close(false);
		    }
		    else
		    {
		        ((ServerSocketConnection)c).close(false);
		    }
	    }
	    catch (IOException e) {}
	}

	public static boolean addConnection(Connection c)
	{
		synchronized (SYNCH)
		{
            if (closed)
            {
                closeConnection(c);
                return false;
            }
			conn.addElement(c);
			return true;
		}
	}

	public static void removeConnection(Connection c)
	{
		synchronized (SYNCH)
		{
			if (!closed) conn.removeElement(c);
		}
	}

	public Connection createConnection(
		String name, int mode, boolean timeouts) throws IOException
	{
        URI uri = new URI(name);

        if (!uri.getScheme().equalsIgnoreCase(SCHEME))
        {
            throw new IllegalArgumentException(
                Messages.fmt(Messages.INVALID_SCHEME, SCHEME));
        }

        String host = uri.getHost();
        int port;

		try
		{
			// A port that is absent or not a number is reported as a missing port.
			port = Integer.parseInt(uri.getPort());
		}
		catch (Exception ex)
		{
			throw new IllegalArgumentException(Messages.MISSING_PORT);
		}

        // Timeout stays 0, meaning none, unless the URI supplies one. A negative value is
        // rejected, and a non-numeric one throws NumberFormatException from the Integer
        // constructor.
        int timeout = 0;

        String to = uri.get("timeout");
        if (to != null)
        {
            timeout = new Integer(to).intValue();
            if (timeout < 0)
            {
                throw new IllegalArgumentException(
                    Messages.INVALID_TIMEOUT);
            }
        }

		// A non-empty host gives a client socket connected to host:port. A null or empty host
		// gives a server socket listening on the port.
		if (host != null && host.length() != 0)
		{
            return new SocketConnection(name, host, port, timeout, mode);
		}
		else
		{
		    return new ServerSocketConnection(name, port, timeout);
		}
	}
}
