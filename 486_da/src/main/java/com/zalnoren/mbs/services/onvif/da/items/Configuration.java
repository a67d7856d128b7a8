package com.zalnoren.mbs.services.onvif.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Configuration item define an interface capable of storing might be
 * required configuration along the ONVIF devices
 */
@Item
@Name("Configuration")
@Version("1.0.0")
@Description("Provides a way to configure ONVIF devices (cameras) in the network.")
@ProviderType
public interface Configuration extends FunctionalItem {

	/**
	 * This operation name must match the method name updateAddress.
	 */
	public static final String OPERATION_UPDATE_ADDRESS = "updateAddress";

	/**
	 * Updates the address of the ONVIF device with the given new address.
	 * 
	 * @param address
	 *            The new address, it should be reachable. Can be either IP or
	 *            hostname . It is possible to specify port and protocol -
	 *            https://203.0.113.4:443
	 * @throws IOException
	 *             If the address cannot be updated.
	 */
	@Operation
	@Description("Updates the device IP address.")
	public void updateAddress(@Description("ONVIF address, can be either IP or hostname. It is possible to specify port and protocol - https://203.0.113.4:443") String address)
	        throws IOException;

}
