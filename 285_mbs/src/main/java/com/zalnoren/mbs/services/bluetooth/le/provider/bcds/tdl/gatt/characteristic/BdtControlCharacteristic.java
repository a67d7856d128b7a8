/*
 * Declares a GATT characteristic holding one control byte. Its constants give the byte values for
 * stopping a transfer or requesting all packets, packets from a point, or a single packet.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface BdtControlCharacteristic extends GattCharacteristic {
    public static final String UUID = "F242E492-88B7-462E-8889-E55716A49AFD";
    public static final String ASSIGNED_NAME = "Bulk Data Transfer Control Characteristic";
    public static final byte STOP_TRANSFER = 0;
    public static final byte REQUEST_ALL_PACKETS = 1;
    public static final byte REQUEST_FROM_PACKET = 2;
    public static final byte REQUEST_PACKET = 3;

    public byte getControl() throws GattException;
    public void setControl(byte control) throws GattException;
}
