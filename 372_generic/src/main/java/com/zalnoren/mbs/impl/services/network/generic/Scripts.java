/*
 * Runs shell scripts that carry out network adapter, connection and WLAN operations, and keeps a
 * copy of those scripts on disk. init must be called first: it reads the framework properties,
 * builds the map from operation name to script path, and copies missing scripts out of the
 * bundle's resources when the bundle data area is used. runScript and execScript look a script up
 * in that map, build an argument array, and go through PrivilegedRunner back into
 * dispatchPrivileged and runCommand0, which starts the process in one of four ways. A custom DB
 * stores bundle and fragment modification times so that changed sources cause the copied scripts
 * to be deleted and copied again.
 */
package com.zalnoren.mbs.impl.services.network.generic;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.MonitoredRuntimeService;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Holds only static state shared by every caller; an instance exists solely to serve as the
 * PrivilegedDispatcher handed to PrivilegedRunner.
 */
final class Scripts implements PrivilegedDispatcher {
	
	private static final String		DB_ALIAS					= "networkmanager.provider.java";
	
	/**
	 * Root node of the DB key; cleanDB lists the bundle ids stored under it.
	 */
	private static final String[]	DB_LAST_MODIFIED			= {"bundleLastModified"};
	
	/**
	 * Reusable DB key whose second slot is overwritten with a bundle id before each DB call, so
	 * every DB method sees the id set just before it.
	 */
	private static final String[]	DB_BUNDLE_LAST_MODIFIED		= {DB_LAST_MODIFIED[0], null};
	
	/**
	 * Slot of DB_BUNDLE_LAST_MODIFIED that holds the bundle id.
	 */
	private static final int		DB_INDEX					= 1;
	
	private static final String		PROP_COMMANDS_ENABLE		= "mbs.network.commands.enable";

	private static final String		PROP_NETWORK_COMMANDS_ROOT	= "mbs.network.commands.root";
	
	private static final String		PROP_EXEC_TYPE				= "mbs.network.commands.execType";
	
	private static final String		PROP_CHMOD_COMMAND			= "mbs.network.commands.chmod";
	
	private static final String		PROP_COMMANDS_SUFFIX		= "mbs.network.commands.suffix";
	
	/**
	 * Each operation name is used three ways: as the map key, as the file stem under scriptsRoot,
	 * and as the resource name looked up under /res/ext/ and /res/.
	 */
	static final String		PROVIDER_GET_ADAPTERS		= "NetworkAdapterProvider_getNetworkAdapters";
	
	static final String		ADAPTER_GET_ACCESS_TYPE		= "NetworkAdapter_getAccessType";
	
	static final String		ADAPTER_GET_NETWORK_TYPE	= "NetworkAdapter_getNetworkType";
	
	static final String		ADAPTER_ENABLE				= "NetworkAdapter_enable";
	
	static final String		ADAPTER_DISABLE				= "NetworkAdapter_disable";
	
	static final String		ADAPTER_IS_ENABLED			= "NetworkAdapter_isEnabled";
	
	static final String		ADAPTER_IS_LINKED			= "NetworkAdapter_isLinked";
	
	static final String		ADAPTER_IS_LOOPBACK			= "NetworkAdapter_isLoopback";
	
	static final String		ADAPTER_IS_VIRTUAL			= "NetworkAdapter_isVirtual";
	
	static final String		ADAPTER_GET_ADAPTER_PROPS	= "NetworkAdapter_getAdapterProperties";
	
	static final String		ADAPTER_GET_SUPPORTED_PROPS	= "NetworkAdapter_getAllSupportedProperties";
	
	static final String		ADAPTER_GET_WRITABLE_PROPS	= "NetworkAdapter_getAllWritableProperties";
	
	static final String		CONN_GET_CONNECTION_TYPE	= "NetworkConnection_getConnectionType";
	
	static final String		CONN_ENABLE					= "NetworkConnection_enable";
	
	static final String		CONN_DISABLE				= "NetworkConnection_disable";
	
	static final String		CONN_IS_ENABLED				= "NetworkConnection_isEnabled";
	
	static final String		CONN_IS_CONNECTED			= "NetworkConnection_isConnected";
	
