package com.zalnoren.mbs.services.network.spi;

import com.zalnoren.mbs.services.network.NetworkAdapter;

/**
 * NetworkAdapterProvider is an interface that has to be implemented by all those who want to deliver some handling of some
 * network technology. The clients that are created here are not network adapter instances, but providers that can deliver
 * network adapters.
 *
 */
public interface NetworkAdapterProvider {

	/**
	 * Initializes this provider with the network manager to which it delivers adapters.
	 * 
	 * @param networkManager
	 *            The network manager must be used for delivering adapters. This can be done using the methods
	 *            provided by {@link NetworkManagerSPI}.
	 */
	public void init(NetworkManagerSPI networkManager);

	/**
	 * Releases this provider.
	 */
	public void deinit();

	/**
	 * Returns the name of this provider.
	 * 
	 * @return the provider name
	 */
	public String getProviderName();

	/**
	 * Returns the ranking level of this provider.
	 * 
	 * @return the ranking level
	 */
	public int getRankingLevel();

	/**
	 * Returns the supported by the provider network technology access types. This method must return one or several
	 * <code>ACCESS_TYPE</code> constants defined by {@link NetworkAdapter interface}.
	 * 
	 * @return The array of access types used by this provider.
	 */
	public int[] getSupportedNetworkAdapters();

	/**
	 * Returns and initializes if needed all adapters in the provider.
	 * 
	 * @return the adapters of the provider
	 */
	public NetworkAdapter[] getNetworkAdapters();

	/**
	 * Returns the supported properties per access type.
	 * 
	 * @param accessType the access type
	 * @return the supported properties
	 * @see NetworkAdapter#getAccessType()
	 */
	public String[] getAllSupportedProperties(int accessType);

	/**
	 * Returns the supported writable properties per access type.
	 * 
	 * @param accessType the access type
	 * @return the writable properties
	 * @see NetworkAdapter#getAccessType()
	 */
	public String[] getAllWritableProperties(int accessType);

}
