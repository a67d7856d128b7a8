/*
 * Holds the connector service's message texts as public string constants, with BUNDLE_NAME naming
 * the properties file they belong to. Most are log lines in BEGIN and END pairs around opening a
 * connection, an input, output, data input or data output stream, and adding a connection
 * listener; the rest are error texts. Templates containing {0} take one argument. The private
 * constructor means the class is used only through its static fields.
 */
package com.zalnoren.mbs.impl.services.io.connector;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Messages for the Connector service.
 *
 */
public final class Messages extends NLS {
	
	/** Name of the properties file containing messages. */
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.io.connector.messages"; //$NON-NLS-1$
	public static final String LOCALE = ""; //$NON-NLS-1$

	/**
	 * Each END template's {0} slot takes how long the step took, and pairs with the BEGIN text of
	 * the same step.
	 */
	public static final String CONN_SERVICE_END_OPEN_OUTPUTSTREAM = "[Connector Service] [END - open OutputStream] took: {0}";
	/**
	 * The {0} slot takes the connection that lacks OutputConnection;
	 * CONNECTION_NOT_IMPLEMENT_INPUTCONNECTION is the input-side counterpart.
	 */
	public static final String CONNECTION_NOT_IMPLEMENT_OUTPUTCONNECTION = "Connection does not implement OutputConnection:{0}";
	public static final String CONN_SERVICE_CONNECTION_CREATED = "[Connector Service] Connection is created from javax.microedition.io.Connector";
	/**
	 * BEGIN texts have no placeholder and stop at "The URI is", so the URI itself is not part of
	 * the template.
	 */
	public static final String CONN_SERVICE_BEGIN_OPEN_INPUTSTREAM = "[Connector Service] [BEGIN - open InputStream] The URI is";
	public static final String CONN_SERVICE_END_OPEN_DATAINPUTSTREAM = "[Connector Service] [END - open DataInputStream] took: {0}";
	public static final String CONN_SERVICE_END_OPEN_INPUTSTREAM = "[Connector Service] [END - open InputStream] took: {0}";
	public static final String CONN_SERVICE_BEGIN_OPEN_DATAOUTPUTSTREAM = "[Connector Service] [BEGIN - open DataOutputStream] The URI is";
	public static final String CONN_SERVICE_END_ADD_CONNECTION_LISTENER = "[Connector Service] [END - add ConnectionListener] took: {0}";
	public static final String CONN_SERVICE_REMOVE_CONNECTION_LISTENER = "[Connector Service] Remove ConnectionListener";
	/**
	 * Ends with a colon and a space but has no placeholder, so the URI and access mode values are
	 * not inside this template.
	 */
	public static final String CONN_SERVICE_BEGIN_OPEN_CONNECTION_VALUES_URI_ACCESS_MODE = "[Connector Service] [BEGIN - open connection] The values of the URI and the access mode are: ";
	public static final String URL_CANNOT_BE_NULL = "URL cannot be NULL!";
	public static final String CONN_SERVICE_END_OPEN_DATAOUTPUTSTREAM = "[Connector Service] [END - open DataOutputStream] took: {0}";
	public static final String CONN_SERVICE_CONNECTION_CREATED_CONNECTION_FACTORY = "[Connector Service] Connection is created from ConnectionFactory";
	public static final String CONN_SERVICE_CONNECTION_NOT_FOUND_EXCEPTION = "[Connector Service] ConnectionNotFoundException thrown from system javax.microedition.io.Connector";
	public static final String CONN_SERVICE_END_OPEN_CONNECTION = "[Connector Service] [END - open connection] took: {0}";
	public static final String CONN_SERVICE_BEGIN_OPEN_DATAINPUTSTREAM = "[Connector Service] [BEGIN - open DataInputStream] The URI is";
	public static final String CONN_SERVICE_BEGIN_OUTPUTSTREAM = "[Connector Service] [BEGIN - open OutputStream] The URI is";
	public static final String CONN_SERVICE_BEGIN_ADD_CONNECTION_LISTENER = "[Connector Service] [BEGIN - add ConnectionListener] The ConnectionListener is";
	public static final String CONNECTION_NOT_IMPLEMENT_INPUTCONNECTION = "Connection does not implement InputConnection:{0}";
	public static final String CONN_SERVICE_IOEXCEPTION_CONNECTION_CREATED_CONNECTION_FACTORY = "[Connector Service] IOException when connection is created from ConnectionFactory";
	/**
	 * Takes one argument in {0}, unlike URL_CANNOT_BE_NULL and DOES_NOT_HAVE_SCHEME, which are
	 * fixed texts.
	 */
	public static final String FAILED_CREATE_CONNECTION = "Failed to create connection {0}";
	public static final String DOES_NOT_HAVE_SCHEME = "Does not have scheme";
	public static final String CONN_SERVICE_CLOSE_CONNECTION = "[Connector Service] Close connection. The URI is";

	/**
	 * Instantiate a new Messages.
	 */
	private Messages() {
	}
}