	static final String		CONN_GET_STATUS				= "NetworkConnection_getCurrentStatus";
	
	static final String		CONN_GET_SUPPORTED_PROPS	= "NetworkConnection_getAllSupportedProperties";
	
	static final String		CONN_GET_WRITABLE_PROPS		= "NetworkConnection_getAllWritableProperties";
	
	static final String		CONN_SET_PROPS				= "NetworkConnection_setProperties";
	
	static final String		WLAN_ADAPTER_SCAN			= "WLANAdapter_scan";
	
	static final String		WLAN_ACCESS_POINT_GET_PROPS	= "WLANAccessPoint_getProperties";
	
	private static String		scriptsRoot;
	
	/**
	 * Chooses how runCommand0 starts a process: 1 MonitoredProcess, 2 TerminalMonitoredProcess, 3
	 * Runtime.exec, 4 the registered MonitoredRuntimeService; any other value leaves no process
	 * and ends in IllegalStateException.
	 */
	private static int			commandsVariant;
	
	private static String		commandsSuffix;

	private static BundleContext	bc;
			
	/**
	 * Maps operation name to absolute script path; only entries whose file exists or could be
	 * created remain after init.
	 */
	private static Map			scripts;

	
	/**
	 * Quotes each element and joins with single spaces, for log messages only; for example
	 * {"eth0", null} gives "eth0" "null" with each word in quotes.
	 */
	private static String arrayToString(Object[] array) {

		if (array == null)
			return "";
		
		StringBuffer strBuffer = new StringBuffer();
		
		for (int i = 0; i < array.length; i++) {
			if (i != 0)
				strBuffer.append(' ');
			// String.valueOf turns null elements into the text null rather than failing.
			strBuffer.append('\"').append(String.valueOf(array[i])).append('\"');
		}
	
		return strBuffer.toString();
	}
	
	/**
	 * Creates dictionary with the specified properties. 
	 * Each element in the array must have the following format: key=value
	 * Single backslash is used for escape. 
	 * @param pairs - the string array.
	 * @return - the specified properties.
	 */
	static Dictionary processProperties(String[] pairs) {
		// Returns null both for null input and when no pair is valid, so callers never get an
		// empty dictionary.
		if (null == pairs)
			return null;
		
		Dictionary props = new Hashtable();
		for (int i = 0; i < pairs.length; i++) {
			StringBuffer pair = new StringBuffer(pairs[i]);
			boolean isEscaped = false;
			int sepIndex = -1;
			// j is not advanced after a backslash is deleted, so the next pass sees the escaped
			// character at the same index, only clears the flag and then steps past it. For a\=b=c
			// the first = is skipped, the key becomes a=b and the value c.
			for (int j = 0; j < pair.length();) {
				if (isEscaped)
					isEscaped = false;
				else if (pair.charAt(j) == '\\') {
					isEscaped = true;
					// Deleting the backslash leaves the escaped character at index j; a trailing
					// backslash is simply removed.
					pair.delete(j, j + 1);
				} 
				else if (sepIndex == -1 && pair.charAt(j) == '=')
					sepIndex = j;
				if (!isEscaped)
					j++;
			}
			if (-1 != sepIndex) {
				String key = pair.substring(0, sepIndex);
				String value = pair.substring(sepIndex + 1);
				// Pairs with an empty key or empty value, such as =x or x=, are dropped silently.
				if (0 != key.length() && 0 != value.length())
					props.put(key, value);
			}
		}
		
		return props.isEmpty() ? null : props;
	}
	
	private static boolean existsScript(String scriptName) {

		// False for every name when commands are disabled, because init then leaves the map empty.
		boolean result = scripts.containsKey(scriptName);

		GenericActivator.debug("Script: " + scriptName + (result ? " exists." : " doesn't exist."));

		return result;
	}
	
