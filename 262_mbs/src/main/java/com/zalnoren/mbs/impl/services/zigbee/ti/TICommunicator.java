package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionAccess;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.comm.CommCommunicator;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

import org.osgi.framework.BundleContext;

/**
 * Implementation of communicator for communication with TI transceiver. Reads
 * and writes raw data from I/O stream.
 */
public class TICommunicator extends CommCommunicator {

	/**
	 * Marker value of the packet length meaning that the length is not read yet
	 */
	private static final int NOT_READ = 0x100;

	/**
	 * Indicates whether delimiter is read from stream
	 */
	private boolean delimiterRead = false;

	/**
	 * Offset of the buffer. Used when data is reads from buffer to return the
	 * correct offset of the input buffer or where byte is read with delimiter
	 */
	private int bufferOffset = 0;

	/**
	 * Data packet
	 */
	private byte[] packet = null;

	/**
	 * Length of the packet. Calculate while reading the packet data
	 */
	private int length = NOT_READ;

	/**
	 * Current offset on the data packet
	 */
	private int packetOffset = 0;

	/**
	 * Constructor
	 * 
	 * @param connection	connection
	 * @param ccManager		connection manager
	 * @param tracker		tracker
	 * @param driverEventsDispatcher	driver events dispatcher
	 * @param bc	bundle context
	 * @param log	log
	 * @param portid	port id
	 */
	public TICommunicator(CoordinatorConnectionAccess connection,
                          CoordinatorConnectionManager ccManager, BasicTracker tracker,
                          ZigBeeEventsDispatcher driverEventsDispatcher, BundleContext bc,
                          Log log, String portid) {
		super(connection, ccManager, tracker, driverEventsDispatcher, bc, log, portid);
	}

	/**
	 * Adds header data and calculates checksum
	 * 
	 * @param rawFrame	frame
	 * @return packet
	 */
	protected byte[] constructPacket(byte[] rawFrame) {
		// Byte 0 becomes the start-of-frame marker; the caller's array is changed in place and
		// returned, so it must reserve this slot and a last slot for the checksum.
		rawFrame[0] = (byte) 0xFE;

		// The checksum covers bytes 1 to length-2, so it has to be computed after the other bytes
		// are final and is stored in the last byte.
		rawFrame[rawFrame.length - 1] = (byte) (0xFF & calculateChecksum(rawFrame));

		return rawFrame;
	}

