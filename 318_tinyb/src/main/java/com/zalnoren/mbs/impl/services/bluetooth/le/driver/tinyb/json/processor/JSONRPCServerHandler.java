/*
 * Launches and supervises the native tinyb_jsonrpc server process, and starts the socket client,
 * JSON-RPC processor and BluetoothManagerImpl once the server reports its port. startServer finds
 * the executable through the class loader's findLibrary, marks it executable, and runs it with the
 * two configured ports and an LD_LIBRARY_PATH extended by the executable's folder. It then waits
 * until onOutLine parses the port announcement from the process output and signals
 * portOpenedCondition. onClose treats an exit that happens while not closed as a crash, tears
 * everything down and usually restarts, while stopServer performs a requested shutdown. The
 * processor and the driver configuration are static, so the static getters return those of the
 * most recently constructed handler.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.processor;

import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.BtleDriverConfiguration;
import com.zalnoren.mbs.services.btle.BluetoothException;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONRPCServerHandler implements TerminalMonitoredProcessCallback{

	/**
	 * Exit code for which onClose does not restart the server.
	 */
	private static final int NO_BLE_ADAPTER_ERROR_CODE = 1;
	private static final Logger LOG = LoggerFactory.getLogger(RemoteCallback.class);

	/**
	 * Milliseconds (10 000) that startServer waits for the port announcement.
	 */
	private static final long WAIT_TIMEOUT = 10 * 1000;
	
	private TerminalMonitoredProcess process;
	/**
	 * Set by stopServer so that onClose can tell a requested stop from an unexpected exit.
	 */
	private volatile boolean closed = false;
	private SocketClient  socketClient;
	private File workDir;
	private String executable;
	/**
	 * True from launch until the process is seen running; an exit within that window is not
	 * followed by a restart.
	 */
	private volatile boolean inStart = false;
	/**
	 * -1 means the port is not known yet; stopServer also reads it to decide whether the clients
	 * were started.
	 */
	private volatile int openPort;
	private ReentrantLock lock;
	private Condition portOpenedCondition;
	private static JSONRPCProcessor jsonProcessor;
	private static BtleDriverConfiguration driverConfig;
	
	public JSONRPCServerHandler(File workDir, BtleDriverConfiguration driverConfig) throws Exception{
		jsonProcessor = new JSONRPCProcessor();
		socketClient = new SocketClient(jsonProcessor, driverConfig);
		this.workDir = workDir;
		JSONRPCServerHandler.driverConfig = driverConfig;

		lock = new ReentrantLock();
		portOpenedCondition = lock.newCondition();
	}
	
	
	static BtleDriverConfiguration getDriverConfig() {
		return driverConfig;
	}
	
	public static JSONRPCProcessor getJSONRPCProcessor() {
		return jsonProcessor;
	}
	
	public void startServer() throws Exception {
		// The executable path is looked up once and then reused by restarts from onClose.
		if (null == executable) {
			executable = getPath("tinyb_jsonrpc");
			if (null == executable) {
				throw new FileNotFoundException("Install the fragment bundle for the current platform. JSON RPC Server executable not found!");
			}
		}
		closed = false;
		inStart = true;
		openPort = -1;
		new TerminalMonitoredProcess(new String[]{"chmod", "+x", executable}, 100, false, null).waitFor();
		String[] args = new String[] { "nohup", executable, driverConfig.port()+"", driverConfig.secondaryPort()+"", ">/dev/null 2>&1 &" };
		TerminalMonitoredProcess _process = new TerminalMonitoredProcess(args, 500, true);
		_process.init(args, env(executable), workDir, this);
		_process.waitFor(500);
		LOG.debug("[JSONRPCServerHandler] After process started");
		boolean expired = false;
		lock.lock();
		try {
			this.process = _process;
			// If the process is not running after the 500 ms wait, the method returns without
			// starting any client, and inStart stays true.
			if (_process.isRunning()) {
				inStart = false;
				LOG.debug("[JSONRPCServerHandler] Process is running");
				// await releases the lock, which lets onOutLine take it to store the port; the
				// loop ends after the port is set or after one wait that ends without a signal.
				while (!expired && openPort == -1) {
					expired = !portOpenedCondition.await(WAIT_TIMEOUT, TimeUnit.MILLISECONDS);
				}
				if (openPort == -1) {
					throw new BluetoothException("Could not get server open port! Timeout expired before getting the port!");
				}
				// Order matters: the processor needs the started socket client, and the manager is
				// started only after the processor's worker is running.
				socketClient.startIt(openPort);
				LOG.debug("[JSONRPCServerHandler] SocketClient started! {}", socketClient);
				jsonProcessor.startIt(socketClient);
				jsonProcessor.waitToStart();
				BluetoothManagerImpl.startIt(jsonProcessor);	
				LOG.debug("[JSONRPCServerHandler] JsonProcessor started! {}", jsonProcessor);
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * internal is true when called from onClose, which has already stopped the processor and
	 * socket client itself.
	 */
	public void stopServer(boolean internal) {
		LOG.debug("[JSONRPCServerHandler] JSON RPC Server stopServer called.");
		TerminalMonitoredProcess _process = null;
		lock.lock();
		try {
			closed = true;
			if (!internal) {
				if (openPort != -1) {
					jsonProcessor.stopIt();
					BluetoothManagerImpl.stopIt();
					socketClient.stopIt();
				}
			}
			openPort = -1;
			_process = process;
			process = null;
		} finally {
			lock.unlock();
		}
		// closed is already true here, so an onClose raised by destroying the process does not
		// trigger a restart.
		if (_process != null) {
			LOG.info("[JSONRPCServerHandler] Stopping JSON RPC server");
			_process.destroy(500);
			LOG.debug("[JSONRPCServerHandler] Process destroyed.");
		}
	}

	@Override
	public void onClose(MonitoredProcess process) {
		LOG.debug("[JSONRPCServerHandler] Process stopped.");
		if (!closed) {
			int exitCode = process.exitValue();
			LOG.warn("[JSONRPCServerHandler] JSON RPC Server stopped! Closed unexpectedly! Error exit value {}", exitCode);
			jsonProcessor.stopIt();
			socketClient.stopIt();
			stopServer(true);
			try {
				// For example, exit code 1 or an exit during startServer ends with everything
				// stopped and no restart.
				if (!inStart && exitCode != NO_BLE_ADAPTER_ERROR_CODE) {
					LOG.warn("[JSONRPCServerHandler] JSON RPC Server will be restarted!");
					//Server closed unexpectedly! Restart it
					startServer();
					BluetoothManagerImpl.getInstance(jsonProcessor).revive();
				}
			} catch (Exception e) {
				LOG.error("[JSONRPCServerHandler] Error while trying to restart the JSON RPC server!", e);
			}
		}
	}

	@Override
	public void onCloseHang(MonitoredProcess process) {
		LOG.error("[JSONRPCServerHandler] Process hanged!");
	}

	@Override
	public void onOutLine(String line, TerminalMonitoredProcess process) {
		LOG.debug("[JSONRPCServerHandler] OUT {}",line);
		// Parsing stops once a port is known; a line such as "JSON-RPC Server opened port: 5000"
		// yields 5000, while a non-numeric value is logged and leaves openPort at -1, so
		// startServer times out.
		if (openPort == -1) {
			LOG.debug("[JSONRPCServerHandler] Checking open port.");
			String openPortStr = "JSON-RPC Server opened port:";
	        int index = line.indexOf(openPortStr);
	        if (index > -1) {
	        	String openedPortStr = line.substring(index + openPortStr.length()).trim();
	        	LOG.debug("[JSONRPCServerHandler] OPEN PORT: {}",openedPortStr);
	        	lock.lock();
	        	try {
	        		openPort = Integer.parseInt(openedPortStr);
	        		portOpenedCondition.signalAll();
	        	}catch (NumberFormatException nfe) {
	        		LOG.error("[JSONRPCServerHandler] Could not parse JSOn Server open port {}", openedPortStr, nfe);
	        	} finally {
	        		lock.unlock();
	        	}
	        }
		}
	}

	@Override
	public void onErrLine(String line, TerminalMonitoredProcess process) {
		LOG.error("[Tinyb Native Error] {}", line);
	}
	
	/**
	 * Builds one entry of the form LD_LIBRARY_PATH=current value, path separator, executable
	 * folder; when the variable is unset the current value is empty and the entry begins with the
	 * separator.
	 */
	final String[] env(String executable) {
		String env = "LD_LIBRARY_PATH";
		String path = getEnv(env);
		String folder = new File(executable).getParentFile().getAbsolutePath();
		return new String[] { env + "=" + path + File.pathSeparatorChar + folder };
	}
	
	
	/**
	 * System.getenv is called through reflection; if that throws, the value is read from a shell
	 * instead, and a missing value becomes an empty string.
	 */
	private static final String getEnv(String env) {
		try {
			Method method = System.class.getMethod("getenv", new Class[] { String.class });
			String value = (String)method.invoke(null, env);
			return null != value ? value : "";
		} catch (Exception e) {
		}
		String ret = getEnv2(env);
		return null != ret ? ret : "";
	}
	
	private static final String getEnv2(String env) {
		String[] args = new String[] { "/bin/sh", "-c", "echo", "$" + env };
		// One-element array so the anonymous callback can store the output; it ends holding the
		// last stdout line, or null if nothing was printed.
		final String[] ret = new String[] { null };
		try {
			new TerminalMonitoredProcess(args, 500, false, new TerminalMonitoredProcessCallback() {
				
				@Override
				public void onOutLine(String line, TerminalMonitoredProcess process) {
					ret[0] = line;
				}
				
				@Override
				public void onErrLine(String line, TerminalMonitoredProcess process) {
				}
				
				@Override
				public void onCloseHang(MonitoredProcess process) {
				}
				
				@Override
				public void onClose(MonitoredProcess process) {
				}
			}).waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret[0];
	}

	/**
	 * Calls the class loader's findLibrary, which is not public, so it is made accessible first; a
	 * null result is turned into FileNotFoundException by startServer.
	 */
	private String getPath(String executable) throws SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		ClassLoader classLoader = getClass().getClassLoader();
		Method findLibrary = _getDeclaredMethod(classLoader.getClass(), "findLibrary", new Class[]{String.class});
		findLibrary.setAccessible(true);
		return (String)findLibrary.invoke(classLoader, executable);
	}

	/**
	 * Walks up the class hierarchy until some class declares the method, and rethrows the
	 * exception raised at Object if none does.
	 */
	private Method _getDeclaredMethod(Class clazz, String methodName, Class[] params) throws NoSuchMethodException {
		try {
			return clazz.getDeclaredMethod(methodName, params);
		}catch (NoSuchMethodException e) {
			if (clazz == Object.class) {
				throw e;
			}
			return _getDeclaredMethod( clazz.getSuperclass(), methodName, params);
		}
	}
}