	/**
	 * Discards the script's output and reports a nonzero exit only through the error log; a
	 * missing script is the one case that throws.
	 */
	static void runScript(String scriptName, Object[] params) {

		if (!existsScript(scriptName))
			throw new UnsupportedOperationException("There is no script: " + scriptName);

		try {
			// Each params element must be a String, since getArgs copies them into a String array;
			// anything else throws ArrayStoreException, which the catch below logs.
			if (!runCommand(getArgs((String) scripts.get(scriptName), params), null))
				GenericActivator.error("Exception while executing command: \'" + scriptName + "\' for parameters: " 
							+ arrayToString(params), null);
		}
		catch (Exception e) {
			GenericActivator.error("Exception while executing command: \'" + scriptName + "\' for parameters: "
							+ arrayToString(params), e);
		}
	}
	
	/**
	 * Returns the script's trimmed stdout lines, an empty array when there is none, or null when
	 * the script is missing and failIfMissing is false or when execution throws; the exit status
	 * is ignored here.
	 */
	static String[] execScript(String scriptName, Object[] params, boolean failIfMissing) {

		if (!existsScript(scriptName)) {
			if (failIfMissing)
				throw new UnsupportedOperationException("There is no script: " + scriptName);
			else
				return null;
		}

		try {
			ArrayList result = new ArrayList();
			runCommand(getArgs((String) scripts.get(scriptName), params), result);
			return (String[]) result.toArray(new String[result.size()]) ;
		}
		catch (Exception e) {
			GenericActivator.error("Exception while executing command: \'" + scriptName + "\' for parameters: "
							+ arrayToString(params), e);
		}
		return null;
	}
	
	/**
	 * Splits a command template on spaces and appends the given arguments; for example "chmod
	 * 0700" with two paths becomes chmod, 0700, path1, path2. The output is discarded and
	 * arguments must not be null.
	 */
	private static boolean runCommand(String command, String[] arguments) throws Exception {

		GenericActivator.debug("Run command: " + command);

		StringTokenizer cmdTokenizer = new StringTokenizer(command, " ");
		int n = cmdTokenizer.countTokens();
		String[] args = new String[n + arguments.length];
		for (int i = 0; i < n; i++) {
			args[i] = cmdTokenizer.nextToken();
		}
		System.arraycopy(arguments, 0, args, n, arguments.length);
		return runCommand(args, null);
	}
	
	/**
	 * Puts the script path first and the parameters after it; with null or empty params the array
	 * holds only the path.
	 */
	private static String[] getArgs(String scriptName, Object[] params) {
		
		String[] args;
		if (params != null && params.length != 0) {
			args = new String[params.length + 1];
			System.arraycopy(params, 0, args, 1, params.length);
			args[0] = scriptName;
		} else
			args = new String[] {scriptName};
		
		return args;
	}
	
	/**
	 * dispatchPrivileged below reads its second argument as the command array and its third as the
	 * result list, matching the positions used here; its Boolean return is the exit status.
	 */
	private static boolean runCommand(String[] args, List result) throws Exception {
		
		return ((Boolean) PrivilegedRunner.doPrivileged(null, new Scripts(), -1, args, result, null, null)).booleanValue();
	}
	
