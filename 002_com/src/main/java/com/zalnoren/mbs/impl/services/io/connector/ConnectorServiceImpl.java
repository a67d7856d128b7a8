package com.zalnoren.mbs.impl.services.io.connector;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.io.ConnectionFactory;
import org.osgi.service.io.ConnectorService;

/**
 * The {@link ConnectorService}: a name <code>scheme:...</code> is opened by the
 * {@link ConnectionFactory} services registered for that scheme (property <code>io.scheme</code>),
 * the highest ranked first; when none of them makes a connection, by the system's
 * {@link Connector}.
 */
public class ConnectorServiceImpl implements ConnectorService {

	/**
	 * Static because the static getConnection0 reads it; the last constructed service's context is
	 * the one used.
	 */
	private static BundleContext bc;

	ConnectorServiceImpl(BundleContext context) {
		bc = context;
	}

	public Connection open(String name) throws IOException {
		return open(name, READ_WRITE, false);
	}

	public Connection open(String name, int mode) throws IOException {
		return open(name, mode, false);
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		// Tick taken before the checks, so the logged duration covers the whole open.
		long start = Time.getTick();
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(Messages.CONN_SERVICE_BEGIN_OPEN_CONNECTION_VALUES_URI_ACCESS_MODE + name + ", " + mode,
					null);
		}
		if (name == null) {
			throw new IllegalArgumentException(Messages.URL_CANNOT_BE_NULL);
		}
		// index <= 0 rejects both a name with no colon and an empty scheme such as ":x".
		int index = name.indexOf(':');
		if (index <= 0) {
			throw new IllegalArgumentException(Messages.DOES_NOT_HAVE_SCHEME);
		}
		String scheme = name.substring(0, index);
		Connection connection;
		// With a security manager the lookup and connection run privileged, so only this bundle's
		// permissions are checked, not the caller's.
		if (System.getSecurityManager() == null) {
			connection = getConnection0(scheme, name, mode, timeouts, true);
		} else {
			PrivilegedExceptionActionImpl action = new PrivilegedExceptionActionImpl();
			action.set(scheme, name, mode, timeouts, true);
			try {
				connection = AccessController.doPrivileged(action);
			} catch (PrivilegedActionException e) {
				// The cast relies on the action throwing no checked exception other than
				// IOException.
				throw (IOException) e.getException();
			}
		}
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt(Messages.CONN_SERVICE_END_OPEN_CONNECTION, Long.toString(Time.getTick() - start)),
					null);
		}
		return connection;
	}

	/**
	 * Opens the connection with the factories registered for the scheme, in ranking order; the
	 * first connection made is returned. If none is made and system is true, the system's
	 * Connector is tried.
	 *
	 * @param scheme the scheme of the name
	 * @param uri the name
	 * @param mode READ, WRITE or READ_WRITE
	 * @param timeouts whether the caller wants timeout exceptions
	 * @param system whether the system's Connector may make the connection
	 * @throws ConnectionNotFoundException if nothing makes the connection
	 * @throws IOException the error of the last factory that failed, if nothing else makes it
	 */
	static Connection getConnection0(String scheme, String uri, int mode, boolean timeouts, boolean system)
			throws IOException {
		IOException error = null;
		ServiceReference[] refs;
		try {
			// A scheme with an unbalanced parenthesis makes an invalid filter, thrown as
			// IllegalArgumentException.
			refs = bc.getServiceReferences(ConnectionFactory.class.getName(),
					"(" + ConnectionFactory.IO_SCHEME + "=" + scheme + ")");
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		// Null when no factory is registered for the scheme; then only the system Connector can
		// answer.
		if (refs != null) {
			// ServiceReference orders by ranking, then by service id: the best one is the greatest.
			java.util.Arrays.sort(refs, java.util.Collections.reverseOrder());
			for (int i = 0; i < refs.length; i++) {
				// A factory unregistered between lookup and getService yields null and is skipped.
				ConnectionFactory factory = (ConnectionFactory) bc.getService(refs[i]);
				if (factory == null) {
					continue;
				}
				try {
					// A null connection means the factory declines the name; the next one is
					// tried.
					Connection connection = factory.createConnection(uri, mode, timeouts);
					if (connection != null) {
						if (Activator.LOG_DEBUG) {
							Activator.log.debug(Messages.CONN_SERVICE_CONNECTION_CREATED_CONNECTION_FACTORY, null);
						}
						return connection;
					}
				} catch (IOException e) {
					if (Activator.LOG_DEBUG) {
						Activator.log.debug(Messages.CONN_SERVICE_IOEXCEPTION_CONNECTION_CREATED_CONNECTION_FACTORY, e);
					}
					// Only the last IOException is kept; earlier ones appear only in the debug
					// log.
					error = e;
				} finally {
					// Released after every attempt, also on success or a runtime exception; a
					// returned connection does not hold the service.
					bc.ungetService(refs[i]);
				}
			}
		}
		if (system) {
			try {
				// Also tried when matching factories exist but all failed.
				Connection connection = Connector.open(uri, mode, timeouts);
				if (Activator.LOG_DEBUG) {
					Activator.log.debug(Messages.CONN_SERVICE_CONNECTION_CREATED, null);
				}
				return connection;
			} catch (ConnectionNotFoundException e) {
				if (Activator.LOG_DEBUG) {
					Activator.log.debug(Messages.CONN_SERVICE_CONNECTION_NOT_FOUND_EXCEPTION, e);
				}
			}
		}
		// A factory error wins over the generic not-found, so the caller sees why a matching
		// factory failed.
		if (error != null) {
			throw error;
		}
		throw new ConnectionNotFoundException(NLS.fmt(Messages.FAILED_CREATE_CONNECTION, uri));
	}

	public InputStream openInputStream(String name) throws IOException {
		long start = Time.getTick();
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(Messages.CONN_SERVICE_BEGIN_OPEN_INPUTSTREAM + ' ' + name, null);
		}
		// The end entry is logged only on success; a failure propagates with no end entry.
		InputStream in = input(name).openInputStream();
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt(Messages.CONN_SERVICE_END_OPEN_INPUTSTREAM, Long.toString(Time.getTick() - start)),
					null);
		}
		return in;
	}

	public DataInputStream openDataInputStream(String name) throws IOException {
		long start = Time.getTick();
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(Messages.CONN_SERVICE_BEGIN_OPEN_DATAINPUTSTREAM + ' ' + name, null);
		}
		DataInputStream in = input(name).openDataInputStream();
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(
					NLS.fmt(Messages.CONN_SERVICE_END_OPEN_DATAINPUTSTREAM, Long.toString(Time.getTick() - start)), null);
		}
		return in;
	}

	public OutputStream openOutputStream(String name) throws IOException {
		long start = Time.getTick();
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(Messages.CONN_SERVICE_BEGIN_OUTPUTSTREAM + ' ' + name, null);
		}
		OutputStream out = output(name).openOutputStream();
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt(Messages.CONN_SERVICE_END_OPEN_OUTPUTSTREAM, Long.toString(Time.getTick() - start)),
					null);
		}
		return out;
	}

	public DataOutputStream openDataOutputStream(String name) throws IOException {
		long start = Time.getTick();
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(Messages.CONN_SERVICE_BEGIN_OPEN_DATAOUTPUTSTREAM + ' ' + name, null);
		}
		DataOutputStream out = output(name).openDataOutputStream();
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(
					NLS.fmt(Messages.CONN_SERVICE_END_OPEN_DATAOUTPUTSTREAM, Long.toString(Time.getTick() - start)), null);
		}
		return out;
	}

	/**
	 * Opens the name for reading. The connection stays open: its stream is the caller's.
	 */
	private InputConnection input(String name) throws IOException {
		Connection connection = open(name, READ);
		if (!(connection instanceof InputConnection)) {
			// Closed here because the caller never receives it; it would stay open otherwise.
			connection.close();
			throw new IOException(NLS.fmt(Messages.CONNECTION_NOT_IMPLEMENT_INPUTCONNECTION, name));
		}
		return (InputConnection) connection;
	}

	/**
	 * Opens the name for writing. The connection stays open: its stream is the caller's.
	 */
	private OutputConnection output(String name) throws IOException {
		Connection connection = open(name, WRITE);
		if (!(connection instanceof OutputConnection)) {
			connection.close();
			throw new IOException(NLS.fmt(Messages.CONNECTION_NOT_IMPLEMENT_OUTPUTCONNECTION, name));
		}
		return (OutputConnection) connection;
	}
}
