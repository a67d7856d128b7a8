package com.zalnoren.mbs.services.onvif.da.items;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The onvif device discovery information. The object containing more detailed
 * information about the device.
 */
@Name("OnvifDiscoveryDevice")
@Version("1.0.0")
@Description("Information for a single discovered ONVIF device.")
@ProviderType
public interface OnvifDiscoveryDevice {
	/**
	 * Universal ID of the device.
	 * 
	 * @return URN (Uniform Resource Name) in form of a UUID (Universally Unique IDentifier)
	 */
	@Description("URN (Uniform Resource Name) in form of a UUID (Universally Unique IDentifier)")
	String getUrn();

	/**
	 * Returns the MAC address of the device.
	 * 
	 * @return MAC address of the ONVIF device
	 */
	@Description("MAC address of the ONVIF device")
	String getMac();

	/**
	 * Returns the device address.
	 * 
	 * Can be IP address or host name. It is possible to specify port and
	 * protocol.
	 * 
	 * @return network address on which this ONVIF device can be accessed
	 */
	@Description("network address on which this ONVIF device can be accessed")
	String getAddress();

	/**
	 * Compare the type by containment, not equality, because it may list several types.
	 */
	@Description("the ONVIF type - should contain 'NetworkVideoTransmitter' for ONVIF camera")
	String getType();

	/**
	 * Returns the value of property 'name'
	 * 
	 * @return value of property 'name'
	 */
	@Description("the value of property 'name' - usually used for vendor name")
	String getName();

	/**
	 * Returns the value of property 'hardware'.
	 * 
	 * @return value of property 'hardware'
	 */
	@Description("the value of property 'hardware'  - usually used for model name")
	String getHardware();

	/**
	 * Returns the value of property 'profile'.
	 * 
	 * @return value of property 'profile'
	 */
	@Description("the value of property 'profile'  - should be 'Streaming' for ONVIF cameras")
	String getProfile();

}