    /**
     * Returns true only when a process was started and exited with 0. With a result list, stdout
     * lines are collected into it; without one, stdout is still read to the end before waiting.
     */
    private static boolean runCommand0(String[] args, final List result) throws IOException, InterruptedException {

    	final String fullCommand = arrayToString(args);
    	boolean returnStatus = false;
    	Object o = null;
    	BufferedReader in = null;
    	String line = null;
		int totalLines = 0;
		
		if (commandsVariant == 1 || commandsVariant == 2) {
			// Shared by variants 1 and 2; for variant 2 this callback is the only place stdout
			// lines reach the result list, since no reader is opened for that variant.
			TerminalMonitoredProcessCallback callback = new TerminalMonitoredProcessCallback() {
	    		public void onErrLine(String line, TerminalMonitoredProcess process) {
	    			GenericActivator.error("NativeProcess error: " + fullCommand + " -> " + line);
	    		}
	    		public void onOutLine(String line, TerminalMonitoredProcess process) {
	    			GenericActivator.debug("NativeProcess output: " + fullCommand + " -> " + line); 
	    			if (result != null)
	    				result.add(line);
	    		}
	    		public void onClose(MonitoredProcess process) {
					int exitValue = process.exitValue();
					GenericActivator.debug("NativeProcess: close with exitValue=" + exitValue + ", " + fullCommand);
	    		}
	    		public void onCloseHang(MonitoredProcess process) {
					int exitValue = process.exitValue();
					GenericActivator.debug("NativeProcess: closeHang with exitValue=" + exitValue + ", " + fullCommand);
	    		}
			};
    		if (commandsVariant == 1) {
    			o = new MonitoredProcess(args, 1000L, true, callback);
    			in = new BufferedReader(new InputStreamReader(((Process) o).getInputStream()));
    		} else {	//commandsVariant == 2
    			o = new TerminalMonitoredProcess(args, 1000L, true, callback);
    		}
		} else if (commandsVariant == 3) {
    		o = Runtime.getRuntime().exec(args);
    		in = new BufferedReader(new InputStreamReader(((Process) o).getInputStream()));
    	} else if (commandsVariant == 4) {
    		ServiceReference ref = bc.getServiceReference(MonitoredRuntimeService.class.getName());
    		MonitoredRuntimeService runtime = (MonitoredRuntimeService) bc.getService(ref);
    		if (runtime == null) {
    			throw new IllegalStateException("No service: " + MonitoredRuntimeService.class.getName());
    		}
    		o = runtime.exec(args, null, null);
    		in = new BufferedReader(new InputStreamReader(((Process) o).getInputStream()));
    	} 

		// The first stdout line is read while stderr is drained alongside it. Stderr is logged only
		// when stdout is empty.
		Thread errDrain = null;
		StringBuffer errBuf = new StringBuffer();
		// in is null for variant 2, so no stdout is read here and line stays null.
		if (in != null) {
			// Stderr is read on its own thread so that a process writing a lot to stderr cannot
			// stall while the first stdout line is awaited.
			errDrain = drainErrors((Process) o, errBuf);
			try {
				line = in.readLine();
			} catch (IOException e) {
				line = null;
			}
		}
		// No first line means either no output at all, a read failure, or that no process was
		// started.
		if (line == null) {
    		// Reached when commandsVariant is outside 1 to 4.
    		if (o == null) {
    			throw new IllegalStateException("Not created process for command " + fullCommand);
    		}
    		String errText = "";
    		// Joining waits until the drain thread sees the end of stderr, so errText holds all of
    		// it.
    		if (errDrain != null) {
    			errDrain.join();
    			errText = errBuf.toString();
    		} else {
    			// Only variant 2 gets here: stderr is read directly on this thread because no
    			// drain thread was started.
    			BufferedReader err = new BufferedReader(new InputStreamReader(((Process) o).getErrorStream()));
    			String errline;
    			try {
    				errline = err.readLine();
    			} catch (IOException e) {
    				errline = null;
    			}
    			while (errline != null) {
    				errText += errline + "\n";
    				errline = err.readLine();
    			}
    		}
    		if (errText.length() > 0) {
    			GenericActivator.error("Error in command \'" + fullCommand + "\': \n" + errText);
    		}
    	}
    	if (result != null) {
  			while (line != null) {
  				// Lines are trimmed before storing, so callers never see leading or trailing
  				// spaces.
  				line = line.trim();
  				result.add(line);
  				totalLines++;
  				line = in.readLine();
  			}
    		if (!result.isEmpty())
    			GenericActivator.debug("Command output [" + totalLines + "] lines: " + result);
    	} else {
    		// Reads the rest of stdout so the process can finish before waitFor.
    		while (line != null)
    			line = in.readLine();
    	}
    	if (o != null) {
    		((Process) o).waitFor();
    		returnStatus = ((Process) o).exitValue() == 0;
    		((Process) o).destroy();
    	}
    	return returnStatus;
    }

