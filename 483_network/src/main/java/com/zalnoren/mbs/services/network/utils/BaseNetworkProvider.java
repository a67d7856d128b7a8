/*
 * Runs operating-system commands and turns their standard output into trimmed, optionally filtered
 * lines, and offers static helpers that read and write text files line by line, leaving the
 * network settings themselves to abstract methods for subclasses. A command string is split on
 * spaces into an argument array, and the array overload starts the process by one of four paths
 * fixed at construction from the mbs.network.basicprovider.commands property. The fourth path
 * looks up a runtime service through a ServiceTracker created lazily under a lock. Whichever path
 * runs, the readers are closed and the process destroyed before the result is returned.
 */
package com.zalnoren.mbs.services.network.utils;

import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.spi.NetworkAdapterProvider;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.MonitoredRuntimeService;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Base implementation of NetworkAdapterProvider that tries to provide some basic functionality (like Operating System access and file access)
 *
 */
public abstract class BaseNetworkProvider implements NetworkAdapterProvider {
  /**
   * May be null; every use sits behind a null check or behind isDebug, which is false whenever log
   * is null.
   */
  private final Log log;
  private BundleContext bc;

  private final boolean isDebug;
  /**
   * Guards the one-time creation and opening of monitoredServiceTracker in getMonitoredService.
   */
  private final Object lock = new Object();
    
  // 1-monitored process, 2-terminal monitored process, 3-runtime, 4-service
  private int commandsVariant = 1;
  
  /**
   * Created on the first command run in variant 4 and reused by later commands.
   */
  private ServiceTracker monitoredServiceTracker;
  
  public BaseNetworkProvider(BundleContext bc) {
    this(null, bc);
  }
  
  /**
   * Reads the execution variant through PrivilegedRunner with 1 as the default; a checked
   * exception from that call is swallowed and leaves variant 1, while a RuntimeException is
   * rethrown and aborts construction.
   */
  public BaseNetworkProvider(Log log, BundleContext bc) {
    this.log = log;
    this.bc = bc;
    // Local copy so the field is written once, after the privileged call has either succeeded or
    // failed.
    int commandsVariant = 1;
    try {
	commandsVariant = ((Integer) PrivilegedRunner.doPrivileged(null, new PrivilegedDispatcher() {
	    public Object dispatchPrivileged(int type, Object o1, Object o2, Object o3, Object o4) {
		return new Integer(PropertyUtils.getInteger(BaseNetworkProvider.this.bc, "mbs.network.basicprovider.commands", 1).intValue());
	    }
	}, -1, null)).intValue(); 
    } catch (RuntimeException e) {
	throw e;
    } catch (Exception e) {
    }
    this.commandsVariant = commandsVariant;
    isDebug = null != log && log.getDebug();
    if (isDebug) {
	this.log.debug("Execute commands in variant " + commandsVariant, null);
    }
  }
  
