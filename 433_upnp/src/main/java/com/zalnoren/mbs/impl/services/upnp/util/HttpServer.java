package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.mbs.impl.services.upnp.util.http.HttpClient;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;
import com.zalnoren.mbs.impl.services.upnp.util.http.UPnPHttpCommandHandler;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.text.DateFormat;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * HttpServer.java
 *
 * HttpServer class. This is a UPnP http server that handles all http requests.
 * Also all UPnP http files will be served by this server.
 */

public class HttpServer extends Thread implements ObjectCreator {
	
	/**
	 * This class is a wrapper for HttpCommand class. It parses the content
	 * of a http request and redirects the request to its processor.
	 */
	public class HttpCommandParser implements Runnable {

		/**
		 * Sets a new http request for the current Runnable.
		 *
		 * @param hs the HTTP session.
		 *
		 * @param op the ObjectPool that releases this HttpCommandParser.
		 */
		public void setRequest(HttpSession hs, ObjectPool op) {

			this.hs = hs;

			pool = op;
		}

		/**
		 * Here the http request is parsed and redirected to the appropriate
		 * handler.
		 *
		 */
		public void run() {
			// Returns at once if no request was set, so a stray or repeated run does nothing.
			if (this.pool == null || this.hs == null) return;
			// The session and pool are copied to locals and the fields cleared before the object
			// goes back to the pool. Another thread may take it and call setRequest at once, and
			// the rest of this method must not see that new request.
			HttpSession hs = this.hs;
			ObjectPool pool = this.pool;
			this.hs = null;
			this.pool = null;
			pool.releaseObject(this);

			try {

				final UPnPHttpCommandHandler hnd = getHttpCommandHandler(hs.getCommandString());

				if(hnd != null) {

					try{

						hnd.parseRequest(hs);
					}catch(Throwable t){

						Logger.trace(1,"HttpServer.java" , 106 , "HttpServer.HttpCommandParser", "run",
						              "Error while processing a \"" + hs.getCommandString() + "\" request.", t);

						// A short timeout keeps the error write from blocking this worker for long
						// on a client that has stopped reading.
						hs.setSoTimeout(100);

						sendError(hs, httpServiceUnavailable);
					}

				} else {

					try{

						hs.setSoTimeout(100);

						sendError(hs, httpServiceUnavailable);
					}catch(Exception e){

						//Ignore -> the socket is closed.
						if(Logger.DEBUG && Logger.dbgProps[dbgIndex]){

							Logger.trace(0,"HttpServer.java" , 115 , "HttpServer.HttpCommandParser", "run",
							              "An error while sending the error response code.",e);
						}
					}
				}

			} catch (Throwable e) {

				Logger.trace(1,"HttpServer.java" , 119 , "HttpServer.HttpCommandParser",
				              "run" , "Invalid http request ", e);
			} finally {

				// The session is always closed, whether the handler succeeded, failed, or no
				// handler matched, because every response says "CONNECTION: close".
				hs.close();
			}
		}

		/**
		 * Returns a Handler that can process the given request.
		 *
		 * @param name the command of a Http request.
		 *
		 * @return the appripriate handler to process the request.
		 */
		private UPnPHttpCommandHandler getHttpCommandHandler(String name) {

			// The handler key is the text before the first space, e.g. "GET /desc.xml HTTP/1.1"
			// looks up "GET". A command with no space gets no handler, and the caller answers 503.
			int i = name.indexOf(' ');

			if(-1 == i) return null;

			synchronized(HttpServer.this.handlers) {

				return (UPnPHttpCommandHandler)HttpServer.this.handlers.get(name.substring(0, i));
			}
		}

		private HttpSession hs = null;

		private ObjectPool pool = null;
	}

	/**
	 * Returns an HttpCommandParser instance.
	 *
	 * @return an HttpCommandParser instance.
	 */
						   
	public Object getInstance() {

		return new HttpCommandParser();
	}
	
	/**
	 * Gets the url of the http server given a local address that is used in the URL of
	 * some devices on local machine.
	 * Those devices should generate it with "host" attribute changed to proper address that 
	 * will replace the local address.
	 *
	 * @return the http server's base URL.
	 */
	public String getRoot(InetAddress addr){

		Object root = null;
		
		// A null address falls back to the first interface. This throws if netInterfaces is empty.
		if (null == addr) {
			//sanity:
			addr = Shared.netInterfaces[0];
		}

		int k = 0;
		for (; k < Shared.netInterfaces.length; k++){
			// Matched by reference, not equals(), so only the very InetAddress objects held in
			// netInterfaces get cached. An equal but separate instance falls through and a fresh
			// URL is built every time.
			if (addr == Shared.netInterfaces[k]){
				//get it from cache:
				synchronized(localUrlsCache){
					root = localUrlsCache.get(addr);
					if (root == null){
						root = generateHttpRoot(addr);
						localUrlsCache.put(addr, root);
					}
				}
				return (String)root;
			}
		}
		
		//not in our list - just create another URL:
		return generateHttpRoot(addr);
	}

