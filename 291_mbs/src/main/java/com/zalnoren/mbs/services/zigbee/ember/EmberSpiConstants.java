package com.zalnoren.mbs.services.zigbee.ember;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Constants that are used for communication with the SPI module 
 * 
 */
@SuppressWarnings("javadoc")
@ProviderType
public interface EmberSpiConstants {
	public static final int SPI2TTY_IOC_CHIP_RESET = 0x7300;
    /**
     * Request codes passed to the SPI driver; the two GET codes have the top bit set, so as Java
     * ints they are negative.
     */
    public static final int SPI2TTY_IOC_GET_CALLBACK = 0x80047303;
    public static final int SPI2TTY_IOC_GET_STATUS = 0x80047302;
    public static final int SPI2TTY_IOC_CHIP_BOOTLOADER = 0x7301; 
}
