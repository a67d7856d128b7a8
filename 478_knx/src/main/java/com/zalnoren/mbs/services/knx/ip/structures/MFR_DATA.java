package com.zalnoren.mbs.services.knx.ip.structures;

import com.zalnoren.mbs.services.knx.KnxUtil;

/** The MFR_DATA structure. */
public class MFR_DATA extends Structure {

    /** The structure type the class corresponds to. */
    public static final int STRUCTURE_TYPE = 0xfe;

    /** A unique identification number assigned to each KNX Partner. */
    private int manufacturerID;

    /** Creates an empty <code>MFR_DATA</code> structure. */
    public MFR_DATA() {
        super(STRUCTURE_TYPE);
    }

    /**
     * @see Structure#read(byte[], int)
     */
    public void read(final byte[] data, final int offset) {
        super.read(data, offset);

        // The manufacturer ID is the two bytes right after the length and type header; any further
        // bytes are not read.
        manufacturerID = KnxUtil.read2(data, offset + 2);
    }

    /**
     * @return the manufacturerID.
     */
    public final int getManufacturerID() {
        return manufacturerID;
    }

    /**
     * @param manufacturerID the manufacturerID to set.
     */
    public final void setManufacturerID(final int manufacturerID) {
        this.manufacturerID = manufacturerID;
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder(50);
        sb.append("MFR_DATA::[");
        sb.append(super.toString());
        sb.append(" manufacturerID:=");
        sb.append(manufacturerID);
        sb.append(']');
        return sb.toString();
    }
}
