/*
 * Lists the operations through which the driver obtains local interfaces, multicast addresses,
 * sockets and datagram packets, and turns addresses into URL host text. Callers work through an
 * implementation of this interface instead of constructing these objects themselves.
 */
package com.zalnoren.mbs.impl.services.upnp.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;

public interface NetworkInterfaceParser {
  
  /**
   * Returns <code>InetAddress</code> part <code>hostAddress</code> 
   * to be used in the URL.
   * 
   * @param inetAddress <code>InetAddress</code> which contains the
   *  <code>hostAddress</code>.
   *  
   * @return <code>hostAddress</code> part of the give <code>inetAddress</code>.
   */
  public String getUrlHostAddress(InetAddress inetAddress);
  
  public InetAddress[] getInterfaces() throws IOException;
  
  public InetAddress[] getMulticastAddresses(InetAddress[] addrs) throws IOException;
  
  public boolean isIPv6Address(InetAddress address);
  
  public MulticastSocket createMulticastSocket(InetAddress iface, int port,
      InetAddress host, int ttl) throws IOException;
  
  public DatagramSocket createDatagramSocket(InetAddress iface, int port)
      throws IOException;
  
  /**
   * The multicast listener calls this with a null address and port 0 to get a packet that receives
   * into arr.
   */
  public DatagramPacket createDatagramPacket(InetAddress ia, int port, byte[] arr);
  
  public Socket createSocket(InetAddress iface, InetAddress host, int port,
      int construct) throws IOException;
  
  public ServerSocket createServerSocket(int port) throws IOException;
  
  public boolean isMultipleIntefaceDisabled();
  
}
