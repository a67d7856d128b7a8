package com.hg.osgi.fwk.services.network.exception;

/**
 * Codes for the Network exceptions.
 * 
 *
 */
public enum NetworkInterfaceExceptionCode {
	
	/**
	 * The only code here, so any coded network interface failure is reported as a file error.
	 */
	FILE_ERROR;

}
