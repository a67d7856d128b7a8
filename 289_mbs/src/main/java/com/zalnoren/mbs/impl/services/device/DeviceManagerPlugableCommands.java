/*
 * Provides console commands, grouped under "dm", that print the device manager's state as held by
 * a Container. executeCommand maps each command name or short alias to a private printer. Unknown
 * names get a message, and any exception is printed with its stack trace to the same output stream
 * rather than thrown. The printers read the container's driver, device, locator and idle-device
 * enumerations, the attach logger, and static settings written by DeviceManagerActivator.updated.
 * printDev and printDriver format a single entry each and are shared by several commands.
 */
package com.zalnoren.mbs.impl.services.device;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.device.Constants;
import org.osgi.service.device.Device;

/**
 * Pluggable commands for DevManager. <br/>
 * Commands are:<br/>
 * drivers - prints all drivers registered in framework <br/>
 * devr - prints all drivers and the devices registered by them <br/>
 * devices - prints all devices registered in framework <br/>
 * locators - prints all registered driver locators <br/>
 * idledevices - prints all idle devices <br/>
 * attachlogs - prints all attached logs from the log file <br/>
 * info - shows the device manager configuration <br/>
 * attachments - prints all attachments done by the device manager
 */
class DeviceManagerPlugableCommands implements PluggableCommands {

  /**
   * Source of every value printed; given once in the constructor and never replaced.
   */
  private Container container;

  protected DeviceManagerPlugableCommands(Container container) {
    this.container = container;
  }

  public String getGroupName() {
    return "dm";
  }

  public String getGroupHelpMessage() {
    return "Holds the commands of the DeviceManager Bundle";
  }

  /**
   * Builds a new array on each call, so callers may modify it freely.
   */
  public CommandInfo[] getCommandsInfo() {
    return initCommands();
  }

  /**
   * The args array is ignored by every command; names and aliases must match those listed in
   * initCommands.
   */
  public void executeCommand(String command, String[] args, PrintStream output) {
    try {
      if (command.equals("drivers") || command.equals("dr")) {
        commandDrivers(output, false);
      } else if (command.equals("devr")) {
        commandDrivers(output, true);	
      } else if (command.equals("devices") || command.equals("dev")) {
        commandDevices(output);
      } else if (command.equals("locators") || command.equals("l")) {
        commandLocators(output);
      } else if (command.equals("idledevices") || command.equals("idev")) {
        commandIdleDevices(output);
      } else if (command.equals("attachlogs") || command.equals("a")) {
        commandAttachLog(output);
      } else if (command.equals("info") || command.equals("i")) {
        info(output);
      } else if (command.equals("attachments") || command.equals("at")) {
        attachments(output);
      } else {
        output.println(NLS.fmt("No such command: {0}", command));
      }
    } catch (NumberFormatException k) {
      // NumberFormatException is reported as a bad parameter; any other failure falls to the
      // general catch below.
      output.println("Exception: Incorrect parameter!");
      k.printStackTrace(output);
    } catch (Throwable e) {
      output.println(NLS.fmt("Exception: Could not execute the command : {0}", e
          .getMessage()));
      e.printStackTrace(output);
    }
  }

  private static CommandInfo[] initCommands() {
    // The array order is the order in which the commands are listed to the user.
    CommandInfo[] info = new CommandInfo[8];
    info[0] = new CommandInfo(new String[] { "drivers", "dr" },
        "Prints all registered drivers", null);
    info[1] = new CommandInfo(new String[] { "devr" },
        "Prints all registered drivers and devices registered by them", null);
    info[2] = new CommandInfo(new String[] { "devices", "dev" },
        "Prints all registered devices", null);
    info[3] = new CommandInfo(new String[] { "locators", "l" },
        "Prints all registered driver locators", null);
    info[4] = new CommandInfo(new String[] { "idledevices", "idev" },
        "Prints all idle devices", null);
    info[5] = new CommandInfo(new String[] { "attachlogs", "a" },
        "Prints all attached logs from the log file", null);
    info[6] = new CommandInfo(new String[] { "info", "i" },
        "Shows the current values of the device manager configuration", null);
    info[7] = new CommandInfo(new String[] { "attachments", "at" },
        "Prints information for all attachments done by the Device Manager", null);
    return info;
  }
  
