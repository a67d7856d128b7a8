/*
 * Holds the one-byte interval of the non-critical information type 0x02. The interval is given
 * directly or read from the byte after the length byte, and it is written back as three bytes
 * without the critical bit.
 */
package com.zalnoren.mbs.services.zwave.provisioning;

/**
 * MaxInclusionRequestInterval
 */
public final class MaxInclusionRequestInterval extends InformationType
{
    public static final int MAX_INCLUSION_REQUEST_INTERVAL_INFORMATION_TYPE = 0x02;

    private final int interval;

    /**
     * Create a MaxInclusionRequestInterval object
     */
    public MaxInclusionRequestInterval(int interval)
    {
        super(MAX_INCLUSION_REQUEST_INTERVAL_INFORMATION_TYPE, 1);
        this.interval = interval;
    }

    /**
     * Parse existing MaxInclusionRequestInterval information type
     * @param data
     * @param start
     */
    public MaxInclusionRequestInterval(byte[] data, int start)
    {
        super(MAX_INCLUSION_REQUEST_INTERVAL_INFORMATION_TYPE, data[ start] & 0xFF);
        this.interval = data[ start + 1] & 0xFF;
    }

    /**
     * @return the raw interval byte
     */
    public int getInterval()
    {
        return interval;
    }

    @Override
    public byte[] toByteArray()
    {
        // 0x02 << 1 gives a first byte of 0x04 with bit 0 clear. It is followed by length 1 and
        // the interval's low eight bits, so an interval of 300 would be written as 44.
        return new byte[]
        {
            (byte)( MAX_INCLUSION_REQUEST_INTERVAL_INFORMATION_TYPE << 1 ), 1,
            (byte)interval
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
        return "MaxInclusionRequestInterval{" + "interval=" + interval + '}';
    }
}
