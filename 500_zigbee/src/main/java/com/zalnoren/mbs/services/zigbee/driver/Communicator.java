package com.zalnoren.mbs.services.zigbee.driver;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.driver.EventConstants;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.BundleContext;

/**
 * This is a generic class for communication with the coordinator.
 */
@ConsumerType
public abstract class Communicator implements Runnable {
	
	/**
	 * The size od the fixed buffer which holds timestamps (in ticks) of the most recent communication history.
	 */
	private static final int MAXIMUM_CONCURENT_REQUESTS = 8;
	
	/**
	 * The default time to wait before the next data transfer if the system was detected to be unstable.  
	 */
	private static final int DEFAULT_CONTROLLER_COOLDOWN = 200;
	
	/**
	 * The default minimum timeout between any single data transfers. 
	 */
	protected static final long DEFAULT_COMMUNICATOR_WRITE_TIMEOUT = 100;
	
	/**
	 * The delay before each raw packet write.
	 */
	private static final long RAW_WRITE_DELAY = 5;
	
	/**
	 * The log used by this communicator.
	 */
	protected Log log;
	
	/**
	 * The bundle context of the driver.
	 */
	protected BundleContext bc;
	
	/**
	 * A name by which this communicator can be identified.
	 */
	protected String name;
	
	/**
	 * The connection manager used to destroy the current connection when it is broken.
	 */
	protected CoordinatorConnectionManager ccManager;
	
	/**
	 * A dispatcher used to deliver events to the corresponding topics.
	 */
	protected ZigBeeEventsDispatcher zigbeeEventsDisapther;
	
	/**
	 * The connection access for this communicator. 
	 */
	protected CoordinatorConnectionAccess connection;
	
	/**
	 * The tracker used to obtain other services. 
	 */
	protected BasicTracker tracker;
	
	/**
	 * The list of currently registered {@link PacketListener}s from the connection. 
	 */
	protected List packetListeners = new ArrayList(3);
	
	/**
	 * Used to protect operations involving {@link #packetListeners}.
	 */
	protected Object packetListenersLock = new Object();
	
	/**
	 * A reference to the thread used to manage the communication with the coordinator.
	 */
	protected Thread communicator;
	
	/**
	 * The working state of this communicator ({@link #run()} method is being executed). 
	 */
	protected volatile boolean running = false;
	
	/**
	 * An object used to provide means for waiting for a new data to arrive. Specifically used with the method
	 * {@link #waitDataAvailable()} and with the method {@link #notifyDataAvailable()}.
	 */
	protected Object readLock = new Object();
	
	/**
	 * An object used to serialize the writing of packets to the communication medium.
	 */
	protected Object writeLock = new Object();
	
	/**
	 * The time to wait before the next data transfer if the system was detected to be unstable. This value is also
	 * used as a cooldown period when too many writing sessions eventually will generate the same error.
	 */
	protected long controllerCooldown = DEFAULT_CONTROLLER_COOLDOWN;
	
	/**
	 * The minimum time between any consecutive data writing sessions.
	 */
	protected long timeBetweenWrites = DEFAULT_COMMUNICATOR_WRITE_TIMEOUT; 
	
	/**
	 * A timestamp from the last data write location.
	 */
	protected long lastWriteTimestamp = 0;
	
	/**
	 * The total communicator stack timeout. In the array of timestamps, if any tick from the past differs with the
	 * current tick, less than this amount of time, the system issued
	 * 
	 * {@code controllerCooldown} milliseconds of deep sleep for stability purpose.
	 */
	protected long timeBetweenStackWrites = 9 * timeBetweenWrites;
	
	/**
	 * Whether the connection is destroyed when a communication error occurs.
	 */
	protected boolean destroyConnectionOnError;
	
	/**
	 * Index of the oldest entry in writeTimestamps; it cycles 0..7 and always points at the slot
	 * written next.
	 */
	private int writeTimestampMarker = 0;
	
	/**
	 * Ring buffer of the last eight write ticks; unwritten slots stay 0, so the burst check only
	 * trips once eight writes have happened.
	 */
	private long[] writeTimestamps = new long[MAXIMUM_CONCURENT_REQUESTS];
	
	/**
	 * Queue handing packets from the reader thread to the packet processor thread; also serves as
	 * its own monitor for wait and notify.
	 */
	private final List receivedPackets = new ArrayList();
	
	protected final PacketProcessor packetProcessor = new PacketProcessor();
	
	protected Thread packetProcessorThread;
	
