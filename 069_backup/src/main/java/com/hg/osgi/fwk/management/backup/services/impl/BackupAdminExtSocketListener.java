package com.hg.osgi.fwk.management.backup.services.impl;

import com.hg.osgi.fwk.management.backup.exceptions.BackupAdminExtException;
import com.zalnoren.util.common.ThreadUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Will trigger the backup of application based on a socket call. The backup
 * will be done by leveling the bundle depending on the parameter :
 * {@link BackupAdminExtConfig#autoBackupUpdateLevel()}
 * 
 * You can start or stop the socket listener calling :
 * {@link BackupAdminExtSocketListener#startListening()} or
 * {@link BackupAdminExtSocketListener#stopListening()} methods.
 *
 */
public class BackupAdminExtSocketListener {

	/**
	 * logger for the class.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Thread listening for incoming connections.
	 */
	private Thread listeningThread;

	/**
	 * Serversocket listening on port.
	 */
	private ServerSocket serverSocket;

	/**
	 * BackupAdmin service.
	 */
	private BackupAdminExtImpl backupAdminExt;

	/**
	 * Port BackupAdminExtImpl will listen too.
	 */
	private int port;

	/**
	 * updatelevel of bundle to backup during auto backup.
	 */
	private int updateLevel;

	/**
	 * boolean used to stop loop of listening thread.
	 */
	private boolean continueListening = true;

	/**
	 * Will create an instance.
	 * 
	 * @param backupAdminExt
	 *            backup admin service used to perform the backup operation
	 * @param port
	 *            port this listener will listen too, the loopback address will
	 *            be used.
	 * @param updateLevel
	 *            update level of application to backup.
	 */
	public BackupAdminExtSocketListener(BackupAdminExtImpl backupAdminExt, int port, int updateLevel) {
		this.backupAdminExt = backupAdminExt;
		this.port = port;
		this.updateLevel = updateLevel;
		logger.debug("BackupAdminExtSocketListener created with port: {0}.", this.port);
	}

	/**
	 * Will update the update level
	 * 
	 * @param backupLevel
	 *            the new update level
	 */
	public void updateUpdateLevel(int backupLevel) {
		this.updateLevel = backupLevel;
		this.logger.debug("BackupAdminExtSocketListener update level updated to: {0}.", this.updateLevel);
	}

	/**
	 * Will start the socket listening thread.
	 */
	public void startListening() {
		// Restarting closes any previous socket and thread first so the port is free for the new
		// server socket.
		stopListening();
		this.runAutoBackupListener();
	}

	/**
	 * Will stop the socket listening thread
	 */
	public void stopListening() {
		// Cleared before closing the socket so the loop ends instead of accepting again after the
		// close.
		this.continueListening = false;
		if (this.serverSocket != null) {
			try {
				this.serverSocket.close();
			} catch (IOException e) {
				this.logger.error("BackupAdminExtSocketListener an error occurred while trying to stop serversocket.",
						e);
			} finally {
				this.serverSocket = null;
			}
		}

		if (listeningThread != null) {
			if (listeningThread.isAlive()) {
				logger.info("BackupAdminExtSocketListener The socket listening thread is alive kill it.");
				this.listeningThread.interrupt();
			}
			this.listeningThread = null;
		}
	}

	/**
	 * Will create the auto backup socket listener that will hear the trigger
	 * event from the update and trigger the auto backup of the bundle based on
	 * {@link #updateLevel}.
	 */
	private void runAutoBackupListener() {
		this.logger.debug("BackupAdminExtSocketListener Start the socket listener.");
		// enable the server
		this.continueListening = true;

		this.listeningThread = ThreadUtils.createThread(null, new Runnable() {
			@Override
			public void run() {
				logger.debug(
						"BackupAdminExtSocketListener Socket listener thread started listen on port {0}, and will trigger backup for level {1}.",
						port, updateLevel);

				// create socket
				try {
					// Locks the Runnable, not the listener, so it does not serialize against
					// stopListening.
					synchronized (this) {
						if (serverSocket == null) {
							// Binds to loopback only with a backlog of 1, so only local processes
							// can trigger auto backups.
							InetAddress ia = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
							serverSocket = new ServerSocket(port, 1, ia);
							logger.debug("BackupAdminExtSocketListener Socket server created.");
						}
					}
				} catch (IOException ioe) {
					logger.error("Error while trying to create the listening socket.", ioe);
					// On bind failure the thread ends and no auto backup is possible until
					// startListening is called again.
					return;
				}
				handleIncomingSocketLoop();
			}
		}, "Northwind Auto Backup Listener thread");

		this.listeningThread.start();
	}

	/**
	 * Underlying loop that will handle incoming socket call.
	 */
	protected void handleIncomingSocketLoop() {
		// loop that will be looking for incoming connection.
		while (this.continueListening) {
			handleIncomingSocket();
		}
	}

	/**
	 * Will handle one incoming connection from a socket. Any connection to the
	 * socket triggers an auto backup.
	 */
	protected void handleIncomingSocket() {
		logger.debug("BackupAdminExtSocketListener Socket server waiting for incoming connections.");
		// Any accepted connection triggers a backup; nothing is read from the socket. The
		// connection closes after the backup finishes, so the client can wait for completion.
		try (Socket s = serverSocket.accept()) {
			logger.debug("BackupAdminExtSocketListener: a new backup request has been received from the socket listener.");

			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put(BackupAdminExtImpl.AUTOBACKUP_INTERNAL_PROP, null);
			// Reads the current level for each request, so updateUpdateLevel takes effect on the
			// next connection.
			parameters.put("level", updateLevel);
			backupAdminExt.backup(parameters, false);

			logger.debug("BackupAdminExtSocketListener: backup triggered by socket is done.");

		} catch (BackupAdminExtException | IOException e) {
			// Also catches the exception from accept after the socket closes at shutdown, which is
			// why it is only logged at debug level.
			logger.debug("BackupAdminExtSocketListener: An error occured during backup.", e);
		}
	}
}
