/*
 * Holds an assigned node id and a status code for the non-critical information type 0x37. Both are
 * given directly or read as the two bytes after the length byte, and they are written back as a
 * four-byte record.
 */
package com.zalnoren.mbs.services.zwave.provisioning;

public final class NetworkStatus extends InformationType
{
    public static final int NETWORK_STATUS_INFORMATION_TYPE = 0x37;

    /**
     * Status codes kept in networkStatus; neither constructor checks that a value is one of them.
     */
    public static final int NETWORK_STATUS_NOT_IN_NETWORK = 0x00;
    public static final int NETWORK_STATUS_INCLUDED = 0x01;
    public static final int NETWORK_STATUS_FAILED = 0x02;

    private final int assignedNodeId;
    private final int networkStatus;

    /**
     * Create a NetworkStatus Information Type
     */
    public NetworkStatus(int assignedNodeId, int networkStatus)
    {
        super(NETWORK_STATUS_INFORMATION_TYPE, 2);

        this.assignedNodeId = assignedNodeId;
        this.networkStatus = networkStatus;
    }

    /**
     * Parse existing NetworkStatus Information Type
     * @param data
     * @param start
     */
    public NetworkStatus(byte[] data, int start)
    {
        super(NETWORK_STATUS_INFORMATION_TYPE, data[ start] & 0xFF);

        this.assignedNodeId = data[ start + 1] & 0xFF;
        this.networkStatus = data[ start + 2] & 0xFF;
    }


    public int getAssignedNodeId()
    {
        return assignedNodeId;
    }

    public int getNetworkStatus()
    {
        return networkStatus;
    }

    @Override
    public byte[] toByteArray()
    {
        // Type byte 0x6E (0x37 << 1, critical bit clear), then length 2, then node id and status,
        // each cut to eight bits.
        return new byte[]
        {
            (byte)( NETWORK_STATUS_INFORMATION_TYPE << 1 ), 2,
            (byte)assignedNodeId, (byte)networkStatus
        };
    }

    @Override
    public boolean isCritical()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return "NetworkStatus{" + "assignedNodeId=" + assignedNodeId + ", networkStatus=" + networkStatus + '}';
    }
}