	/**
	 * Constructor. Creates a new http server instance.
	 *
	 * @param server array of server sockets on which the HTTP server will run.
	 */
	public HttpServer(ServerSocket[] server) throws IOException {

		// The thread name appears in thread dumps and logs.
		super("[UPnPDriver] -  HTTP, EVENTSUB, CONTROL and Eventing Server");

		this.servers = server;

		// Pool of reusable HttpCommandParser objects built through getInstance().
		commandParsers = new ObjectPool(this, 4, 5, 4);

		//setSoTimeout for the server socket;
		for (int i = 0; i < servers.length; i++){

			Logger.trace(3,"HttpServer.java" , 166 , "HttpServer", "HttpServer",
					    "HTTPServer Created running on: " + server[i].getInetAddress() + ":"
					    + server[i].getLocalPort());

			try{
				// The timeout makes accept() wake up from time to time, so run() can see the
				// terminated flag without waiting for a connection.
				servers[i].setSoTimeout(UPnPConstants.propertyValServerSocketTimeout);
			}catch (Exception e){
				Logger.trace(2,"HttpServer.java" , 170 , "HttpServer", "HttpServer",
						"Cannot set the server socket timeout: " + server[i], e);
			}
		}
	}

	/**
	 * Adds a handler that processes a specific command.
	 *
	 * @param hnd the handler to add.
	 *
	 * @param command the command processed by the handler.
	 */
	public void addHandler(UPnPHttpCommandHandler hnd, String command) {

		synchronized(handlers){

			// Only one handler per command; a second registration is refused, not replaced.
			if (handlers.get(command) != null) {
				throw new IllegalArgumentException("A handler for "+
					command + " has been already registered");
			}

			handlers.put(command,hnd);
		}
	}

	/**
	 * Removes handler for the given command.
	 *
	 * @param command for which the handler will be removed.
	 */
	public void removeHandler(String command) {

		synchronized(handlers){
			handlers.remove(command);
		}
	}

	/**
	 * The HTTP server main loop.
	 */

	public void run(){

		//Normal execution.
		running = true;

		while(!terminated){

			// accepts all incoming connections and
			// handles them by the associated handlers.
			Socket sock = null;

			try{

				try{
					//Blocks until a connection arrives or the socket timeout expires.
					sock = servers[0].accept();

				}catch(InterruptedIOException iioe){

					// A timeout is the normal idle wake-up; the loop only ends here if terminate()
					// has been called.
					if(terminated) break;
					continue;
				}

				if(null != sock){

					final HttpSession hs = HttpClient.parse(sock);

					final HttpCommandParser hcp =
						(HttpCommandParser)commandParsers.getObject();

					hcp.setRequest(hs, commandParsers);

					// If no thread pool is set, the parser is taken from the pool and never run or
					// released, and the connection is not handled.
					if(null != Shared.tp){

						Shared.tp.execute(hcp, HTTP_REQUEST_RUNNABLE_NAME +
							sock.getInetAddress().getHostAddress());
					}
				}

			}catch(IOException ioe){

				// On an I/O error the accepted socket is closed here, because no worker took
				// ownership of it.
				if(null != sock){

					try{

						sock.close();
					} catch (IOException ioe2){
						//ignore.
					}
				}

				if(Logger.DEBUG && Logger.dbgProps[dbgIndex]){

					Logger.trace(0,"HttpServer.java" , 223 , "HttpServer", "run",
					              "An io exception in HTTP server.", ioe);
				}

			}catch(Throwable th){

				if(null != sock){

					try{

						sock.close();
					}catch(IOException e){/*Ignore.*/}
				}

				Logger.trace(1,"HttpServer.java" , 231 , "HttpServer", "run",
				              "Unexpected error has occurred: " + th,th);
			}
		}

		running = false;

		// Cleared only after the loop ends, so no new parser is handed out during shutdown.
		commandParsers.clear();
	}

	/**
	 * Kills the HTTP service.
	 * @see #waitFor
	 */
	public void terminate(){

		// The flag is set before the sockets are closed, so the loop sees it when accept() fails
		// or times out and does not keep going.
		terminated = true;

		for (int i = 0; i < servers.length; i++){

			try{

				servers[i].close();

			}catch(IOException ioe){

				if(Logger.DEBUG && Logger.dbgProps[dbgIndex]){

					Logger.trace(0,"HttpServer.java" , 244 , "HttpServer", "terminate",
					              "An error while closing server socket: " + servers[i], ioe);
				}
			}catch(Throwable t){

				Logger.trace(1,"HttpServer.java" , 246 , "HttpServer", "terminate",
				              "An error while closing server socket: " + servers[i], t);
			}
		}

		//Clean the cache.
		synchronized(localUrlsCache){
			localUrlsCache.clear();
		}
	}

	/**
	 * Blocks the thread until the HTTP server main loop has stopped.
	 *
	 * @see #terminate
	 */
	public void waitFor(){

		// A private lock object, so nothing else can notify it. Each wait simply times out after
		// 200 ms and running is checked again; an interrupt does not stop the wait.
		final Object                           s = new Object();

		while (running) {
			synchronized(s){
				try{
					s.wait(200);
				}catch(InterruptedException ie){
					//ignore.
				}
			}
		}
	}

