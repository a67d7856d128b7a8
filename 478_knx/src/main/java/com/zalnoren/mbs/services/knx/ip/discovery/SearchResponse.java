package com.zalnoren.mbs.services.knx.ip.discovery;

import com.zalnoren.mbs.services.knx.IllegalFrameException;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.ip.Constants;
import com.zalnoren.mbs.services.knx.ip.structures.DEVICE_INFO;
import com.zalnoren.mbs.services.knx.ip.structures.HPAI;
import com.zalnoren.mbs.services.knx.ip.structures.SUPP_SVC_FAMILIES;

/** The search response structure. */
public class SearchResponse implements Constants {

    /** The HPAI. */
    private HPAI hpai;
    /** Information about the device. */
    private DEVICE_INFO deviceInfo;
    /** Information about the supported service families. */
    private SUPP_SVC_FAMILIES serviceInfo;

    /** Creates an empty <code>SearchResponse</code> structure. */
    public SearchResponse() {
        super();
    }

    /**
     * Reads the <code>SearchResponse</code> structure.
     * 
     * @param data the data buffer.
     * @param length the length of the data buffer.
     */
    public SearchResponse(final byte[] data, final int length) {
        read(data, length);
    }

    /**
     * <p>
     * Read the search response structure.
     * </p>
     * <p>
     * <b>NOTE:</b> Data is not copied - the references to the data of the structure are strong.
     * Releasing is not required.
     * </p>
     * 
     * @param data the data buffer.
     * @param length the number of meaningful bytes in the data buffer.
     */
    public void read(final byte[] data, final int length) {
        // Header
        int tmp = KnxUtil.read2(data, 2);
        // Bytes 2-3 must carry the search response service type.
        if (0x0202 != tmp) {
            throw new IllegalFrameException("Not a search responce");
        }

        tmp = KnxUtil.read2(data, 4);
        if (tmp > length) {
            throw new IllegalFrameException("Incomplete frame, expected " + tmp + ", received "
                    + length);
        }

        // 6 - start of hpai
        tmp = data[7] & 0xff;
        hpai = new HPAI(tmp);
        hpai.read(data, 6);
        // hpai length + offset
        tmp = 6 + hpai.getStructureLength();

        // DIB 0
        deviceInfo = new DEVICE_INFO();
        deviceInfo.read(data, tmp);
        tmp += deviceInfo.getStructureLength();

        // DIB 1
        serviceInfo = new SUPP_SVC_FAMILIES();
        // This structure is the last one parsed; any bytes after it are ignored.
        serviceInfo.read(data, tmp);
    }

    /**
     * Gets the HPAI.
     * 
     * @return An HPAI instance.
     */
    public final HPAI getHpai() {
        return hpai;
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
        final StringBuilder sb = new StringBuilder(100);
        sb.append("SearchResponse::[\n\t");
        sb.append(hpai);
        sb.append("\n\t");
        sb.append(deviceInfo);
        sb.append("\n\t");
        sb.append(serviceInfo);
        sb.append("\n]");
        return sb.toString();
    }
}
