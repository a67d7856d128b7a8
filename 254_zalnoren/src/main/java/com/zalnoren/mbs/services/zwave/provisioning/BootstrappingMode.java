/*
 * Holds the one-byte mode of the critical bootstrapping-mode information type (0x36). The mode is
 * given directly or read from the byte after the length byte at start, and it is written back as
 * type byte, length 1 and mode.
 */
package com.zalnoren.mbs.services.zwave.provisioning;

public final class BootstrappingMode extends InformationType
{
    public static final int BOOTSTRAPPING_MODE_INFORMATION_TYPE = 0x36;

    public static final int MODE_SECURITY_2 = 0x00;
    public static final int MODE_SMART_START = 0x01;

    private final int mode;

    /**
     * Create a Bootstrapping Mode Information Type
     */
    public BootstrappingMode(int mode)
    {
        super(BOOTSTRAPPING_MODE_INFORMATION_TYPE, 1);
        this.mode = mode;
    }

    /**
     * Parse existing Bootstrapping Mode Information Type
     * @param data
     * @param start
     */
    public BootstrappingMode(byte[] data, int start)
    {
        super(BOOTSTRAPPING_MODE_INFORMATION_TYPE, data[ start] & 0xFF);

        this.mode = data[ start + 1] & 0xFF;
    }


    public int getMode()
    {
        return mode;
    }

    @Override
    public byte[] toByteArray()
    {
        // 0x36 << 1 is 0x6C, and the critical bit makes the first byte 0x6D; the mode keeps only
        // its low eight bits.
        return new byte[]
        {
            (byte)InformationType.CRITICAL_MASK | ((byte)( BOOTSTRAPPING_MODE_INFORMATION_TYPE << 1 )), 1,
            (byte)mode
        };
    }

    @Override
    public boolean isCritical()
    {
        return true;
    }

    @Override
    public String toString()
    {
        return "BootstrappingMode{" + "mode=" + mode + '}';
    }
}
