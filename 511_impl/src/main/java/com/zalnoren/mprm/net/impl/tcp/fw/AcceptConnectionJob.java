package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.tcp.TcpConnection;
import com.zalnoren.mprm.net.transport.TransportListener;

import java.io.IOException;

/**
 * 
 * <code>AcceptConnectionJob</code> job class that accepts the connection.
 *
 */
class AcceptConnectionJob implements Runnable {

	/**
	 * connection to be accepted
	 */
	private TcpConnection connection;

	/**
	 * listener for the job
	 */
	private TransportListener listener;

	/**
	 * 
	 * Construct a job
	 * @param connection the connection to be accepted
	 * @param listener the listener for the job
	 */
	public AcceptConnectionJob(TcpConnection connection,TransportListener listener) {
		super();
		this.connection = connection;
		this.listener = listener;
	}

	/**
	 * Accepts the connection
	 */
	public void run() {
		try {
            connection.setup(listener);
        } catch (IOException ioe) {
        	connection.factory.log.error("Error accepting connection", ioe);
        }
	}

}
