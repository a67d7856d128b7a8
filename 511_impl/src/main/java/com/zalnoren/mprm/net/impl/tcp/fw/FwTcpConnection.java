package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.tcp.TcpBinding;
import com.zalnoren.mprm.net.impl.tcp.TcpConnection;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.mprm.net.impl.tcp.TcpPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * 
 * <code>FwTcpConnection</code> - implementation 
 * of TcpEndPoint.
 */
public class FwTcpConnection extends TcpConnection implements Runnable {
    
	/**
	 * input stream of this connection
	 */
    private DataInputStream input;
    
    /**
     * output stream of this connection
     */
    private DataOutputStream output;

    /**
     * Creates a new connection to a remote host from the runtime (client side).
     *
     * @param factory the factory that created this object
     * @param socket  the connected TCP socket of this connection
     * @exception java.io.IOException in case of an error creating the connection object
     */
    public FwTcpConnection(TcpFactory factory, Socket socket) throws IOException {
        // initial state 1: sends the handshake first
        super(factory, null, socket, null, (byte) 1);
    }
    
    public int getVersion()
    {
      return TcpFactory.PROTOCOL_PINGPONG_VERSION;
    }
    

    /**
     * Creates a new connection to a remote host from the framework side.
     *
     * @param factory the factory to that created this object
     * @param socket  the connected socket of this connection
     * @param binding the binding that accepted the connection socket
     */
    public FwTcpConnection(TcpFactory factory, Socket socket, TcpBinding binding) {
        // initial state 2: receives the handshake first
        super(factory, null, socket, binding, (byte) 2);
    }

    /**
     * Receive/send handshakes and start the socket listener.
     */
    protected void doSetup() throws IOException {
    	super.doSetup();

        // Needed to set an undefined timeout to a process blocked in the InputStream.read method
        socket.setSoTimeout(0);

        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());

        // If we are connecting, send the handshake first
        switch (state) {
            // The side that connected writes its handshake first, and the accepting side reads
            // first, so the two never wait on each other.
            case 1:
            	sendHandshake(output);
                receiveHandshake(input);
            break;
            case 2:
                receiveHandshake(input);
                sendHandshake(output);
            break;
            // in case of error state
            default:
                throw new IOException("Unknown initial state: " + state);
        }

