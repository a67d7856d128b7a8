package com.zalnoren.mbs.impl.services.network.manager;

import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkManager;
import com.zalnoren.mbs.services.network.spi.NetworkAdapterProvider;
import com.zalnoren.util.hash.HashIntObjNS;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Keeps one provider per adapter type, choosing the one with the highest ranking. Providers are
 * initialised only while they own at least one type and deinitialised once they own none.
 */
public class NetworkManagerImpl implements NetworkManager, ServiceTrackerCustomizer {

	private BundleContext bc;
	private ServiceTracker providersTracker;
	private Vector allProviders;
	private HashIntObjNS providersTable;
	private NetworkManagerSPIImpl managerSpi;
	
	public void start(BundleContext bc) throws InvalidSyntaxException {
		this.bc = bc;
		
		allProviders = new Vector();
		// Keys are adapter type + 1, because a key of 0 marks an empty slot in the keys array. For
		// example, type 0 is stored under key 1.
		providersTable = new HashIntObjNS(10);
		
		managerSpi = new NetworkManagerSPIImpl();
		managerSpi.start(bc);
		
		providersTracker =
			new ServiceTracker(
					bc,
					NetworkAdapterProvider.class.getName(),
					this);
		providersTracker.open();
	}
	
	public void stop() {
		if (providersTracker != null) {
			providersTracker.close();
			providersTracker = null;
		}
		
		// The tracker was closed first, so no addingService/removedService call changes these
		// tables while they are cleared.
		allProviders.removeAllElements();
		providersTable.removeAll();
		managerSpi.stop();
		bc = null;
	}

