package com.zalnoren.mbs.impl.services.things.agent.items.su.bundle;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * A helper class that runs configuration operations in a privileged block
 * when a security manager is present, rethrowing the wrapped
 * {@link IOException}.
 */
public final class ConfigurationAdminOperationHandler {

	@FunctionalInterface
	interface CheckedBiFunction<S, T, R> {
		R apply(S s, T t) throws IOException;
	}

	/**
	 * Without a security manager the function runs directly; otherwise it runs inside
	 * doPrivileged, so the caller's permissions do not restrict it.
	 */
	static <S, T, R> R doPriviledged(CheckedBiFunction<S, T, R> function, S s, T t) throws IOException {
		SecurityManager sm  = System.getSecurityManager();
	    if (sm == null) {
	        return function.apply(s, t);
	    }
	    
		try {
			return AccessController.<R>doPrivileged(
					(PrivilegedExceptionAction<R>) () -> function.apply(s, t));
			
		} catch (PrivilegedActionException e) {
			// apply declares only IOException, so the wrapped checked exception is always one and
			// the cast holds.
			throw (IOException) e.getException();
		}  
	}
}
