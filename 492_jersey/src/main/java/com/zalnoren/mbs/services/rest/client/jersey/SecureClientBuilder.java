/*
 * Creates JAX-RS clients with Jersey's builder inside a privileged call, then gives them the
 * message body readers and writers found in the OSGi service registry. Each public newClient
 * passes an action code and its arguments to PrivilegedRunner along with the shared dispatcher.
 * The dispatcher's dispatchPrivileged picks the matching newClient0 overload. newClient0 wraps the
 * Jersey client with SecureClient and then registers the providers on that wrapper.
 */
package com.zalnoren.mbs.services.rest.client.jersey;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.glassfish.jersey.client.JerseyClientBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public final class SecureClientBuilder {
	/**
	 * Stateless and shared by every call; the action code, not the instance, decides which client
	 * gets built.
	 */
	private static final PrivilegedDispatcher DISPATCHER = new SecureClientBuilderPrivilegedDispatcher();

	private SecureClientBuilder() {
	}

	public static Client newClient(BundleContext bundleContext) {
		try {
			return (Client) PrivilegedRunner.doPrivileged(null, DISPATCHER, SecureClientBuilderPrivilegedDispatcher.ACTION_CREATE_CLIENT, bundleContext);
		} catch (Exception e) {
			// Runtime exceptions from the privileged call pass through unchanged; checked ones are
			// wrapped in WebApplicationException, so callers only ever see unchecked exceptions.
			if (e instanceof RuntimeException)
				throw ((RuntimeException) e);
			else
				throw new WebApplicationException(e);
		}
	}

	public static Client newClient(BundleContext bundleContext, Configuration configuration) {
		try {
			return (Client) PrivilegedRunner.doPrivileged(null, DISPATCHER, SecureClientBuilderPrivilegedDispatcher.ACTION_CREATE_CLIENT_WITH_CONFIGURATION, bundleContext, configuration, null, null);
		} catch (Exception e) {
			if (e instanceof RuntimeException)
				throw ((RuntimeException) e);
			else
				throw new WebApplicationException(e);
		}
	}

	private static Client newClient0(BundleContext bundleContext) {
		Client client = SecureClient.wrap(JerseyClientBuilder.createClient());

		registerClientProviders(bundleContext, client);
		return client;
	}

	private static Client newClient0(BundleContext bundleContext, Configuration configuration) {
		Client client = SecureClient.wrap(JerseyClientBuilder.createClient(configuration));

		registerClientProviders(bundleContext, client);
		return client;
	}

	/**
	 * OSGi LDAP filter matching services registered under either interface, built as
	 * (|(objectClass=javax.ws.rs.ext.MessageBodyReader)(objectClass=javax.ws.rs.ext.MessageBodyWriter)).
	 */
	private static final String FILTER = "(|" //$NON-NLS-1$
			+ '(' + Constants.OBJECTCLASS + '=' + MessageBodyReader.class.getName() + ')' + '(' + Constants.OBJECTCLASS + '=' + MessageBodyWriter.class.getName() + ')' + ')';

	private static class SecureClientBuilderPrivilegedDispatcher implements PrivilegedDispatcher {
		private static final int ACTION_CREATE_CLIENT = 0;
		private static final int ACTION_CREATE_CLIENT_WITH_CONFIGURATION = 1;

		@Override
		public Object dispatchPrivileged(int action, Object param0, Object param1, Object param2, Object param3) throws Exception {
			switch (action) {
			case ACTION_CREATE_CLIENT:
				return SecureClientBuilder.newClient0((BundleContext) param0);
			case ACTION_CREATE_CLIENT_WITH_CONFIGURATION:
				return SecureClientBuilder.newClient0((BundleContext) param0, (Configuration) param1);
			}
			// An unknown action code yields null, which newClient then returns to its caller as
			// the client.
			return null;
		}
	}

	private static void registerClientProviders(BundleContext bundleContext, Client client) {
		try {
			// A null class name lets the filter alone select services; the result is null rather
			// than empty when nothing matches, hence the check below.
			ServiceReference<?>[] references = bundleContext.getAllServiceReferences(null, FILTER);
			if (references != null) {
				for (ServiceReference<?> ref : references) {
					// The class of each service object is registered rather than the object
					// itself, so the client creates its own provider instances; a reference whose
					// service is no longer available gives null and is skipped.
					if (null != bundleContext.getService(ref))
						client.register(bundleContext.getService(ref).getClass());
				}
			}
		} catch (InvalidSyntaxException e) {
			// ignore
		}
	}
}
