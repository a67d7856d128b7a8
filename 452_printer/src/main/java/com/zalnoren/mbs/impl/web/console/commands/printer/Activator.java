/*
 * Turns each configuration record delivered for one factory PID into a web console printer. On
 * start it looks up the parser service and, only if one is found, registers itself as a managed
 * service factory. The configuration admin then calls updated and deleted once per instance PID,
 * which create, reconfigure or close the printers kept in the map. Stop unregisters the factory,
 * closes every printer and releases the parser.
 */
package com.zalnoren.mbs.impl.web.console.commands.printer;

import com.zalnoren.util.parser.ParserService;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;

public class Activator implements BundleActivator, ManagedServiceFactory {
  public static final String PID = "mbs.web.console.commands.printer.fpid";  

  private BundleContext bc;
  private ServiceRegistration reg;
  /**
   * Maps each instance PID to its printer, so repeated updates reach the same object.
   */
  private Hashtable plugins = new Hashtable(4);
  private ServiceReference parserRef;
  private ParserService parserService;

  public void start(BundleContext context) throws Exception {
    bc = context;
    // If no parser service is registered, the factory is never registered and so never receives
    // configurations.
    parserRef = bc.getServiceReference((parserServiceClass == null ? parserServiceClass = loadClass("com.zalnoren.util.parser.ParserService") : parserServiceClass).getName());
    if (parserRef != null) {
      parserService = (ParserService) bc.getService(parserRef);
      // The object returned by getInstance replaces the looked-up service and is the one handed to
      // every printer.
      parserService = parserService.getInstance();
      Dictionary props = new Hashtable(3);
      props.put(org.osgi.framework.Constants.SERVICE_PID, PID);
      reg = bc.registerService((managedServiceFactoryClass == null ? managedServiceFactoryClass = loadClass("org.osgi.service.cm.ManagedServiceFactory") : managedServiceFactoryClass).getName(), this, props);
    }
  }

  public void stop(BundleContext context) throws Exception {
    if (reg != null)
      reg.unregister();
    for (Enumeration plgs = plugins.elements(); plgs != null && plgs.hasMoreElements();) {
      ConfigurationPrinterImpl printer =  (ConfigurationPrinterImpl)  plgs.nextElement();
      printer.close();
    }
    plugins.clear();
    if (parserRef != null) {
      bc.ungetService(parserRef);
      parserService = null;
    }
    bc = null;
  }
  
  static Class parserServiceClass;
  static Class managedServiceFactoryClass;

  public String getName() {
    return PID;
  }

  /**
   * A known PID is reconfigured in place, keeping its existing console registration, while an
   * unknown PID gets a new printer; a null PID is ignored.
   */
  public void updated(String pid, Dictionary props) throws ConfigurationException {
    if (pid == null)
      return;
    ConfigurationPrinterImpl printer  = (ConfigurationPrinterImpl) plugins.get(pid);
    if (printer == null) {
      // The record must hold "name" as a String and "commands" as a String array, or these casts
      // throw.
      String name = (String) props.get("name");
      String[] commands = (String[]) props.get("commands");
      printer  = new ConfigurationPrinterImpl(bc, parserService, name, commands);
      plugins.put(pid, printer);
    } else {
      String name = (String) props.get("name");
      String[] commands = (String[]) props.get("commands");
      printer.configurationChanged(name, commands);
    }
  }

  public void deleted(String pid) {
    // Removing before closing lets a later update with the same PID create a fresh printer.
    ConfigurationPrinterImpl printer = (ConfigurationPrinterImpl) plugins.remove(pid);
    if (printer != null)
      printer.close();
  }
  
  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, so a missing class fails as an Error.
   */
  static Class loadClass(String className){
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
