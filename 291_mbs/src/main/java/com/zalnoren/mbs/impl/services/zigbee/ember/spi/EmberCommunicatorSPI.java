/*
 * Runs a serial link to a ZigBee network co-processor using SPI-style framing, wrapping outgoing
 * EZSP or bootloader payloads as marker, length, payload and terminator, and splitting incoming
 * bytes back into frames. readPacket fills a 1024-byte ring buffer from the serial stream, cuts a
 * frame at each terminator byte, unpacks it with unpackSPIFrame and queues it, then hands back one
 * queued frame per call. A pooled polling thread calls checkForCallbacks, sleeping 50 ms between
 * passes, and blocks on readQueueLock while serialEvent or constructPacket have set ioctlWait,
 * until readPacket or stop clears it. Frames that report a co-processor reset go to
 * handleNcpReset, which limits how often recovery is tried within a day.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember.spi;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionAccess;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.comm.CommCommunicator;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.ember.EmberUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.RXTXPort;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Relies on serialPort, inputStream, outputStream, buffer, running, name, connection and log
 * inherited from CommCommunicator; readPacket assumes buffer holds exactly 1024 bytes.
 */
public class EmberCommunicatorSPI extends CommCommunicator {
	
	/**
	 * Prefix for log messages and thread names.
	 */
	private static final String MODULE = "[EmberCommunicatorSPI] ";
	
	/*
	 * This is the interval in ms at which we will poll if the callback is done
	 * processing in NCP.
	 */
	public static final int IOCTL_POLLING_INTERVAL = 50;
	/**
	 * 24 hours in milliseconds (86,400,000); the window in which a fourth reset makes
	 * handleNcpReset throw.
	 */
	private static final long RESET_TIMEOUT = 24 * 60 * 60 * 1000;

	/**
	 * Unpacked frames waiting for readPacket, oldest first; one serial read can yield several
	 * frames.
	 */
	private final List readQueue = new ArrayList();
	/**
	 * Guards readQueue and ioctlWait, and is the monitor the polling thread waits on.
	 */
	private final Object readQueueLock = new Object();
	/**
	 * True while serial traffic is in progress, which keeps the polling thread from sending
	 * callback requests in the middle of it.
	 */
	private boolean ioctlWait;
	
	/**
	 * Bytes written into the ring so far; total % 1024 is the next write offset, and it is reduced
	 * modulo 1024 after each frame.
	 */
	private int total = 0;
	/**
	 * Ring index of the last terminator that closed a frame, or -1 before any, so the next frame
	 * starts at eof + 1 or at 0.
	 */
	private int eof = -1;
	
	/**
	 * Reset frames counted since resetCountTimestamp; handleNcpReset allows three before checking
	 * the time window.
	 */
	private int resetCount = 0;
	private long resetCountTimestamp = -1;
	
	/**
	 * Non-null once the polling task has been created; stop sets it back to null so a later
	 * startIoctlThread can make a new one.
	 */
	private Runnable ioctlThread;
	
	/**
	 * Cached once from serialPort on the first ioctl_int call; cleared by stop so a reopened port
	 * is cached again.
	 */
	private RXTXPort rxtxPort;
	
	/**
	 * Chooses bootloader framing (first byte -3) over EZSP framing (first byte -2) for both
	 * sending and receiving; volatile because the reader thread reads it while other threads
	 * change it.
	 */
	volatile boolean bootloaderMode;

	public EmberCommunicatorSPI(CoordinatorConnectionAccess connection, CoordinatorConnectionManager ccManager, BasicTracker tracker, ZigBeeEventsDispatcher driverEventsDispatcher, BundleContext bc, Log log, String name) {
		super(connection, ccManager, tracker, driverEventsDispatcher, bc, log, name);
	}	