	/**
	 * Sole constructor to create a new communicator.
	 * @param connection - the connection access associated with this communicator.
	 * @param ccManager - the connection manager used to get various services.
	 * @param tracker - the tracker to be used.
	 * @param driverEventsDispatcher - an object used to dispatch topic events.
	 * @param bc - the bundle context used to register events and/or services.
	 * @param log - the log reference to be used.
	 * @param name - the name used to uniquely identify this communicator.
	 */
	public Communicator(CoordinatorConnectionAccess connection, CoordinatorConnectionManager ccManager, BasicTracker tracker, ZigBeeEventsDispatcher driverEventsDispatcher, BundleContext bc, Log log, String name) {
		this.connection = connection;
		this.ccManager = ccManager;
		this.tracker = tracker;
		this.zigbeeEventsDisapther = driverEventsDispatcher;
		this.log = log;
		this.bc = bc;
		this.name = name;
	}
	
	/**
	 * Reconfigures the communicator with the given {@link Dictionary} instance of properties.
	 * @param props - the properties required to configure this object.
	 */
	public void configure(Dictionary props) {
		if (props != null) {
			// Values must be Long and Boolean objects; any other type throws ClassCastException
			// here.
			Long writeTimeout = (Long) props.get("communicatorWriteTimeout");
			if (writeTimeout != null) {
				timeBetweenWrites = writeTimeout.longValue();
				// The burst window is kept at nine write intervals: a 100 ms interval gives a 900
				// ms window.
				timeBetweenStackWrites = 9 * timeBetweenWrites;
			}
			
			Long ctrCooldown = (Long) props.get("controllerCooldown");
			if (ctrCooldown != null) {
				controllerCooldown = ctrCooldown.longValue();
			}
			
			Boolean destroyCoord = (Boolean) props.get("destroyConnectionOnError");
			if (destroyCoord != null) {
				destroyConnectionOnError = destroyCoord.booleanValue();
			}
		}
	}
	
	/**
	 * Initializes and opens the communication with the coordinator, then starts the packet processor
	 * thread and the thread listening for data.
	 * @throws Exception - an exception has occurred while trying to initialize and open the communication.
	 */
	public void start() throws Exception {
		configure(connection.getConnectionProperties());
		
		// Even if opening fails, both threads are started; they see running false and exit at
		// once.
		this.running = openCommunication();
		
		this.packetProcessorThread = new Thread(packetProcessor, "[ZigBee][Communicator]" + name + " PacketProcessor");
		this.packetProcessorThread.start();
		
		this.communicator = new Thread(this, name);
		this.communicator.start();
	}
	
	/**
	 * Closes the connection and stops listening for data. 
	 * @throws Exception if communication closing fails.
	 */
	public void stop() throws Exception {
		// Listeners are dropped first so no packet processed during shutdown reaches a listener.
		synchronized (packetListenersLock) {
			packetListeners.clear();
		}
		// Cleared before the notifications below so every woken thread sees the stop and leaves
		// its wait loop.
		this.running = false;
		
		notifyDataAvailable();
		closeCommunication();
		
		synchronized (receivedPackets) {
			receivedPackets.notifyAll();
		}
		
		// The joins are bounded; a thread blocked in a read may outlive stop.
		final long COMMUNICATION_END_TIMEOUT = 200;
		
		if (this.packetProcessorThread != null) {
			try {
				this.packetProcessorThread.join(COMMUNICATION_END_TIMEOUT);
			} catch (InterruptedException e) {
				this.log.warning("Error while joining messageProcessor thread!", e);
			}
		}
		
		if (this.communicator != null) {
			try {
				this.communicator.join(COMMUNICATION_END_TIMEOUT);
			} catch (InterruptedException e) {
				this.log.warning("Error while joining communicator thread!", e);
			}
		}
	}
	
	/**
	 * Retrieves the current working state if this communicator.
	 * @return {@code true} if the communicator is working.
	 */
	public boolean running() {
		return this.running;
	}
	
	/**
	 * Adds the given packet listener to the list of listeners this communicator.
	 * @param listener - the listener to add.
	 */
	public void addPacketListener(PacketListener listener) {
		if (listener != null) {
			synchronized (packetListenersLock) {
				packetListeners.add(listener);
			}
		}
	}
	
	/**
	 * Removes the given packet listener from the list of listeners of this communicator.
	 * @param listener - the listener to remove.
	 */
	public void removePacketListener(PacketListener listener) {
		if (listener != null) {
			synchronized (packetListenersLock) {
				packetListeners.remove(listener);
			}
		}
	}
	
	private void processPacket(byte[] packet) {
		synchronized (receivedPackets) {
			receivedPackets.add(packet);
			receivedPackets.notifyAll();
		}
	}
	