	/**
	 * The thread is a daemon, so it never keeps the JVM alive; its buffer is only read when stdout
	 * gave no first line, and otherwise it is left running until stderr closes.
	 */
	private static Thread drainErrors(Process process, final StringBuffer errBuf) {
		final BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		Thread t = new Thread() {
			public void run() {
				try {
					for (String errline; (errline = err.readLine()) != null; )
						errBuf.append(errline).append('\n');
				} catch (IOException e) {
					// The stream ends with the process.
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}
    
	/**
	 * Must run before any script is used; the map is recreated first, so when commands are
	 * disabled every later lookup reports a missing script.
	 */
	static void init(BundleContext bc) {

		Scripts.bc = bc;
		
		scripts = new HashMap();
				
		boolean commandsEnabled = PropertyUtils.getBoolean(bc, PROP_COMMANDS_ENABLE);
		if (!commandsEnabled)
			return;
		
		// Defaults to variant 1; a non-numeric value makes parseInt throw NumberFormatException
		// out of init.
		commandsVariant = Integer.parseInt(PropertyUtils.getProperty(bc, PROP_EXEC_TYPE, "1"));
		commandsSuffix = PropertyUtils.getProperty(bc, PROP_COMMANDS_SUFFIX, "");
		
		//Read the value of the property that points to the directory with the scripts implementing the generic library.
		scriptsRoot = PropertyUtils.getProperty(bc, PROP_NETWORK_COMMANDS_ROOT);
		
		File bundleRootFile = null, scriptsRootFile = null;
		
		//If the property is not set, the scripts are kept in the bundle's data area
		//and the bundle is expected to provide the default implementation for the generic library.
		if (null == scriptsRoot) {
			// bundleRootFile is set only in this case, and later marks that missing scripts may be
			// copied from the bundle.
			scriptsRootFile = bundleRootFile = bc.getDataFile("scripts");
			scriptsRoot = scriptsRootFile.getAbsolutePath();
			
			//At first, the scripts directory entry is absent in the data area.
			if (!scriptsRootFile.exists()) {
				if (!scriptsRootFile.mkdir()) {
					GenericActivator.error("Cannot create scripts dir: " + scriptsRootFile.getAbsolutePath(), null);
					return;
				}
			} else if (isScriptSourceUpdated(bc))
				cleanObsoleteScripts(scriptsRootFile);
		}
		
		initScripts();
		
		//Check for existing and copy not existing default scripts in the bundle's data area.
		boolean setExecutable = false;
		for (Iterator iter = scripts.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			File scriptFile = new File((String) entry.getValue());
			// With a configured root nothing is copied, so a missing file just removes its entry;
			// in the data area a failed copy does the same.
			if (!scriptFile.exists()) {
				if (bundleRootFile == null || !createScript((String) entry.getKey(), scriptFile))
					iter.remove();
				else
					setExecutable = true;
			}
		}
		// scripts.values() is a live view, so files that setExecutable drops also disappear from
		// the map. Permissions are set on all paths, not just the new ones.
		if (setExecutable)
			setExecutable(scripts.values());
	}
		
	private static void initScripts() {
		scripts.put(PROVIDER_GET_ADAPTERS,			scriptsRoot + File.separator + PROVIDER_GET_ADAPTERS + commandsSuffix);
		scripts.put(ADAPTER_GET_ACCESS_TYPE,		scriptsRoot + File.separator + ADAPTER_GET_ACCESS_TYPE + commandsSuffix);
		scripts.put(ADAPTER_GET_NETWORK_TYPE,		scriptsRoot + File.separator + ADAPTER_GET_NETWORK_TYPE + commandsSuffix);
		scripts.put(ADAPTER_ENABLE,					scriptsRoot + File.separator + ADAPTER_ENABLE + commandsSuffix);
		scripts.put(ADAPTER_DISABLE,				scriptsRoot + File.separator + ADAPTER_DISABLE + commandsSuffix);
		scripts.put(ADAPTER_IS_ENABLED,				scriptsRoot + File.separator + ADAPTER_IS_ENABLED + commandsSuffix);
		scripts.put(ADAPTER_IS_LINKED,				scriptsRoot + File.separator + ADAPTER_IS_LINKED + commandsSuffix);
		scripts.put(ADAPTER_IS_LOOPBACK,			scriptsRoot + File.separator + ADAPTER_IS_LOOPBACK + commandsSuffix);
		scripts.put(ADAPTER_IS_VIRTUAL,				scriptsRoot + File.separator + ADAPTER_IS_VIRTUAL + commandsSuffix);
		scripts.put(ADAPTER_GET_ADAPTER_PROPS,		scriptsRoot + File.separator + ADAPTER_GET_ADAPTER_PROPS + commandsSuffix);
		scripts.put(ADAPTER_GET_SUPPORTED_PROPS,	scriptsRoot + File.separator + ADAPTER_GET_SUPPORTED_PROPS + commandsSuffix);
		scripts.put(ADAPTER_GET_WRITABLE_PROPS,		scriptsRoot + File.separator + ADAPTER_GET_WRITABLE_PROPS + commandsSuffix);
		scripts.put(CONN_GET_CONNECTION_TYPE,		scriptsRoot + File.separator + CONN_GET_CONNECTION_TYPE + commandsSuffix);
		scripts.put(CONN_ENABLE,					scriptsRoot + File.separator + CONN_ENABLE + commandsSuffix);
		scripts.put(CONN_DISABLE,					scriptsRoot + File.separator + CONN_DISABLE + commandsSuffix);
		scripts.put(CONN_IS_ENABLED,				scriptsRoot + File.separator + CONN_IS_ENABLED + commandsSuffix);
		scripts.put(CONN_IS_CONNECTED,				scriptsRoot + File.separator + CONN_IS_CONNECTED + commandsSuffix);
		scripts.put(CONN_GET_STATUS,				scriptsRoot + File.separator + CONN_GET_STATUS + commandsSuffix);
		scripts.put(CONN_GET_SUPPORTED_PROPS,		scriptsRoot + File.separator + CONN_GET_SUPPORTED_PROPS + commandsSuffix);
		scripts.put(CONN_GET_WRITABLE_PROPS,		scriptsRoot + File.separator + CONN_GET_WRITABLE_PROPS + commandsSuffix);
		scripts.put(CONN_SET_PROPS,					scriptsRoot + File.separator + CONN_SET_PROPS + commandsSuffix);
		scripts.put(WLAN_ADAPTER_SCAN,				scriptsRoot + File.separator + WLAN_ADAPTER_SCAN + commandsSuffix);
		scripts.put(WLAN_ACCESS_POINT_GET_PROPS,	scriptsRoot + File.separator + WLAN_ACCESS_POINT_GET_PROPS + commandsSuffix);
	}

	/**
	 * Looks the resource up by its bare name without commandsSuffix. Returns false when neither
	 * location holds it or copying fails, and the caller then drops the entry.
	 */
	private static boolean createScript(String script, File scriptFile) {
		BufferedReader in = null;
		PrintWriter out = null;
		try {
			//At first, try to find the script in res/ext folder, then in res folder.
			URL scriptResource = bc.getBundle().getResource("/res/ext/".concat(script));
			if (null == scriptResource)
				scriptResource = bc.getBundle().getResource("/res/".concat(script));
			if (scriptResource == null) {
				return false;
			}
				
			in = new BufferedReader(new InputStreamReader(scriptResource.openStream()));
			out = new PrintWriter(new FileWriter(scriptFile));
			// Copies line by line with println, so each line ends with the platform line separator
			// whatever the resource used.
			for (String line; (line = in.readLine()) != null; out.println(line));
			GenericActivator.debug("Script file: " + scriptResource + " was copied as: " + scriptFile.getAbsolutePath());
		} catch (IOException ex) {
			GenericActivator.error("Error creating script file: " + script, ex);

			return false;
		}finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException ex) {
					GenericActivator.error("Error closing stream script file: " + script, ex);
				}
			}
			if(out!=null){
				out.close();
			}
		}
		return true;
	}
	