  /**
   * Walks container.devices, whose keys are ServiceReferences and values are Covers, and prints
   * only devices in the ATTACHED state together with their driver.
   */
  private void attachments(PrintStream output) {
    boolean thereAreAttachedDevices = false;
    Hashtable 	devices;
    Cover   	cDev;
    Cover   	cDrv;
    ServiceReference devServRef;
    
    devices = container.devices;
    if (devices == null) {
    	output.println("No attachments are done by the Device Manager.");
    	return;
    }
    Enumeration e = devices.keys();
    while (e.hasMoreElements()) {
    	devServRef = (ServiceReference)e.nextElement();
    	try {
    	  cDev = (Cover)devices.get(devServRef);
    	  // An exception from a single entry is swallowed by the catch below, so the remaining
    	  // devices are still listed.
    	  if (cDev.getCoverState() == Container.ATTACHED) { // attached to driver
    		
    		Cover[] cAtt = cDev.getAttachments();
    		// Exactly one attachment is required; a device with zero or several attachments is
    		// skipped.
    		cDrv = (cAtt != null && cAtt.length == 1) ? cAtt[0] : null;
    		if (cDrv == null) {
    			continue;
    		}
    		thereAreAttachedDevices = true;
    		output.println();
    		// Passing -1 makes printDev omit the number prefix.
    		printDev(output, cDev, -1);
    		output.println("  Attached To:");
    		printDriver(-1, cDrv, output);   		
            PCommandsUtils.printChars(output, '-', 40, true);
    	  }     
    	}
    	catch (Exception exc) {
    		
    	}
      }
    // Also reached when the table holds devices but none of them is attached.
    if (!thereAreAttachedDevices) {
    	output.println("No attachments are done by the Device Manager.");
    }
  }

  /**
   * A negative number omits the prefix; for example, 3 yields "3.  DRIVER_ID: ..." followed by the
   * other fields on separate lines.
   */
  private final void printDriver(int number, Cover driver, PrintStream output) {

    Object [] ds = { 
        number < 0 ? "" : number + ". ",
        driver.name,
        driver.isInstalledByDM() ? Boolean.TRUE : Boolean.FALSE,
        Long.toString(driver.bundle.getBundleId()),
        Long.toString(driver.serviceID),
        Integer.toString(driver.serviceRanking)
        };
    output.println(NLS.fmt(
        "{0} DRIVER_ID: {1} \nInstalled by DM: {2}\nBundle ID: {3}\nService ID: {4}\nService Ranking: {5}\n",
        ds));
  }

  /**
   * With devr true, also lists the devices that each driver's bundle has registered.
   */
  private void commandDrivers(PrintStream output, boolean devr) {
    ServiceReference[] dev;

    final Enumeration drivers = container.getAllDrivers();
    if (drivers != null && drivers.hasMoreElements()) {
      int num = 1;
      while (drivers.hasMoreElements()) {
        Cover cDr = (Cover) drivers.nextElement();
        printDriver(num++, cDr, output);
        
        // find out whether the given driver is attached to some device 
        Cover[] aDevs = cDr.getAttachments();
        // A driver with a null or empty attachment array is reported as not attached.
        if (aDevs != null && aDevs.length > 0) { // driver is attached 
        	output.println("driver attached to: ");
        	for (int i = 0; i < aDevs.length; i++) {
        		output.println("   Device: " + aDevs[i].realService);
        	}
        }
        else {
        	output.println("driver not attached");
        }
        int devCount = 0; // number of devices which are registered by this driver
        // find out whether the driver is driver of some devices:
        if (devr) {
	        Bundle b = cDr.bundle;
	        if (b != null) {
	        	dev = b.getRegisteredServices();
		        if ( dev != null && dev.length > 0 ) {
		        	for (int i = 0; i < dev.length; i++) {
		        		boolean isDevice = false;
		        		// Any non-null DEVICE_CATEGORY marks a device here, unlike the activator,
		        		// which also requires a String or String[] value.
		        		if (dev[i].getProperty(Constants.DEVICE_CATEGORY) != null) {
							isDevice = true;
						}
			       		// services implementing org.osgi.service.device.Device are devices too
			       		Object serv = DeviceManagerActivator.bc.getService(dev[i]);
			       		if (serv instanceof Device) {
			       			isDevice = true;
			       		}
		       			if (isDevice) {
		       				// The header is printed once, before the first device found.
		       				if (devCount == 0) {
		       					output.println("driver registered:");
		       				}
		       				output.println("   Device: " + serv);
		       				++devCount;
		       			}
		       			DeviceManagerActivator.bc.ungetService(dev[i]);
		        	  }
			       	  // Reached when the bundle registered services but none of them was a device.
			       	  if (devCount == 0) {
			       		output.println("driver registered no devices");  
			       	  }
			       	}    
		           else {
		              output.println("driver registered no devices");
		           }  
		     	}  
        }
        output.println();
      }
    } else {
      output.println("There aren't any drivers registered in framework.");
    }
  }

  /** print all devices regitered in the framework */
  public void commandDevices(PrintStream output) {

    final Enumeration devices = container.getAllDevices();
    // A null or an empty enumeration produces the same message.
    if (devices == null || !devices.hasMoreElements()) {
      output.println("There are no devices registered in framework.");
      return;
    }

	int num = 1;
    while (devices.hasMoreElements()) {
      printDev(output, (Cover) devices.nextElement(), num++);
    }
  }

