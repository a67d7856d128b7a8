package com.zalnoren.mbs.services.hdm.spi;

/**
 * A protocol adapter that can remove a device it no longer offers, known only by its UID.
 */
public interface HomeProtocolAdapterRemover {

    /**
     * The UID is the one HomeDeviceSpi.getUID gave, unique within this adapter.
     */
    void removeHomeDevice(String deviceUID);
}