	private static void setExecutable(Collection files) {
		//Try to set the execution permission on the scripts using the "setExecutable" method, looked up by reflection.
		ArrayList remains = new ArrayList(files.size());
		try {
			// On a runtime without File.setExecutable(boolean, boolean) this lookup throws, and
			// every file falls to the chmod path below.
			Method setExecutable = File.class.getMethod("setExecutable", new Class[] {Boolean.TYPE, Boolean.TYPE});
			for (Iterator iter = files.iterator(); iter.hasNext();) {
				String file = (String) iter.next();
				try {
					// The two true arguments set the executable flag for all users, not only the
					// owner.
					setExecutable.invoke(new File(file), new Object[] {Boolean.TRUE, Boolean.TRUE});
				} catch (Exception ex) {
					GenericActivator.debug("Could not call method 'File.setExecutable' for file " + file, ex);
					remains.add(file);
				}
			}
		} catch (Exception ex) {
			GenericActivator.debug("Could not call method 'File.setExecutable'.", ex);
			remains.addAll(files);
		}
		if (!remains.isEmpty()) {
			//Try to set the execution permission on the scripts using the chmod command. Default to 0700.
			String command = PropertyUtils.getProperty(bc, PROP_CHMOD_COMMAND, "chmod 0700");
			if (0 != command.length()) {
				boolean success = false;
				try {
					// All remaining paths go to one chmod call, so a single nonzero exit counts as
					// failure for every one of them.
					success = runCommand(command, (String[]) remains.toArray(new String[remains.size()]));
					if (!success)
						GenericActivator.error("Setting execution permission failed: " + command, null);
				} catch (Exception ex) {
					GenericActivator.error("Setting execution permission failed: " + command, ex);
				}
				if (!success) {
					//Delete the scripts that could not be made executable and drop them from the collection.
					for (int size = remains.size(), i = 0; i < size; i++)
						if (!new File((String) remains.get(i)).delete())
							GenericActivator.warning("Cannot delete: " + remains.get(i), null);
					files.removeAll(remains);
				}
			}
		}
	}

