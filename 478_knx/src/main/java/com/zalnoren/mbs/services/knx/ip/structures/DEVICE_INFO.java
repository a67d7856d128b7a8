package com.zalnoren.mbs.services.knx.ip.structures;

import com.zalnoren.mbs.services.knx.IllegalFrameException;
import com.zalnoren.mbs.services.knx.KnxUtil;

import java.net.InetAddress;

/** The DEVICE_INFO structure. */
public class DEVICE_INFO extends Structure {

    /** The structure type the class corresponds to. */
    public static final int STRUCTURE_TYPE = 0x01;

    /** 8-bit media code. */
    private int knxMedium;
    /** The device status. */
    private int deviceStatus;
    /** KNX Individual Address. */
    private int individualAddress;
    /** Identifies a particular KNX installation. */
    private int installationID;
    /** 48-bit KNX Serial Number. */
    private long serialNumber;
    /** Fixed multicast address associated with the routing function of KNXnet/IP. */
    private InetAddress routingMulticastAddress;
    /** 48-bit unique identifier of the KNXnet/IP device represented by a MAC address. */
    private long macAddress;
    /** An optional, human-readable string describing the device. */
    private String friendlyName;

    /** Creates an empty <code>DEVICE_INFO</code> structure. */
    public DEVICE_INFO() {
        super(STRUCTURE_TYPE);
    }

    /**
     * @see Structure#read(byte[], int)
     */
    public void read(final byte[] data, final int offset) {
        super.read(data, offset);

        // The device information DIB is always 54 bytes long
        if (54 != getStructureLength()) {
            throw new IllegalFrameException("Invalid struct, required 54 bytes, actual length :"
                    + getStructureLength());
        }

        int tmp = offset + 2;

        // 1: Media
        knxMedium = data[tmp++] & 0xff;

        // 2: Status
        deviceStatus = data[tmp++] & 0xff;

        // 3: Individual Address
        individualAddress = KnxUtil.read2(data, tmp);
        tmp += 2;

        // 5: Installation ID
        installationID = KnxUtil.read2(data, tmp);
        tmp += 2;

        // 7: Serial number, big endian
        serialNumber = (long) 0;
        // Six bytes are packed most significant first into the low 48 bits; for example, bytes 00
        // 01 02 03 04 05 give 0x000102030405. The mask stops sign extension of negative bytes.
        serialNumber |= ((long) (data[tmp++] & 0xff)) << 40;
        serialNumber |= ((long) (data[tmp++] & 0xff)) << 32;
        serialNumber |= ((long) (data[tmp++] & 0xff)) << 24;
        serialNumber |= ((long) (data[tmp++] & 0xff)) << 16;
        serialNumber |= ((long) (data[tmp++] & 0xff)) << 8;
        serialNumber |= ((long) (data[tmp++] & 0xff)) << 0;

        // 13: Multicast address
        routingMulticastAddress = readIP4(data, tmp);
        tmp += 4;

        // 17: Mac address
        macAddress = 0;
        macAddress |= ((long) (data[tmp++] & 0xff)) << 40;
        macAddress |= ((long) (data[tmp++] & 0xff)) << 32;
        macAddress |= ((long) (data[tmp++] & 0xff)) << 24;
        macAddress |= ((long) (data[tmp++] & 0xff)) << 16;
        macAddress |= ((long) (data[tmp++] & 0xff)) << 8;
        macAddress |= ((long) (data[tmp++] & 0xff)) << 0;

        // 23: Friendly name, up to 30 bytes, zero-terminated if shorter
        int len = 0;
        // A full 30-byte name has no terminator, so the scan stops at 30 and never reads past the
        // structure.
        while (len < 30 && 0 != data[tmp + len]) {
            len++;
        }
        // The bytes are decoded with the platform default charset.
        friendlyName = new String(data, tmp, len);
    }

    /**
     * Gets the KNX Medium.
     * 
     * @return the kNXMedium.
     */
    public final int getKnxMedium() {
        return knxMedium;
    }

    /**
     * Sets the KNX Medium.
     * 
     * @param knxMedium the kNXMedium to set.
     */
    public final void setKnxMedium(final int knxMedium) {
        this.knxMedium = knxMedium;
    }

    /**
     * Gets the device status.
     * 
     * @return the deviceStatus.
     */
    public final int getDeviceStatus() {
        return deviceStatus;
    }

    /**
     * Sets the device status.
     * 
     * @param deviceStatus the deviceStatus to set.
     */
    public final void setDeviceStatus(final int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    /**
     * Gets the individual Address.
     * 
     * @return the individualAddress.
     */
    public final int getIndividualAddress() {
        return individualAddress;
    }

    /**
     * Sets the individual Address.
     * 
     * @param individualAddress the individualAddress to set.
     */
    public final void setIndividualAddress(final int individualAddress) {
        this.individualAddress = individualAddress;
    }

    /**
     * Gets the installation ID.
     * 
     * @return the installationID.
     */
    public final int getInstallationID() {
        return installationID;
    }

    /**
     * Sets the installation ID.
     * 
     * @param installationID the installationID to set.
     */
    public final void setInstallationID(final int installationID) {
        this.installationID = installationID;
    }

    /**
     * Gets the serial number.
     * 
     * @return the serialNumber.
     */
    public final long getSerialNumber() {
        return serialNumber;
    }

    /**
     * Sets the serial number.
     * 
     * @param serialNumber the serialNumber to set.
     */
    public final void setSerialNumber(final long serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Gets the routing multicast address.
     * 
     * @return the routingMulticastAddress.
     */
    public final InetAddress getRoutingMulticastAddress() {
        return routingMulticastAddress;
    }

    /**
     * Sets the routing multicast address.
     * 
     * @param routingMulticastAddress the routingMulticastAddress to set.
     */
    public final void setRoutingMulticastAddress(final InetAddress routingMulticastAddress) {
        this.routingMulticastAddress = routingMulticastAddress;
    }

    /**
     * Gets the MAC address.
     * 
     * @return the macAddress.
     */
    public final long getMacAddress() {
        return macAddress;
    }

    /**
     * Sets the MAC address.
     * 
     * @param macAddress the macAddress to set.
     */
    public final void setMacAddress(final int macAddress) {
        // The value is widened from int, so only 32 bits can be set through this method.
        this.macAddress = macAddress;
    }

    /**
     * Gets the friendly name.
     * 
     * @return the friendlyName.
     */
    public final String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Sets the friendly name.
     * 
     * @param friendlyName the friendlyName to set.
     */
    public final void setFriendlyName(final String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder(200);
        sb.append("DEVICE_INFO::[");
        sb.append(super.toString());
        sb.append(" knxMedium:=");
        sb.append(knxMedium);
        sb.append(" deviceStatus:=");
        sb.append(deviceStatus);
        sb.append(" individualAddress:=");
        // The individual address is printed as dotted parts, for formatting only.
        sb.append(KnxUtil.toString(individualAddress, 3, '.', false));
        sb.append(" installationID:=");
        sb.append(installationID);
        sb.append(" serialNumber:=0x");
        sb.append(Long.toHexString(serialNumber));
        sb.append(" routingMulticastAddress:=");
        sb.append(routingMulticastAddress);
        sb.append(" macAddress:=");
        sb.append(Long.toHexString(macAddress));
        sb.append(" friendlyName:=");
        sb.append(friendlyName);
        sb.append(']');
        return sb.toString();
    }
}
