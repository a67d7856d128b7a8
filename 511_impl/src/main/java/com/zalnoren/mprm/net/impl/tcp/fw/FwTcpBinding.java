package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.tcp.TcpBinding;

import java.io.IOException;
import java.net.ServerSocket;

/** 
 * 
 * <code>FwTcpBinding</code> implementation of TcpBinding. 
 */
public class FwTcpBinding extends TcpBinding implements Runnable {
	
	/**
	 * Server socket for incoming connections
	 */
	protected ServerSocket serverSocket;
	
	/**
	 * Create new binding
	 * @param factory the factory
	 * @param port port for listening
	 */
	public FwTcpBinding(FwTcpFactory factory, int port) {
		super(factory, port);
	}
	
    /**
     * Accepts connections.
     */
    public void run () {
		try {
			while (!this.isClosed()) {
				// accept blocks until a client connects; closing the server socket makes it throw
				// and ends the loop.
				FwTcpConnection connection = new FwTcpConnection(factory, serverSocket.accept(), this);

				// connection.setup() may block for a long time,
				// so it is done in a separate job.
				factory.startJob(new AcceptConnectionJob(connection,listener),
								 "TCP connection accepter: " + connection.getURL());
			}
		    } catch (IOException ioe) {
		        // An exception after close is the normal way this loop stops and is not logged.
		        if (!this.isClosed()) {
		            factory.log.error("Error while accepting.", ioe);
		            close();
		        }
		    }

		    if (factory.log.isDebugOn()) {
		            factory.log.debug(this + " stopped accepting.", null);
		    }
    }
    
    /**
     * The logic that performs the actual activation of this object.
     * This implementation creates a server socket and starts accepting
     * connections.
     */
    protected void doSetup() throws IOException {
    	super.doSetup();
    	// Binds before the accept thread starts, so a bind failure reaches the caller of setup.
    	serverSocket = new ServerSocket(port, 50, java.net.InetAddress.getByName(System.getProperty("mprm.tcp.bind.address", "127.0.0.1")));
        // create a thread to accept the new connection
    	new Thread(this, "TCP socket accepter: " + port).start();
    }

    /**
     * Closes the server socket.
     */
    protected void doClose() {
        if (serverSocket != null) {
            try {
            	serverSocket.close();
            } catch (IOException ioe) {
                // ignore;
            }
        }
    }

    /**
     * Accurate lock object for this object.
     */
	protected Object getStateLock() {
		return this;
	}
}