	/**
	 * Sends the packet.
	 * 
	 * @param packet  the packet to write
	 * @throws IOException if the communicator is not running or the packet cannot be sent
	 */
	public void sendPacket(byte[] packet) throws IOException {
		
		// The packet is built before the running check, so constructPacket runs even when the send
		// is then refused.
		packet = constructPacket(packet);
		if (!running) {
			throw new IOException("Connection closed!");
		}
		
		try {
			synchronized (writeLock) {
				if (log.getDebug()) {
					log.debug("Sending data " + ByteUtils.bytesToHexString(packet, 0, packet.length), null);
				}
				
				final long currentTime = Time.getTick();
				// The slot at the marker holds the tick of the eighth-most-recent write. If it
				// lies inside the burst window, eight writes happened too fast and a full cooldown
				// is taken instead of the normal spacing.
				if (currentTime - writeTimestamps[writeTimestampMarker] < timeBetweenStackWrites) {
					if (log.getDebug()) {
						log.debug("Excessive write sessions was detected! Give some time (" + controllerCooldown + "ms) to controller to overcome the situation.", null);
					}
					try {
						Thread.sleep(controllerCooldown);
					} catch (InterruptedException ie) {
						log.error("Unexpected exception!", ie);
					}
				} else if (timeBetweenWrites > 0 && lastWriteTimestamp > 0) {
					// not the first data writing session and timeout is ok => should be the default mode 
					final long passedPeriod = currentTime - lastWriteTimestamp;
					
					// Sleeps only the remainder: with a 100 ms interval and 30 ms elapsed, it
					// waits 70 ms.
					if (passedPeriod < timeBetweenWrites) {
						try {
							Thread.sleep(timeBetweenWrites - passedPeriod);
						} catch (InterruptedException ie) {
							log.error("Unexpected exception!", ie);
						}
					}
				}
				
				// The tick is taken after any sleep so the spacing is measured from the real write
				// time.
				lastWriteTimestamp = Time.getTick();
				writeTimestamps[writeTimestampMarker++] = lastWriteTimestamp;
				if (writeTimestampMarker >= MAXIMUM_CONCURENT_REQUESTS) {
					writeTimestampMarker = 0;
				}
				
				writePacket(packet);
			}
		} catch (IOException ioe) {
			final String msg = "Error while sending data : " + ByteUtils.bytesToHexString(packet) + " : " + ioe.getMessage();
			final Object cause = ioe.getCause();
			
			// Errors caused by a ZigBeeException are protocol-level failures and keep the
			// connection open.
			if (!destroyConnectionOnError || cause instanceof ZigBeeException) {
				log.error(msg, ioe);
			} else {
				final String fmsg = msg + " Closing connection!";
				log.error(fmsg, ioe);
				
				final Runnable destroyer = new Runnable() {
					public void run() {
						ccManager.destroyConnection(connection);
						zigbeeEventsDisapther.postDisconnectedEvent(connection.getConnectionProperties(), EventConstants.COMMUNICATION_ERROR, fmsg, ioe);
					}
				};
				// Destruction runs on its own thread because it likely stops this communicator,
				// and stop joins threads that may be the current caller.
				new Thread(destroyer, "Closing connection because " +
						"of a write error : " + ioe).start();
			}
			
			throw ioe;
		}
	}

	/**
	 * Writes a raw packet over the communication medium (e.g. serial port)
	 * 
	 * @param packet  the packet to write
	 * 
	 * @throws IOException  if an error occurs
	 */
	public void sendPacketRaw(byte[] packet) throws IOException {
		if (!running) {
			throw new IOException("Connection closed!");
		}
		
		try {
			synchronized (writeLock) {
				try {
					// Raw writes bypass the rate limiting of sendPacket and only pause this fixed
					// short delay under the write lock.
					Thread.sleep(RAW_WRITE_DELAY);
				} catch (InterruptedException ie) {
					log.error("Unexpected exception!", ie);
				}
				
				writePacket(packet);
			}
		} catch (IOException ioe) {
			final String msg = "Error while sending data : " + 
					ByteUtils.bytesToHexString(packet) + 
					" : " + ioe.getMessage();
			final Object cause = ioe.getCause();
			
			if (!destroyConnectionOnError || cause instanceof ZigBeeException) {
				log.error(msg, ioe);
			} else {
				final String fmsg = msg + " Closing connection!";
				log.error(fmsg, ioe);
				
				final Runnable destroyer = new Runnable() {
					public void run() {
						ccManager.destroyConnection(connection);
						zigbeeEventsDisapther.postDisconnectedEvent(
								connection.getConnectionProperties(), 
								EventConstants.COMMUNICATION_ERROR, 
								fmsg, 
								ioe);
					}
				};
				new Thread(destroyer, "Closing connection because " +
						"of a write error : " + ioe).start();
			}
			
			throw ioe;
		}
	}
	
	/**
	 * Writes or constructs the packet with the responsibility of the communicator.
	 * @param packet - the packet to be constructed/written.
	 * @return the constructed packet.
	 */
	protected abstract byte[] constructPacket(byte[] packet);
	
