/*
 * Holds the setting byte of the critical information type 0x34. The setting is given directly or
 * read from the byte after the length byte, and it is written back as type byte, length 1 and
 * setting.
 */
package com.zalnoren.mbs.services.zwave.provisioning;

public final class SmartStartInclusionSetting extends InformationType
{
    public static final int SMART_START_INCLUSION_SETTING_INFORMATION_TYPE = 0x34;

    /**
     * Named setting values; 0x01 has no constant, and both constructors store any value without
     * checking it.
     */
    public static final int PENDING = 0x00;
    public static final int PASSIVE = 0x02;
    public static final int IGNORED = 0x03;

    private final int setting;

    /**
     * Create a SmartStartInclusionSetting Information Type
     */
    public SmartStartInclusionSetting(int setting)
    {
        super(SMART_START_INCLUSION_SETTING_INFORMATION_TYPE, 1);
        this.setting = setting;
    }

    /**
     * Parse existing SmartStartInclusionSetting Information Type
     * @param data
     * @param start
     */
    public SmartStartInclusionSetting(byte[] data, int start)
    {
        super(SMART_START_INCLUSION_SETTING_INFORMATION_TYPE, data[ start] & 0xFF);

        this.setting = data[ start + 1] & 0xFF;
    }


    public int getSetting()
    {
        return setting;
    }

    @Override
    public byte[] toByteArray()
    {
        // 0x34 << 1 is 0x68, and the critical bit makes the first byte 0x69.
        return new byte[]
        {
            (byte)InformationType.CRITICAL_MASK | ((byte)( SMART_START_INCLUSION_SETTING_INFORMATION_TYPE << 1 )), 1,
            (byte)setting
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
        return "SmartStartInclusionSetting{" + "setting=" + setting + '}';
    }
}
