package com.hg.osgi.fwk.services.rest.network;

import com.hg.osgi.fwk.rest.network.dto.NetworkInterfaceDTO;
import com.hg.osgi.fwk.rest.network.exception.NetworkRestApiException;

import java.util.List;

/**
 * Service interface for RESTful web service for NetworkInterface.
 *
 */
public interface NetworkRestService {
	
	/**
	 * Get list of existing network interfaces.
	 * 
	 * @return List of network interfaces.
	 * @throws NetworkRestApiException
	 */
	public List<NetworkInterfaceDTO> getNetworkInterfaces() throws NetworkRestApiException;
	
	/**
	 * Set new values for existing network interfaces.
	 * 
	 * @param networkInterfaceDTO - list of existing interfaces with new values.
	 * @throws NetworkRestApiException
	 */
	public void updateNetworkInterfaces(List<NetworkInterfaceDTO> networkInterfaceDTO) throws NetworkRestApiException;
	
}
