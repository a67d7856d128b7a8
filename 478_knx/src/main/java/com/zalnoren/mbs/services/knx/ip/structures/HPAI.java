package com.zalnoren.mbs.services.knx.ip.structures;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.ip.InetSocketAddress;

import java.net.InetAddress;

/** The HPAI structure. */
public class HPAI extends Structure {

    /** The host address and port. */
    private InetSocketAddress socketAddress;

    /**
     * Creates an instance.
     * 
     * @param type the host protocol code, used as the structure type.
     */
    public HPAI(final int type) {
        super(type);
    }

    /**
     * @see Structure#read(byte[], int)
     */
    public void read(final byte[] data, final int offset) {
        super.read(data, offset);
        // Bytes 2-5 of the structure hold the IPv4 address and bytes 6-7 the port, giving an
        // 8-byte HPAI.
        final InetAddress address = readIP4(data, offset + 2);
        // The port is read as two bytes by KnxUtil.read2.
        final int port = KnxUtil.read2(data, (offset + 2 + 4));

        socketAddress = new InetSocketAddress(address, port);
    }

    /**
     * Gets the socket address.
     * 
     * @return the socketAddress.
     */
    public final InetSocketAddress getSocketAddress() {
        return socketAddress;
    }

    /**
     * Sets the socket address.
     * 
     * @param socketAddress the socketAddress to set.
     */
    public final void setSocketAddress(final InetSocketAddress socketAddress) {
        this.socketAddress = socketAddress;
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder(30);
        sb.append("HPAI::[");
        sb.append(super.toString());
        sb.append(" socketAddress:=");
        sb.append(socketAddress);
        sb.append(']');
        return sb.toString();
    }
}
