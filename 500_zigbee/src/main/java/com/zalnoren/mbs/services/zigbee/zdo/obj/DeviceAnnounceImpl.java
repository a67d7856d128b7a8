/*
 * Wraps a device-announce frame that starts at offset inside a byte array and reads its fields on
 * demand: network address at offset to offset+1, IEEE address at offset+2 to offset+9, and the
 * capability byte at offset+10. The array is kept by reference, so later changes to it show up in
 * the capability and in any address not yet cached.
 */
package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.DeviceAnnounce;

/**
 * Implementation of the <code>DeviceAnnounce</code> interface.
 * 
 */
public class DeviceAnnounceImpl implements DeviceAnnounce {

    /** Device announcement data. */
    private final byte[] data;
    /** Offset for parsing the device announce frame in the payload. */
    private final int offset;

    private byte[] ieeeAddr;
    private byte[] nwkAddr;

    public DeviceAnnounceImpl(final byte[] data, final int offset,
            final int length) {
        this.data = data;
        this.offset = offset;
    }

    public int getCapability() {
        // The raw byte is widened as a signed value, so capabilities above 0x7F come back
        // negative.
        return data[offset + 10];
    }

    public byte[] getIEEEAddress() {
        // Built on the first call; later calls return the same cached array.
        if (ieeeAddr == null) {
            ieeeAddr = new byte[8];
            ByteUtils.invert(data, offset + 2, ieeeAddr, 0,
                    ieeeAddr.length);
        }
        return ieeeAddr;
    }

    public byte[] getNetworkAddress() {
        if (nwkAddr == null) {
            nwkAddr = new byte[2];
            ByteUtils.invert(data, offset, nwkAddr, 0, nwkAddr.length);
        }
        return nwkAddr;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(120).append("DeviceAnnounce: ");
        sb.append("\n");
        sb.append("\tNetwork Address: ");
        sb.append(ByteUtils.bytesToHexString(getNetworkAddress()));
        sb.append("\n");
        sb.append("\tIEEE Address: ");
        sb.append(ByteUtils.bytesToHexString(getIEEEAddress()));
        sb.append("\n");
        sb.append("\tCapability: ");
        sb.append(getCapability());

        return sb.toString();
    }
}
