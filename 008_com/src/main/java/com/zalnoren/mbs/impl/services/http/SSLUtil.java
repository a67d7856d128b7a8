/*
 * Gives the server SSL operations without a direct link to javax.net.ssl. The helper
 * SSLUtilHelperImpl is loaded by reflection on first use, and each public method then delegates to
 * it. If loading fails, the helper stays null, counter rises and the next call tries again. In
 * that case openSSLSocket and addCertificateKey throw, while getSSLSession returns null.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.propertiesfile.NLS;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

class SSLUtil {
  
  private static int counter = 0;
  private static SSLUtilHelper sslUtilHelper = null;  
    
  private static void check() {
    try{
      // Probes for the SSL classes first, so a runtime without them fails here and the failure is
      // caught.
      Class.forName("javax.net.ssl.SSLContext");
      Class tmp = Class.forName("com.zalnoren.mbs.impl.services.http.SSLUtilHelperImpl");
      sslUtilHelper = (SSLUtilHelper) tmp.newInstance();
    }catch (Throwable ee) {
      // Counts failed loads; the count appears as the attempt number in the thrown message.
      counter++;
    }
  }
  
  
  public static final ServerSocket openSSLSocket(ServerManager sman, int port, int maxClients, InetAddress address, String secureSocketProvider, String keyManagerFactoryAlgorithm, String keyManagerFactoryProvider, String trustManagerFactoryAlgorithm, String trustManagerFactoryProvider, String filter) throws Exception {       
    
      
      if (sslUtilHelper == null)       
        check();
      
      if (sslUtilHelper != null)
        return sslUtilHelper.openSSLSocket(sman, port , maxClients , address , secureSocketProvider , keyManagerFactoryAlgorithm , keyManagerFactoryProvider , trustManagerFactoryAlgorithm , trustManagerFactoryProvider, filter);
      
      throw new Exception(NLS.fmt("SSL packages not available at attempt #{0}", Integer.toString(counter)));
    
  }


  public static final void addCertificateKey(Hashtable attributes, Socket socket) throws Exception {       
    
    if (sslUtilHelper == null)       
      check();
    
    if (sslUtilHelper != null)
      sslUtilHelper.addCertificateKey(attributes, socket);
    else
      throw new Exception(NLS.fmt("SSL packages not available at attempt #{0}", Integer.toString(counter)));    

  }
  
  /**
   * Walks the class hierarchy by name, so javax.net.ssl.SSLException and its subclasses are
   * recognised without loading that class; for example, SSLHandshakeException matches through its
   * superclass.
   */
  public static boolean checkExc(Exception ioe) {
    Class c = ioe.getClass();
    while (c != null) {
      if ("javax.net.ssl.SSLException".equals(c.getName()))
        return true;
      c = c.getSuperclass();
    }
    return false;
  }
  
  public static Object getSSLSession(Socket socket) {
    
    if (sslUtilHelper == null)       
      check();
    
    return (sslUtilHelper == null) ? null : sslUtilHelper.getSSLSession(socket);
  }
}
