package com.zalnoren.mbs.impl.services.upnp.util.IPv4;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.NetworkInterfaceParser;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPConstants;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Method specific implementation of <code>NetworkInterfaceParser</code> for
 * IPv4 type interfaces.
 */
public class NetworkInterfaces implements NetworkInterfaceParser {
    private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.IPv4.NetworkInterfaces");
    /**
     * Set when multiple interfaces are disabled or the platform doesn't
     * support the <code>MulticastSocket.setInterface</code> method; sockets
     * are then not bound to a specific interface.
     */
    protected boolean isWinNT4 = false;

    /**
     * Provides informative data about the multiple network interface support.
     * Must be effectively called through: <code>getInterfaces()</code>
     * method after binding interface for alternatives instantiation.
     */
    @Override
    public boolean isMultipleIntefaceDisabled() {
	return isWinNT4;
    }

    /**
     * Returns local addresses of all interfaces available for multicasting as
     * listed by the InetAddress instances.
     * 
     * @throws IOException
     */
    @Override
    public InetAddress[] getInterfaces() throws IOException {
	// Reset on every call so that a configured interface list leaves the flag matching the setting
	// rather than an earlier probe.
	isWinNT4 = Shared.disableMultipleInterfaces;
	InetAddress[] interfaceAddresses = getBindInterfaceInetAddresses();
	if (null != interfaceAddresses) {
	    return interfaceAddresses;
	}

	boolean defaultLocalFound = false;
	InetAddress[] all = null;
	isWinNT4 = Shared.disableMultipleInterfaces;
	// Probe: if binding a multicast socket to localhost and joining the SSDP group fails,
	// per-interface binding is treated as unsupported and only the local host address is used.
	if (!Shared.disableMultipleInterfaces) {
	    try {
		MulticastSocket ms = new MulticastSocket(Shared.multicastPort);
		ms.setInterface(InetAddress.getByName("localhost"));
		ms.joinGroup(InetAddress.getByName("239.255.255.250"));
		ms.close();
	    } catch (Exception e) {
		isWinNT4 = true;
	    }
	}

	if (isWinNT4 || Shared.disableMultipleInterfaces) {
	    all = new InetAddress[1];
	    all[0] = InetAddress.getLocalHost();
	} else {
	    InetAddress[] others = getAllInetAddresses();
	    if (Shared.enableLocalhostOperations) {
		InetAddress[] localhosts = InetAddress.getAllByName("localhost");
		// Localhost addresses are placed first so the loopback entry kept below is one of them.
		all = new InetAddress[localhosts.length + others.length];
		System.arraycopy(localhosts, 0, all, 0, localhosts.length);
		int size = localhosts.length;
		for (int i = size; i < all.length; i++) {
		    all[i] = others[i - size];
		}
	    } else {
		all = others;
	    }

	    if (Logger.DEBUG) {
		StringBuilder dumpMessage = new StringBuilder();
		for (int i = 0; i < all.length; i++) {
		    dumpMessage.append("found network interface on:\t");
		    dumpMessage.append(all[i]);
		    dumpMessage.append("\r\n");
		}
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
		    Logger.trace(0, "NetworkInterfaces.java", 89, "NetworkInterfaces", "getInterfaces", dumpMessage.toString(), null);
		}
	    }
	}

	/* clean all found interfaces from IPv6 addresses and return them */
	List toReturn = new ArrayList(all.length);
	for (int i = 0; i < all.length; i++) {
	    if (all[i].getHostAddress().equals("127.0.0.1")) {
		if (!defaultLocalFound && Shared.enableLocalhostOperations) {
		    defaultLocalFound = true;
		    toReturn.add(all[i]);
		}
	    } else {
		if (all[i].getClass().getName().indexOf("Inet6Address") == -1) {
		    toReturn.add(all[i]);
		}
	    }
	}