	private static void cleanObsoleteScripts(File scriptsRootFile) {

		GenericActivator.debug("Clean obsolete files in: " + scriptsRootFile.getAbsolutePath());

		// listFiles returns null when the path is not a readable directory; both null and empty
		// mean nothing to delete.
		File [] scriptFiles = scriptsRootFile.listFiles();

		if ((null == scriptFiles) || (0 == scriptFiles.length)) {
			return;
		}

		for (int i = 0; i < scriptFiles.length; i++) {

			// The result of delete is not checked; a file that stays behind is kept, since init
			// only copies missing files.
			scriptFiles[i].delete();
		}
	}

	/**
	 * Answers false when DBManager or PackageAdmin is not registered, so existing scripts are
	 * kept; a DB access failure answers true, so they are deleted and copied again.
	 */
	private static boolean isScriptSourceUpdated(BundleContext bc) {

		ServiceReference dbManagerSRef = bc.getServiceReference(DBManager.class.getName());
		DBManager dbManager = null == dbManagerSRef ? null : (DBManager) bc.getService(dbManagerSRef);

		if (null == dbManager) {

			GenericActivator.debug("The script source udpate is not checked, because of missing DB manager.");

			return false;
		}

		ServiceReference packageAdminSRef = bc.getServiceReference(PackageAdmin.class.getName());
		PackageAdmin packageAdmin = null == packageAdminSRef ? null : (PackageAdmin) bc.getService(packageAdminSRef);

		if (null == packageAdmin) {

			// Only the DB manager was obtained so far, so only it is released here.
			bc.ungetService(dbManagerSRef);

			GenericActivator.debug("The script source udpate is not checked, because of missing PackageAdmin.");

			return false;
		}

		DB db = null;

		try {

			db = dbManager.getCustomDB(DB_ALIAS);

			return isScriptSourceUpdated(bc.getBundle(), packageAdmin, db);
		}
		catch (IOException ioe) {

			GenericActivator.error("DB cannot be accessed with alias: " + DB_ALIAS, ioe);

			return true;
		}
		finally {

			if (null != db) {

				try {

					dbManager.ungetCustomDB(db);
				}
				catch (IOException ioe) {

					GenericActivator.error("Cannot unget the DB with alias" + DB_ALIAS, ioe);
				}
			}

			// Both services are released on every path through the try, including the return
			// inside it.
			bc.ungetService(dbManagerSRef);
			bc.ungetService(packageAdminSRef);
		}
	}

