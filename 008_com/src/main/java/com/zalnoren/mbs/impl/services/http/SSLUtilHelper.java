/*
 * Declares the SSL-dependent operations that SSLUtil loads by reflection through
 * SSLUtilHelperImpl; its signatures use only ServerSocket, Socket and Object, so callers need no
 * javax.net.ssl types.
 */
package com.zalnoren.mbs.impl.services.http;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public interface SSLUtilHelper {
  ServerSocket openSSLSocket(ServerManager sman, int port, int maxClients, InetAddress address, String secureSocketProvider,
      String keyManagerFactoryAlgorithm, String keyManagerFactoryProvider, String trustManagerFactoryAlgorithm,
      String trustManagerFactoryProvider, String filter) throws Exception;
  
  void addCertificateKey(Hashtable attributes, Socket socket) throws Exception;
  
  Object getSSLSession(Socket socket);
}
