/*
 * Supplies IPv4 network details through the java.net.NetworkInterface API, overriding the base
 * class's address lookups and client socket creation. The base getInterfaces first calls
 * getBindInterfaceInetAddresses; a non-null result is returned as is, skipping the multicast probe
 * and the localhost and IPv6 filtering. Otherwise it falls back to getAllInetAddresses and filters
 * that list. The inherited isWinNT4 flag, set by getInterfaces or createMulticastSocket, decides
 * whether createSocket binds to the given interface.
 */
package com.zalnoren.mbs.impl.services.upnp.util.IPv4;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPConstants;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class NetworkInterfaces14 extends NetworkInterfaces {
    private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.IPv4.NetworkInterfaces14");
    private static final InetAddress[] EMPTY_INET_ADDRESS_ARRAY = new InetAddress[0];
	
    /**
     * Creates a client socket by passing the target host and port.
     * 
     * @throws IOException
     *                 when could not create the client socket.
     */
    @Override
    public Socket createSocket(InetAddress targetAddress,
            InetAddress localAddress, int targetPort, int localPort) throws IOException {
    	// Starts unbound so the bind and the connect, with its own timeout, can happen as separate
    	// steps.
    	Socket socket = new Socket();
        try {
        	try
        	{
        		// Port 0 lets the system pick an ephemeral local port on the given address. When
        		// isWinNT4 is set, null binds to the wildcard address instead.
        		socket.bind (isWinNT4 ? null : new InetSocketAddress(localAddress, 0));
        	}
        	catch (BindException be)
        	{
        		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                    Logger.trace(0, "NetworkInterfaces14.java", 44, "NetworkInterfaces14", "createSocket", "Unable to bind socket to: " + localAddress + ". Trying the default (0.0.0.0) interface", be);
                }
        		// A BindException on the chosen address falls back to the wildcard bind.
        		socket.bind(null);
        	}// if the interface cannot be bound -- fall back to the default one
            
            // The socket timeout value also limits how long the connect may take.
            socket.connect (new InetSocketAddress (targetAddress, targetPort),
            		UPnPConstants.propertyValSocketTimeout);
            
            socket.setSoTimeout(UPnPConstants.propertyValSocketTimeout);
			return socket;
        } catch (IOException ioe) {
            try {
                socket.close();
            } catch (IOException e) {
                /* ignored, the original exception is rethrown */
            }
            throw ioe;
        }

    }

	@Override
	protected InetAddress[] getAllInetAddresses() throws IOException {
		// Can return null when the host has no interfaces, hence the check below.
		Enumeration netInterfaces = NetworkInterface.getNetworkInterfaces();
		if (null == netInterfaces) {
			return EMPTY_INET_ADDRESS_ARRAY;
		}
		List inetAddresses = new ArrayList();
		while(netInterfaces.hasMoreElements()) {
			// Takes every address, including IPv6 and loopback; the base getInterfaces removes
			// IPv6 entries and deduplicates 127.0.0.1.
			Enumeration netAddresses = ((NetworkInterface)netInterfaces.nextElement()).getInetAddresses();
			while (netAddresses.hasMoreElements()) {
				inetAddresses.add(netAddresses.nextElement());
			}
		}
		
		int inetAddressCount = inetAddresses.size();
		if (0 == inetAddressCount) {
			return EMPTY_INET_ADDRESS_ARRAY;
		}
		return (InetAddress[])inetAddresses.toArray(new InetAddress[inetAddressCount]);
	}

	/*
	 * Collects the IPv4 addresses of the configured bind interfaces, or
	 * returns null when none are configured.
	 */
	@Override
	protected InetAddress[] getBindInterfaceInetAddresses() throws IOException {
		String[] interfaceNames = Shared.bindInterfaces;
		if (null == interfaceNames) {
			return null;
		}
		List inetAddresses = new ArrayList(interfaceNames.length);
		for (int i = 0 ; i < interfaceNames.length; i++) {
			// An unknown name fails the whole call instead of being skipped.
			NetworkInterface currentNetInterface = NetworkInterface.getByName(interfaceNames[i]);
			if (null == currentNetInterface) {
				throw new IOException ("The network interface cannot be found: " + interfaceNames[i]);
			}
			
			/* add only IPv4 addresses */
			Enumeration interfaceAddresses = currentNetInterface.getInetAddresses();
			while (interfaceAddresses.hasMoreElements()) {
				InetAddress currentInetAddress = (InetAddress) interfaceAddresses.nextElement();
				if (!isIPv6Address(currentInetAddress)) {
					inetAddresses.add(currentInetAddress);
				}
			}
		}
		
		// For example, configured interfaces that carry only IPv6 addresses end here. A non-null
		// empty array would be returned by getInterfaces unchanged.
		if (inetAddresses.isEmpty()) {
			throw new IOException("No network addresses can be collected for the configured interfaces.");
		}
		return (InetAddress[]) inetAddresses.toArray(new InetAddress[inetAddresses.size()]);
	}
}
