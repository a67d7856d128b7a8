package com.zalnoren.mprm.gateway.provisioning;

import java.util.Dictionary;

/**
 * The <tt>ProvisioningStorage</tt> interface is provided by a bundle if it needs 
 * to store service specific gateway identification. Such an identification is the 
 * username/password, which could come from the remote management device. If
 * there is a service, which implements the interface, it will store such
 * keys. The PRM bootstrap framework will identify such service and will use 
 * the dictionary which it receives to provide them with values.
 */
public interface ProvisioningStorage {
	
	/**
	 * This method provides the stored identification. If there is no stored
	 * identification, then a null value must be returned.
	 * 
	 * @return the stored identification info.
	 * @throws Exception - all kind of exception. The bootstrap framework will 
	 * ignore this service if such exception is thrown.
	 */
	public Dictionary getStoredInfo() throws Exception;

	/**
	 * This method stores the Dictionary with the identification information.
	 * 
	 * @param dict - the identification Dictionary.
	 * @throws Exception - if exception occurs while storing the information. 
	 * The bootstrap framework will ignore this service if such exception is 
	 * thrown.
	 */
	public void store(Dictionary dict) throws Exception;
}
