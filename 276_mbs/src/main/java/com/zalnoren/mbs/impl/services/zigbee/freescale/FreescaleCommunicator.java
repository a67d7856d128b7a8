package com.zalnoren.mbs.impl.services.zigbee.freescale;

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
 * Frames have the form: start delimiter, opcode group, opcode, length, payload, checksum, so a
 * frame is always its payload length plus 5 bytes.
 */
public class FreescaleCommunicator extends CommCommunicator {

    public static final int TX_SECURITY_ENABLED_MASK = 0x01;
    public static final int TX_USE_NWK_KEY_MASK = 0x02;
    public static final int TX_ACKNOWLEDGED_TRANSMITION_MASK = 0x04;
    public static final int TX_FRAGMENTATION_PERMITTED_MASK = 0x08;
    public static final int DEFAULT_RADIUS = 0x00;
    public static final int SE_PROFILE_ID = 0x0109;
    public static final int PACKET_START_DELIMITER = 0x02;

    /** flag indicating that the message start delimiter was successfully read */
    private boolean delimiterRead = false;
    /** bufferOffset used while parsing buffer content */
    private int bufferOffset = 0;
    /**The packet's contents*/
    private byte[] packet = null;
    private int length = 0;
    /** the next position in the packet where received data is copied */
    private int packetOffset = 0;
    /**
     * 0x0100 is one past any byte value, so it can never collide with an opcode read from the
     * stream.
     */
    private static final int NOT_READ = 0x0100;
    int opcodeGroup = NOT_READ;
    int opcode = NOT_READ;
    
    public FreescaleCommunicator(CoordinatorConnectionAccess connection,
                                 CoordinatorConnectionManager ccManager,
                                 BasicTracker sTracker,
                                 ZigBeeEventsDispatcher zigbeeEventsDispatcher, 
                                 BundleContext bc, Log log, String fpid) {

        super(connection, ccManager, sTracker, zigbeeEventsDispatcher, bc, log, fpid);
    }

    /**
     * The caller must leave room for the delimiter at index 0 and the checksum at the last index;
     * both are overwritten here.
     */
    protected byte[] constructPacket(byte[] rawFrame) {
        rawFrame[0] = PACKET_START_DELIMITER;
        // set calculated checksum as last byte
        rawFrame[rawFrame.length - 1] = (byte) (0xFF & calculateChecksum(rawFrame));
        return rawFrame;
    }

    // all parsing state is kept in fields between calls, since a frame may arrive in several parts
    protected byte[] readPacket() throws IOException {
        // first read data and increase bytesRead
        if (inputStream.available() > 0) {
            // At most 1024 bytes are held; the read fills only the free tail of the buffer after
            // bytesRead.
            int readBytesCount = inputStream.read(buffer, bytesRead, 1024 - bytesRead);
            if (readBytesCount > 0) {
                bytesRead += readBytesCount;
            }
        }

        if (bytesRead == 0) {
            return null; // nothing more to do if no bytes are read...
        }
        
        if (!delimiterRead) {
            bufferOffset = 0;
            if (buffer[bufferOffset] ==  PACKET_START_DELIMITER) {
                delimiterRead = true;
            } else {
                // if there are noise bytes... skip them to find start delimiter
                log.error("Unexpected data received. Will skip all bytes until a delimeter is found!", null);
                // Noise before the delimiter is dropped; if no delimiter is found, all buffered
                // bytes are discarded.
                while (bufferOffset < bytesRead && buffer[bufferOffset] != PACKET_START_DELIMITER) {
                    bufferOffset++;
                }
                if (bufferOffset == bytesRead) {
                    bytesRead = 0; // all read bytes should be removed. New check will be done on next communicator loop!
                    return null;
                }
                delimiterRead = true;
            }
            // remove the first bytes incl. the delimiter if read successfully
            System.arraycopy(buffer, bufferOffset + 1, buffer, 0, bytesRead - bufferOffset - 1);
            bytesRead = bytesRead - bufferOffset - 1;
        }

        // if the message start delimiter is read... parse any subsequent bytes that correspond
        // to command id and length fields before the data
        if (delimiterRead) {
            // The header is taken only once, when all three bytes are present; fewer bytes wait
            // for the next call.
            if (opcodeGroup == NOT_READ && opcode == NOT_READ && length == 0 && bytesRead >= 3) {
                // read the next three bytes which correspond to command id and the length
                opcodeGroup = buffer[0];
                opcode = buffer[1];
                // The length is read unsigned, so it ranges 0..255. A zero length builds a packet
                // holding only the header and checksum.
                length = (buffer[2] & 0xFF);
                // remove the bytes just read
                if (bytesRead > 3) {
                    System.arraycopy(buffer, 3, buffer, 0, bytesRead - 3);
                }
                bytesRead -= 3;
            }
        }

        if (opcode != NOT_READ) {
            if (packet == null) {
                // form the packet: start delimiter, opcode group, opcode, length, payload, checksum
                packet = new byte[length + 5]; // total packet length = payload length + start delimiter, opcode group, opcode, length and checksum fields
                packet[0] = PACKET_START_DELIMITER;
                packet[1] = (byte) (opcodeGroup & 0xFF);  // take only the last byte of the command!!!
                packet[2] = (byte) (opcode & 0xFF); // take only the last byte of the command!!!
                packet[3] = (byte) length;
                packetOffset = 4; // the next offset where additional data is added
            }
            // continue reading the network data if we have more....
            if (packet != null && packetOffset < packet.length && bytesRead > 0) {
                // copy data
                if (bytesRead > packet.length - packetOffset) {
                    bufferOffset = packet.length - packetOffset;
                } else {
                    bufferOffset = bytesRead;
                }
                System.arraycopy(buffer, 0, packet, packetOffset, bufferOffset);
                packetOffset += bufferOffset;
                // remove the bytes just read (if we have more)
                if (bytesRead > bufferOffset) {
                    System.arraycopy(buffer, bufferOffset, buffer, 0, bytesRead - bufferOffset);
                }
                bytesRead -= bufferOffset;
            }
            // the packet is read ... forward it
            if (packet != null && packetOffset == packet.length) {
                // On a bad checksum the whole frame is dropped and parsing restarts at delimiter
                // search.
                if (!verifyChecksum(packet)) {
                    log.error("Can not verify frame data against checksum! Received packet: " + ByteUtils.bytesToHexString(packet), null);
                    // reset internal state...
                    packet = null;
                    opcodeGroup = NOT_READ;
                    opcode = NOT_READ;
                    length = 0;
                    packetOffset = 0;
                    delimiterRead = false;
                    return null;
                }
                byte[] result = packet; // store read frame
                // reset internal state...
                packet = null;
                opcodeGroup = NOT_READ;
                opcode = NOT_READ;
                length = 0;
                packetOffset = 0;
                delimiterRead = false;
                return result;
            }
        }
        return null;
    }

    private boolean verifyChecksum(byte[] rawFrame) {
        // The FCS field happens 1 byte after the end of data
        int i = calculateChecksum(rawFrame);
        // check calculated against captured checksum
        return !(i != (0xFF & rawFrame[rawFrame.length - 1]));
    }

    /**
     * XOR of every byte from index 1 to length-2, skipping the delimiter and the checksum byte
     * itself. Example: bytes 01, 02, 03 give 00.
     */
    private int calculateChecksum(byte[] rawFrame) {
        // lets calculate checksum over indexes 1..rawFrame.length -2
        int fcs = 0xFF & rawFrame[1];
        for (int i = 2; i <= rawFrame.length - 2; i++) {
            fcs ^= (0xFF & rawFrame[i]);
        }
        return fcs;
    }
}