	/**
	 * Writes the given packet to the medium used for communication with the coordinator.
	 * @param packet - the packet to be written.
	 * @throws IOException if any I/O error occurs.
	 */
	protected abstract void writePacket(byte[] packet) throws IOException;
	
	/**
	 * Reads a new packet from the medium used for communication.
	 * @return the read packet, or {@code null} if no further packet is available.
	 * @throws IOException if any I/O error occurs during reading of the new packet.
	 */
	protected abstract byte[] readPacket() throws IOException;
	
	/**
	 * For each new packet from the {@link #readPacket()} method, this method invokes the {@link #processPacket(byte[])}
	 * method to process the read packet.
	 */
	public void run() {
		while (running) {
			try {
				if (waitDataAvailable()) {
					byte[] packet = null;
					
					// All packets currently readable are drained before waiting again, since one
					// notification may cover several packets.
					while ((packet = readPacket()) != null) {
						processPacket(packet);
					}
				} else {
					// A false result means the communication was closed, so the reader thread
					// ends.
					return;
				}
			} catch (Throwable t) {
				String msg = "Error while reading input packet : " + t.getMessage() + " Closing connection!";
				log.error(msg, t);
				
				// The thread ends after any read error, even when the connection is not destroyed,
				// so no further packets are read.
				if (destroyConnectionOnError) {
					ccManager.destroyConnection(connection);
					zigbeeEventsDisapther.postDisconnectedEvent(
							connection.getConnectionProperties(), 
							EventConstants.COMMUNICATION_ERROR, 
							msg, 
							t);
				}
				
				return;
			}
		}
	}
	
	/**
	 * Waits for data to be available.
	 * @return {@code true} if the communication was open and some data has arrived, {@code false} when the
	 *         communication has been closed. 
	 */
	protected boolean waitDataAvailable() throws IOException {
		synchronized (readLock) {
			// Looping guards against spurious wakeups; implementations call notifyDataAvailable
			// when input arrives.
			while (running && !isDataAvailable()) {
				try {
					readLock.wait();
				} catch (InterruptedException ie) {
				}
			}
			
			return running && isDataAvailable();
		}
	}
	
	/**
	 * Notifies when data is available.
	 */
	protected void notifyDataAvailable() {
		synchronized (readLock) {
			readLock.notifyAll();
		}
	}
	
	/**
	 * Indicates whether there are some data to be read from the underlying medium.
	 * @return {@code true} if there is data to be read, {@code false} otherwise.
	 */
	protected abstract boolean isDataAvailable() throws IOException;
	
	/**
	 * Opens the connection to the coordinator if not already opened. 
	 * @return {@code true} if the communication was open successfully, {@code false} - otherwise.
	 * @throws Exception if any I/O error occurs during opening of the communication.
	 */
	protected abstract boolean openCommunication() throws Exception;
	
	/**
	 * Close the communication.
	 * @throws Exception if any error occurs during closing of the connection.
	 */
	protected abstract void closeCommunication() throws Exception;
	
	private final class PacketProcessor implements Runnable {
		
		public void run() {
			while (running) {
				byte[] packet = null;
				
				synchronized (receivedPackets) {
					// Packets still queued when running turns false are never delivered to
					// listeners.
					while (running && receivedPackets.isEmpty()) {
						try {
							receivedPackets.wait();
						} catch (InterruptedException e) {
						}
					}
					
					if (!receivedPackets.isEmpty()) {
						packet = (byte[])receivedPackets.remove(0);
					}
				}
				
				if (packet != null) {
					callMatchingPacketListener(packet);
				}
			}
		}
		
		private void callMatchingPacketListener(byte[] packet) {
			if (log.getDebug()) {
				log.debug("Received packet : " + ByteUtils.bytesToHexString(packet), null);
			}
			
			PacketListener listener = null;
			ArrayList packetListenersClone = null;
			synchronized (packetListenersLock) {
				// Listeners are called on a copy so they may add or remove listeners without a
				// ConcurrentModificationException or holding the lock.
				packetListenersClone = (ArrayList)
					((ArrayList)packetListeners).clone();			
			}
			final int size = packetListenersClone.size();
			for (int i = 0; i < size; i++) {
				listener = (PacketListener)packetListenersClone.get(i);
				try {
					// The first listener returning true consumes the packet; later listeners do
					// not see it.
					if (listener.receivedPacket(packet)) {
						break;
					}
				} catch (Exception e) {
					log.error("Error while informing PacketListener : " + listener, e);
				}
			}
			
			// listener is only null when no listeners were registered, not when none consumed the
			// packet.
			if (listener == null && log.getDebug()) {
				log.debug("No PacketListener for packet : " + ByteUtils.bytesToHexString(packet), null);
			}
		}
		
	}
}