	/**
	 * Only the first call after construction or stop creates and submits the task; if no thread
	 * pool manager is available the task is kept but never run, and later calls do nothing until
	 * stop clears it.
	 */
	public void startIoctlThread() {
		if (ioctlThread == null) {
			ioctlThread = new Runnable() {
				public void run() {
					// Loops until the inherited running flag is false; interrupts are ignored, so
					// stop ends the loop by clearing running and waking the wait below.
					while (running) {
						synchronized (readQueueLock) {
							while (ioctlWait) {
								try {
									readQueueLock.wait();
								} catch (InterruptedException ie) {
									// no implementation required
								}
							}
						}
						
						// Event 1 asks ioctl_int whether a callback is pending before anything is
						// written.
						checkForCallbacks(1);
						
						try {
							Thread.sleep(IOCTL_POLLING_INTERVAL);
						} catch (InterruptedException ie) {
							// no implementation required
						}
					}
				}
			};
			ThreadPoolManager threadPoolManager = tracker.getThreadPoolManager();
			if(threadPoolManager != null) {
				threadPoolManager.execute(
						ioctlThread, 
						10, 
						MODULE + "Thread for check callbacks status: ioctl(SPI2TTY_IOC_GET_CALLBACK)");
			}
		}
	}
	
	public void start() throws Exception {
		if (log.getDebug()) {
			// The new Throwable only records the caller's stack trace in the debug log.
			log.debug("BEFORE START COMMUNICATOR - current status: " + running(), new Throwable());
		}	
		super.start();
		if (log.getDebug()) {
			log.debug("AFTER START COMMUNICATOR - current status: " + running(), null);
		}		
	}
	
	public void stop() throws Exception {
		if (log.getDebug()) {
			log.debug("BEFORE STOP COMMUNICATOR - current status: " + running(), new Throwable());
		}
		
		// Wakes the polling thread if it is waiting on ioctlWait, so it can see running turn false
		// and leave its loop.
		synchronized (readQueueLock) {
			ioctlWait = false;
			readQueueLock.notifyAll();
		}
		ioctlThread = null;
		super.stop();
		if (log.getDebug()) {
			log.debug("AFTER STOP COMMUNICATOR - current status: " + running(), null);
		}
		
		rxtxPort = null;
	}
	
	/**
	 * Returns -1 as shown, which checkForCallbacks treats as no pending callback.
	 */
	protected int ioctl_int(int request, int value, boolean isSet) throws IOException {
		if (rxtxPort == null && serialPort instanceof RXTXPort) {
			rxtxPort = (RXTXPort)serialPort;
		}
		
		if (rxtxPort != null) {
		}
		return -1;
	}	
	
	/**
	 * Marks traffic before the superclass handles the event, pausing the polling thread until
	 * readPacket has drained the stream.
	 */
	public void serialEvent(SerialPortEvent serialPortEvent) {
		synchronized (readQueueLock) {
			ioctlWait = true;
		}
		
		super.serialEvent(serialPortEvent);
	}
	
	protected boolean openCommunication() throws Exception {
		// Clears the ring state so frames from a new connection start at offset 0 and are not
		// joined to leftover bytes.
		total = 0;
		eof = -1;
		
		try {
			return super.openCommunication();
		} catch(PortInUseException pex) {
			log.error("Error while open communicator.", pex);
			// close the port and try to open it once more
			try {
				// Frees the port before the single retry; if the retry also throws, the exception
				// reaches the caller.
				closeCommunication();
			} catch(Exception ex) {
				log.error("Error while open communicator.", ex);
			}
			
			// do it again
			return super.openCommunication();
		}
	}	
	
	/**
	 * A null frame yields the version request and an empty frame the status request, both returned
	 * unwrapped; any other frame gets the 2-byte header and terminator. The bootloader check comes
	 * first, so in bootloader mode every frame is packed with the bootloader marker.
	 */
	protected byte[] constructPacket(byte[] frame) {
		synchronized (readQueueLock) {
			ioctlWait = true;
		}
		
		// if we are in bootloader mode, we must construct bootloader frames
		if (bootloaderMode) {
			return packBootloaderFrame(frame);
		}
		
		if (frame == null) {
			frame = ResetHandlerSPI.SPI_VERSION_REQ_FRAME;
			if (log.getDebug()) {
				log.debug(MODULE + "[constructPacket] Create Frame with raw data: " + ByteUtils.bytesToHexString(frame, 0, frame.length), null);
			}			
			return frame;
		} else if (frame.length == 0) {
			frame = ResetHandlerSPI.SPI_STATUS_REQ_FRAME;
			if (log.getDebug()) {
				log.debug(MODULE + "[constructPacket] Create Frame with raw data: " + ByteUtils.bytesToHexString(frame, 0, frame.length), null);
			}			
			return frame;
		}
		
		if (log.getDebug()) {
			log.debug(MODULE + "[constructPacket] Create Frame with raw data: " + ByteUtils.bytesToHexString(frame, 0, frame.length) + ", " + new Date().toString(), null);
		}
		return packEZSPFrame(frame);
	}
	
