/*
 * Builds SSL server sockets and reads peer certificates and sessions from SSL connections.
 * openSSLSocket gets its factory from createFactory. That factory is either a registered
 * SSLServerSocketFactory service matching an OSGi filter, or an SSLContext assembled from key and
 * trust managers configured by arguments and framework properties. addCertificateKey and
 * getSSLSession act only on SSLSocket instances and leave other sockets alone.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.common.PropertyUtils;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Collection;
import java.util.Hashtable;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class SSLUtilHelperImpl implements SSLUtilHelper {
    
  private static final String X509 = "javax.servlet.request.X509Certificate";  
  
  public ServerSocket openSSLSocket(ServerManager sman, int port, int maxClients, InetAddress address, String secureSocketProvider, String keyManagerFactoryAlgorithm, String keyManagerFactoryProvider, String trustManagerFactoryAlgorithm, String trustManagerFactoryProvider, String filter) throws Exception {       
    ServerSocket ss  = null;
    SSLServerSocketFactory sslServerSocketFactory = createFactory(sman, secureSocketProvider, keyManagerFactoryAlgorithm, keyManagerFactoryProvider, trustManagerFactoryAlgorithm, trustManagerFactoryProvider, filter);
    if(sslServerSocketFactory != null) {   
      // Opens the listening socket on the given port, with backlog maxClients and the given bind
      // address.
      ss = (SSLServerSocket)sslServerSocketFactory.createServerSocket(port, maxClients, address);
      // try to set needClientAuth from the framework properties - in case client authentication is required. By default needClientAuth is set to false!  
      ((SSLServerSocket)ss).setNeedClientAuth(PropertyUtils.getBoolean(HttpActivator.bc, "mbs.https.needClientAuth"));
    }
    else
      throw new Exception("No SSLServerSocketFactory found!");   
    
    return ss;
  }

   /**
    * With a non-empty filter, the first matching service is used and its reference is stored in
    * sman.sslRef; otherwise a "TLS" SSLContext is initialised from the configured key and trust
    * managers. A null return makes openSSLSocket throw.
    */
   SSLServerSocketFactory createFactory(ServerManager sman, String secureSocketProvider, String keyManagerFactoryAlgorithm, String keyManagerFactoryProvider, String trustManagerFactoryAlgorithm, String trustManagerFactoryProvider, String filter) throws Exception {
     if(filter != null && filter.length() != 0) {
       SSLServerSocketFactory sslServerSocketFactory = null;
       Collection<ServiceReference<SSLServerSocketFactory>> sRefs =  
         ServerManager.bc.getServiceReferences(SSLServerSocketFactory.class, filter);
       if(sRefs.size()>0) {
         ServiceReference<SSLServerSocketFactory> sRef = sRefs.iterator().next();
         sslServerSocketFactory = ServerManager.bc.getService(sRef);    
         if(sslServerSocketFactory != null) sman.sslRef = sRef;
       }
       // With no service bound, sman.addToStopped is set and null is returned.
       if(sman.sslRef == null) sman.addToStopped = true;
       return sslServerSocketFactory;
     }
     
    KeyManagerFactory kmFactory = null;
    KeyManager[] km = null;
    TrustManagerFactory tmFactory = null;
    TrustManager[] tm = null;
    BundleContext bc = HttpActivator.bc;

    String sProvider = secureSocketProvider;
    // The argument takes precedence; the mbs.http.tlsprovider property is only the fallback.
    if(sProvider == null) sProvider = PropertyUtils.getProperty(bc, "mbs.http.tlsprovider");
    String ks_file = null; 
    SSLContext ctx = null;
    
    // The key store file is looked up both with an explicit TLS provider and without one.
    ks_file = PropertyUtils.getProperty(bc, "javax.net.ssl.keyStore");
    if(sProvider != null && sProvider.length() != 0) ctx = SSLContext.getInstance("TLS", sProvider);    
    else{
     // Without a provider, a key store value of "NONE" skips all configuration and returns the
     // platform default factory.
     if("NONE".equals(ks_file))
       return (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
     ctx = SSLContext.getInstance("TLS");
    }
    // The algorithm and the provider each fall back to a framework property only when the argument
    // is null or empty; with no algorithm at all, the platform default algorithm is used.
    if(keyManagerFactoryAlgorithm == null || keyManagerFactoryAlgorithm.length() == 0)
      keyManagerFactoryAlgorithm = PropertyUtils.getProperty(bc, "keyManagerFactoryAlgorithm");
    if(keyManagerFactoryProvider == null || keyManagerFactoryProvider.length() == 0)
      keyManagerFactoryProvider = PropertyUtils.getProperty(bc, "mbs.http.keyManagerFactoryProvider");
    
    if(keyManagerFactoryAlgorithm != null && keyManagerFactoryAlgorithm.length() > 0) {
      if(keyManagerFactoryProvider != null && keyManagerFactoryProvider.length() > 0)
        kmFactory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm, keyManagerFactoryProvider);
      else
        kmFactory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
    } else
      kmFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    
    if(kmFactory != null) {
      KeyStore ks = null;
      char [] pwd = null;

      // The key store is loaded only when both its path and its password are set; on a load error
      // it is logged and the factory is initialised with a null store and password instead.
      if(ks_file != null && ks_file.length() > 0) {
        String ks_pwd = PropertyUtils.getProperty(bc, "javax.net.ssl.keyStorePassword");
        if(ks_pwd != null) try{
          String keyStoreType = PropertyUtils.getProperty(bc, "javax.net.ssl.keyStoreType", "JKS");
          ks = KeyStore.getInstance(keyStoreType); 
          ks.load(new FileInputStream(ks_file), pwd = ks_pwd.toCharArray());   
        }catch(Throwable t) {
          HttpActivator.log.warning("Error loading SSL key store", t);
          ks = null;
          pwd = null;
        }
      }
      kmFactory.init(ks, pwd);
      km = kmFactory.getKeyManagers();
    }
    
    if(trustManagerFactoryAlgorithm == null || trustManagerFactoryAlgorithm.length() == 0)
      trustManagerFactoryAlgorithm = PropertyUtils.getProperty(bc, "mbs.http.trustManagerFactoryAlgorithm");
    if(trustManagerFactoryProvider == null || trustManagerFactoryProvider.length() ==0)
      trustManagerFactoryProvider = PropertyUtils.getProperty(bc, "mbs.http.trustManagerFactoryProvider");
    // Unlike the key manager, no trust manager factory is created unless an algorithm is
    // configured, so tm stays null.
    if(trustManagerFactoryAlgorithm != null && trustManagerFactoryAlgorithm.length() > 0) {
      if(trustManagerFactoryProvider != null && trustManagerFactoryProvider.length() > 0)
        tmFactory = TrustManagerFactory.getInstance(trustManagerFactoryAlgorithm, trustManagerFactoryProvider);
      else
        tmFactory = TrustManagerFactory.getInstance(trustManagerFactoryAlgorithm);
    }
    
    if(tmFactory != null) {
      KeyStore ks = null;

      // Reads the same javax.net.ssl.keyStore file, but with the trust store password and the
      // trust store type, which defaults to JKS.
      if(ks_file != null && ks_file.length() > 0) {
        String ks_pwd = PropertyUtils.getProperty(bc, "javax.net.ssl.trustStorePassword");
        if(ks_pwd != null) {
          try{
            String keyStoreType = PropertyUtils.getProperty(bc, "javax.net.ssl.trustStoreType", "JKS");
            ks = KeyStore.getInstance(keyStoreType); 
            ks.load(new FileInputStream(ks_file), ks_pwd.toCharArray());
          }catch(Throwable t) {
            HttpActivator.log.warning("Error loading SSL trust store", t);
            ks = null;
          }
        }
      }
      tmFactory.init(ks);
      tm = tmFactory.getTrustManagers();
    }
    // A null km or tm lets SSLContext use the installed defaults, and a null SecureRandom selects
    // the default source.
    ctx.init(km, tm, null);
    return ctx.getServerSocketFactory();
  }

  public void addCertificateKey(Hashtable attributes, Socket socket) throws Exception {
    if(socket instanceof SSLSocket) {
      SSLSocket sslSocket = (SSLSocket)socket;
      // An existing attribute is kept, so the certificates are read only once per attribute table.
      // getPeerCertificates throws when the peer is not authenticated, and that exception
      // propagates to the caller.
      if(!attributes.containsKey(X509)) { 
        Object value = sslSocket.getSession().getPeerCertificates();
        attributes.put(X509, value);
      }
    }
  }

  public Object getSSLSession(Socket socket) {
    return socket instanceof SSLSocket ? ((SSLSocket)socket).getSession() : null; 
  }
}
