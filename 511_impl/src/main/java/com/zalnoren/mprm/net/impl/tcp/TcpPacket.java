package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.transport.BasicBuffer;
import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

/**
* Represents a packet for this transport implementation.
*/
public class TcpPacket extends BasicBuffer {

    /**
     * Header layout constants of the packet array.
     */
    public static final int HEADER_TYPE_LEN = 1;
    public static final int HEADER_LENGTH_OFFSET = HEADER_TYPE_LEN;
    public static final int HEADER_LENGTH_LEN_V1 = 4; // v1 uses int for length
    public static final int HEADER_LENGTH_LEN_V2 = 2; // v2 uses short for length
    public static final int HEADER_LEN_V1 = HEADER_TYPE_LEN + HEADER_LENGTH_LEN_V1;
    /**
     * Example: a v2 header is 1 + 2 = 3 bytes, a v1 header 1 + 4 = 5 bytes.
     */
    public static final int HEADER_LEN_V2 = HEADER_TYPE_LEN + HEADER_LENGTH_LEN_V2;

    /**
     * Encoded packet types
     */
    public static final byte TYPE_DATA = 0x01;
    public static final byte TYPE_PING = 0x02;
    public static final byte TYPE_PONG = 0x03;

    /**
     * The reference to the connection.
    */
    public final TcpConnection connection;
    /**
     * Whether this is an outgoing packet (writing) or incomming (reading).
    */
    public final boolean outgoing;


    public TcpPacket(byte[] data, int capacity, TcpConnection connection, boolean outgoing) {
        this(data, 0, capacity, connection, outgoing);
    }

    public TcpPacket(byte[] data, int offset, int capacity, TcpConnection connection, boolean outgoing) {
        super(data, offset, capacity);
        this.connection = connection;
        this.outgoing = outgoing;
    }


    public void finish() throws IOException {
        // Only the finish flag is guarded; sending happens outside this lock so the connection
        // lock is not taken while holding it.
        synchronized(this) {
            if (finished()) {
                return;
            }
            super.finish();
        }

        // An outgoing packet with no data releases its buffer instead of being sent.
        if (outgoing && consumed() > 0) {
            try {
                connection.sendData(this);
            } catch (IOException ioe) {
                // On a failed send the buffer is released here, because sendData disposes the
                // packet only after a successful write.
                releaseByteBuffer();
                throw ioe;
            }
        } else {
            // incoming packets are never sent. outgoing packets are sent only if there are data in it.
            releaseByteBuffer();
        }
    }

    /**
     * A data packet may be replaced by another packet.
     * This is usefull when the content of the source packet
     * is used in a new one.
     */
    public synchronized void replace(Buffer target) throws IOException {
        if (finished()) {
            return;
        }

        // Any target that is not a TcpPacket fails with ClassCastException.
        TcpPacket other = (TcpPacket) target;

        if (this.outgoing != other.outgoing) {
            throw new IllegalArgumentException("Incompatible target: must be " + (outgoing ? "outgoing" : "incoming"));
        }

        // the other packet will not be sent in any case.
        other.releaseByteBuffer();

        super.replace(other);
    }

    /**
     * This implementation extends the super method
     * by freeing the data buffers if something goes wrong.
     */
    public synchronized void dispose() throws IOException {
        // A null buffer means the packet was already released, so repeated calls do nothing.
        if (packet == null) {
            return;
        }

        try {
            // finish the packet if needed; the buffer is released in any case.
            if (!finished()) {
                super.finish();
            }
        } finally {
            releaseByteBuffer();
        }
    }

    protected void releaseByteBuffer() {
        connection.factory.releaseBuffer(packet);
        // Clearing the reference keeps the same buffer from being returned to the pool twice.
        packet = null;
    }

    public static String typeToString(int type) {
        switch (type) {
            case TYPE_DATA:
                return "data";
            case TYPE_PING:
                return "ping";
            case TYPE_PONG:
                return "PONG";
            default:
                return "unknown";
        }
    }
}