	// Guarantees exactly one loopback entry when localhost operations are enabled, even if none
	// was reported.
	if (!defaultLocalFound && Shared.enableLocalhostOperations) {
	    toReturn.add(InetAddress.getByName("127.0.0.1"));
	}
	return (InetAddress[]) toReturn.toArray(new InetAddress[toReturn.size()]);
    }

    /**
     * Returns list of the multicast address on which sending data packages.
     */
    @Override
    public InetAddress[] getMulticastAddresses(InetAddress[] ifaces)
	    throws UnknownHostException {
	// One SSDP group address per interface, index-aligned with ifaces.
	InetAddress[] mcs = new InetAddress[ifaces.length];
	for (int i = 0; i < mcs.length; i++)
	    mcs[i] = InetAddress.getByName("239.255.255.250");
	return mcs;
    }

    /**
     * Determine whether the given input has an IPv6 type.
     * 
     * @param ad
     *                the InetAddress corresponding to the interface to be
     *                checked.
     * @return <code>true</code> when the address is corresponding to an
     *         IPv6 interface.
     */
    @Override
    public boolean isIPv6Address(InetAddress ad) {
	return (ad.getClass().getName().indexOf("Inet6Address") != -1);
    }

    /**
     * Creates and initiates the socket that will be receiving multicast data
     * using for that the MulticastSocket type socket.
     */
    @Override
    public MulticastSocket createMulticastSocket(InetAddress iface, int port,
	    InetAddress group, int groupPort) throws IOException {
	MulticastSocket ms = new MulticastSocket(port);
	try {
	    // Once setInterface has failed, the flag stays set for this instance and later sockets are
	    // no longer bound to an interface.
	    if (!isWinNT4)
		ms.setInterface(iface);
	} catch (Throwable th) {
	    /* setting the interface is not supported on this platform */
	    isWinNT4 = true;
	}

	try {
	    ms.joinGroup(group);
	} catch (IOException ioe) {
	    // The socket is closed before rethrowing so a failed join does not leak the bound port.
	    ms.close();
	    throw ioe;
	}

	return ms;
    }

    /**
     * Creates some DatagramSocket implementation by used SSDP prototype.
     */
    @Override
    public DatagramSocket createDatagramSocket(InetAddress iface, int port)
	    throws IOException {
	DatagramSocket datagramSocket;
	// A TTL of -1 or below means no TTL is configured and a plain DatagramSocket is used.
	if (UPnPConstants.propertyValTTL > -1) {
	    MulticastSocket mSocket = new MulticastSocket(port);
	    if (!isWinNT4) {
		mSocket.setInterface(iface);
	    }
	    mSocket.setTimeToLive(UPnPConstants.propertyValTTL);
	    datagramSocket = mSocket;
	} else {
	    datagramSocket = (isWinNT4 ? new DatagramSocket(port)
		    : new DatagramSocket(port, iface));
	}

	try {
	    datagramSocket.setSoTimeout(UPnPConstants.propertyValSocketTimeout);
	} catch (SocketException se) {
	    datagramSocket.close();
	    throw se;
	}

	return datagramSocket;
    }

    /**
     * Creates some ponentialy platform dependent DatagramPacket instance.
     */
    @Override
    public DatagramPacket createDatagramPacket(InetAddress target, int port,
	    byte[] data) {
	DatagramPacket dp = new DatagramPacket(data, data.length);
	dp.setAddress(target);
	dp.setPort(port);
	return dp;
    }

    /**
     * Creates a client socket by passing the target host and port.
     * 
     * @throws IOException
     */
    @Override
    public Socket createSocket(InetAddress targetHost, InetAddress iface,
	    int targetPort, int localPort) throws IOException {
	Socket socket;
	if (isWinNT4) {
	    socket = new Socket(targetHost, targetPort, null, localPort);
	} else {
	    try {
		socket = new Socket(targetHost, targetPort, iface, localPort);
	    } catch (BindException e) {
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                    Logger.trace(0, "NetworkInterfaces.java", 183, "NetworkInterfaces", "createSocket", "Unable to bind socket to: " + iface + ". Trying the default (0.0.0.0) interface", e);
                }
		socket = new Socket(targetHost, targetPort, null, localPort);
	    }
	}

	try {
	    socket.setSoTimeout(UPnPConstants.propertyValSocketTimeout);
	} catch (SocketException se) {
	    try {
		socket.close();
	    } catch (IOException e) {
		/* ignored, the original exception is rethrown */
	    }
	    throw se;
	}

	return socket;
    }

    /**
     * Creates a server socket by passing its local port.
     * 
     * @throws IOException
     */
    @Override
    public ServerSocket createServerSocket(int localPort) throws IOException {
	// 50 is the backlog of pending connections.
	return new ServerSocket(localPort, 50);
    }

    /**
     * Returns host address of the given InetAddress.
     * 
     * @param host
     *                InetAddress instance to be parsed.
     * @return the host address of the given InetAddress.
     */
    @Override
    public String getUrlHostAddress(InetAddress host) {
	return host.getHostAddress();
    }

    /**
     * Default implementation returns null, to bypass this configuration
     *
     * @return null
     * @throws IOException
     */
    protected InetAddress[] getBindInterfaceInetAddresses() throws IOException {
        // Returning null makes getInterfaces fall through to discovery; subclasses return a
        // non-null array to override it.
        return null;
    }

    /**
     * Get all (by default and/or not loopback) network interfaces, available
     * for communication.
     * 
     * @return the addresses of the local host.
     * @throws IOException
     */
    protected InetAddress[] getAllInetAddresses() throws IOException {
	return InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
    }
}