  /**
   * Joins the elements with single spaces, so an empty array gives an empty string; used for log
   * messages and as the variant 3 command line.
   */
  public static String arrayToString(String[] array) {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < array.length; i++) {
      if (i > 0) {
        result.append(' ');
      }
      result.append(array[i]);
    }
    return result.toString();
  }

  /**
   * Execute a command and return the trimmed output lines, filtered by grepString if given
   */
  public String runOSCommand(String command, String grepString) throws Exception {
    return (String)runOSCommand(command, grepString, false);
  }
  
  /**
   * Execute a command and return the trimmed output lines, filtered by grepString if given
   */
  public Object runOSCommand(String command, String grepString, boolean responseAsVector) throws Exception {
    if (isDebug) {
      log.debug("Run command: " + command, null);
    }
    // StringTokenizer skips repeated spaces and knows no quoting, so "ip  link set eth0" gives
    // four arguments and an argument containing a space cannot be passed through this overload.
    StringTokenizer cmdTokenizer = new StringTokenizer(command, " ");
    int tokenCount = cmdTokenizer.countTokens();
    String[] args = new String[tokenCount];
    for (int i = 0; i < tokenCount; i++) {
      args[i] = cmdTokenizer.nextToken();
    }
    return runOSCommand(args, grepString, responseAsVector);
  }
  
  /**
   * Runs a command and returns its trimmed output lines, filtered by grepString if given.
   * 
   * @param args
   * @param grepString
   * @return
   * @throws Exception
   */
  public String runOSCommand(String[] args, String grepString) throws Exception {
    return (String)runOSCommand(args, grepString, false);
  }
  
  /**
   * Runs a command and returns its output.
   * 
   * @param args
   * @param grepString
   * @param responseAsVector
   * @return String/Vector
   * @throws Exception
   */
  public Object runOSCommand(String[] args, String grepString, boolean responseAsVector) throws Exception {
	// The result is either the kept lines joined by '\n' or, when responseAsVector is true, a
	// Vector holding the same lines; both are built in the same pass.
	final String fullCommand = arrayToString(args);
    BufferedReader in = null;
    BufferedReader err = null;
    Process p = null;
    StringBuffer res = new StringBuffer(16);
    Vector result = new Vector();
    try {
	String inputLine = null;
	int addedLines = 0;
	// Only variants 1 and 2 receive this callback; it logs each stderr line as an error and, in
	// debug mode, each stdout line and the exit value on close.
	TerminalMonitoredProcessCallback callback = new TerminalMonitoredProcessCallback() {
	    public void onErrLine(String line, TerminalMonitoredProcess p) {
		if (null != BaseNetworkProvider.this.log) {
		    BaseNetworkProvider.this.log.error("NativeProcess error: " + fullCommand + " -> " + line, null);
		}
	    }
	    
	    public void onOutLine(String line, TerminalMonitoredProcess p) {
		if (isDebug) {
		    BaseNetworkProvider.this.log.debug("NativeProcess output: " + fullCommand + " -> " + line, null);
		}
	    }
	    
	    public void onClose(MonitoredProcess monitoredProcess) {
		int exitValue = monitoredProcess.exitValue(); 
		if (isDebug) {
		    BaseNetworkProvider.this.log.debug("NativeProcess: close with exitValue="+exitValue+", " + fullCommand, null);
		}
	    }
	    
	    public void onCloseHang(MonitoredProcess monitoredProcess) {
		int exitValue = monitoredProcess.exitValue(); 
		if (isDebug) {
		    BaseNetworkProvider.this.log.debug("NativeProcess: closeHang with exitValue="+exitValue+", " + fullCommand, null);
		}
	    }

	};
	  // A variant outside 1 to 4 matches no branch, leaves p null and ends in the
	  // IllegalStateException below.
	  if (this.commandsVariant == 1) {
	      p = new MonitoredProcess(args, 1000, true, callback);
              in = new BufferedReader(new InputStreamReader(p.getInputStream()));
              inputLine = in.readLine();
	  } else if (commandsVariant == 2) {
	      // Variant 2 waits for the process and never opens stdout here, so inputLine stays null
	      // and its output is seen only through the callback.
	      p = new TerminalMonitoredProcess(args, 1000, true, callback);
	      p.waitFor();
	  } else if (commandsVariant == 3) {
	      // Runtime.exec splits the joined string on whitespace again, so the process gets the
	      // same arguments as in the other variants only if none of them contains a space.
	      p = Runtime.getRuntime().exec(fullCommand);
              in = new BufferedReader(new InputStreamReader(p.getInputStream()));
              inputLine = in.readLine();
	  } else if (commandsVariant == 4) {
	      // Variant 4 needs a MonitoredRuntimeService registered in the framework; without one the
	      // command fails with IllegalStateException.
	      MonitoredRuntimeService runtime = getMonitoredService();
	      if (runtime == null) {
		  throw new IllegalStateException("No service: "+ MonitoredRuntimeService.class.getName()); 
	      } else {
		  p = runtime.exec(args, null, null);
	              in = new BufferedReader(new InputStreamReader(p.getInputStream()));
	              inputLine = in.readLine();
	      }
	  }
	  // No first stdout line means empty output or variant 2; stderr is then drained and logged as
	  // an error but not thrown, so the caller still gets an empty result.
	  if (inputLine == null) {
	      if (p == null) {
		  throw new IllegalStateException("Not created process for command " + fullCommand);
	      }
	      err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
	      String errText = "";
	      String errline = err.readLine();
	      while (errline != null) {
		  errText += errline + '\n';
		  errline = err.readLine();
	      }
	      if (errText.length() > 0 && null != log) {
		  log.error("Error in command '" + fullCommand + "': \n" + errText, null);
	      }
	  }
	  
	  // Each line is trimmed before filtering, and '\n' goes only between kept lines; for output "
	  // eth0 UP " and " lo UP" with grepString "eth0", the result is "eth0 UP" and addedLines is
	  // 1. With no grepString, blank lines are kept as empty strings.
	  while (inputLine != null) {
	      inputLine = inputLine.trim();
	      if (grepString == null || inputLine.indexOf(grepString) != -1) {
		  if (addedLines >= 1) {
		      res.append('\n');
		  }
		  res.append(inputLine);
		  if (responseAsVector) {
		      result.addElement(inputLine);
		  }
		  addedLines++;
	      }
	      inputLine = in.readLine();
	  }
      if (res.length() > 0 && isDebug) {
	  log.debug("Command output [" + addedLines + "] lines: " + res, null);
      }
    } catch (Exception ex) {
      if (null != log) {
        log.error("Exception while executing OS command: '" + arrayToString(args) + "', reason: " + ex, ex);
      }
      throw ex;
    } finally {
      silentClose(err);
      silentClose(in);
      if (null != p) {
      p.destroy();
      }
    }
    if (responseAsVector) {
      return result;
    } else {
      return res.toString();
    }
  }
  
  /**
   * Creates and opens the tracker once inside the privileged runner, then asks it for the service
   * on every call; dispatcher type 0 opens, any other type fetches. A checked exception while
   * opening is ignored, and one while fetching returns null, which the caller turns into an
   * IllegalStateException.
   */
  private MonitoredRuntimeService getMonitoredService() {
      synchronized (lock) {
	  PrivilegedDispatcher dispatcher = new PrivilegedDispatcher() {
	      public Object dispatchPrivileged(int type, Object o1, Object o2, Object o3, Object o4) {
		  switch (type) {
		  case 0:
		      BaseNetworkProvider.this.monitoredServiceTracker.open();
		      return null;
		  default:
		      return BaseNetworkProvider.this.monitoredServiceTracker.getService();
		  }
	      }
	  }; 
	  if (monitoredServiceTracker == null) {
	      monitoredServiceTracker = new ServiceTracker(bc, MonitoredRuntimeService.class.getName(), null);
		  try {
		      PrivilegedRunner.doPrivileged(null, dispatcher, 0, null);
				//TODO: Should we block this thread Object.wait, until the runtime service becomes available?
			    
		  } catch (RuntimeException e) {
		      throw e;
		  } catch(Exception e) {
		      //silent catch
		  }
	  }

	  try {
	      return (MonitoredRuntimeService) PrivilegedRunner.doPrivileged(null, dispatcher, 1, null);
	  } catch (RuntimeException e) {
	      throw e;
	  } catch (Exception e) {
	      return null;
	  }
      }
  }
  
  /**
   * Reads a file content as string and trims each line. If a string to be found is parameter of the method, only the
   * lines which have this string included are saved
   * 
   * @param fileLocation
   * @param grepString
   * @return
   * @throws IOException
   */
  public static String readFileAsString(String fileLocation, String grepString) throws IOException {
    BufferedReader in = null;
    try {
      File f = new File(fileLocation);
      in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
      String inputLine = in.readLine();
      int addedLines = 0;
      StringBuffer result = new StringBuffer(16);
      while (inputLine != null) {
        inputLine = inputLine.trim();
        if (grepString == null || inputLine.indexOf(grepString) != -1) {
          if (addedLines >= 1) {
            result.append('\n');
          }
          result.append(inputLine);
          addedLines++;
        }
        inputLine = in.readLine();
      }
      return result.toString();
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }
  
  /**
   * Reads each line of a file and saves it in a vector
   * 
   * @param fileLocation
   * @return
   * @throws IOException
   */
  public static Vector readFileByLines(String fileLocation) throws IOException {
    BufferedReader in = null;
    try {
      File f = new File(fileLocation);
      in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
      String inputLine = in.readLine();
      Vector result = new Vector();
      while (inputLine != null) {
        result.addElement(inputLine);
        inputLine = in.readLine();
      }
      return result;
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }
  
  /**
   * Saves Vector's elements into a file
   * 
   * @param fileLocation
   * @param lines
   * @throws IOException
   */
  public static void saveFileByLines(String fileLocation, Vector lines) throws IOException {
    PrintWriter out = null;
    try {
      File f = new File(fileLocation);
      out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f))));
      Object line;
      for (int i = 0; i < lines.size(); i++) {
        line = lines.elementAt(i);
        out.println(line);
      }
    } finally {
      if (out != null) {
        out.close();
      }
    }
  }
  
  public abstract String getDNS(NetworkAdapter networkAdapter);
  
  /**
   * If dnServer is null the setting should be disabled
   * 
   * @param networkAdapter
   * @param dnServer
   */
  public abstract void setDNS(NetworkAdapter networkAdapter, String dnServer) throws Exception;
  
  public abstract String getHostName();
  
  public abstract void setHostName(String hostName) throws Exception;
  
  public abstract String getMAC(NetworkAdapter adapter);
  
  public abstract void setMAC(NetworkAdapter adapter, String mac) throws Exception;
  
  public abstract String getIP(NetworkAdapter adapter);
  
  /**
   * If ip is null the setting should be disabled
   * 
   * @param adapter
   * @param ip
   */
  public abstract void setIP(NetworkAdapter adapter, String ip) throws Exception;
  
  public abstract String getNetMask(NetworkAdapter adapter);
  
  /**
   * If netmask is null the setting should be disabled
   * 
   * @param adapter
   * @param netmask
   * @throws Exception
   */
  public abstract void setNetMask(NetworkAdapter adapter, String netmask) throws Exception;
  
  public abstract String getGateway(NetworkAdapter adapter);
  
  /**
   * If gateway is null the setting should be disabled
   * 
   * @param adapter
   * @param gateway
   * @throws Exception
   */
  public abstract void setGateway(NetworkAdapter adapter, String gateway) throws Exception;
  
  public abstract void enableAdapter(NetworkAdapter adapter, boolean enable) throws Exception;
  
  public abstract boolean isEnabledAdapter(BaseNetworkAdapter adapter) throws Exception;
  
  public abstract boolean isLinked(BaseNetworkAdapter adapter);
  
  /**
   * Close failures are ignored so that cleanup in finally cannot replace the command's exception
   * or result.
   */
  private static void silentClose(BufferedReader r) {
    if (null != r) {
      try {
	r.close();
      } catch (IOException e) {
	//do nothing on close
      }
    }
  }
}
