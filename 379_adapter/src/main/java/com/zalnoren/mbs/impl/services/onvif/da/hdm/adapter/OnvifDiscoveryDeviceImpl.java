/*
 * Immutable holder for one device found by ONVIF discovery. It keeps the seven strings given to
 * the constructor and exposes each one through a getter whose @Description annotation states what
 * the field carries.
 */
package com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.onvif.da.items.OnvifDiscoveryDevice;

@Version("1.0.0")
public class OnvifDiscoveryDeviceImpl implements OnvifDiscoveryDevice {

	private final String urn;
	private final String mac;
	private final String address;
	private final String type;
	private final String name;
	private final String hardware;
	private final String profile;

	/**
	 * Stores each argument exactly as given, with no null checks or normalisation, so getters may
	 * return null.
	 */
	public OnvifDiscoveryDeviceImpl(String urn, String mac, String address, String type, String name, String hardware,
			String profile) {
		this.urn = urn;
		this.mac = mac;
		this.address = address;
		this.type = type;
		this.name = name;
		this.hardware = hardware;
		this.profile = profile;
	}

	@Description("URN (Uniform Resource Name) in form of a UUID (Universally Unique IDentifier)")
	public String getUrn() {
		return urn;
	}

	@Description("MAC address of the ONVIF device")
	public String getMac() {
		return mac;
	}

	@Description("network address on which this ONVIF device can be accessed")
	public String getAddress() {
		return address;
	}

	@Description("the ONVIF type - should contain 'NetworkVideoTransmitter' for ONVIF camera")
	public String getType() {
		return type;
	}

	@Description("the value of scope property 'name' - usually used for vendor name")
	public String getName() {
		return name;
	}

	@Description("the value of scope property 'hardware'  - usually used for model name")
	public String getHardware() {
		return hardware;
	}

	@Description("the value of scope property 'profile'  - should be 'Streaming' for ONVIF cameras")
	public String getProfile() {
		return profile;
	}

	/**
	 * Only four fields appear in the text; urn, type and profile are left out, so two devices can
	 * print identically.
	 */
	@Override
	public String toString() {
		return "OnvifDiscoveredDevice address=" + address + ", mac=" + mac + ", name=" + name + ", hardware="
				+ hardware;
	}

}