	protected byte[] readPacket() throws IOException {
		int available = 0;
		boolean debug = log.getDebug();
		long ts = System.currentTimeMillis();
		
		// Drains everything the stream reports as available; a read count of zero or less ends the
		// loop early.
		while (running && (available = inputStream.available()) > 0) {
			if (debug) {
				log.debug(MODULE + "[readPacket] available: " + available, null);
			}
			
			int pointer = total % 1024;
			int readBytesCount = 0;
					
			int readBytesCount1 = -1;
			int readBytesCount2 = -1;
						
			// Splits a read that would run past the ring's end: with pointer 1000 and 50 bytes
			// available, 24 bytes go to 1000..1023 and 26 to 0..25.
			if ((pointer + available) > 1024) {
				int len1 = 1024 - pointer;
				
				try {
					readBytesCount1 = inputStream.read(buffer, pointer, len1);
					readBytesCount2 = inputStream.read(buffer, 0, available - len1);
					readBytesCount = readBytesCount1 + readBytesCount2;
				} catch (Exception ex) {
					log.error("Error is occured while reading bytes: " + "pointer = " + pointer + "available = " + available + "len1 = " + len1 + "len2 = " + (available - len1), ex);
					running = false;
					// we do not handle if the previous read is successful, but the second 
					// is not - this will lead to packet/queue corruption
					return null;
				}
						
			} else {
				readBytesCount = inputStream.read(buffer, pointer, available);
			}
						
			if (debug) {
				log.debug(MODULE + "[readPacket] read count: " + readBytesCount, null);
			}
			
			if (readBytesCount > 0) {
				if (debug) {
					if (readBytesCount1 != -1) {
						log.debug(MODULE + "[readPacket] Received " + readBytesCount1 + "B raw data (offset=" + pointer + "): " + ByteUtils.bytesToHexString(buffer, pointer, readBytesCount1), null);
						log.debug(MODULE + "[readPacket] Received " + readBytesCount2 + "B raw data (offset=" + 0 + "): " + ByteUtils.bytesToHexString(buffer, 0, readBytesCount2), null);
					} else {
						log.debug(MODULE + "[readPacket] Received " + readBytesCount + "B raw data (offset=" + pointer + "): " + ByteUtils.bytesToHexString(buffer, pointer, readBytesCount), null);
					}
				}
				
				total += readBytesCount;
					
				for (int i = 0; i < readBytesCount; i++) {
					int index = (pointer + i) % 1024;
					// Each terminator byte (-89) may close a frame running from bof to this index.
					if (buffer[index] == -89) {
						int bof = (eof == -1) ? 0 : eof + 1;
						
						byte[] packet;
						
						// The frame wraps past the ring's end: with eof 1020 and index 5, bof is
						// 1021, the frame is 9 bytes long, 3 copied from 1021..1023 and 6 from
						// 0..5; a zero-length head copy is skipped.
						if (index < eof) {
							int pLen = index - eof + 1024;
							packet = new byte[pLen];
							int len1 = 1024 - bof;
							int len2 = packet.length - len1;
							if (len1 != 0) {
								System.arraycopy(buffer, bof, packet, 0, len1);
							}
							System.arraycopy(buffer, 0, packet, len1, len2);
						} else {
							int pLen = index - bof + 1;
							packet = new byte[pLen];
							System.arraycopy(buffer, bof, packet, 0, packet.length);
						}
						
						// Accepts the frame unless it has the expected marker and its length byte
						// claims more payload than was received; then the terminator byte was
						// payload, eof stays put and the next terminator yields a longer frame.
						// For example {-2, 5, x, -89} has length byte 5 but only 1 payload byte,
						// so scanning goes on.
						if ((packet.length < 3)
							|| (packet[0] != (bootloaderMode ? -3 : -2))
							|| (packet[1] <= packet.length - 3)) {
												
							eof = index;
							// Keeps total from growing without bound while total % 1024 still
							// gives the same write offset.
							total = total % 1024;	
						
							if (debug) {
								long time = System.currentTimeMillis() - ts;
								log.debug(MODULE + "[readPacket] << Received " + packet.length + "B package for " + time + " ms. raw data: " + ByteUtils.bytesToHexString(packet, 0, packet.length), null);
							}
						
							// Only a declared length shorter than the received payload reaches
							// here, since longer ones were held back above; the frame is still
							// unpacked and queued.
							if ((packet.length >= 3)
								&& (packet[0] == (bootloaderMode ? -3 : -2))
								&& packet[1] != packet.length - 3) {
								
								log.error("Packet length does not match received bytes: " 
										+ ByteUtils.bytesToHexString(packet, 0, packet.length) 
										+ "\n bof:" + bof 
										+ ", eof:" + eof 
										+ ", total:" + total 
										+ "\n" + ByteUtils.bytesToHexString(buffer, 0, buffer.length), null);
							}
						
							//do not remove attached two bytes frame header and a terminator from packet, but do it in unpackSPIFrame 
							byte[] ezspPacket = packet;
							try {
								// An exception here drops the frame, but eof has already moved
								// past it, so the next frame starts after it.
								ezspPacket = unpackSPIFrame(packet, bootloaderMode); 
								
								synchronized (readQueueLock) {
									readQueue.add(ezspPacket);
								}
							} catch (Exception ex) {
								log.error("Error is occured while unpack frame: " 
										+ ByteUtils.bytesToHexString(packet, 0, packet.length)
										+ "\n bof:" + bof 
										+ ", eof:" + eof 
										+ ", total:" + total 
										+ "\n" 
										+ ByteUtils.bytesToHexString(buffer, 0, buffer.length), ex);
								
								//error frame however not response frames in ezsp
								//we must handle this so the dongle can be recovered (after reset it wont reacts for the normal commands)
								if (packet.length == 3 && packet[0] == 0x00) {
									// A 3-byte frame starting with 0 is the reset case
									// unpackSPIFrame throws on; an IOException from handleNcpReset
									// leaves readPacket through the throws clause.
									handleNcpReset(packet);								
								}								
							}		
						}
					}
				}
			} else {
				if (debug) {
					log.debug(MODULE + "[readPacket] end of stream...................", null);			
				}
				break;
			}		
		}
		
		byte[] packet = null;
		synchronized (readQueueLock) {
			// Traffic is over, so the polling thread is released whether or not a frame was found.
			ioctlWait = false;
			readQueueLock.notifyAll();
			
			if (!readQueue.isEmpty()) {
				packet = (byte[]) readQueue.remove(0);
				
				if (!readQueue.isEmpty()) {
					// Further frames are still queued, so data availability is signalled again so
					// they get read as well.
					notifyDataAvailable();
				}
			}
		}
		
		return packet;
	}
	