	/**
	 * Compares the stored modification time of the host and each fragment with the current one and
	 * stores the new value. On the very first run nothing counts as an update; for example if host
	 * id 12 was stored with time 1000 and now reports 2000, the value is replaced and true
	 * results.
	 */
	private static boolean isScriptSourceUpdated(Bundle hostBundle, PackageAdmin packageAdmin, DB db) throws IOException {

		DB_BUNDLE_LAST_MODIFIED[DB_INDEX] = String.valueOf(hostBundle.getBundleId());

		// A missing host entry means no earlier run recorded anything, which also suppresses the
		// new fragment case below.
		boolean isStoredHostLastModified = db.isPresent(DB_BUNDLE_LAST_MODIFIED);
		boolean isUpdated = false;

		long bundleLastModified = hostBundle.getLastModified();

		if (isStoredHostLastModified) {

			if (bundleLastModified != db.getLongValue(DB_BUNDLE_LAST_MODIFIED)) {

				db.setValue(DB_BUNDLE_LAST_MODIFIED, bundleLastModified);

				isUpdated = true;

				GenericActivator.debug("The script source is updated, because the host bundle is updated.");
			}
		}
		else {

			db.setValue(DB_BUNDLE_LAST_MODIFIED, bundleLastModified);
		}

		Bundle[] fragments = packageAdmin.getFragments(hostBundle);

		Set checkedDBNodeNames;

		// getFragments gives null when the host has no fragments; then only the host id is kept.
		if (null == fragments) {

			// Capacity plus load factor 1 fit exactly the ids to be added without a resize.
			checkedDBNodeNames = new HashSet(1, 1.f);
			checkedDBNodeNames.add(DB_BUNDLE_LAST_MODIFIED[DB_INDEX]);
		}
		else {

			checkedDBNodeNames = new HashSet(1 + fragments.length, 1.f);
			checkedDBNodeNames.add(DB_BUNDLE_LAST_MODIFIED[DB_INDEX]);

			for (int i = 0; i < fragments.length; i++) {

				DB_BUNDLE_LAST_MODIFIED[DB_INDEX] = String.valueOf(fragments[i].getBundleId());

				checkedDBNodeNames.add(DB_BUNDLE_LAST_MODIFIED[DB_INDEX]);

				bundleLastModified = fragments[i].getLastModified();

				if (db.isPresent(DB_BUNDLE_LAST_MODIFIED)) {

					if (bundleLastModified != db.getLongValue(DB_BUNDLE_LAST_MODIFIED)) {

						db.setValue(DB_BUNDLE_LAST_MODIFIED, bundleLastModified);

						isUpdated = true;

						GenericActivator.debug("The script source is updated, because the fragment is updated: " + fragments[i].getSymbolicName());
					}
				}
				else {

					db.setValue(DB_BUNDLE_LAST_MODIFIED, bundleLastModified);

					// A fragment seen for the first time is an update only if the host was already
					// recorded; on a first run all fragments are just stored.
					if (isStoredHostLastModified) {

						isUpdated = true;

						GenericActivator.debug("The script source is updated, because a new fragment is installed: " + fragments[i].getSymbolicName());
					}
				}
			}
		}

		// Ids stored from earlier runs but absent now also count as an update.
		isUpdated |= cleanDB(checkedDBNodeNames, db);

		return isUpdated;
	}

	/**
	 * Deletes every stored id not among the ids checked on this run and reports whether any was
	 * deleted; for example if fragment 15 was stored before and is gone now, its entry is removed
	 * and true is returned.
	 */
	private static boolean cleanDB(Set checkedDBNodeNames, DB db) throws IOException {

		String [] storedBundleIDs = db.list(DB_LAST_MODIFIED, (byte) 2);
		boolean isCleaned = false;

		for (int i = 0; i < storedBundleIDs.length; i++) {

			if (!checkedDBNodeNames.contains(storedBundleIDs[i])) {

				DB_BUNDLE_LAST_MODIFIED[DB_INDEX] = storedBundleIDs[i];

				db.delete(DB_BUNDLE_LAST_MODIFIED);

				isCleaned = true;

				GenericActivator.debug("The script source is updated, because the fragment is uninstalled with bundle id: " + DB_BUNDLE_LAST_MODIFIED[DB_INDEX]);
			}
		}

		return isCleaned;
	}

	private Scripts() {}
	
	/**
	 * Only args and a2 are used: args is the command array and a2 the result list, which may be
	 * null; type, a3 and a4 are ignored.
	 */
	public Object dispatchPrivileged(final int type, final Object args, 
			final Object a2, final Object a3, final Object a4)
			throws java.lang.Exception {
		
		return runCommand0((String[]) args, (List) a2);
	}
}
