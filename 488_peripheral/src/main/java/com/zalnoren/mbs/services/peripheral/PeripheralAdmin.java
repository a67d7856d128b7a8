package com.zalnoren.mbs.services.peripheral;

import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provides functionality for associating driver elements to peripherals;
 * enabling and disabling association; peripheral management.
 */

@ProviderType
public interface PeripheralAdmin
{

	/**
	 * Get peripherals matching specific filter criteria
	 * 
	 * @param filter
	 * @return Array of Peripheral; or null if there is no such peripherals
	 */
	Peripheral[] getPeripherals(String filter);

	/**
	 * Get peripheral with specific UID
	 * 
	 * @param uid
	 * @return Peripheral or null if not exist
	 */
	Peripheral getPeripheral(String uid);

	/**
	 * Add a new descriptor into the peripheral service. If the new descriptor
	 * has the same UID as an already existing one then no descriptor is added.
	 * 
	 * @param desc
	 * @return true if the given descriptor was successfully added
	 */
	boolean addDescriptor(PeripheralDescriptor desc);

	/**
	 * Remove a descriptor identified by its unique ID. Associated peripherals
	 * are disassociated.
	 * 
	 * @param uid
	 *            of the descriptor to be removed
	 * @return true if the descriptor was successfully removed.
	 */
	boolean removeDescriptor(String uid);

	/**
	 * Get the array of all known descriptors.
	 */
	PeripheralDescriptor[] getDescriptors();

	/**
	 * Sets descriptors and change status of peripherals associated with
	 * disconnected descriptors to
	 * {@link com.zalnoren.mbs.services.peripheral.Peripheral#STATUS_NOT_ASSOCIATED}.
	 * 
	 */
	void setDescriptors(PeripheralDescriptor[] descriptors);

	/**
	 * Get descriptor with specific UID
	 * 
	 * @param uid
	 * @return PeripheralDescriptor or null if not exist
	 */
	PeripheralDescriptor getDescriptor(String uid);

	/**
	 * Retrieve all the Peripherals that are associated with the given
	 * descriptor UID
	 * 
	 * @param uid
	 * @return List of peripherals, if available
	 */
	Peripheral[] getPeripheralsForDescriptor(String uid);

	/**
	 * Add a peripheral using its UID, properties, and peer object
	 * 
	 * @param uid
	 * @param properties
	 * @param peer
	 */
	void addPeripheral(String uid, Map properties, Object peer);

	/**
	 * Remove the peripheral identified by its unique ID
	 * 
	 * @param uid
	 */
	void removePeripheral(String uid);

	/**
	 * Enable or disable the descriptor identified by its unique ID
	 * 
	 * @param uid
	 * @param enable
	 */
	void setDescriptorEnabled(String uid, boolean enable);

	/**
	 * Check if the descriptor identified by its unique ID is enabled
	 * 
	 * @param uid
	 */
	boolean isDescriptorEnabled(String uid);

	/**
	 * Associate peripheral with driver elements described by this descriptor
	 * 
	 * @param peripheral
	 * @param descriptor
	 */
	void associatePeripheral(Peripheral peripheral,
			PeripheralDescriptor descriptor);

}
