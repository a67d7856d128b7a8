/*
 * Turns datagram URIs into DatagramConnectionImpl objects. It keeps a static table of open
 * connections, keyed by local port string, so the bundle can close them all on stop. Connections
 * add themselves on construction and remove themselves on close.
 */
package com.zalnoren.mbs.impl.services.io.udp;

import com.zalnoren.mbs.services.io.connector.util.URI;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;

import org.osgi.service.io.ConnectionFactory;

/**
* Implementation of the {@link ConnectionFactory} service.
*/
class DatagramBase implements ConnectionFactory
{
	final static int MAXIMUM = 1024;
	final static int NOMINAL = 1024;
	final static String MAX_LENGTH = "maxLength";
	final static String NOM_LENGTH = "nomLength";

	static Hashtable conn = new Hashtable();
	final static String SCHEME = "datagram";

	static void add(Object connID, Connection c)
	{
		conn.put(connID, c);
	}

	static void remove(Object connID)
	{
		conn.remove(connID);
	}

	static void closeAll()
	{
		for (Enumeration en = conn.elements(); en.hasMoreElements();)
		{
			Connection c = (Connection) en.nextElement();
			try
			{
				c.close();
			}
			catch (IOException e)
			{
			}
		}
	}
    
	public Connection createConnection(String name, int mode, boolean timeouts)
			throws IOException
    {
	    URI uri = new URI(name);
	    
	    if (!uri.getScheme().equalsIgnoreCase(SCHEME))
	    {
		    throw new IllegalArgumentException(
			    Messages.ERR_SCHEME);
	    }
	    
	    // Host may be null or empty. The connection then binds to the given port instead of
	    // targeting it.
	    String host = uri.getHost();
	    int port;
	    
	    try
	    {
		    port = Integer.parseInt(uri.getPort());
	    }
	    catch (Exception ex)
	    {
		    throw new IllegalArgumentException(
			    Messages.ERR_NO_PORT);
	    }
	    
	    // Sizes default to 1024 bytes and timeout to 0 (none) unless the URI sets maxLength,
	    // nomLength or timeout. Non-numeric values throw NumberFormatException.
	    int max = MAXIMUM;
	    int nom = NOMINAL;
	    int timeout = 0;
	    
	    String maxStr = uri.get(MAX_LENGTH);
	    String nomStr = uri.get(NOM_LENGTH);
	    String timeoutStr = uri.get("timeout");
	    
	    if (timeoutStr != null)
	    {
	        timeout = new Integer(timeoutStr).intValue();
	    }
	    
	    if (maxStr != null)
	    {
	        max = new Integer(maxStr).intValue();
	    }
	    if (nomStr != null)
	    {
	        nom = new Integer(nomStr).intValue();
	    }
	    // The nominal length is capped at the maximum before the sign check. For example,
	    // maxLength=512 with no nomLength gives nom 1024, then 512. maxLength=-1 gives nom -1, and
	    // the request is rejected.
	    if (nom > max)
	    {
	        nom = max;
	    }
	    
	    if (max < 0 || nom < 0 || timeout < 0)
	    {
		    throw new IllegalArgumentException(
			    Messages.ERR_NEGATIVE);
	    }
	    return new DatagramConnectionImpl(name, host, port, max,
		    nom, timeout, mode);

    }
}
