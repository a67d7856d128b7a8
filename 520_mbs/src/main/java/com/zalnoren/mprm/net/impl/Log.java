package com.zalnoren.mprm.net.impl;

import org.osgi.framework.BundleContext;

/**
 * The log of a transport implementation. {@link #getLog(BundleContext, String, String)} gives the
 * framework's one (log.fw.LogImpl), set up by the transport's system properties.
 */
public abstract class Log {

	/**
	 * @param bc the context of the transport's bundle
	 * @param category the log category of the transport
	 * @param name the transport's name, as in its properties mbs.&lt;name&gt;.debug ...
	 * @return the transport's log
	 */
	public static Log getLog(BundleContext bc, String category, String name) throws Exception {
		// Loaded by name, so this class compiles without it; the implementation needs a public
		// constructor taking the context and a string, which gets the transport's name. Any
		// failure reaches the caller.
		return (Log) Class.forName("com.zalnoren.mprm.net.impl.log.fw.LogImpl")
				.getConstructor(new Class[] { BundleContext.class, String.class })
				.newInstance(new Object[] { bc, name });
	}

	public abstract void debug(String msg);

	public abstract void debug(String msg, Throwable thr);

	public abstract void warning(String msg, Throwable thr);

	public abstract void error(String msg, Throwable thr);

	public abstract void debugArray(String msg, byte[] array);

	public abstract boolean isDebugOn();

	public abstract void close();
}
