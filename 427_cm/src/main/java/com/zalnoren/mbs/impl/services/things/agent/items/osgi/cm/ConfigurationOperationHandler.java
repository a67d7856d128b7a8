/*
 * Runs a function, supplier or consumer directly, or inside AccessController.doPrivileged when a
 * SecurityManager is installed. The check is made on every call, unlike ConfigurationManager,
 * which reads it once.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.cm;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.function.Supplier;

public final class ConfigurationOperationHandler {

	/**
	 * Inside doPrivileged, the checked exception from the function arrives wrapped in
	 * PrivilegedActionException; it is unwrapped and cast back to the IOException that callers
	 * declare.
	 */
	static <T, R> R doPriviledged(CheckedFunction<T, R> function, T param) throws IOException {
		if (System.getSecurityManager() != null) {
			try {
				return AccessController.doPrivileged((PrivilegedExceptionAction<R>) () -> (function.apply(param)));
			} catch (PrivilegedActionException e) {
				throw (IOException) e.getException();
			}
		}
		return function.apply(param);
	}

	static <T> T doPriviledged(Supplier<T> supplier) {
		if (System.getSecurityManager() == null) {
			return supplier.get();
		}	
		// Supplier.get throws no checked exception, so the plain PrivilegedAction form is enough
		// and no unwrapping is needed.
		return AccessController.doPrivileged((PrivilegedAction<T>) supplier::get);
	}

	static <T> void doPriviledged(CheckedConsumer<T> consumer, T param) throws IOException {
		if (System.getSecurityManager() == null) {
			consumer.accept(param);
			return;
		}	
		try {
			AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
				consumer.accept(param);
				return null;
			});
		} catch (PrivilegedActionException e) {
			throw (IOException) e.getException();
		}

	}
}
