package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionAccess;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.comm.CommCommunicator;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisConstants;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.util.Enumeration;

import org.osgi.framework.BundleContext;

/**
 * The Telegesis specific communicator.
 * 
 */
public class TelegesisCommunicator extends CommCommunicator {
	
	/**
	 * Milliseconds to wait after writing a packet for an error response from the module.
	 */
	protected static final long DEFAULT_COMMUNICATOR_ERROR_TIMEOUT = 100;
	
	private static final int UNKNOWN = -1;
	
	private static final int MALFORMED_RX = -2;
	
	private static final int NON_RX = -3;

	/**
	 * The number of leading CR/LF characters skipped in the read buffer.
	 */
	private int bufferOffset;
	
	/**
	 * The expected length of the packet being read.
	 */
	private int expectedLength = UNKNOWN;
	
	/**
	 * In bootloader mode, packets are written and read raw, with no error-prompt wait and no RX
	 * framing.
	 */
	private boolean bootloaderMode = false;
	
	/**
	 * Constructs a new <code>Communicator</code>.
	 * 
	 * @param connection
	 *            some implementation specific connection or connection details
	 *            used for establishing connection with the Coordinator.
	 * @param ccManager
	 *            the manager for the <code>CoordinatorConnection</code> under
	 *            which this communicator is established.
	 * @param tracker
	 *            the tracker passed on to the super class.
	 * @param driverEventsDispatcher
	 *            the dispatcher of the driver events.
	 * @param bc the <code>BundleContext</code>.
	 * @param log
	 *            the log through which the driver records log messages.
	 * @param name
	 *            the name of the communicator thread.
	 */
	public TelegesisCommunicator(CoordinatorConnectionAccess connection, 
											  CoordinatorConnectionManager ccManager, BasicTracker tracker, 
											  ZigBeeEventsDispatcher driverEventsDispatcher, BundleContext bc, Log log, String name) {
		super(connection, ccManager, tracker, driverEventsDispatcher, bc, log, name);
	}
	
	/**
	 * This implementation treats the whole payload as a packet. It only logs the
	 * sent data, skipping large packets in bootloader mode.
	 */
	protected byte[] constructPacket(byte[] rawFrame) {
		if (log.getDebug() &&
			(!bootloaderMode || rawFrame.length <= 128)) {
			log.debug("Debug string for sent data: " +
							TelegesisUtils.bytesToDebugString(rawFrame, 0, rawFrame.length), null);
		}

		return rawFrame;		
	}
	
	/**
	 * Writes the packet to the serial port.
	 */
	protected void writePacket(byte[] packet) throws IOException {
		if (bootloaderMode) {
			outputStream.write(packet);
			outputStream.flush();
		} 
		else {
			writePacketEx(packet);
		}
	}
	
	private void writePacketEx(byte[] packet) throws IOException {
		Object errorLock = new Object();
		// The listener starts at UNKNOWN and is placed first in the listener list, so it sees the
		// module's reply before other listeners do.
		TelegesisResponseListener listener = new TelegesisResponseListener(errorLock, TelegesisCommunicator.UNKNOWN);
		synchronized (packetListenersLock) {
			packetListeners.add(0, listener); // Insert this listener first in line.
		}
		// The listener is registered before writing, so an error reply arriving right after the
		// flush is not missed.
		outputStream.write(packet);
		outputStream.flush();
		
		synchronized (errorLock) {
			try {
				long startTime = Time.getTick();
				long passedTime = 0;

				// The loop copes with spurious wakeups by waiting only for the time left; with no
				// error within about 100 ms the write counts as successful.
				while ((listener.errorCode == TelegesisCommunicator.UNKNOWN)
					&& (passedTime < DEFAULT_COMMUNICATOR_ERROR_TIMEOUT)) {
					errorLock.wait(DEFAULT_COMMUNICATOR_ERROR_TIMEOUT - passedTime);
					passedTime = Time.getTick() - startTime;
				}
			} 
			catch (InterruptedException e) {
				log.error("Interrupted while waiting for error prompt response!", e);
			}
		}
		
		// The listener is removed on every path, including after an interrupt, so stale listeners
		// do not pile up.
		removePacketListener(listener);
			
		if (listener.errorCode != UNKNOWN) {
			String message = (String) TelegesisConstants.ERROR_CODE_LIST.get(listener.errorCode);
			ZigBeeException cause = new ZigBeeException(-3, "Telegesis Error: " + listener.errorCode + " (" + message + ")");
			// An error code from the module is raised as an IOException whose cause is a
			// ZigBeeException carrying the code and its text.
			throw (IOException) new IOException(cause.getMessage()).initCause(cause);
		} 
	}	
	