  /**
   * Prints a single device; only the first attached driver's name is shown, or null when there is
   * none.
   */
  private static void printDev(PrintStream output, Cover device, int number) {
      Cover[] attachedDrivers = device.getAttachments();
      Cover attachedDriver = (attachedDrivers == null || attachedDrivers.length == 0) ?
          null : attachedDrivers[0];
      Vector categories = null;
      final String[] pp = device.categories; 
      // Categories are copied into a Vector so that the formatted output shows them as a list; the
      // value stays null when there are none.
      for (int i = 0; pp != null && i < pp.length; i ++) {
        if (categories == null) {
          categories = new Vector(2);
        }
        categories.addElement(pp[i]);
      }

      // A number of -1 omits the prefix, as used by the attachments command.
      Object[] pargs = { 
          number == -1 ? "" : number + ". ",
          device.name,
          device.pid,
          attachedDriver != null ? attachedDriver.name : null,
          Long.toString(device.bundle.getBundleId()),
          categories,
          device.getProperty(Constants.DEVICE_DESCRIPTION),
          device.getProperty(Constants.DEVICE_SERIAL)
          };

      output.println(NLS.fmt(
          "{0} DEVICE : {1}\nPID : {2}\nDriver ID : {3}\nBundle ID : {4}\nCategory : {5}\nDescription : {6}\nSerial : {7}\n",
          pargs));
    }

  /** prints all idle devices */
  private void commandIdleDevices(PrintStream output) {

    final Enumeration idleDv = container.getIdleDevices();
    // Only a null enumeration prints the message; an empty one prints nothing at all.
    if (idleDv == null) {
      output.println("There are no idle devices in framework.");
    } else {
      int j = 1;
      while (idleDv.hasMoreElements()) {
        Cover idleDevice = (Cover) idleDv.nextElement();
        // Null entries are printed as "N. null" so the numbering stays continuous.
        if (idleDevice != null) {
          printDev(output, idleDevice, j++);
        } else {
          output.println(j++ + ". " + "null");
        }
      }
    }
  }

  /** prints all registered driver locators */
  private void commandLocators(PrintStream output) {

    final Enumeration locators = container.getLocators();
    if (locators != null && locators.hasMoreElements()) {
      // The counter starts at 0, so the first locator is printed as "1.".
      for (int i = 0; locators.hasMoreElements(); i++) {
        Cover cDr = (Cover) locators.nextElement();
        output.println(NLS.fmt("{0}. {1}\nBundle ID: {2}\n ", Integer.toString(i
            + 1), cDr.realService, Long.toString(cDr.bundle.getBundleId())));
      }
    } else {
      output.println("There are no driver locators registered in framework.");
    }
  }

  /** prints all attached logs from the log file. */
  private void commandAttachLog(PrintStream output) {
    // The logger may be null, in which case no attachment log can be read.
    if (container.manager.logger != null) {
      Hashtable attTable = container.manager.logger.getAttachmentsLog();
      if (attTable != null && attTable.size() > 0) {
        for (Enumeration e = attTable.keys(); e.hasMoreElements();) {
          Object dev = e.nextElement();
          output.println(NLS.fmt(
			  "Device PID: {0}\nDriver  ID: {1}\n",
			  dev, attTable.get(dev)));
        }
      } else {
        output.println("There are no attachments.");
      }
      output.println();
    } else {
      output.println("AttachLogger does not exist!");
    }
  }

  private void info(PrintStream out) {
	  
	  // Each value is built in the same order as the {0}..{4} placeholders of the format string
	  // below.
	  Object[] info = {
			  	// idle driver uninstall timeout
			  	Long.toString(DeviceManagerActivator.IDLE_DRIVER_UNINSTALL_TIME_OUT),
			  	// check for dirty drivers
				IdleDriverUninstaller.checkDirtyDrivers ? Boolean.TRUE : Boolean.FALSE,
				// whether attachments are left out of the attach log file:			  
			    	(container.manager.logger != null && AttachLogger.unlogAttachments) ? Boolean.TRUE : Boolean.FALSE,
			    // check locators for identical DRIVER_ID:
		    	DeviceManagerActivator.checkLocators ? Boolean.TRUE : Boolean.FALSE,
		    	// installed driver bundles
		    	Integer.toString(container.manager.uninstaller.howInstalledByDM())
	  };
	  
	  out.println(NLS.fmt(
	      "devicem.idledriver.uninstall.timeout   : {0} ms\ndevicem.check.dirty.drivers            : {1}\ndevicem.unlog.attachments              : {2}\ndevicem.check.locators.identical.drvid : {3}\ninstalled driver bundles                   : {4}\n",
	      info));
  }
}