	/**
	 * Reads bytes from the byte buffer until data packet can be created
	 * 
	 * @return read packet
	 * @throws IOException 
	 */
	protected byte[] readPacket() throws IOException {
		// Read available data
		if (inputStream.available() > 0) {
			
			// Reads are appended after the bytes still held from earlier calls. The buffer is
			// assumed to be 1024 bytes long, and bytesRead never goes past that.
			int readBytesCount = inputStream.read(buffer, bytesRead, 1024 - bytesRead);

			if (readBytesCount > 0) {
				this.bytesRead += readBytesCount;
			}
		}

		// Each call handles only what has arrived so far; null means no complete packet yet, and
		// the partial state stays in the fields for the next call.
		if (this.bytesRead == 0) {
			return null;
		}
		
		if(this.log.getDebug()) {
			this.log.debug("begin buffer: " + ByteUtils.bytesToHexString(this.buffer, 0, this.bytesRead), null);
		}

		// find the SOF (Start Of Frame) byte - 0xfe 
		if (!this.delimiterRead) {
			// Once the delimiter has been found and consumed, this block is skipped, so a frame
			// split across several calls is not searched for again.
			this.bufferOffset = 0;			
			if (this.buffer[this.bufferOffset] == (byte) 0xFE) {
				// Delimiter is read
				this.delimiterRead = true;
			}
			else {
				// skip all data until the Start Of Frame is found
				log.error("Unexpected data received. Will skip all bytes until a delimeter is found!", null);

				// Bytes before the first 0xFE are thrown away; if no 0xFE appears, the whole
				// buffer is emptied.
				while (this.bufferOffset < this.bytesRead) {
					if (this.buffer[this.bufferOffset] == (byte) 0xFE) {
						break;
					}
					this.bufferOffset++;
				}

				// Delimiter was not found
				if (this.bufferOffset == this.bytesRead) {
					this.bytesRead = 0;

					return null;
				}
				else {
					// Delimiter is found
					this.delimiterRead = true;
				}
			}

			// skip buffer bytes till the SOF (Start Of Frame) byte 
			if (this.bytesRead > this.bufferOffset) {
				// Shift data
			    System.arraycopy(this.buffer, this.bufferOffset + 1, this.buffer, 0, this.bytesRead - this.bufferOffset - 1);
			}

			// Calculate number of read bytes in buffer
			this.bytesRead = this.bytesRead - this.bufferOffset - 1;
		}

		// read the length of the data field
		if (this.delimiterRead && (this.length == NOT_READ) && (this.bytesRead >= 1)) {
			// NOT_READ (0x100) lies outside the 0..255 range of a length byte, so any real length,
			// including 0, is told apart from "not read yet".
			this.length = this.buffer[0] & 0xFF;

			if (this.bytesRead > 1) {
				// Shift data
			    System.arraycopy(this.buffer, 1, this.buffer, 0, this.bytesRead - 1);
			}

			// The length byte is consumed here; the buffer now starts at the command bytes.
			this.bytesRead--;
		}

		// The packet holds SOF, length, two command bytes, the data and the checksum, i.e. length
		// + 5 bytes. For example, length 3 gives an 8-byte packet, filled from offset 2.
		if ((this.length != NOT_READ) && (this.packet == null)) { 
		    // create and prepare packet for filling
		    this.packet = new byte[this.length + 5];
		    this.packet[0] = (byte) 0xFE;
		    this.packet[1] = (byte) this.length;
		    this.packetOffset = 2;
		}
		
		// Read packet data
		if ((this.packet != null) && (this.packetOffset < this.packet.length) && (this.bytesRead > 0)) {
			// at the beginning this.bufferOffset will contain the length of the data we need to read
			this.bufferOffset = (this.bytesRead > this.packet.length - this.packetOffset) ? this.packet.length - this.packetOffset : this.bytesRead;
			
			// fill packet with the data that need to be read from the input buffer
		    System.arraycopy(this.buffer, 0, this.packet, this.packetOffset, this.bufferOffset);

		    // Calculate the current offset the packet. 
			this.packetOffset += this.bufferOffset;

			// Bytes beyond this packet belong to the next frame and are moved to the front of the
			// buffer for the next call.
			if (this.bytesRead > this.bufferOffset) {
				// Shift data
			    System.arraycopy(this.buffer, this.bufferOffset, this.buffer, 0, this.bytesRead - this.bufferOffset);
			}

			// Calculate number of read bytes in buffer
			this.bytesRead -= this.bufferOffset;
		}

		// Packet is read
		if ((this.packet != null) && (this.packetOffset == this.packet.length)) {
			// Verify checksum
			if (!verifyChecksum(this.packet)) {
				// The frame is dropped on a checksum mismatch, and all state is reset so the next
				// call searches for a new delimiter.
				this.log.error("Can not verify frame data against checksum! Received packet: "
						+ ByteUtils.bytesToHexString(this.packet), null);
				// Drop packet
				this.packet = null;
				this.length = NOT_READ;
				this.packetOffset = 0;
				this.delimiterRead = false;

				return null;
			}
			else {
			    // Same reset as the failure path; if it were skipped, the next frame would be
			    // written into the old packet.
			    byte[] result = this.packet;
				this.packet = null;
				this.length = NOT_READ;
				this.packetOffset = 0;
				this.delimiterRead = false;

				return result;
			}
		}
		return null;
	}

	/**
	 * Checks if the packet's checksum is valid.
	 * 
	 * @param rawFrame	frame
	 * @return whether checksum is valid.
	 */
	private boolean verifyChecksum(byte[] rawFrame) {
		// Both sides are compared as unsigned 0..255 values, so the byte's sign does not matter.
		int i = calculateChecksum(rawFrame);

		return (i == (0xFF & rawFrame[rawFrame.length - 1]));
	}

	/**
	 * Calculates checksum of the frame.
	 * 
	 * @param rawFrame	frame
	 * @return checksum
	 */
	private int calculateChecksum(byte[] rawFrame) {
		// XOR over the length byte through the byte before the checksum; the SOF byte and the
		// checksum byte are excluded. For {FE, 01, 21, 02, 05, x}: 01^21^02^05 = 0x27.
		int fcs = (0xFF & rawFrame[1]);

		for (int i = 2; i <= rawFrame.length - 2; i++) {
			fcs = fcs ^ (0xFF & rawFrame[i]);
		}

		return fcs;
	}
}