	/**
	 * The first three resets each bump resetCount and start recovery. At the fourth, if less than
	 * RESET_TIMEOUT has passed since the first, it throws; otherwise it restarts the window with a
	 * zero count and recovers without counting this reset.
	 */
	private void handleNcpReset(byte[] packet) throws IOException {
		if (resetCountTimestamp == -1) {
			resetCountTimestamp = System.currentTimeMillis();
		}
		
		// reset the counter only after the timeout has passed
		if (resetCount == 3) {
			if (System.currentTimeMillis() - resetCountTimestamp < RESET_TIMEOUT) {
				throw new IOException(MODULE + "Unexpected reset. Reset counter exceeded limit. Code: " 
							+ ByteUtils.toHexString(packet[1] & 0xFF));
			} else {
				resetCount = 0;
				resetCountTimestamp = System.currentTimeMillis();
			}
			
		} else {
			resetCount ++;
		}
		
		// try to recover from reset 
		log.warning(MODULE + "[handleNcpReset]Will try to recover from NCP reset.", null);			
		// Recovery runs on its own thread so the reader is not blocked; the cast needs the
		// connection to be an EmberCoordinatorConnectionSPI, or the thread fails with a
		// ClassCastException.
		new Thread(new Runnable() {

			public void run() {
				try {
					((EmberCoordinatorConnectionSPI)connection).tryToRecoverFromReset();	
				} catch (ZigBeeException zbe) {
					log.error(MODULE + "Error while recovering from NCP reset.", zbe);
				}
			}
		}, MODULE + "Recover from NCP reset.").start();
	}