	/**
	 * Reads a packet from the serial port and removes any CR-LF chars that might be
	 * at the beginning of the packet.
	 */
	protected byte[] readPacket() throws IOException {
		if (inputStream.available() > 0) {
			// The buffer is taken to hold 1024 bytes; reads fill it only from bytesRead up to that
			// size.
			final int readBytesCount = inputStream.read(buffer, bytesRead, 1024 - bytesRead);
			if (readBytesCount > 0) {
				bytesRead += readBytesCount;
			}
		}
		
		if (bytesRead == 0) {
			return null;
		}

		if(!bootloaderMode) {
			if (log.getDebug()) {
				log.debug("Debug string for current buffer: " + 
								TelegesisUtils.bytesToDebugString(buffer, 0, bytesRead), null);
			}
		}
		
		// skipping the leading CR/LF characters
		bufferOffset = 0;

		while (bufferOffset < bytesRead &&
					(buffer[bufferOffset] == '\r' ||
					 buffer[bufferOffset] == '\n')) {
			bufferOffset++;
		}

		// Leading CR/LF bytes are dropped by shifting the rest to the front. If the buffer held
		// only CR/LF, it is emptied.
		if (bytesRead > bufferOffset) {
			System.arraycopy(buffer, bufferOffset, buffer, 0,
													bytesRead - bufferOffset);
			bytesRead -= bufferOffset;
		}
		else if (bufferOffset == bytesRead) {
			bytesRead = 0;
			return null;
		}
		
		if (!bootloaderMode) {
			if (bytesRead < 2) {
				// just returning, not enough data.
				return null;
			}

			// checking if it is an RX packet
			if (buffer[0] == TelegesisConstants.RX[0] && buffer[1] == TelegesisConstants.RX[1]) {
				// getRXLength may return UNKNOWN (not enough data yet) or MALFORMED_RX, which is
				// then framed like a non-RX line.
				expectedLength = getRXLength();
			} 		    
			else {
				expectedLength = NON_RX;
			}

			// in case of malformed/non-RX data, looking for the first terminator
			if (expectedLength == MALFORMED_RX || expectedLength == NON_RX) {
				int end = 0;
				while (end < bytesRead && buffer[end] != '\r'
						   && buffer[end] != '\n') {
					end++;

				}

				// With no terminator yet, the bytes stay in the buffer until more data arrives.
				if (end == bytesRead) {
					expectedLength = UNKNOWN;
				} 
				else {
					// The packet ends before the terminator. The terminator is left in the buffer
					// and stripped as leading CR/LF on the next call.
					expectedLength = end;
				}
			}

			if (expectedLength != UNKNOWN && bytesRead >= expectedLength) {
				// we have a whole packet, copying it in a separate array.
				byte[] packet = new byte[expectedLength];
				System.arraycopy(buffer, 0, packet, 0, expectedLength);

				// shifting the rest of the buffer to the left.
				System.arraycopy(buffer, expectedLength, buffer, 0, bytesRead - expectedLength);
				bytesRead -= expectedLength;

				if (log.getDebug()) {
					log.debug("Debug string for received packet: " + 
									TelegesisUtils.bytesToDebugString(packet, 0, packet.length), null);
				}
				
				return packet;
			} 
			else {
				// just returning, not enough data.
				return null;
			}
		}
		
		// bootloader mode
		// just returning whatever there is in the buffer
	
		byte[] packet = new byte[bytesRead];
		System.arraycopy(buffer, 0, packet, 0, bytesRead);
		// In bootloader mode the whole buffer is handed over at once, with no framing.
		bytesRead = 0;
		
		return packet;
	}
	
