/*
 * Serves files for the root HTTP context from a directory under the user.dir property, acting as
 * an OSGi HttpContext. getResource resolves a request path against that user directory and checks
 * whether it exists and whether it is a directory, through AccessController when
 * HttpActivator.security is set. It then refuses anything outside the canonical resources
 * directory and maps a directory to its index.html or to a listing. The privileged checks pass
 * their arguments to run through the shared type and f fields, so lock and unlock let only one
 * caller use those fields at a time.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpContext;

class RootHttpContextImpl implements HttpContext, PrivilegedExceptionAction {  
  
  public static final String DEFAULT_FILE = "index.html";
  public static final String REDIRECT_START = "mbs.http.starting.page";
  public static final String REDIRECT_UPDATE = "mbs.http.updating.page";

  Bundle sysBundle;
  private final File resourcesDirectory;
  private final File userDir;
  
  /**
   * Returning null leaves MIME type detection to the Http Service.
   */
  public String getMimeType(String name) { return null; }

  /**
   * Adds no-cache headers when HttpConstants.rootDirNoCache is set, then lets
   * DefaultHttpContext.handleSecurity0 decide whether the request proceeds.
   */
  public boolean handleSecurity(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse)
          throws IOException {
    if(HttpConstants.rootDirNoCache) {
      httpservletresponse.setHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
      httpservletresponse.setHeader("pragma", "no-cache");
    }
    return DefaultHttpContext.handleSecurity0(httpservletrequest, httpservletresponse);
  }
  
  public RootHttpContextImpl(BundleContext bc, String resourcePath) throws IOException {
    String userDirName = PropertyUtils.getProperty(bc, "user.dir", ".");
    if(File.separatorChar != '/') {
      userDirName.replace('/', File.separatorChar);
    }
    this.userDir = new File(userDirName);
    // Kept in canonical form so that the Utils.isChildOf check in getResource compares against a
    // fully resolved path.
    resourcesDirectory = new File(userDir, resourcePath).getCanonicalFile();
    sysBundle = HttpActivator.bc.getBundle(0);
  }

  /**
   * Builds the root-relative path of the start or update page; for example, start true with no
   * mbs.http.starting.page property gives HttpConstants.rootDirResource + "/starting".
   */
  public static String getDefaultRedirectPage(boolean start) {
    String prop = start ? REDIRECT_START : REDIRECT_UPDATE;
    String def = start ? "starting" : "updating";
    String location = PropertyUtils.getProperty(HttpActivator.bc, prop, def);
    return location != null ? (HttpConstants.rootDirResource + '/' + location) : null;
  }
  
  
  public URL getResource(String resource) { 
    try{
      // An empty path maps to no resource.
      if(resource.length() == 0) return null; 
      if(File.separatorChar != '/') {
        resource = resource.replace('/', File.separatorChar);
      }
      File f = new File(userDir, resource);
      boolean exists = false;
      boolean isDir = false;
      if(HttpActivator.security) {
        try{
          // A PrivilegedActionException leaves exists false, so the resource is treated as
          // missing.
          exists = ((Boolean)doPriviliged(EXISTS, f)).booleanValue();
          isDir = exists && ((Boolean)doPriviliged(IS_DIRECTORY, f)).booleanValue();
        }catch(PrivilegedActionException pe) {
        }
      }else{
        exists = f.exists();
        isDir = exists && f.isDirectory();
      }
      if(!exists) return null;
      // Runs only after the existence check; a path that leads out of resourcesDirectory, for
      // example through "..", is logged and refused.
      if(!Utils.isChildOf(resourcesDirectory, f)) {
        HttpActivator.log.error(NLS.fmt("Traversal attack occurred with the following resource: {0}", resource), null);
        return null;
      }
      boolean defaultFileExists = false;
      File defaultFile = null;
      if(isDir) {
        defaultFile = new File(f, DEFAULT_FILE);
        if(HttpActivator.security) {
          try{
            defaultFileExists = ((Boolean)doPriviliged(EXISTS, defaultFile)).booleanValue();
          }catch(PrivilegedActionException pe) {
          }
        }else{
          defaultFileExists = defaultFile.exists();
        }
        
      }
      // A directory yields its index.html if present, otherwise its own URL, or null when
      // HttpConstants.disableDirlList is set.
      URL url = isDir ? (defaultFileExists ? defaultFile.toURL() : (HttpConstants.disableDirlList ? null : f.toURL())) : f.toURL();
      return url;        
     }catch(Exception e) { HttpActivator.log.error("[HTTP] Error in RootHttpContextImpl!", e); return null; }
  }
  
  /**
   * Falls back to a direct f.isDirectory() call when security is off or the privileged call fails.
   */
  boolean isDir(File f) {
    if(HttpActivator.security) {
      try{
        return ((Boolean)doPriviliged(IS_DIRECTORY, f)).booleanValue();
      }catch(PrivilegedActionException pe) {
      }
    }
    return f.isDirectory();
  }
  

  boolean locked = false;
  int waiting;
  Object lock = new Object();
  
  static final int EXISTS = 1;
  static final int IS_DIRECTORY = 2;
  int type;
  File f;
  
  /**
   * Takes the lock before writing type and f, and run releases it once it has copied them, so
   * concurrent callers cannot overwrite each other's arguments.
   */
  Object doPriviliged(int type, File f) throws PrivilegedActionException {
    lock();
    this.type = type;
    this.f = f;
    return AccessController.doPrivileged(this);
  }

  public Object run() throws Exception{
    int type = this.type;
    File f = this.f;
    // Clearing f before unlocking drops the shared reference once the file is held in a local.
    this.f = null;
    unlock();
    return new Boolean(type == EXISTS ? f.exists() : f.isDirectory());
  }
  
  void lock() {
    synchronized(lock) {
      // waiting counts the blocked callers, so unlock calls notifyAll only when someone is
      // waiting.
      while(locked) {
        try{
          waiting++;
          lock.wait();
        }catch(Throwable e) {
        }
        waiting--;
      }
      locked = true;
    }
  }
  
  void unlock() {
    synchronized(lock) {
      locked = false;
      if(waiting > 0) lock.notifyAll();
    }
  }


}