	/**
	 * Sends HTTP error to the client with no content.
	 *
	 * @param session the HTTP session
	 *
	 * @param error the HTTP error message to send.
	 */
	public static void sendError(HttpSession session, byte[] error) {

		try{
			OutputStream os = session.getOutputStream();

			os.write(error);
			// The prepared response ends with "DATE: ". This writes the date value and a blank
			// line that ends the headers, so the error is sent with no body.
			os.write((DateFormat.format(System.currentTimeMillis())+
			          "\r\n\r\n").getBytes());

		}catch(IOException ioe){

			if(Logger.DEBUG && Logger.dbgProps[dbgIndex]){

				Logger.trace(0,"HttpServer.java" , 272 , "HttpHandler", "sendError",
				              "An error while sending the error.",ioe);
			}
		}
	}

	/**
	 * Creates new http URL using the given network interface.
	 */
	private String generateHttpRoot(InetAddress addr){
		
		String ret = httpRootScheme + Shared.nip.getUrlHostAddress(addr) + ':' + servers[0].getLocalPort() + '/';
		
		return ret;
	}
	
	/**
	 * Rebuilds the server string and the prepared HTTP responses.
	 */
	public static void	init () {	
		// These statics are also set in their field initializers; calling init() again rebuilds
		// them, e.g. after upnpVersion changes. serverString must be set first, because
		// getHttpResponse reads it.
		serverString  = getServerString(Shared.upnpVersion);
		httpOK        = getHttpResponse("200 OK"); 	
		httpOKBytes = httpOK.getBytes();
		httpServiceUnavailable = getHttpResponse( "503 Service Unavailable").getBytes();
		httpNotFound = getHttpResponse( "404 Not Found").getBytes();
		httpPreconditionFailed  = getHttpResponse("412 Precondition Failed").getBytes();
		httpBadRequest=getHttpResponse("400 Bad Request").getBytes();
	}	
 
	private static String getServerString(String upnpVersion){

		final String osName = PropertiesAccess.getProperty("os.name",
					                       UNKNOWN_OS_NAME);
		final String osVersion = PropertiesAccess.getProperty("os.version", 
				UNKNOWN_OS_VERSION);
		
		final StringBuilder sb = new StringBuilder("SERVER");

		// The builder is local to this call, so this lock guards nothing shared.
		synchronized(sb){
			
			sb.append(": ")
			.append(osName)
			.append('/')
			.append(osVersion)
			.append(' ')
			.append("UPnP/1.0")
			.append(" Gateway Runtime UPnP Export Manager/")
			.append(upnpVersion);
			
			return sb.toString();
		}
	}
	
	// The response ends with the DATE header name; the value is appended when sending.
	private static String getHttpResponse(String statusCode){

		return "HTTP/1.1 "+ statusCode + "\r\n" +
		serverString	   + "\r\n" + 
		"CONNECTION: close\r\n" +
		"DATE: ";
	}
	
	private static final String HTTP_REQUEST_RUNNABLE_NAME = "[UPnPDriver] - " + " HTTP request from - ";
	
	private static final String HTTP_STATUS_200 = "200 OK";

	private final static String HTTP_STATUS_503 = "503 Service Unavailable";

	private final static String HTTP_STATUS_404 = "404 Not Found";

	private final static String HTTP_STATUS_412 = "412 Precondition Failed";

	//	The request could not be understood by the server due to malformed syntax.
	//	The client SHOULD NOT repeat the request without modifications.
	private final static String HTTP_STATUS_400 = "400 Bad Request";

	private final ServerSocket[] servers;

	private volatile boolean terminated = false;

	private volatile boolean running = false;

	private final ObjectPool commandParsers;

	private final Map handlers = new HashMap(6);
	
	//Keeps host address to URL map. 
	private static Map localUrlsCache = new HashMap(4);

    private static String UNKNOWN_OS_NAME = "Unknown OS name";

    private static String UNKNOWN_OS_VERSION = "Unknown version";

    /**
     * Field order matters: serverString must be set before the response fields below, which read
     * it while being built.
     */
    public static String	serverString = getServerString(Shared.upnpVersion);

    public static String	httpOK = getHttpResponse("200 OK");

    public static byte[]	httpOKBytes = httpOK.getBytes();

	private static final String httpRootScheme 	= "http://";
	
	static byte[] httpServiceUnavailable = getHttpResponse("503 Service Unavailable").getBytes();

	public static byte[] httpNotFound = getHttpResponse("404 Not Found").getBytes();
    public static byte[]	httpPreconditionFailed = getHttpResponse("412 Precondition Failed").getBytes();
    public static byte[]	httpBadRequest = getHttpResponse("400 Bad Request").getBytes();

	private static int dbgIndex = Logger.addDebugProperty("mbs.upnp.debug.util.HttpServer");
}
// END OF HttpServer.java
