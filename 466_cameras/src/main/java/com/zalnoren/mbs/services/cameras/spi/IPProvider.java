package com.zalnoren.mbs.services.cameras.spi;

/**
 * The address is returned as a dotted string, not in numeric form.
 */
public interface IPProvider {

	/**
	 * Get the current IPv4 address of the Gateway(or computer) in the following format - "xxx.xxx.xxx.xxx"
	 * 
	 * @return ip address
	 */
	public String getIPv4Address();
}