        // all ok - start working
        new Thread(this, "TCP socket reader: " + url).start();
    }

    /**
     * Reads incomming packets until the connection reaches state 5.
     */
    public void run() {
        // Errors close the connection with reason 2, which is expected to move the state to 5 and
        // end this loop.
        while (state != 5) {
            try {
                int type = input.read();
                // -1 is end of stream, so the other side closed normally and reason 1 is used.
                if (type == -1) {
                    // EOF: the other side has closed the socket.
                    close(1, null);
                    return;
                }

                switch (type) {
                    case TcpPacket.TYPE_DATA:
                        processData();
                        break;
                    case TcpPacket.TYPE_PING:
                        processPing();
                        break;
                    case TcpPacket.TYPE_PONG:
                        processPong();
                        break;
                    default:
                        throw new IOException("Unexpected packet type: " + type);
                }
            } catch (Throwable thr) {
                factory.log.debug(this + ": error reading socket.", thr);
                String message = thr.getMessage();
                close(2,
                      "IOException while reading socket" + (message != null ? ": " + message : "."));
            }
        }

        if (factory.log.isDebugOn()) {
            factory.log.debug(this + " stopped reading socket.", null);
        }
    }

    protected synchronized void sendPing() {
    	sendControlMessage(TcpPacket.TYPE_PING);
    }

    protected synchronized void sendPong() throws IOException {
        sendControlMessage(TcpPacket.TYPE_PONG);
    }

    /**
     * This locking is crucial. We take mutually exclusive
     * access on the member objects. Without obtaining this
     * lock, two threads may interleave in the writing areas.
     * It is important for the {@link TcpPacket} to always
     * write the packet in one pass. This allows only one
     * big lock for the {@link #sendPing()}, {@link #sendPong()}
     * and this method to be much effective.
     */
    protected synchronized void sendData(TcpPacket packet) throws IOException {
    	// The data starts at offset 3, after the header room that createOutgoingPacket reserves.
    	int len = packet.consumed();
    	
    	// the packet array reserves room for the header before the data
    	byte[] block = packet.packet();
        // put the header
        block[0] = TcpPacket.TYPE_DATA;
        // The length must fit in 16 bits; the MTU is at most 16384 bytes, so it does.
        putUnsignedShort(block, 1, len);
        // write the packet
        output.write(block, 0, len + 3);
        output.flush();

        // The buffer is released only after a successful write.
        packet.dispose();
    }

    /**
     * Reads an incomming packet form the holding socket.
     * Creates the packet and returns it.
     */
    protected TcpPacket createIncommingPacket() throws IOException {
        int len = readUnsignedShort(input);
        // A length above the agreed MTU is rejected before reading, so the pooled buffer cannot
        // overflow.
        if (len > mtu) {
            throw new IOException("Received a packet bigger than the connectin MTU: " + len + " > " + mtu);
        }
        // get a buffer from the factory
        byte[] data = factory.getBuffer();
        
        // read the packet
        input.readFully(data, 0, len);
        
        return new TcpPacket(data, len, this, false);
    }

    protected TcpPacket createOutgoingPacket() {
        return new TcpPacket(factory.getBuffer(),
                TcpPacket.HEADER_LEN_V2, mtu - TcpPacket.HEADER_LEN_V2, this, true);
    }

    /**
     * Not used. The closing is not informed to the other side.
     */
    protected void doClose(int reason) {
        ;
    }

    protected Object getStateLock() {
        return this;
    }


    /**
    * Sends a PING or PONG message over the resources.
    */
    private void sendControlMessage(int type) {
        if (factory.log.isDebugOn()) {
            factory.log.debug(this + ": Sending " + TcpPacket.typeToString(type));
        }

        try {
            output.write(type);
            output.flush();
        } catch (IOException ioe) {
            String message = ioe.getMessage();
            close(2,
                    "IOException while sending " + TcpPacket.typeToString(type) +
                    (message != null ? ": " + message : "."));
        }
    }
    
    /**
     * Sends the handshake over the line.
     */
    private void sendHandshake(DataOutputStream output) throws IOException {
        byte[] handshake = new byte[4];
        handshake[0] = TcpFactory.PROTOCOL_ID;
        handshake[1] = TcpFactory.PROTOCOL_PINGPONG_VERSION;
        // Offers the factory's default MTU; each side then keeps the smaller of the two.
        putUnsignedShort(handshake, 2, factory.defaultMtu);
        
        output.write(handshake);
        output.flush();
    
        if (factory.log.isDebugOn()) {
            factory.log.debug("Sent id: " + TcpFactory.PROTOCOL_ID + ", version: " +
                TcpFactory.PROTOCOL_PINGPONG_VERSION + ",  mtu: " + factory.defaultMtu, null);
        }
    }

    /**
     * Receives and processes the handshake over the line.
     * If an error occures, the connection is closed with an appropriate
     * close reason.
     */
    private void receiveHandshake(DataInputStream input) throws IOException {
        // protocol id
        byte id = input.readByte();
        if (factory.log.isDebugOn()) {
            factory.log.debug("Received id: " + id, null);
        }
        if (id != TcpFactory.PROTOCOL_ID) {
            String message = "Invalid protocol id. Expected " + TcpFactory.PROTOCOL_ID + " but received " + id;
            factory.log.error(message, null);
            // The handshake returns after closing, without throwing, so doSetup still starts the
            // reader thread.
            close(2, message);
            return;
        }

        // protocol version
        byte version = input.readByte();
        if (factory.log.isDebugOn()) {
            factory.log.debug("Recevied version: " + version, null);
        }
        if (version != TcpFactory.PROTOCOL_PINGPONG_VERSION) {
            factory.log.error("Incompatible verison. Expected " + TcpFactory.PROTOCOL_PINGPONG_VERSION +
                            " but received " + version, null);
            // A version mismatch uses close reason 3, unlike the reason 2 used for other handshake
            // errors.
            close(3, null);
            return;
        }

        // read and check the mtu
        int mtu = readUnsignedShort(input);
        if (factory.log.isDebugOn()) {
            factory.log.debug("Recevied mtu: " + mtu, null);
        }
        // The peer's MTU must lie between 256 and 16384 bytes.
        if (mtu < TcpFactory.MTU_MIN  || mtu > TcpFactory.MTU_MAX) {
            factory.log.error("Illegal MTU size " + mtu + ". MTU must be >= " +
                            TcpFactory.MTU_MIN + " and <= " + TcpFactory.MTU_MAX, null);
            close(2, null);
            return;
        }

        // set the MTU to be the smaller from my and the supplied MTU
        this.mtu = factory.defaultMtu < mtu ? factory.defaultMtu : mtu;
        if (factory.log.isDebugOn()) {
            factory.log.debug("Using mtu: " + this.mtu, null);
        }
    }

    /**
    * Writes a 16-bit value in big-endian order.
    */
    private static void putUnsignedShort(byte[] block, int off, int data) {
        block[off++] = (byte) (data >>> 8);
        block[off++] = (byte) data; // no need to AND 0xff - is done automatically;
    }

    /**
    * Reads the length of the packet.
    */
    private static int readUnsignedShort(DataInputStream input) throws IOException {
        int len1 = input.readShort();
        // The mask turns the sign-extended short into an unsigned 16-bit value, 0 to 65535.
        return len1 & 0xffff;
    }
}
