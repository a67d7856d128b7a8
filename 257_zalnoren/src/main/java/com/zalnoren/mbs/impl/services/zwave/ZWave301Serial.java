/*
 * Runs a serial link to a Z-Wave controller through the gnu.io serial library. It opens and
 * configures the port, writes frames and waits for the controller's one-byte ACK, NAK or CAN
 * answer with retries, then collects the response frames a request asks for. A caller holds
 * externalWriteLock for a whole exchange and waits on writeLock. Meanwhile the serial event
 * handler takes readLock and then writeLock, reads bytes, checks and acknowledges SOF frames, and
 * either updates the waiting caller's state and wakes it or passes the frame to
 * ZWaveCtrl.receivedData. I/O failures while writing or reading stop the controller through
 * internalStop.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.ControllerNoACKIOException;
import com.zalnoren.mbs.services.zwave.NoACKIOException;
import com.zalnoren.mbs.services.zwave.PartialResponseIOException;
import com.zalnoren.mbs.services.zwave.ResponseToFollowListener;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Map;

@LogSource
public class ZWave301Serial implements SerialPortEventListener {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWave301Serial.class);

	/**
	 * Multiplied by 1000 when opening the port, as the wait for the port to become free.
	 */
	private static final int TIMEOUTSECONDS = 30; // timeout in seconds

	/**
	 * Multiplied by 1000 as the port's read timeout.
	 */
	private static final int RECEIVETIMEOUT = 8; // timeout in seconds

	/**
	 * Single-byte framing values: SOF starts a data frame, and ACK, NAK or CAN is the controller's
	 * answer to a written frame.
	 */
	static final int SOF = 0x01;
	static final int ACK = 0x06;
	static final int NAK = 0x15;
	static final int CAN = 0x18;

	/**
	 * Transmit status codes: OK is compared with the node status byte in receivedData, and FAIL is
	 * attached to the controller timeout exception.
	 */
	static final int TRANSMIT_COMPLETE_OK = 0x00;
	static final int TRANSMIT_COMPLETE_NO_ACK = 0x01;
	static final int TRANSMIT_COMPLETE_FAIL = 0x02;

	public static final int BAUD = 115200;

	/** current port ID */
	private String portID;
	/**
	 * Streams of the open port; close sets them to null.
	 */
	private InputStream is;
	private OutputStream os;
	private CommPort thePort;
	/**
	 * True from a successful init until close; the write paths throw IllegalStateException while
	 * it is false.
	 */
	private boolean functioning = false;
	/**
	 * Set only when the read timeout could be enabled; only then does a zero-byte read end the
	 * data loop.
	 */
	private boolean receiveTimeoutEnabled = false;
	/**
	 * Holds received bytes, with offset counting how many are valid. It grows when more bytes are
	 * available than it holds, and a new 512-byte array replaces it after each complete frame.
	 */
	private byte[] buffer = new byte[512];

	/**
	 * Monitor for the write and response handshake: writers wait on it, and the serial event
	 * handler, while holding it, records answers and frames and notifies.
	 */
	private final Object writeLock = new Object();
	/**
	 * Taken before writeLock by the serial event handler, recycleComPort and the shutdown task,
	 * always in that order.
	 */
	private final Object readLock = new Object();
	/**
	 * True from a write until the next received byte is taken as its answer.
	 */
	private boolean waitingForACK = false;
	private int writeResult = -1;
	/**
	 * Default wait for the one-byte answer to a plain write, 2 s.
	 */
	private static final long WRITE_TIMEOUT = 2 * 1000;
	static final long RESPONSE_TIMEOUT = 7 * 1000;
	private static final int MAX_RETRY_COUNT = 3;
	/**
	 * Controller that gets spontaneous frames and is stopped on I/O failures; it also supplies
	 * properties, the home id and node ids.
	 */
	private final ZWaveCtrl callback;
	/**
	 * Held for a whole exchange by write and writeWithResponse, so only one frame and its
	 * responses are in flight.
	 */
	private final Object externalWriteLock = new Object();
	/**
	 * Response frames still missing; it also selects the next slot in responseBuffer and the next
	 * entry of expectedCmds.
	 */
	private int expectedFrameCount = 0;
	/**
	 * Command the next response frame must carry.
	 */
	private int expectedType = 0;
	/**
	 * Array that receivedData fills with matching frames; clearing the wait sets it to null.
	 */
	private ZWaveDataFrame[] responseBuffer = null;
	/**
	 * Number of valid bytes at the start of buffer.
	 */
	private int offset = 0;

	/**
	 * Indexed by the SerialPortEvent type code, for logging only.
	 */
	private static final String[] EVENT_NAMES = new String[] { "INVALID EVENT TYPE 0", "DATA_AVAILABLE", "OUTPUT_BUFFER_EMPTY", "CTS", "DSR", "RI", "CD", "OE",
			"PE", "FE", "BI" };

	// delay before retrying a write that got NAK/CAN or no answer
	private long RETRY_TIMEOUT_AFTER_NAC = 0L;
	/**
	 * Set when ctrlCmd 19, 169 or 20 is sent; cleared when the controller's status frame for it
	 * arrives.
	 */
	private boolean waitingFor13 = false;
	/**
	 * Set by receivedData when a status frame reports failure; it makes waitForResponse throw.
	 */
	private boolean sendError = false;
	/**
	 * Set with waitingFor13 when the caller asked for the node's acknowledgement; cleared by a
	 * TRANSMIT_COMPLETE_OK node status.
	 */
	private boolean waitingForRemoteACK = false;
	/**
	 * Command expected for each response slot, in order.
	 */
	private int[] expectedCmds = null;
	// saved params
	private final Map portProps;
	/**
	 * Frame built once with init(callback, 22); sent after a cancelled wait or a missing node
	 * acknowledgement.
	 */
	private final ZWaveDataFrame sendDataAbort;
	/**
	 * Set by cancelCurrentWaitForResponse and reset once waitForResponse reports the cancel.
	 */
	private boolean waitCanceled = false;
	/**
	 * Builds the abort frame once and reads the retry delay, with 0 as the property default, so no
	 * delay. It then opens the port under writeLock, which init expects its callers to hold.
	 */
	protected ZWave301Serial(ZWaveCtrl callback, String portID, Map portProps) throws IOException {
		this.callback = callback;
		sendDataAbort = ZWaveDataFrame.getFrame();
		sendDataAbort.init(callback, 22);
		RETRY_TIMEOUT_AFTER_NAC = callback.listener.getPropertyAsInt("mbs.zwave.driver.retryTimeoutAfterNAC", 0);
		// ensure the order of blocks and methods!!!
		synchronized (writeLock) {
			this.portProps = portProps;
			this.portID = portID;
			init(portID, portProps);
		}
	}

	/**
	 * Reopens the port. The listener is removed first so new serial events stop reaching this
	 * object. Then readLock and writeLock are taken in the same order the event handler uses,
	 * which avoids a lock-order deadlock, and close, a 2 s pause and init with the saved id and
	 * properties follow.
	 */
	void recycleComPort() throws IOException {
		// remove parent processing for event
		if (thePort != null) {
			((SerialPort) thePort).removeEventListener();
		}
		// sync over both local lock
		synchronized (readLock) {
			synchronized (writeLock) {
				// close the port
				close();
				// sleep some time
				try {
					Thread.sleep(2000L);
				} catch (InterruptedException e) {
					logger.trace_error_new("ZWave301Serial.java", 287, 7, e, "The current thread is interrupted", new Object[0]);
				}
				// re-init
				init(portID, portProps);
			}
		}
	}

	/**
	 * Does nothing unless the port is functioning. Clearing functioning first makes later writes
	 * throw. Stream close errors are ignored so that the port itself is still closed.
	 */
	void close() {
		if (functioning) {
			functioning = false;
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
				is = null;
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
				os = null;
			}
			thePort.close();
			thePort = null;
			is = null;
            os = null;
		}
	}

	// this method should be called only by blocks under writeLock
	public void init(String portID, Map portProps) throws IOException {
		// Resolves the identifier first, where an unknown id becomes an IOException. It then scans
		// the enumerated ports for one with the same name, and only that match is opened.
		try {
			CommPortIdentifier thePortID = CommPortIdentifier.getPortIdentifier(portID);
			Enumeration en = CommPortIdentifier.getPortIdentifiers();
			while (en.hasMoreElements()) {
				CommPortIdentifier id = (CommPortIdentifier) en.nextElement();
				if (id.getName().equals(thePortID.getName())) {
					if (logger.enabled)
						logger.trace_debug_new("ZWave301Serial.java", 357, 5, "Found serial port with id %s", new Object[] { portID });
					try {
						// Waits up to 30 000 ms for ownership of the port; PortInUseException
						// becomes an IOException below.
						thePort = thePortID.open("ZWave Controller DataComm", TIMEOUTSECONDS * 1000);
						try {
							// When this succeeds, a read that returns 0 bytes ends the data loop
							// in the event handler instead of being treated as data.
							thePort.enableReceiveTimeout(RECEIVETIMEOUT * 1000);
							receiveTimeoutEnabled = true;
						} catch (UnsupportedCommOperationException e) {
							logger.trace_error_new("ZWave301Serial.java", 366, 5, e,
									"UnsupportedCommOperationException was thrown when trying to enable receive timeout!", new Object[0]);
						}
						if (logger.enabled)
							logger.trace_debug_new("ZWave301Serial.java", 369, 5, "Opened SerialPort %s", new Object[] { thePort });
						SerialPort myPort = (SerialPort) thePort;
						try {
							// The map must hold Integer values under baud, databits, stopbits and
							// paritycheck. A missing key or a non-Integer value fails here and is
							// reported by the general catch as being unable to add the listener.
							myPort.setSerialPortParams(((Integer) portProps.get("baud")).intValue(), ((Integer) portProps.get("databits")).intValue(),
									((Integer) portProps.get("stopbits")).intValue(), ((Integer) portProps.get("paritycheck")).intValue());
							// Registers this object so DATA_AVAILABLE events reach serialEvent;
							// streams and functioning are set only afterwards.
							myPort.addEventListener(this);
							myPort.notifyOnDataAvailable(true);
							is = thePort.getInputStream();
							os = thePort.getOutputStream();
							functioning = true;
							if (logger.enabled)
								logger.trace_debug_new("ZWave301Serial.java", 384, 5, "Initialized serial communication os = %s, is = %s", new Object[] { os, is });
						} catch (UnsupportedCommOperationException uscoe) {
							// Each failure closes the port and clears thePort before throwing, so
							// no half-configured port is kept.
							thePort.close();
							thePort = null;
							if (logger.enabled)
								logger.trace_debug_new("ZWave301Serial.java", 389, 5, uscoe, "Cannot set required COM port options.", new Object[0]);
							throw new IOException("Port " + portID + " is in use");
						} catch (Exception tmle) {
							thePort.close();
							thePort = null;
							if (logger.enabled)
								logger.trace_debug_new("ZWave301Serial.java", 394, 5, tmle, "Unable to add COM port listener.", new Object[0]);
							throw new IOException("Port " + portID + ". Unable to add comm port listener");
						}
					} catch (PortInUseException piue) {
						if (logger.enabled)
							logger.trace_debug_new("ZWave301Serial.java", 398, 5, piue, "Port %s is in use", new Object[] { portID });
						throw new IOException("Port " + portID + " is in use");
					}
					// Stops at the first port whose name matches.
					break;
				}
			}
			try {
				// Pauses 500 ms whether or not a port matched.
				Thread.sleep(500L);
			} catch (InterruptedException ignored) {
				logger.trace_error_new("ZWave301Serial.java", 407, 5, ignored, "The current thread is interrupted", new Object[0]);
			}
		} catch (NoSuchPortException nspe) {
			if (logger.enabled)
				logger.trace_debug_new("ZWave301Serial.java", 410, 5, nspe, "Port %s not found", new Object[] { portID });
			throw new IOException("Port " + portID + " does not exist");
		}
		// thePort is still null when no enumerated port had the requested name.
		if (thePort == null) {
			throw new IOException("Cannot find port " + portID);
		}
		// send some ACKs and NAKs to the controller
		sendSomeNAKs();
	}

	/**
	 * Writes ten ACK bytes and then ten NAK bytes, flushing after each one. A write failure stops
	 * the controller and is rethrown.
	 */
	public void sendSomeNAKs() throws IOException {
		try {
			for (int i = 0; i < 10; i++) {
				os.write(ACK);
				os.flush();
			}
			for (int i = 0; i < 10; i++) {
				os.write(NAK);
				os.flush();
			}
		} catch (IOException ioException) {
			callback.internalStop();
			throw ioException;
		}
	}

	/**
	 * Uses the default 2 s wait for the controller's answer.
	 */
	public void write(ZWaveDataFrame f) throws IOException {
		write(f, WRITE_TIMEOUT);
	}

	/**
	 * Sends a frame that expects no response frames. It returns once the controller answers with
	 * ACK, or with any byte besides NAK or CAN, and throws once the retries run out.
	 */
	public void write(ZWaveDataFrame f, long timeout) throws IOException {
		synchronized (externalWriteLock) {
			if (!functioning) {
				throw new IllegalStateException("This ZWave301Serial instance is a zombie!");
			}
			byte[] frameBuffer = f.getFrameBuffer();
			if (logger.enabled)
				logger.trace_debug_new("ZWave301Serial.java", 486, 14, Util.toHexString(frameBuffer), new Object[0]);
			write(frameBuffer, 0, timeout);
		}
	}

	/**
	 * The overloads that follow differ only in defaults. They use no listener unless one is given
	 * and RESPONSE_TIMEOUT unless a timeout is given, and remoteACK is false for plain names and
	 * true for AndACK names. Those without an int[] derive the expected commands from the sent
	 * frame.
	 */
	private void writeWithResponse(ZWaveDataFrame f, ZWaveDataFrame[] res, int[] cmds) throws IOException {
		writeWithResponse(f, res, null, cmds, RESPONSE_TIMEOUT, false);
	}

	public void writeWithResponse(ZWaveDataFrame f, ZWaveDataFrame[] res, int[] cmds, long responseTimeout) throws IOException {
		writeWithResponse(f, res, null, cmds, responseTimeout, false);
	}

	private void writeWithResponseToFollow(ZWaveDataFrame f, ZWaveDataFrame[] res, ResponseToFollowListener r2fListener, int[] cmds) throws IOException {
		writeWithResponse(f, res, r2fListener, cmds, RESPONSE_TIMEOUT, false);
	}

	public void writeWithResponse(ZWaveDataFrame f, ZWaveDataFrame[] res) throws IOException {
		writeWithResponse(f, res, RESPONSE_TIMEOUT);
	}

	private void writeWithResponseToFollow(ZWaveDataFrame f, ResponseToFollowListener r2fListener) throws IOException {
		writeWithResponseToFollow(f, r2fListener, RESPONSE_TIMEOUT);
	}

	public void writeWithResponse(ZWaveDataFrame f, ZWaveDataFrame[] res, long responseTimeout) throws IOException {
		writeWithResponse(f, res, null, responseTimeout, false);
	}

	public void writeWithResponseToFollow(ZWaveDataFrame f, ResponseToFollowListener r2fListener, long responseTimeout) throws IOException {
		writeWithResponse(f, null, r2fListener, responseTimeout, false);
	}

	void writeWithResponse(ZWaveDataFrame f, ZWaveDataFrame[] res, ResponseToFollowListener r2fListener, long responseTimeout) throws IOException {
		writeWithResponse(f, res, r2fListener, responseTimeout, false);
	}

	private void writeWithResponseAndACK(ZWaveDataFrame f, ZWaveDataFrame[] res, long responseTimeout) throws IOException {
		writeWithResponse(f, res, null, responseTimeout, true);
	}

	private void writeWithResponseToFollowAndACK(ZWaveDataFrame f, ResponseToFollowListener r2fListener, long responseTimeout) throws IOException {
		writeWithResponse(f, null, r2fListener, responseTimeout, true);
	}

	void writeWithResponseAndACK(ZWaveDataFrame f, ZWaveDataFrame[] res, ResponseToFollowListener r2fListener, long responseTimeout) throws IOException {
		writeWithResponse(f, res, r2fListener, responseTimeout, true);
	}

	public void writeWithResponseAndACK(ZWaveDataFrame f, ZWaveDataFrame[] res) throws IOException {
		writeWithResponse(f, res, null, RESPONSE_TIMEOUT, true);
	}

	private void writeWithResponseToFollowAndACK(ZWaveDataFrame f, ResponseToFollowListener r2fListener) throws IOException {
		writeWithResponse(f, null, r2fListener, RESPONSE_TIMEOUT, true);
	}

	private void writeWithResponse(ZWaveDataFrame f, ZWaveDataFrame[] res, long responseTimeout, boolean remoteACK) throws IOException {
		writeWithResponse(f, res, null, responseTimeout, remoteACK);
	}

	private void writeWithResponseToFollow(ZWaveDataFrame f, ResponseToFollowListener r2fListener, long responseTimeout, boolean remoteACK) throws IOException {
		writeWithResponse(f, null, r2fListener, responseTimeout, remoteACK);
	}

	// every expected response has the same command as the sent frame
	private void writeWithResponse(ZWaveDataFrame f, ZWaveDataFrame[] res, ResponseToFollowListener r2fListener, long responseTimeout, boolean remoteACK) throws IOException {
		int[] expectedTypes = null;
		// One expected command per slot in res, or one when only a listener is given. For example,
		// res of length 2 for a frame with ctrlCmd 19 gives {19, 19}; with neither, expectedTypes
		// stays null.
		int typeCount = (res != null) ? res.length : ((r2fListener != null) ? 1 : 0);
		if (typeCount > 0) {
			expectedTypes = new int[typeCount];
			for (int i = 0; i < expectedTypes.length; i++) {
				expectedTypes[i] = f.ctrlCmd;
			}
		}
		writeWithResponse(f, res, r2fListener, expectedTypes, responseTimeout, remoteACK);
	}
	
	public void writeWithResponseToFollow(ZWaveDataFrame f, ResponseToFollowListener r2fListener, int[] expectedCmd, long responseTimeout, boolean remoteACK) throws IOException {
		writeWithResponse(f, null, r2fListener, expectedCmd, responseTimeout, remoteACK);
	}

	/**
	 * Runs one request and its responses under externalWriteLock. It arms the wait state, writes
	 * the frame while blocking for the controller's answer with retries, and waits for the send
	 * status and response frames through waitForResponse. It then lets the listener ask for more
	 * frames one at a time. Timeouts and send errors come out of waitForResponse as exceptions.
	 */
	private void writeWithResponse(ZWaveDataFrame f, ZWaveDataFrame[] res, ResponseToFollowListener r2fListener,
								   int[] expectedCmd, long responseTimeout, boolean remoteACK) throws IOException {

		synchronized (externalWriteLock) {
			if (!functioning) {
				throw new IllegalStateException("This ZWave301Serial instance is a zombie!");
			}
			// Clears an error flag left by an earlier exchange before the receive side can set a
			// new one.
			sendError = false;
			byte[] frameBuffer = f.getFrameBuffer();
			// Only for these three commands does the wait include the controller's status frame,
			// and with remoteACK also the node's status frame; for other commands remoteACK has no
			// effect.
			if (f.ctrlCmd == 19 || f.ctrlCmd == 169 || f.ctrlCmd == 20) {
				waitingFor13 = true;
				waitingForRemoteACK = remoteACK;
			}
			// A listener alone still needs one slot for its first frame.
			if (r2fListener != null && res == null) {
				res = new ZWaveDataFrame[1];
			}
			// For an empty or null buffer the count keeps its current value, which is 0 after a
			// completed or cleared wait.
			if (res != null && res.length > 0) {
				expectedFrameCount = res.length;
			}
			// The first command sits at index length minus frames expected: with three commands
			// and three frames that is index 0, and receivedData advances it as frames arrive.
			if (expectedCmd != null && expectedCmd.length > 0) {
				expectedCmds = expectedCmd;
				expectedType = expectedCmd[expectedCmds.length - expectedFrameCount];
			}
			responseBuffer = res;

			if (logger.enabled)
				logger.trace_debug_new("ZWave301Serial.java", 770, 15, "Sending buffer %s", new Object[] { Util.toHexString(frameBuffer) });
			// The raw responseTimeout is used as the wait for the controller's answer here, before
			// it is normalized below.
			write(frameBuffer, 0, responseTimeout);
			if (logger.enabled)
				logger.trace_debug_new("ZWave301Serial.java", 775, 15, "Waiting for %d frames", new Object[] { Integer.valueOf(expectedFrameCount) });
			// only 10s and 15s are taken as given, anything else waits the default response timeout
			long respTo = responseTimeout;
			if (responseTimeout != 10000L && responseTimeout != 15000L) {
				respTo = RESPONSE_TIMEOUT;
			}
			// Returns normally only when nothing was pending or everything pending has arrived;
			// every failure throws.
			waitForResponse(respTo);
			if (logger.enabled)
				logger.trace_debug_new("ZWave301Serial.java", 781, 15, "Frames left to receive %d", new Object[] { Integer.valueOf(expectedFrameCount) });
			// After a normal return this is either null, when no response was requested, or the
			// filled buffer, because a partial timeout releases it and throws.
			if (responseBuffer != null) {
				for (int i = 0; i < responseBuffer.length; i++) {
					ZWaveDataFrame zWaveDataFrame = responseBuffer[i];
					if (logger.enabled)
						logger.trace_debug_new("ZWave301Serial.java", 786, 15, "Received %s", new Object[] { zWaveDataFrame });
					if (zWaveDataFrame != null) {
						// Refreshes the frame's initTrace stack trace to this call site.
						zWaveDataFrame.initTrace.fillInStackTrace();
					}
				}
				// Only the first frame is turned into a message for the checks and the listener.
				ZWaveMessage respMsg = responseBuffer[0].createMessage();
				if (respMsg != null && respMsg.getSource() == null) {
					if (logger.enabled)
						logger.trace_debug_new("ZWave301Serial.java", 793, 15,
							"Received a ZWaveDataFrame [" + responseBuffer[0].toString() + "] from a device that is Not in the current network!", new Object[0]);
				}
				// A message with command class 34 is only logged, and the listener is not
				// consulted.
				if (respMsg != null && respMsg.getCmdClass() == 34) {
					if (logger.enabled)
						logger.trace_debug_new("ZWave301Serial.java", 796, 15, "Received APP busy!", new Object[0]);
				} else {
					// While the listener answers true, one more frame is awaited under the last
					// expected type, stored into res[0] and handed back to it. A missing frame
					// ends the loop with PartialResponseIOException from waitForResponse.
					if (r2fListener != null && r2fListener.responseToFollow(respMsg)) {
						do {
							responseBuffer = new ZWaveDataFrame[1];
							expectedFrameCount = 1;
							if (logger.enabled)
								logger.trace_debug_new("ZWave301Serial.java", 802, 15, " Waiting for %d (ReportsToFollow) frames", new Object[] { Integer.valueOf(expectedFrameCount) });
							waitForResponse(respTo);
							if (responseBuffer == null) {
								break;
							}
							for (int i = 0; i < responseBuffer.length; i++) {
								ZWaveDataFrame zWaveDataFrame = responseBuffer[i];
								if (logger.enabled)
									logger.trace_debug_new("ZWave301Serial.java", 809, 15, "Received a frame to follow %s", new Object[] { zWaveDataFrame });
								if (zWaveDataFrame != null) {
									zWaveDataFrame.initTrace.fillInStackTrace();
								}

							}

						} while (r2fListener.responseToFollow((responseBuffer != null) ? (res[0] = responseBuffer[0]).createMessage() : null));
					}
				}
			}
		}
	}

	/**
	 * This is the method which waits for response events
	 * 
	 * @param responseTimeout
	 * @throws IOException 
	 */
	private void waitForResponse(long responseTimeout) throws IOException {
		synchronized (writeLock) {
			// Waits only while a frame, the controller status or the node status is pending.
			// writeLock.wait releases the lock so the event handler can update the state, and
			// after each wakeup the flags are checked again. The loop ends when nothing is
			// pending, when a send error is flagged, or when less than 100 ms remains before the
			// deadline.
			if ((expectedFrameCount > 0) || (waitingFor13) || (waitingForRemoteACK)) {
				try {
					long time = System.currentTimeMillis() + responseTimeout;
					while (System.currentTimeMillis() < (time - 100)) {
						writeLock.wait(responseTimeout);
						if (logger.enabled)
							logger.trace_debug_new("ZWave301Serial.java", 858, 12, "writeLock.wait have been released", new Object[0]);
						if (logger.enabled)
							logger.trace_debug_new("ZWave301Serial.java", 859, 12, "Time left to wait: %d", new Object[] { Long.valueOf(time - System.currentTimeMillis()) });

						// When several flags are set, the later assignments win: a cancel
						// overrides a node-ACK failure, which overrides a controller refusal.
						// Cancel and node-ACK failures also send the abort frame after the state
						// is cleared.
						if (sendError) {
							IOException e = null;
							if (waitingFor13) {
								e = new IOException("The controller refused to send the message!");
							}
							boolean toSendNoACKIOE = false;
							if (waitingForRemoteACK) {
								e = new NoACKIOException("No acknowledge received from target node!");
								toSendNoACKIOE = true;
							}
							// waitCanceled is read only here, so a cancel takes effect only
							// together with a send error.
							if (waitCanceled) {
								e = new IOException("Sent canceled!");
								toSendNoACKIOE = true;
								waitCanceled = false;
							}
							if (e == null) {
								e = new IOException("Unexpected send error!");
							}

							clearWaitState();
							e.fillInStackTrace();
							if (toSendNoACKIOE){
								// Java monitors are reentrant, so this write can take
								// externalWriteLock and writeLock, which this thread already
								// holds.
								sendDataAbort();
							}
							throw (e);
						}
						if ((expectedFrameCount == 0) && (!waitingFor13) && (!waitingForRemoteACK)) {
							break;
						}
					}
					// Reached on timeout or when nothing is pending. In that order, a missing
					// controller status is reported before a missing node status or missing
					// frames.
					if (waitingFor13) {
						clearWaitState();
						throw (new ControllerNoACKIOException(getExceptionMessage("The controller did not respond to the ZW_SendData/ZW_SendData_Bridge within the expected time frame of " + responseTimeout), TRANSMIT_COMPLETE_FAIL));
					}
					if (waitingForRemoteACK) {
						clearWaitState();
						sendDataAbort();
						throw (new NoACKIOException(getExceptionMessage("The device did not acknowledge the message within the expected time frame of " + responseTimeout)));
					}
					// Resets the frame state itself; the status flags are already false here
					// because the checks above throw.
					if (expectedFrameCount > 0) {
						expectedFrameCount = 0;
						expectedType = 0;
						expectedCmds = null;
						responseBuffer = null;
						offset = 0;
						throw (new PartialResponseIOException(getExceptionMessage("The expected number of frames was not received within the expected time frame of " + responseTimeout)));
					}
				} catch (InterruptedException ignored) {
					logger.trace_error_new("ZWave301Serial.java", 944, 12, ignored, "The current thread is interrupted", new Object[0]);
					// An interrupt clears all wait state and surfaces as InterruptedIOException.
					clearWaitState();
					throw new InterruptedIOException(getExceptionMessage("Interrupted while waiting for the response"));
				}
			}
		}
	}

	/**
	 * Ends the wait for a response: no frames, type, commands, status or ACK are expected any more
	 * and the response buffer is released.
	 */
	private void clearWaitState() {
		sendError = false;
		expectedFrameCount = 0;
		expectedType = 0;
		expectedCmds = null;
		waitingFor13 = false;
		waitingForRemoteACK = false;
		responseBuffer = null;
		offset = 0;
	}

	/**
	 * With one target node 5 the result is "[House Id: <homeId>, Node Id: 5] - msg". With nodes 3
	 * and 4 it is "[House Id: <homeId>, Node Ids: 3, 4, ] - msg", because ", " follows every id.
	 * Without contextTargets, msg is returned unchanged.
	 */
	private String getExceptionMessage(String msg) {
		if (callback.contextTargets != null) {
			StringBuffer m = new StringBuffer();
			if (callback.contextTargets.length == 1) {
				m.append("[House Id: ").append(callback.homeId).append(',');
				m.append(" Node Id: ").append(callback.contextTargets[0].getNodeID()).append("] - ").append(msg);
			} else {
				m.append("[House Id: ").append(callback.homeId).append(',');
				m.append(" Node Ids: ");
				for (int i = 0; i < callback.contextTargets.length; i++) {
					m.append(callback.contextTargets[i].getNodeID()).append(", ");
				}
				m.append("] - ").append(msg);
			}
			return m.toString();
		}
		return msg;
	}
	
	private void write(byte[] data, int retry, long timeout) throws IOException {
		// writeLock is held across the write and into the wait, so the event handler, which needs
		// it too, cannot record the answer before this thread is waiting, and the notify is not
		// lost. Each attempt, retries included, starts with a 50 ms pause.
		synchronized (writeLock) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				logger.trace_error_new("ZWave301Serial.java", 999, 14, e, "The current thread is interrupted", new Object[0]);
			}
			// -1 means no answer yet; the event handler stores the received byte here.
			writeResult = -1;
			// we assume the next will be ACK/NACK/CAN
			waitingForACK = true;
			if (logger.enabled)
				logger.trace_debug_new("ZWave301Serial.java", 1005, 14, "invoke os.write", new Object[0]);
			try {
				if (logger.enabled)
					logger.trace_debug_new("ZWave301Serial.java", 1007, 14, "OUT: %s", new Object[] { Util.toHexString(data, 0, data.length) });
				os.write(data);
				os.flush();
			} catch (IOException ioe) {
				callback.internalStop();
				throw ioe;
			}

			if (logger.enabled)
				logger.trace_debug_new("ZWave301Serial.java", 1015, 14, "Success", new Object[0]);

			try {
				// Waits until an answer is recorded or less than 100 ms of the timeout remains,
				// which leaves writeResult at -1. An interrupt ends the wait and falls through to
				// the retry decision.
				long time = System.currentTimeMillis() + timeout;
				do {
					if (System.currentTimeMillis() >= (time - 100)) {
						break;
					}
					writeLock.wait(timeout);
					if (logger.enabled)
						logger.trace_debug_new("ZWave301Serial.java", 1022, 14, "WriteLock.wait released after %d", new Object[] { Long.valueOf(time - System.currentTimeMillis()) });
				} while (writeResult == -1);
			} catch (InterruptedException ignored) {
				logger.trace_error_new("ZWave301Serial.java", 1028, 14, ignored, "The current thread is interrupted", new Object[0]);
			}
			if (logger.enabled)
				logger.trace_debug_new("ZWave301Serial.java", 1031, 14, "Write result %d", new Object[] { Integer.valueOf(writeResult) });
			// no answer, NAK or CAN - retry
			switch (writeResult) {
				// ACK or any other value returns. Retries count from 0 and go on while retry <=
				// MAX_RETRY_COUNT, so a frame is sent up to five times before
				// ControllerNoACKIOException reports 4 retries.
				case -1:
				case NAK:
				case CAN:
					if (retry <= MAX_RETRY_COUNT) {
						// wait before retrying, if configured
						if (RETRY_TIMEOUT_AFTER_NAC > 0) {
							try {
								Thread.sleep(RETRY_TIMEOUT_AFTER_NAC);
							} catch (InterruptedException ignored) {
								logger.trace_error_new("ZWave301Serial.java", 1045, 14, ignored, "The current thread is interrupted", new Object[0]);
							}
						}
						// Recurses under the same reentrant writeLock with the same data and
						// timeout.
						write(data, retry + 1, timeout);
					} else {
						throw new ControllerNoACKIOException("Unable to send message after " + retry + " retries!", writeResult);
					}
			}
		}
	}

	/**
	 * Called by the event handler with writeLock held; it parses one complete frame. It routes the
	 * frame by what is pending, in this priority: controller status, then node status, then
	 * expected response frames. Anything not consumed goes to callback.receivedData.
	 */
	private void receivedData(byte[] data, int length) {
		// parse the data
		ZWaveDataFrame f = ZWaveDataFrame.getFrame();
		boolean fireEvent = false;
		f.parse(callback, data, length);
		if (waitingFor13) {
			if ((f.ctrlCmd != 19) && (f.ctrlCmd != 169) && (f.ctrlCmd != 20)) {
				if (logger.enabled)
					logger.trace_debug_new("ZWave301Serial.java", 1104, 6, "Received unexpected message While waiting for 0x13 response.", new Object[0]);
				fireEvent = true;
			} else {
				byte[] d = f.getPayload();
				// The first payload byte is the status: any non-zero value ends the controller
				// wait, and zero flags a send error and wakes the caller.
				if (d.length > 0) { // status
					int s = 0xff & d[0];
					if (s > TRANSMIT_COMPLETE_OK) {
						if (logger.enabled)
							logger.trace_debug_new("ZWave301Serial.java", 1088, 6, "OK for 0x13 response", new Object[0]);
						waitingFor13 = false;
						// The caller is woken only when nothing else remains pending; otherwise it
						// keeps waiting for the node status or frames.
						if ((!waitingForRemoteACK) && (expectedFrameCount == 0))
						writeLock.notifyAll();
					} else {
						// failed
						if (logger.enabled)
							logger.trace_debug_new("ZWave301Serial.java", 1095, 6, "NOT OK for 0x13 response", new Object[0]);
						sendError = true;
						writeLock.notifyAll();
					}
				} else {
					if (logger.enabled)
						logger.trace_debug_new("ZWave301Serial.java", 1100, 6, "Received invalid 0x13 response.", new Object[0]);
					fireEvent = true;
				}
			}
		} else if (waitingForRemoteACK) {
			if ((f.ctrlCmd != 19) && (f.ctrlCmd != 169) && (f.ctrlCmd != 20)) {
				if (logger.enabled)
					logger.trace_debug_new("ZWave301Serial.java", 1129, 6, "Received unexpected message While waiting for 0x13 response.", new Object[0]);
				fireEvent = true;
			} else {
				byte[] d = f.getPayload();
				// The node status is the second payload byte, after the callback id; only
				// TRANSMIT_COMPLETE_OK clears the wait, and any other value flags a send error.
				if (d.length > 1) { // callback id , status
					int s = 0xff & d[1];
					if (s == TRANSMIT_COMPLETE_OK) {
						if (logger.enabled)
							logger.trace_debug_new("ZWave301Serial.java", 1113, 6, "TRANSMIT_COMPLETE_OK for 0x13 ACK response", new Object[0]);
						waitingForRemoteACK = false;
						if (expectedFrameCount == 0)
						writeLock.notifyAll();
					} else {
						// failed
						if (logger.enabled)
							logger.trace_debug_new("ZWave301Serial.java", 1120, 6, "NOT OK for 0x13 ACK response", new Object[0]);
						sendError = true;
						writeLock.notifyAll();
					}
				} else {
					if (logger.enabled)
						logger.trace_debug_new("ZWave301Serial.java", 1125, 6, "Received invalid 0x13 ACK response.", new Object[0]);
					fireEvent = true;
				}
			}
		} else if ((expectedFrameCount > 0) && (responseBuffer != null) && (responseBuffer.length > 0)) {
			if (logger.enabled)
				logger.trace_debug_new("ZWave301Serial.java", 1133, 6, "Expected type = %d, received type = %d", new Object[] { Integer.valueOf(expectedType), Integer.valueOf(f.ctrlCmd) });
			// Command 4 is accepted where 19 is expected, and 168 where 169 is expected; any other
			// mismatch is passed on as a spontaneous frame.
			if ((expectedType != f.ctrlCmd) && (!((expectedType == 19) && (f.ctrlCmd == 4))) && (!((expectedType == 169) && (f.ctrlCmd == 168)))) {
				fireEvent = true;
			} else {
				// Frames fill the buffer in order: in a 2-slot buffer the first goes to index 0 (2
				// - 2) and the second to index 1 (2 - 1).
				responseBuffer[responseBuffer.length - expectedFrameCount] = f;
				expectedFrameCount--;
				if (logger.enabled)
					logger.trace_debug_new("ZWave301Serial.java", 1142, 6, "Received one frame %d, more needed", new Object[] { Integer.valueOf(expectedFrameCount) });
				if (expectedFrameCount == 0) {
					writeLock.notifyAll();
				} else {
					// Advances to the command for the next slot using the same index rule.
					expectedType = expectedCmds[expectedCmds.length - expectedFrameCount];
					if (logger.enabled)
						logger.trace_debug_new("ZWave301Serial.java", 1147, 6, "Next expected CMD is %d", new Object[] { Integer.valueOf(expectedType) });
				}
			}
		} else {
			// spontaneous message - need to process
			fireEvent = true;
		}
		// Forwarded after the state checks, still inside the event handler's locks.
		if (fireEvent) {
			callback.receivedData(f);
		}
	}

	/**
	 * Runs the handler inside AccessController.doPrivileged, so it runs with this code's
	 * permissions instead of those of the calling stack.
	 */
	public void serialEvent(final SerialPortEvent event) {
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				wrapperdSerialEvent(event);
				return null;
			}
		});
	}

	/*
	 * Handles a serial event. Reads the available data, converts it to messages where suitable and
	 * checks for ACKs/NAKs.
	 */
	public void wrapperdSerialEvent(SerialPortEvent event) {
		// Takes readLock then writeLock, the same order as recycleComPort and the shutdown task.
		// Because it needs writeLock, it runs only while no writer holds it, for example while a
		// writer is inside writeLock.wait.
		synchronized (readLock) {
			synchronized (writeLock) {
				if (logger.enabled) {
					// Types at or beyond the end of the table are logged as unknown.
					if (event.getEventType() < EVENT_NAMES.length) {
						if (logger.enabled)
							logger.trace_debug_new("ZWave301Serial.java", 1215, 13, "Event received %s", new Object[] { EVENT_NAMES[event.getEventType()] });
					} else {
						if (logger.enabled)
							logger.trace_debug_new("ZWave301Serial.java", 1217, 13, "UNKNOWN event received %d", new Object[] { Integer.valueOf(event.getEventType()) });
					}
					if (logger.enabled)
						logger.trace_debug_new("ZWave301Serial.java", 1220, 13, "Current offset %d", new Object[] { Integer.valueOf(offset) });
					if (logger.enabled)
						logger.trace_debug_new("ZWave301Serial.java", 1221, 13, "Waiting for %d frames", new Object[] { Integer.valueOf(expectedFrameCount) });
				}
				switch (event.getEventType()) {
					case SerialPortEvent.DATA_AVAILABLE:
						try {
							// loop while there is remaining in the buffer
							int size = is.available();
							boolean success = true;
							while (success && size > 0) {
								// Grows the buffer when the available count exceeds its length,
								// keeping the offset bytes already held and adding one spare byte.
								if (size > buffer.length) {
									if (offset > 0) {
										byte[] tmp = new byte[offset + size + 1];
										System.arraycopy(buffer, 0, tmp, 0, offset);
										buffer = tmp;
									} else {
										buffer = new byte[size + 1];
									}
								}
								// Appends after the bytes kept from earlier reads, up to the end
								// of the buffer.
								int numBytes = is.read(buffer, offset, buffer.length - offset);
								if (receiveTimeoutEnabled && numBytes == 0) {
									break; // no more data
								}
								if (logger.enabled)
									logger.trace_debug_new("ZWave301Serial.java", 1253, 13, "Received %d bytes", new Object[] { Integer.valueOf(numBytes) });
								if (logger.enabled)
									logger.trace_debug_new("ZWave301Serial.java", 1254, 13, "Data %s", new Object[] { Util.toHexString(buffer, offset, numBytes) });
								offset += numBytes;
								// The inner pass takes one answer byte if a write is waiting, then
								// handles a complete frame. It repeats while a processed frame
								// left bytes behind.
								boolean hasExtraData = true;
								while (hasExtraData) {
									hasExtraData = false;
									// in case we wait only for the ack
									if (waitingForACK) {
										if (logger.enabled)
											logger.trace_debug_new("ZWave301Serial.java", 1263, 13, "Data has to be ACK, NAC or CAN", new Object[0]);
										// When several bytes were read, the first is taken as the
										// write answer only if it is ACK, NAK or CAN, and the rest
										// shifts down one place. A lone byte is always taken as
										// the answer, and the buffer is emptied.
										if (numBytes > 1) {
											if (logger.enabled)
												logger.trace_debug_new("ZWave301Serial.java", 1266, 13, "Received more then one byte when ACK, NAC or CAN was expected.", new Object[0]);
											if (buffer[0] == ACK || buffer[0] == NAK || buffer[0] == CAN) {
												waitingForACK = false;
												writeResult = buffer[0];
												System.arraycopy(buffer, 1, buffer, 0, numBytes - 1);
												if (logger.enabled)
													logger.trace_debug_new("ZWave301Serial.java", 1275, 13, "Buffer after shift: %s", new Object[] { Util.toHexString(buffer, 0, numBytes - 1) });
												offset--;
												// Wakes the writer waiting in write. writeResult
												// holds the signed byte, which for these three
												// values equals the int constants.
												writeLock.notify();
											}
										} else {
											waitingForACK = false;
											writeResult = buffer[0];
											offset = 0;
											writeLock.notify();
										}
									}
									if (offset > 0) {
										if (checkFrame()) {
											// The frame occupies frameLen + 2 bytes: SOF, the
											// length byte, then frameLen bytes ending in the
											// checksum. For example, a length byte of 3 means 5
											// bytes.
											int frameLen = buffer[1] & 0xff;
											if (logger.enabled)
												logger.trace_debug_new("ZWave301Serial.java", 1291, 13, "Full frame received.", new Object[0]);
											try {
												// Each valid frame is acknowledged before it is
												// processed. A write failure stops the controller
												// and ends the read loop after this pass.
												os.write(ACK);
												if (logger.enabled)
													logger.trace_debug_new("ZWave301Serial.java", 1294, 13, "ACK sent", new Object[0]);
											} catch (IOException ignored) {
												callback.internalStop();
												success = false;
											}
											int newOffset = 0;
											if (success) {
												// The old array goes to receivedData, and a fresh
												// 512-byte array takes over for the following bytes.
												byte[] tmp = buffer;
												buffer = new byte[512];
												// copy the bytes after the received frame to the new buffer
												if (offset > (frameLen + 2)) { // 2 is the SOF and length bytes
                                                    if (logger.enabled) {
                                                        logger.trace_debug_new("ZWave301Serial.java", 1307, 13, "offset = %d, frameLen + 2 = %d",
                                                                new Object[]{Integer.valueOf(offset),
                                                                        Integer.valueOf(frameLen + 2)});
                                                    }
                                                    // Bytes after the frame move to the start of the new
                                                    // buffer. With offset 7 and frameLen 3 the frame is
                                                    // 5 bytes and 2 carry over, and hasExtraData runs
                                                    // the inner pass again for them.
                                                    newOffset = offset - (frameLen + 2);
                                                    if (logger.enabled) {
                                                        logger.trace_debug_new("ZWave301Serial.java", 1309, 13, "newOffset = %d",
                                                                new Object[]{Integer.valueOf(newOffset)});
                                                    }
                                                    System.arraycopy(tmp, frameLen + 2, buffer, 0, newOffset);
                                                    if (logger.enabled) {
                                                        logger.trace_debug_new("ZWave301Serial.java", 1315, 13, "New buff value is %s",
                                                                new Object[]{Util.toHexString(buffer, 0, newOffset)});
                                                    }
                                                    hasExtraData = true;
                                                }
												// receivedData gets the old array with the full
												// offset count, carried-over bytes included. A
												// throwable from it is logged and ends the read loop
												// after this pass.
												try {
													// process data and send it to the receiver
													receivedData(tmp, offset);
												} catch (Throwable e) {
													success = false;
													logger.trace_error_new("ZWave301Serial.java", 1324, 13, e, "Unexpected error while processing serial frame.", new Object[0]);
												}
											}
											offset = newOffset;
											// numBytes takes the carried-over count, so on the
											// next pass the answer check treats these bytes as
											// just read.
											numBytes = newOffset;
										} else {
											if (logger.enabled)
												logger.trace_debug_new("ZWave301Serial.java", 1331, 13, "Frame needs more data", new Object[0]);
										}
									}
									// Once nothing is held or no further frame is queued, the
									// available count is refreshed. The outer loop reads again
									// while it is positive and nothing failed.
									if (offset <= 0 || !hasExtraData) {
										size = is.available();
										break;
									}
								}
							}
						} catch (IOException e) {
							logger.trace_error_new("ZWave301Serial.java", 1342, 13, e, "I/O Error. This is FATAL and will cause the ZWave stack to shutdown!", new Object[0]);
							// The shutdown runs on another thread because this thread holds
							// readLock and writeLock. The task takes them in the same order, so it
							// can only proceed after this handler returns.
							Runnable r = new Runnable() {
								public void run() {
									synchronized (readLock) {
										synchronized (writeLock) {
											try {
												callback.internalStop();
											} catch (Throwable t) {
												logger.trace_error_new("ZWave301Serial.java", 1351, 13, t, "Problem in stopping serial", new Object[0]);
											}
										}
									}
								}
							};
							// Hands the task to Activator.threads under a descriptive thread name.
							Activator.threads.execute(r, "[ZWAVE] - ZWave stack shuttingdown");
						}
						break;
					// Other event types are only logged.
					case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
					case SerialPortEvent.BI: // break interrupt
					case SerialPortEvent.CD: // carrier detect
					case SerialPortEvent.CTS: // clear to send
					case SerialPortEvent.DSR: // data set ready
					case SerialPortEvent.FE: // framing error
					case SerialPortEvent.OE: // overrun error
					case SerialPortEvent.PE: // parity error
					case SerialPortEvent.RI: // ring indicator
						if (logger.enabled)
							logger.trace_debug_new("ZWave301Serial.java", 1372, 13, "Event %d", new Object[] { Integer.valueOf(event.getEventType()) });
				}
			}
		}
	}
	
	/**
	 * Writes and flushes one NAK when the held bytes do not form a valid frame. A write failure
	 * stops the controller without being rethrown.
	 */
	private void sendNAC() {
	    try {
			os.write(NAK);
			os.flush();
		} catch (IOException ignored) {
			callback.internalStop();
		}
    }
	
	/**
	 * Returns true only when the buffer starts with SOF, holds the whole frame and the checksum
	 * matches. An incomplete frame returns false and keeps its bytes so later reads can complete
	 * it. A bad checksum, or a first byte other than SOF, sends NAK and drops everything held by
	 * setting offset to 0.
	 */
	private boolean checkFrame() {
		if (logger.enabled)
			logger.trace_debug_new("ZWave301Serial.java", 1410, 2, "Will check frame", new Object[0]);
		boolean result = false;
		if (offset > 0 && buffer[0] == SOF) {
			if (logger.enabled)
				logger.trace_debug_new("ZWave301Serial.java", 1414, 2, "The frame is a SOF frame.", new Object[0]);
			// we have SOF - the first 2 bytes are SOF and length
			int len = 0;
			// At least three bytes are needed before the length byte is used; with one or two
			// bytes the frame waits for more data.
			if (offset > 2) {
				len = buffer[1] & 0xff;
				if (logger.enabled)
					logger.trace_debug_new("ZWave301Serial.java", 1420, 2, "Checking frame with len %d and buffer offset %d", new Object[] { Integer.valueOf(len), Integer.valueOf(offset) });
				if (offset >= (len + 2)) { // SOF and length byte + len bytes = full frame
					// Util.checksum is given start index 1 and len as its count. The result is
					// compared with byte len + 1, the last byte of the frame; for len 3 that is
					// buffer[4] of a 5-byte frame.
					int computedCheckSum = 0xff & Util.checksum(buffer, 1, len);
					int frameCheckSum = 0xff & buffer[len + 1];
					if (frameCheckSum == computedCheckSum) {
						if (logger.enabled)
							logger.trace_debug_new("ZWave301Serial.java", 1428, 2, "The frame is correct", new Object[0]);
						result = true;
					} else {
						if (logger.enabled)
							logger.trace_debug_new("ZWave301Serial.java", 1431, 2, "Frame check sum %s, computed check sum %s sending NAC", new Object[] { Integer.toHexString(frameCheckSum), Integer.toHexString(0xff & computedCheckSum) });
						sendNAC();
						// unconditionally start over
						offset = 0;
					}
				}
			}
		} else {
			if (logger.enabled)
				logger.trace_debug_new("ZWave301Serial.java", 1438, 2, "Invalid frame received will send NAC.", new Object[0]);
            sendNAC();
            // unconditionally start over
            offset = 0;
		}
		return result;
	}
	
	/**
	 * Sends the frame built in the constructor through the normal write path. That path takes
	 * externalWriteLock and waits up to WRITE_TIMEOUT for the controller's answer, with retries.
	 */
	private void sendDataAbort() throws IOException {
		byte[] frameBuff = sendDataAbort.getFrameBuffer();
		if (logger.enabled)
			logger.trace_debug_new("ZWave301Serial.java", 1450, 8, "Invoke write %s", new Object[] { Util.toHexString(frameBuff) });
		write(sendDataAbort);
	}

	/**
	 * Sets waitCanceled and wakes every thread waiting on writeLock. waitForResponse acts on the
	 * flag only when sendError is also set; otherwise it goes back to waiting.
	 */
	public void cancelCurrentWaitForResponse() {
		synchronized (writeLock) {
			waitCanceled = true;
			writeLock.notifyAll();
		}
	}
}
