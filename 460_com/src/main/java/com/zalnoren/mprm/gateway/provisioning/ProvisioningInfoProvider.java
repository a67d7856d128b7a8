package com.zalnoren.mprm.gateway.provisioning;

import java.util.Dictionary;

import org.osgi.service.provisioning.ProvisioningService;

/**
 * The <tt>ProvisioningInfoProvider</tt> interface is the external 
 * provisioning info provider used to provide dynamic content to the bootstrap
 * provisioning information. A bootstrap provisioning document consists of
 * phrases. Each phrase has its own content. Phrases that have to be replaced
 * are specified in the bootstrap provisioning document by using the following
 * pattern: @prov@phrase_id@prov@ . The phrase_id is used as the key in the
 * resulting dictionary, which is provided to the bootstrap framework during the 
 * provisioning. The provisioning info provider has to be specified in the 
 * framework's settings using the PrvInfo-Providers key, which is not a part of 
 * the OSGi specification. The content of the key is a list of comma-separated
 * providers. The provisioning info provider could use the ProvisioningService
 * to provide access to the device common/unique information.
 */
public interface ProvisioningInfoProvider {
	/**
	 * The key to the manager url from the JAD attributes. This property is 
	 * also part of the result from the initialization method and is provided 
	 * to the bootstrap framework.
	 */
	public static final String MANAGER_URL = "prm.manager.url";
	
	/**
	 * The key to the hostname from the manager url to which the client should
	 * connect in order to perform its administration operations.
	 */
	public static final String GM_HOST = "prm.gm.host";
	
	/**
	 * The key to the list of provisioning info providers <tt>PrvInfo-Providers
	 * </tt>.
	 */
	public static final String PROVIDERS = "PrvInfo-Providers";
	
	/**
	 * The initialization method. This method is called just once, when the 
	 * provisioning info provider is started up. It provides a Dictionary 
	 * with key/value pairs that would be the phrase_id from the phrase in the
	 * bootstrap provisioning document.
	 *  
	 * @param prms - the provisioning service used for accessing common 
	 * bootsrap information.
	 * @return the data that will be added in the bootstrap provisioning 
	 * request.
	 * @throws Exception - throws all kind of exceptions if the provider cannot
	 * be initialized. The bundle providing the provisioning info provider 
	 * should be stopped.
	 */
	public Dictionary init(ProvisioningService prms) throws Exception;
	
	/**
	 * This method provides access to the phrases of the Dictionary. It is used
	 * by the bootstrap framework after the provider is initialized to retrieve
	 * the specific values of the phrases, specified in the boostrap 
	 * provisioning document.
	 * 
	 * @param key - the phrase_id, which is retrieved from the bootstrap 
	 * provisioning document.
	 * @return the value of the phrase identified by the key.
	 */
	public Object get(Object key);
}
