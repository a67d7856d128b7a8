package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.mbs.impl.services.upnp.cp.RequestSinck;
import com.zalnoren.mbs.impl.services.upnp.cp.Statics;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Filter;

/**
 * Thread listening on a multicast socket. Each received datagram is passed
 * to the SSDP server (if the sender matches the client IP filter, when one
 * is set) and to the SSDP client.
 */
public class MSocketServer extends Thread {

  /**
   * Registers this class's debug switch when the class loads and keeps its index.
   */
  private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.util.MSocketServer");
  private static final String NAME_PREFIX = "[UPnPDriver] - ".concat("UPnP Channel Listener on ");

  private final MulticastSocket multicastSocket;
  
  private final Map<String, String> clientProps = new HashMap<String, String>(1, 1);

  private final InetAddress localInterface;
  
  private boolean terminated = false;
  private boolean running = true;

  /**
   * Constructor with assigned local interface on which the requests are received.
   */
  public MSocketServer(MulticastSocket multicastSocket, InetAddress localInterface) {
    super();
    // One above normal priority so incoming multicast traffic is drained ahead of ordinary
    // threads.
    setPriority(NORM_PRIORITY + 1);
    this.multicastSocket = multicastSocket;
    this.localInterface = localInterface;
    try {
      setName(NAME_PREFIX + this.localInterface);
      // The receive timeout lets run return to its terminated check periodically instead of
      // blocking forever.
      this.multicastSocket.setSoTimeout(UPnPConstants.propertyValServerSocketTimeout);
    } catch (SocketException e) {
      // ignored
    }
  }

  /**
   * Receives datagrams while <value>terminated</value> is not set to <value>true</value>.
   */
  public void run() {
    final int pSize = 1024;
    byte[] buff = new byte[pSize];
    DatagramPacket dp;
    while (!terminated) {
      try {
        // Reuses one 1024-byte buffer; longer datagrams are truncated by receive.
        dp = Shared.nip.createDatagramPacket(null, 0, buff);
        multicastSocket.receive(dp);
      } catch (IOException ioe) {
        // Timeouts land here and just loop back to the terminated check.
        continue;
      } catch (Throwable th) {
        Logger.trace(Logger.TYPE_ERROR, "MSocketServer.java", 69, "MSocketServer", "run",
            "An error while receiving datagram packet.", th);
        continue;
      }

      try {
        String all = null;
        
        // With a client IP filter set, only matching senders reach the server parser; the client
        // parser always sees the datagram.
        if (Shared.ssdpServer != null) {
          Filter clientIPFilter = Statics.clientIPFilter;
          if (clientIPFilter != null) {
            // The single-entry map is reused per packet; only "ip" is ever put, so it is
            // overwritten each time.
            clientProps.put("ip", dp.getAddress().getHostAddress());
            if (clientIPFilter.matches(clientProps)) {
              all = new String(dp.getData(), 0, dp.getLength());
              RequestSinck.parse(all, localInterface);
            }
          } else {
            all = new String(dp.getData(), 0, dp.getLength());
            RequestSinck.parse(all, localInterface);
          }
        }
        if (Shared.ssdpClient != null) {
          // The datagram is decoded at most once and shared between server and client.
          if (all == null) {
            all = new String(dp.getData(), 0, dp.getLength());
          }
          Shared.ssdpClient.parse(all, localInterface, dp.getAddress(), dp.getPort());
        }
      } catch (Throwable thr) {
        Logger.trace(Logger.TYPE_ERROR, "MSocketServer.java", 98, "MSocketServer", "run",
            "Serious error has occurred: " + thr, thr);
      }
      for (int j = 0; j < pSize; j++) {
        buff[j] = 0; // clean buff for next iteration.
      }
    }
    // Signals waitFor that the loop has exited.
    running = false;
  }

  /**
   * Method used by thread terminator to sync the termination process.
   */
  public void waitFor() {
    Object sync = new Object();
    // Polls every 10 ms; the local sync object is never notified, so only the timeout wakes it.
    while (running) {
      synchronized(sync) {
        try {
          sync.wait(10);
        } catch (Exception e) {
          // ignored
        }
      }
    }
  }

  /**
   * Method used during the finalizing process of this thread.
   */
  public void terminate() {
    // Closing the socket makes a blocked receive throw, so run sees terminated without waiting for
    // the timeout.
    terminated = true;
    try {
      multicastSocket.close();
    } catch (Throwable th) {
      Logger.trace(Logger.TYPE_ERROR, "MSocketServer.java", 125, "MSocketServer", "terminate",
          "An error while closing the socket.", th);
    }
  }
}
