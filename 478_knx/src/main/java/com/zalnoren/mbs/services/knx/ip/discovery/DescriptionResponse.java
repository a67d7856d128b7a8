package com.zalnoren.mbs.services.knx.ip.discovery;

import com.zalnoren.mbs.services.knx.IllegalFrameException;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.ip.Constants;
import com.zalnoren.mbs.services.knx.ip.structures.DEVICE_INFO;
import com.zalnoren.mbs.services.knx.ip.structures.SUPP_SVC_FAMILIES;

/** The description response structure. */
public class DescriptionResponse implements Constants {

    /** Information about the device. */
    private DEVICE_INFO deviceInfo;
    /** Information about the supported service families. */
    private SUPP_SVC_FAMILIES serviceInfo;

    /** Creates an empty <code>DescriptionResponse</code> structure. */
    public DescriptionResponse() {
        super();
    }

    /**
     * Reads the <code>DescriptionResponse</code> structure from the given <code>byte</code>
     * array.
     * 
     * @param data the data buffer.
     * @param length the number of meaningful bytes in the data buffer.
     * @throws IllegalFrameException if an incomplete or invalid frame appears.
     * @throws NullPointerException if the given <code>byte</code> array is <code>null</code>.
     * @throws IndexOutOfBoundsException if the call tries to access data outside the
     *             <code>byte</code> array's bounds.
     */
    public DescriptionResponse(final byte[] data, final int length) {
        // Parsing happens at construction, so a malformed frame throws from the constructor and no
        // instance is returned.
        read(data, length);
    }

    /**
     * <p>
     * Read the description response structure from the given byte array.
     * </p>
     * <p>
     * <b>NOTE:</b> Data is not copied - the references to the data of the structure are strong.
     * Releasing is not required.
     * </p>
     * 
     * @param data the data buffer.
     * @param length the number of meaningful bytes in the data buffer.
     * @throws IllegalFrameException if an incomplete or invalid frame appears.
     * @throws NullPointerException if the given <code>byte</code> array is <code>null</code>.
     * @throws IndexOutOfBoundsException if the call tries to access data outside the
     *             <code>byte</code> array's bounds.
     */
    public void read(final byte[] data, final int length) {
        // Header
        int tmp = KnxUtil.read2(data, 2);
        // Bytes 2-3 of the frame header hold the service type; only a description response code is
        // accepted here, anything else ends parsing before any structure is read.
        if (0x0204 != tmp) {
            throw new IllegalFrameException("Not a description responce");
        }

        // Bytes 4-5 hold the total frame length that the header declares, compared with the count
        // of bytes actually received.
        tmp = KnxUtil.read2(data, 4);
        if (tmp > length) {
            throw new IllegalFrameException("Incomplete frame, expected " + tmp + ", received "
                    + length);
        }

        // Structures begin right after the 6-byte header.
        tmp = 6;

        // DIB 0
        deviceInfo = new DEVICE_INFO();
        deviceInfo.read(data, tmp);
        // The second structure starts where the first one ends, so its offset depends on the
        // length read from the first.
        tmp += deviceInfo.getStructureLength();

        // DIB 1
        serviceInfo = new SUPP_SVC_FAMILIES();
        // Any bytes after this structure are not read.
        serviceInfo.read(data, tmp);
    }

    /**
     * Gets the information about the device.
     * 
     * @return the device information.
     */
    public final DEVICE_INFO getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Gets information about the supported service families.
     * 
     * @return the supported service families.
     */
    public final SUPP_SVC_FAMILIES getServiceInfo() {
        return serviceInfo;
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder(50);
        sb.append("DescriptionResponse::[\n\t");
        sb.append(deviceInfo);
        sb.append("\n\t");
        sb.append(serviceInfo);
        sb.append("\n]");
        return sb.toString();
    }
}
