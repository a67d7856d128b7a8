/*
 * Starts and stops the kit manager. On start it fills in default values for the mbs.script.base
 * and mbs.kitlist.dirs system properties, which KitsDirsList.listDirs later reads, then creates
 * the shared log, gets the parser and framework access services, builds and registers the kit
 * manager service, and registers itself as the factory for the pluggable commands. A service
 * listener keeps the parser reference in step with the registry. The startup script runs once,
 * either at once if the framework is already active or on the framework STARTED event. Stop undoes
 * the registrations and releases the services.
 */
package com.zalnoren.mbs.impl.services.kitmanager;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.services.kitmanager.KitManagerService;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class ManagerActivator implements BundleActivator, ServiceListener,
                                         FrameworkListener, ServiceFactory {

  /**
   * Static so that KitsDirsList can call log.debug; it stays null until start assigns it.
   */
  static Log log;
  private BundleContext bc;
  private ServiceRegistration servReg;
  private KitManagerServiceImpl kitService;
  private ServiceReference parserServiceRef;
  private ServiceReference fwAccessRef;
  private ServiceRegistration kitManPluggableReg;
  private KitManagerPluggableCommands pluggServ;
  /**
   * True only while this object is a framework listener, so it is removed at most once, either by
   * execStartupScript or by stop.
   */
  private boolean fl_registered = false;
  private String scriptName;

  //shows if the database shall be stored in data root dir
  //or in the default place
  static boolean storeDBinDataRootDir;

  public void start(BundleContext bc) throws Exception {
    // Boolean.getBoolean is true only when the property text equals "true", ignoring case; unset
    // or any other value gives false.
    storeDBinDataRootDir = Boolean.getBoolean("mbs.kitman.storeDBinDataRootDir"); //$NON-NLS-1$
    try{
      this.bc = bc;
      
      // Defaults must be in place before any kit directory listing reads these properties.
      setScriptBase();
      
      setLocalScriptDirs();

      log = new Log(bc, false);

      log.setDebug(Boolean.getBoolean("mbs.kitman.debug")); //$NON-NLS-1$
      log.setPrintOnConsole(Boolean.getBoolean("mbs.kitman.console")); //$NON-NLS-1$
      // get parser

      parserServiceRef = bc.getServiceReference(ParserService.class.getName());
      ParserService ps = null;
      // The parser may not be registered yet; the service is built with null, and serviceChanged
      // supplies it later.
      if(parserServiceRef != null) {
        ps = (ParserService)bc.getService(parserServiceRef);
      }
      // get framework access
      fwAccessRef = bc.getServiceReference(FrameworkAccess.class.getName());
      FrameworkAccess fa = null;
      if(fwAccessRef != null) {
        fa = (FrameworkAccess)bc.getService(fwAccessRef);
      }

      kitService = new KitManagerServiceImpl(ps, fa, bc);

      servReg = bc.registerService(
          KitManagerService.class.getName(), kitService, null);
      
      pluggServ = new KitManagerPluggableCommands(kitService);
      Hashtable props = new Hashtable(3, 1.0f); 
      props.put("group", "kitman"); //$NON-NLS-1$ //$NON-NLS-2$
      props.put("description", "Holds the Kit Manager commands"); //$NON-NLS-1$ //$NON-NLS-2$
      // Registers this object, not pluggServ, so the framework asks getService for the commands
      // object.
      kitManPluggableReg = bc.registerService(
          PluggableCommands.class.getName(), this, props);
      // The filter is a fixed string, so the syntax exception is ignored.
      try{
        //listen for the ParserService
        bc.addServiceListener(this, "(objectClass=" //$NON-NLS-1$
             + ParserService.class.getName() + ")"); //$NON-NLS-1$
      }catch (InvalidSyntaxException e){}
    } catch (Exception ex) {
      throw new BundleException(ex.getMessage(), ex);
    }
     
    scriptName = System.getProperty("mbs.kitman.startup", null); //$NON-NLS-1$
    if(scriptName != null && !scriptName.equals("")){ //$NON-NLS-1$
      // Bundle 0 is the system bundle; if it is already ACTIVE, no STARTED event will come, so the
      // script runs now.
      if(bc.getBundle(0L).getState() == Bundle.ACTIVE) {
        execStartupScript();
      } else {
        bc.addFrameworkListener(this);
        fl_registered = true;
      }
    }
  }
  
  public void stop(BundleContext bc) throws BundleException {
    try{
      if (kitManPluggableReg != null) {
        kitManPluggableReg.unregister();
      }
      pluggServ = null;
      try {
        bc.removeServiceListener(this);
      } catch (IllegalStateException e) {
        // maybe is not registered;
      }
      servReg.unregister();
      kitService.unsetParserService();
      kitService.stopService();
      if(parserServiceRef != null) {
        bc.ungetService(parserServiceRef);
      }
      parserServiceRef = null;
      kitService = null;
      log.close();
      if(fl_registered) {
        bc.removeFrameworkListener(this);
      }
      fl_registered = false;
      
    } catch (Exception ex) {
      throw new BundleException(ex.getMessage(), ex);
    }
  }

  public void serviceChanged(ServiceEvent event) {
    switch (event.getType()) {
      case ServiceEvent.REGISTERED:
        ServiceReference servRef = event.getServiceReference();
        // Only the first registered parser is adopted; once the held one unregisters, the field is
        // null again and the next registration is taken.
        if(parserServiceRef == null) {
          parserServiceRef = servRef; 
          kitService.setParserService((ParserService)bc.getService(
              parserServiceRef));
        }
        break;
      case ServiceEvent.UNREGISTERING:
        servRef = event.getServiceReference();
        // Unregistering parsers other than the held one are ignored.
        if(servRef.equals(parserServiceRef)) {
          kitService.unsetParserService();
          bc.ungetService(parserServiceRef);
          parserServiceRef = null;
        }
        break;
    }
  }
  
  private void setScriptBase() {
    String oldValue = System.getProperty("mbs.script.base"); //$NON-NLS-1$
    // An existing non-empty value is never overwritten.
    if(oldValue == null || oldValue.length() == 0) {
      Properties p = System.getProperties();
      String userDir = getServerBase();
      if(userDir != null && userDir.length() > 0) {
        try {
          // For example, a server base of /opt/mbs/ becomes file:/opt/mbs/, which listDirs strips
          // back to /opt/mbs.
          URL url = new URL("file", "", userDir);  //$NON-NLS-1$ //$NON-NLS-2$
          p.put("mbs.script.base", url.toString()); //$NON-NLS-1$
          System.setProperties(p);
        } catch (MalformedURLException e) {}
      }
    }
  }
  
  private void setLocalScriptDirs() {
    String oldValue = System.getProperty("mbs.kitlist.dirs"); //$NON-NLS-1$
    if(oldValue == null || oldValue.length() == 0) {
      Properties p = System.getProperties();
      // Semicolon-separated; KitsDirsList splits it and resolves each entry under the script base.
      p.put("mbs.kitlist.dirs", "/bin/pscripts;/demo");
      System.setProperties(p);
    }
  }

  /**
   * Cuts three trailing path segments off user.dir. For example, /opt/mbs/bin/x/y/ loses its
   * trailing slash, then becomes /opt/mbs/bin/x, /opt/mbs/bin, and /opt/mbs, and gets a "/"
   * appended. A short path such as /a is cut to the empty string, which setScriptBase then skips.
   */
  static String getServerBase(){
    Properties p = System.getProperties ( );
    String userDir = (String) p.get ( "user.dir" ); //$NON-NLS-1$
    try{
      if ( userDir == null )
        userDir = new File("").getAbsolutePath(); //$NON-NLS-1$
    }catch(Throwable e){
    }
    if ( userDir != null && userDir.length ( ) > 0 ){
      userDir = userDir.trim ( );
      if ( userDir.charAt ( userDir.length ( ) - 1 ) == '/' ||
        userDir.charAt ( userDir.length ( ) - 1 ) == '\\' )
          userDir = userDir.substring ( 0 , userDir.length ( ) - 1 );
      try{
        int ind1 = -1;
        int ind2 = -1; 
        for ( int i = 0; i < 3; i++ ){
          ind1 = userDir.lastIndexOf ( '/' );
          ind2 = userDir.lastIndexOf ( '\\' );
          userDir = userDir.substring ( 0 , ind1 < 0 && ind2 < 0 ? userDir.length ( ) : ( ind1 > ind2 ? ind1 : ind2 ) );
        }
        // ind1 and ind2 are from the last pass; the trailing separator is the kind found there.
        if ( ind1 >= 0 || ind2 >= 0 )
          userDir += ( ind1 > ind2 ? "/" : "\\" ); //$NON-NLS-1$ //$NON-NLS-2$
      }catch(Exception e){
      }
    }
    return userDir;
  }

  public void frameworkEvent ( FrameworkEvent fe ){
    // All other framework events are ignored.
    if ( fe.getType ( ) != fe.STARTED )
      return;
    execStartupScript();
  }
  private void execStartupScript (){
    // Removes the listener first so that a later STARTED event cannot run the script again.
    if(fl_registered) {
      bc.removeFrameworkListener(this);
    }
    fl_registered = false;
    // Logs an error when no service exists instead of running the script.
    if(kitService == null) {
      log.error("[Kitman] Kit Manager Not Started Properly!", //$NON-NLS-1$
          new BundleException("No KitManager")); //$NON-NLS-1$
    } else  {
      log.info(NLS.fmt("[Kitman] Starup Script is: {0}", scriptName)); //$NON-NLS-1$
      try {
        kitService.execStartupScript(scriptName);
      } catch (IOException e) {
        log.error("[Kitman] ParserService not available", e); //$NON-NLS-1$
      }
    }
  }

  public Object getService ( Bundle bundle, ServiceRegistration sr){
    // Hands out the commands for the pluggable registration, and also while kitManPluggableReg is
    // still unassigned; the object is rebuilt if stop cleared it.
    if ( sr == kitManPluggableReg || kitManPluggableReg == null ){
      if ( pluggServ == null )
        pluggServ = new KitManagerPluggableCommands (kitService);
      return pluggServ;
    }else
      return null;
  }
  /**
   * Nothing is released; the same commands object is kept for every bundle.
   */
  public void ungetService ( Bundle bundle, ServiceRegistration sr, Object so ){
  }

}