	/**
	 * Counts queued frames too, so frames split from an earlier read are returned even when the
	 * stream has no new bytes.
	 */
	protected boolean isDataAvailable() throws IOException {
		boolean hasData = false;
		
		synchronized (readQueueLock) {
			hasData = !readQueue.isEmpty();
		}
		
		return super.isDataAvailable() || hasData;
	}
	
	/**
	 * Event 0 writes a fixed callback request frame straight to the port; event 1 writes it only
	 * when ioctl_int returns 0. Any exception is logged and not passed on.
	 */
	protected void checkForCallbacks(int event) {
		//here we check if there is something to read on the receiver in NCP
		try {
			if (event == 0) {
				if (bootloaderMode) {
					final byte[] bootloaderCallbackReqFrame = {-3, 1, 81, -89};
					if (log.getDebug()) {
						log.debug("[EmberCoordinatorConnection] [constructPacket] BOOTLOADER_QUERY send", null);
					}	
					writePacket(bootloaderCallbackReqFrame);
				} else {
					// Built like packEZSPFrame output: marker -2, length 3, three payload bytes
					// with a fresh sequence number, then the terminator.
					final byte[] ezspCallbackReqFrame = {-2, 3, EmberUtils.generateSeqNumber(), 0, 0x06, -89};
					if (log.getDebug()) {
						log.debug(MODULE + "[constructPacket] EZSP CALLBACK send: " + ByteUtils.bytesToHexString(ezspCallbackReqFrame, 0, ezspCallbackReqFrame.length), null);
					}					
					writePacket(ezspCallbackReqFrame);
				}
				
			} else if (event == 1) {
				// ioctl request SPI2TTY_IOC_GET_CALLBACK
				int assertlevel = ioctl_int(-2147192061, -1, true);

				if (0 == assertlevel) {
					checkForCallbacks(0);
				}
			}
		} catch (Exception ex) {
			log.error("Error is occured while sending callback request.", ex);
		}
	}

	/**
	 * Opens the port itself instead of going through openCommunication; bootloaderMode is not
	 * changed here, so framing follows the value the field already holds.
	 */
	public void enterBootLoaderMode() throws Exception {
		total = 0;
		eof = -1;
		
		String port = (String) connection.getConnectionProperties().get("commPort");
		
		if (log.getDebug()) {
			log.debug("Entering bootloader mode on port " + port, null);
		}
		
		Enumeration portIdsEnum = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier commPortIdentifier = null;
		while (portIdsEnum.hasMoreElements()) {
			CommPortIdentifier temp = (CommPortIdentifier) portIdsEnum.nextElement();
			// Matches the first serial port whose name equals the commPort connection property; a
			// missing property makes port null and equals throws a NullPointerException.
			if ((temp.getPortType() == CommPortIdentifier.PORT_SERIAL) && port.equals(temp.getName())) {
				commPortIdentifier = temp;
				break;
			}
		}

		if (commPortIdentifier == null) {
			throw new IOException("Could not find serial port " + port);
		}
		else {
			serialPort = (SerialPort)commPortIdentifier.open(name, 0); 
			// 115200 baud, 8 data bits, 1 stop bit, no parity and no flow control, with reads
			// timing out after 2000 ms.
			serialPort.setSerialPortParams(115200, 8, 1, 0);
			serialPort.setFlowControlMode(0);
			serialPort.notifyOnDataAvailable(true);		
			serialPort.addEventListener(this);	
							
			serialPort.enableReceiveTimeout(2000);		
	
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
		
			running = true;
			// A fresh 1024-byte buffer matches the ring size that readPacket assumes.
			buffer = new byte[1024];
		
			communicator = new Thread(this, name);
			communicator.start();
		}
		
		if (log.getDebug()) {
			log.debug("Port opened, thread started in bootloader mode." + port, null);
		}
	}

