package com.zalnoren.mbs.impl.services.fim;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;

/**
 * Fires privileged action for {@link ManagedLogExt#updatedSecure(Dictionary)} method
 */
public class BaseSecurity implements PrivilegedDispatcher {
	//
	//	FIELDS
	//	
	/**
	 * Constant value - corresponds to
	 * {@link ManagedLogExt#updatedSecure(Dictionary)}
	 */
	public static final int		MANAGED_LOG_EXT 	= -1000;
    /**
     * Flag - is there <code>SecurityManager</code> or not
     */
	protected static boolean				hasSecurity	= false;
	/**
	 * {@link SecurityUtil} instance
	 */
	protected static SecurityUtil			util;
	/**
	 * {@link BaseSecurity} singleton instance
	 */
	protected static BaseSecurity			impl;

	protected BaseSecurity() {
	}

    /**
     * Detects whether a <code>SecurityManager</code> is installed and creates
     * the singleton instance.
     */
	public static void init() {
		// The security manager is sampled only once here; one installed later is not detected, and
		// util stays null unless it was present at this call.
		if (System.getSecurityManager() != null) {
			hasSecurity = true;
			util = new SecurityUtil();
		}
		impl = new BaseSecurity();
	}
	
	/**
	 * Indicates if the security exists
	 * @return	<code>true</code> if the security exists, otherwise <code>false</code>
	 */
	public static boolean hasSecurity() {
		return hasSecurity;
	}


    /**
     * Runs <code>ManagedLogExt.updatedSecure</code> with necessary privileges
     *
     * @param getTimer the <code>ManagedLogExt</code> instance
     * @param properties the configuration properties
     * @throws org.osgi.service.cm.ConfigurationException if the configuration is not valid
     */
	public static Object privilegedConfiguration(Object getTimer, Object properties) throws ConfigurationException {
		try {
			// Reached only when hasSecurity() is true, because util is created only in that case.
			return util.doPrivileged(impl, MANAGED_LOG_EXT, getTimer, properties);
		} catch (ConfigurationException pe) {
			throw pe;
		} catch (RuntimeException pe) {
			throw pe;
		} catch (Exception pe) {
			// Checked exceptions other than ConfigurationException are wrapped so the signature
			// can stay limited to ConfigurationException.
			throw new RuntimeException(pe.getMessage(), pe);
		}
	}

    /**
     * Dispatches the call to specific implementation of
     * privileged method.
     *
     * @param methodId id of privileged method
     * @param getTimer target object
     * @param param1 first param of the method
     * @param param2 second param of the method
     * @param param3 third param of the method
     */
	public final Object dispatchPrivileged(int methodId, Object getTimer, Object param1, Object param2, Object param3) throws Exception {
		try {
			switch (methodId) {
				// The id must match MANAGED_LOG_EXT exactly; any other id falls to default and
				// does nothing.
				case MANAGED_LOG_EXT: {
					((ManagedLogExt) getTimer).updatedSecure((Dictionary) param1);
					break;
				}
				default: {
					return null;
				}
			}
			return null;
		} catch (Exception e) {
			throw e;
		} catch (Error e) {
			throw e;
		} catch (Throwable e) {
			// Throwables that are neither Exception nor Error are wrapped so the declared throws
			// Exception still holds.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

}
