package com.zalnoren.mbs.services.onvif.da.items;

import com.zalnoren.mbs.services.da.items.maintenance.Discovery;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * <p>
 * The Onvif Maintenance provides a way for discovering have in mind the currently 
 * discovered devices in the scope of particular time interval and providing a 
 * possibility to register one of them by providing a suitable credentials.
 * </p>
 */
@Item
@Name("OnvifDiscovery")
@Version("1.0.0")
@Description("Provides a way to discover ONVIF devices (cameras) in the network.")
@ProviderType
public interface OnvifDiscovery extends Discovery {
	
	/**
	 * Gets the currently identified/discovered/device model. The returned
	 * objects contains the currently discovered devices in the scope of particular 
	 * device model.
	 * @return more detailed information about the currently discovered device model.
	 */
	@Getter(PROPERTY_RESULT)
	public List<OnvifDiscoveryDevice> getResult();
	
	/**
	 * A temporary list of discovered ONVIF devices.
	 */
	@Property
	@Description("A temporary list of discovered ONVIF devices.")
	public static final String PROPERTY_RESULT = "result";

	/*
	 * Operations
	 */	

	/**
	 * Clears the temporary list of discovered devices.
	 */
	public static final String OPERATION_CLEAR_RESULT = "clearResult";
	/**
	 * The operation name must stay equal to OPERATION_CLEAR_RESULT, which is declared just above
	 * it.
	 */
	@Operation
	@Description("Clears the temporary list of discovered devices.")
	public void clearResult();
	
	
	/**
	 * Register (adds as a {@link FunctionalItem}) an ONVIF device.
	 * 
	 * @param address
	 *            can be either IP or hostname . It is possible to specify port
	 *            and protocol - https://203.0.113.4:443
	 * @param username
	 *            username used for login on the ONVIF device
	 * @param password
	 *            password used for login on the ONVIF device
	 * @return the ID of the registered ONVIF device.
	 * @throws IOException
	 *             if there is no ONVIF device on the specified address
	 */
	public static final String OPERATION_REGISTER = "register";
	/**
	 * The returned ID identifies the newly registered functional item. Registration fails with
	 * IOException when no ONVIF device answers at the address.
	 */
	@Operation
	@Description("Registers an ONVIF device.")
	public String register(
			@Description("ONVIF address, can be either IP or hostname. It is possible to specify port and protocol - https://203.0.113.4:443") String address,
			@Description("username used for login on the ONVIF device") String username,
			@Description("password used for login on the ONVIF device") String password) throws IOException;

	/**
	 * Register (adds as a {@link FunctionalItem}) an ONVIF device using TLS authentication.
	 * 
	 * @param address can be either IP or hostname . It is possible to specify port
	 *            and protocol - https://203.0.113.4:443
	 * @param keyAlias Alias of a specific key
	 * @return the ID of the registered ONVIF device.
	 * @throws IOException
	 *             if there is no ONVIF device on the specified address
	 */
	public static final String OPERATION_REGISTER_OVER_TLS = "registerOverTLS";
	/**
	 * Uses the key stored under keyAlias for TLS authentication instead of a username and
	 * password. The operation name must stay equal to OPERATION_REGISTER_OVER_TLS.
	 */
	@Operation
	@Description("Registers an ONVIF device using TLS authentication.")
	public String registerOverTLS(@Description("ONVIF address, can be either IP or hostname. It is possible to specify port and protocol - https://203.0.113.4:443") String address,
			 @Description("Alias of specific key") String keyAlias) throws IOException;

}