	public void exitBootLoaderMode() throws Exception {
		if (log.getDebug()) {
			log.debug("Exiting bootloader mode on port " + connection.getConnectionProperties().get("commPort"), null);
		}
		// Cleared before stop so any frame still being read or built uses EZSP framing.
		bootloaderMode = false;
		
		this.stop();
	}

	/**
	 * Example: payload {a, b} becomes {-2, 2, a, b, -89}; the length byte is truncated to a byte,
	 * so payloads over 255 bytes get a wrong length.
	 */
	private static byte[] packEZSPFrame(byte[] ezspFrame) {
		byte[] spiFrame = new byte[ezspFrame.length + 3];
		spiFrame[0] = -2;
		spiFrame[1] = (byte) ezspFrame.length;
		System.arraycopy(ezspFrame, 0, spiFrame, 2, ezspFrame.length);
		spiFrame[ezspFrame.length + 2] = -89;

		return spiFrame;
	}
	
	/**
	 * Same layout as packEZSPFrame but with marker -3.
	 */
	private static byte[] packBootloaderFrame(byte[] ezspFrame) {
		byte[] spiFrame = new byte[ezspFrame.length + 3];
		spiFrame[0] = -3;
		spiFrame[1] = (byte) ezspFrame.length;
		System.arraycopy(ezspFrame, 0, spiFrame, 2, ezspFrame.length);
		spiFrame[ezspFrame.length + 2] = -89;

		return spiFrame;
	}	

	/**
	 * 
	 * @param isBootloader
	 *            true if the communicator is in bootloader mode, false
	 *            otherwise
	 * @throws IOException in case of wrong frame
	 */
	private static byte[] unpackSPIFrame(byte[] spiFrame, boolean isBootloader) throws IOException {
		// Only the -126, -64, -63, -2 and bootloader -3 cases go on to the terminator check; every
		// other first byte throws at once.
		byte[] ezspFrame;

		// test first byte
		switch (spiFrame[0]) {
			case -126:
				ezspFrame = new byte[spiFrame.length - 1];
				// These first bytes keep the whole frame except the final byte.
				System.arraycopy(spiFrame, 0, ezspFrame, 0, ezspFrame.length);
				break;
				
			case -64:
			case -63:
				ezspFrame = new byte[spiFrame.length - 1];
				System.arraycopy(spiFrame, 0, ezspFrame, 0, ezspFrame.length);
				break;
							
			case -3:
				if (isBootloader) {
					ezspFrame = new byte[spiFrame.length - 3];
					
					System.arraycopy(spiFrame, 2, ezspFrame, 0, ezspFrame.length);
					break;
				} 
				
				throw new IOException("Bootloader Frame.");
				
			// Example: {-2, 3, a, b, c, -89} yields {a, b, c}.
			case -2:
				// strip the two bytes frame header and the terminator
				ezspFrame = new byte[spiFrame.length - 3];
				System.arraycopy(spiFrame, 2, ezspFrame, 0, ezspFrame.length);
				break;
				
			case 0:
				throw new IOException("NCP reset occurred.");
				
			case 1:
				throw new IOException("Oversized Payload Frame received. This is never used in another Response; "
					+ "it always indicates an overflow occurred. SPI Frame: " + ByteUtils.bytesToHexString(spiFrame));
				
			case 2:
				throw new IOException("Aborted Transaction occurred. This is never used in another Response; "
					+ "it always indicates an aborted transaction occurred. SPI Frame: " + ByteUtils.bytesToHexString(spiFrame));
				
			case 3:
				throw new IOException("Missing Frame Terminator\ufffdThis is never used in another Response; "
					+ "it always indicates a Missing Frame Terminator in the Command. SPI Frame: " + ByteUtils.bytesToHexString(spiFrame));
				
			case 4:
				throw new IOException("Unsupported SPI Command\ufffdThis is never used in another Response; "
					+ "it always indicates an unsupported SPI Byte in the Command. SPI Frame: " + ByteUtils.bytesToHexString(spiFrame));
	
			default:
				throw new IOException("Invalid SPI response frame. Error: " + spiFrame[0]);
		}
		
		// The terminator is checked after the payload is copied out, so a bad last byte still
		// throws before anything is returned.
		if (spiFrame[spiFrame.length - 1] != -89) {
			throw new IOException("Missing SPI terminator.");
		}
		
		return ezspFrame;
	}


}