	/**
	 * Calculates the expected length of a Telegesis RX packet. If the packet is not a properly
	 * formatted RX packet, returns TelegesisCommunicator.MALFORMED_RX value and the packet will
	 * be treated like a regular non-RX packet thereafter.
	 * 
	 * @return the expected length of the RX packet in buffer, if it is a properly formatted RX
	 * packet and the buffer contains enough data, or -1 if the buffer doesn't contain
	 * enough data, or TelegesisCommunicator.MALFORMED_RX value.
	 */
	private int getRXLength() {
		int length = 0;
		int counter = 0;
		int offset = 2;
		
		if (bytesRead < 8) {
			return UNKNOWN;
		}
		
		// A comma at index 7 means no IEEE address follows the header; otherwise the packet
		// carries one, which adds one more comma-separated field.
		final boolean ieeeIncluded = buffer[7] != ',';
		
		// if the buffer doesn't contain at least 44 bytes (with an IEEE address)
		// or 27 bytes (without one), it doesn't hold the whole message.
		if (bytesRead < (ieeeIncluded ? 44 : 27)) {
			return UNKNOWN;
		}
		
		// The two-hex-digit payload length comes right after the fifth comma, or after the sixth
		// when an IEEE address is present.
		counter = ieeeIncluded ? 6 : 5;

		while (counter != 0 && offset < bytesRead) {
			if (buffer[offset++] == ',') {
				counter--;
			}
		}
		
		if (counter == 0 && bytesRead > offset + 1) {
			char[] lengthChars = new char[] {(char) buffer[offset], (char) buffer[offset + 1]};
			
			// looking for the payload separator ':'
			while (offset < bytesRead && buffer[offset] != ':') {
				offset++;
			}
			
			if (offset >= bytesRead) {
				return UNKNOWN;
			}
			
			try {
				// reading the length value in its hex form
				length = Integer.parseInt(new String(lengthChars), 16);
				
				// the payload length + the offset of the ':' character + 7 more bytes
				final int packetLength = length + offset + 7;
				// A length that would not fit in the read buffer could never be completed, so the
				// data is treated as malformed and framed by its terminator.
				if (length < 0 || packetLength > buffer.length) {
					return MALFORMED_RX;
				}
				return packetLength;
			} 
			catch (NumberFormatException nfe) {
				log.error("Couldn't read length of a supposed RX packet: " + 
								TelegesisUtils.bytesToDebugString(buffer, 0, bytesRead), nfe);
				
				return MALFORMED_RX;
			} 
		}
		
		return UNKNOWN;
	}

	/**
	 * Enters 'bootloader' mode: opens the serial port at 115200 baud and starts
	 * new packet processor and communicator threads.
	 */
	public void enterBootLoaderMode() throws Exception {
		// Uses the port named by the "commPort" connection property; only a serial port with that
		// exact name matches.
		String port = (String)connection.getConnectionProperties().get("commPort");
		if (log.getDebug()) {
			log.debug("Entering bootloader mode on port " + port, null);
		}
		
		final Enumeration portIdsEnum  = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier commPortIdentifier = null;
		while (portIdsEnum.hasMoreElements()) {
			final CommPortIdentifier temp = (CommPortIdentifier) portIdsEnum.nextElement();
			if (temp.getPortType() == CommPortIdentifier.PORT_SERIAL
					&& port.equals(temp.getName())) {
				commPortIdentifier = temp;
				break;
			}
		}
		
		if (commPortIdentifier == null) {
			throw new IOException("Could not find serial port " + port);
		}
		
		serialPort = (SerialPort) commPortIdentifier.open(name, 0);
		// Sets 115200 baud, 8 data bits, 1 stop bit, no parity (0), and no flow control.
		serialPort.setSerialPortParams(115200, 8, 1, 0);
		serialPort.setFlowControlMode(0);
		
		serialPort.notifyOnDataAvailable(true);
		serialPort.addEventListener(this);
		serialPort.enableReceiveTimeout(2000);
		
		inputStream = serialPort.getInputStream();
		outputStream = serialPort.getOutputStream();
		
		// The mode flag is set before the threads start, so their first reads and writes already
		// use raw bootloader handling.
		bootloaderMode = true;
		running = true;
		packetProcessorThread = new Thread(packetProcessor,"[ZigBee][Communicator]" + name + " PacketProcessor");
		packetProcessorThread.start();
		
		// running the thread 
		communicator = new Thread(this, name);
		communicator.start();
		
		if (log.getDebug()) {
			log.debug("Port opened, thread started in bootloader mode." + port, null);
		}
	}
	
	/**
	 * Stops the communicator and leaves 'bootloader' mode.
	 */
	public void exitBootLoaderMode() throws Exception {
		if (log.getDebug()) {
			log.debug("Exiting bootloader mode on port " + 
							(String)connection.getConnectionProperties().get("commPort"), null);
		}
		
		// The communicator is stopped before the flag is cleared, so no thread still running sees
		// normal-mode framing applied to bootloader traffic.
		stop();
		bootloaderMode = false;
	}
}