	public NetworkAdapter[] getNetworkAdapters() {
		List currentAdapters = new ArrayList();
		try {
			// get INT array with the supported types of NetworkAdapter;
			// keys are stored as adapter type + 1, 0 is skipped
			int[] allAdapterTypes = providersTable.keys;
			
			// The keys array can contain empty slots (0), so its length is a capacity, not the
			// number of registered types.
			if (allAdapterTypes.length == 0 && ManagerActivator.debug) {
				ManagerActivator.debug("No supported adapters");
			}
			if (ManagerActivator.debug) {
				ManagerActivator.debug(
						"Total adapter types: " 
						+ allAdapterTypes.length);
			}
			
			// iterate for each adapter type and get its provider
			for (int i = 0; i < allAdapterTypes.length; i++) {
				int key = allAdapterTypes[i];
				if (key != 0) {
					int type = key - 1;
					NetworkAdapterProvider provider =
						(NetworkAdapterProvider) providersTable.get(key);
					if (provider != null) {
						if (ManagerActivator.debug) {
							ManagerActivator.debug(
									"Found supported adapter type "
									+ type
									+ ", provider "
									+ provider.getProviderName());
						}
						
						NetworkAdapter[] providerAdapters =
							provider.getNetworkAdapters();
						int count = 
							(providerAdapters == null) 
							? 0 
							: providerAdapters.length;
						
						if (ManagerActivator.debug) {
							ManagerActivator.debug(
									"Found " 
									+ count 
									+ " installed adapters of type "
									+ type
									+ ", from "
									+ provider.getProviderName());
						}
						
						// search adapters with the same type 
						for (int a = 0; a < count; a++) {
							NetworkAdapter adapter = providerAdapters[a];

							if (ManagerActivator.debug) {
								ManagerActivator.debug(
										"Adapter [" + a + "]"
										+ ", type: " 
										+ adapter.getAccessType()
										+ " -> "
										+ adapter.toString());
							}
							
							// Only adapters whose access type matches the type this provider owns
							// are returned. Adapters of types won by another provider are skipped.
							if (adapter.getAccessType() == type) {
								currentAdapters.add(adapter);
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			ManagerActivator.error(
					"Error while getting network adapters",
					t);
		}
		
		if (ManagerActivator.debug) {
			ManagerActivator.debug(
					"Total number of adapters:"
					+ currentAdapters.size());
		}
		NetworkAdapter[] array =
			new NetworkAdapter[currentAdapters.size()];
		
		array = (NetworkAdapter[]) currentAdapters.toArray(array);
		return array;
	}

	/**
	 * Called by the tracker for each NetworkAdapterProvider. Returning null for anything else
	 * means the tracker does not track it.
	 */
	public Object addingService(ServiceReference reference) {
		Object service = bc.getService(reference);
		if (service instanceof NetworkAdapterProvider) {
			NetworkAdapterProvider provider = (NetworkAdapterProvider) service;
			
			// add the new provider to all providers vector
			allProviders.addElement(service);
			
			if (ManagerActivator.debug) {
				ManagerActivator.debug("Registered new adapter provider: " 
						+ provider.getProviderName()
						+ ", ranking: "
						+ provider.getRankingLevel());
			}
			
			// get the array with the all supported network adapters
			int[] supportedAdapters =
				provider.getSupportedNetworkAdapters();

			// A provider with no types is only logged. It stays tracked but is never initialised.
			if (supportedAdapters == null
					|| supportedAdapters.length == 0) {
				ManagerActivator.error(
						"No supported adapters by provider: "
							+ provider.getProviderName()
							+ ", ranking: "
							+ provider.getRankingLevel());
			}
			
			if (supportedAdapters != null) {
				boolean providerAccepted = false;
				Set replacedProviders = new HashSet();
				
				// each supported network adapter
				for (int i = 0; i < supportedAdapters.length; i++) {
					int adapterType = supportedAdapters[i];
					
					if (ManagerActivator.debug) {
						ManagerActivator.debug(
								"Supported adapter type "
								+ adapterType);
					}
					
					// get already registered providers
					NetworkAdapterProvider currentProvider =
						(NetworkAdapterProvider) 
							providersTable.get(adapterType + 1);
					// if new provider has lower or equal ranking level 
					if (currentProvider != null
							&& (provider.getRankingLevel() 
							<= currentProvider.getRankingLevel())) {
						
						if (ManagerActivator.debug) {
							ManagerActivator.debug(
									"Provider has lower ranking for adapter type "
									+ adapterType
									+ " than provider "
									+ currentProvider.getProviderName());
						}
					} else {
						
						if (ManagerActivator.debug) {
							ManagerActivator.debug(
									"Provider has highest ranking for adapter type "
									+ adapterType);
						}
						
						// include this provider in providers table
						providersTable.put(adapterType + 1, provider);
						providerAccepted = true;
						
						// remember the replaced provider
						// if it is no longer used, it will be deinitialized
						if (currentProvider != null) {
							replacedProviders.add(currentProvider);
						}
					}
				}
				// Replaced providers are deinitialised before the new one is initialised. A
				// replaced provider that still owns some other type is left running.
				if (providerAccepted) {
					
					// deinit all providers, which are replaced and no more 
					// used
					Iterator it = replacedProviders.iterator();
					while (it.hasNext()) {
						NetworkAdapterProvider replacedProvider =
							(NetworkAdapterProvider) it.next();
						// isProviderUsed runs after all puts, so it sees the final table. It is
						// true only if the replaced provider still owns another type.
						if (! isProviderUsed(replacedProvider)) {
							replacedProvider.deinit();
						}
					}
					
					// init the provider
					provider.init(managerSpi);
				}
			}
			return service;
		}
		return null;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof NetworkAdapterProvider) {
			// remove this provider from all providers vector
			allProviders.remove(service);
			
			NetworkAdapterProvider provider =
				(NetworkAdapterProvider) service;
			if (ManagerActivator.debug) {
				ManagerActivator.debug("Removed adapter provider: " 
						+ provider.getProviderName()
						+ ", ranking: "
						+ provider.getRankingLevel());
			}
			
			// get the array with all supported network adapters
			int[] supportedAdapters = provider.getSupportedNetworkAdapters();
			
			if (supportedAdapters != null) {
				boolean providerWasUsed = false;
				Set newlyAddedProviders = new HashSet();
				// each supported network adapter
				for (int i = 0; i < supportedAdapters.length; i++) {
					int adapterType = supportedAdapters[i];

					// get current provider for the same type
					NetworkAdapterProvider currentProvider =
						(NetworkAdapterProvider) 
							providersTable.get(adapterType + 1);
					
					// if the current provider is the removed one, remove it
					// from providers table
					if (provider.equals(currentProvider)) {
						providerWasUsed = true;
						providersTable.remove(adapterType + 1);
			
						if (ManagerActivator.debug) {
							ManagerActivator.debug(
									"Removed provider "
									+ provider.getProviderName() 
									+ " for adapter type "
									+ adapterType);
						}
						
						// if other providers are available, set the next 
						// highest to be the one for this type 
						NetworkAdapterProvider nextProvider =
							searchAllProviders(adapterType);
						if (nextProvider != null) {
							// remember to be initialized if it is not in use yet
							if (! isProviderUsed(nextProvider)) {
								newlyAddedProviders.add(nextProvider);
							}
							providersTable.put(
									adapterType + 1, 
									nextProvider);
							
							if (ManagerActivator.debug) {
								ManagerActivator.debug(
										"Changed provider "
										+ nextProvider.getProviderName()
										+ " for adapter type "
										+ adapterType);
							}
						} else if (ManagerActivator.debug) {
							
							ManagerActivator.debug(
									"No more providers "
									+ "for adapter type "
									+ adapterType);
						}
					}
				}
				// A removed provider that owned no type was never initialised, so it is not
				// deinitialised.
				if (providerWasUsed) {
					// deinit removed provider
					provider.deinit();
					
					// init new providers, which will be in use
					Iterator it = newlyAddedProviders.iterator();
					while (it.hasNext()) {
						NetworkAdapterProvider newProvider =
							(NetworkAdapterProvider) it.next();
						newProvider.init(managerSpi);
					}
				}
			}
		}
	}

	
	/**
	 * Searches among all providers for the one with highest ranking, which 
	 * supports specified adapter type. Used after provider is removed, 
	 * in order to select the previous replaced provider.
	 * @param adapterType network adapter type
	 * @return adapter provider
	 */
	private NetworkAdapterProvider searchAllProviders(int adapterType) {
		// Starting from -1 means any provider with a ranking of 0 or more can win. On equal
		// rankings the earliest in allProviders wins.
		NetworkAdapterProvider foundProvider = null;
		int foundRanking = -1;
		
		int n = allProviders.size();
		for (int p = 0; p < n; p++) {
			NetworkAdapterProvider provider =
				(NetworkAdapterProvider) allProviders.get(p);
			int[] supportedAdapters = provider.getSupportedNetworkAdapters();
			if (supportedAdapters == null) {
				continue;
			}
			
			for (int a = 0; a < supportedAdapters.length; a++) {
				if (adapterType == supportedAdapters[a]) {
					if (provider.getRankingLevel() > foundRanking) {
						foundProvider = provider;
						foundRanking = provider.getRankingLevel();
					}
				}
			}
		}
		return foundProvider;
	}
	
	/**
	 * Check whether specified provider is currently registered in 
	 * providers table.
	 * @param provider registered provider
	 * @return true if provider is in use; false otherwise
	 */
	private boolean isProviderUsed(NetworkAdapterProvider provider) {
		// Scans the raw values array, whose unused slots are null. Comparison is by identity, not
		// equals.
		Object []providerValues = providersTable.values;
		for (int i = 0; i < providerValues.length; i++) {
			if (providerValues[i] != null
					&& providerValues[i] == provider) {
				return true;
			}
		}
		return false;
	}
}
