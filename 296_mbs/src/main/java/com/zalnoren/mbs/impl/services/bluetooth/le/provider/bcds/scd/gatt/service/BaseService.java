package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.service;

import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;

import java.util.LinkedList;
import java.util.List;

/**
 * Base implementation for services.
 */
public class BaseService implements GattService {

	/**
	 * Filed for storing delegate.
	 */
	protected final GattService service;

	/**
	 * Field for storing characteristics.
	 */
	protected GattCharacteristic[] chars;

	/**
	 * Filed for storing assigned name.
	 */
	protected final String assignedName;

	/**
	 * Constructor.
	 * 
	 * @param service the {@link GattService} object
	 * @param assignedName the assigned name for the service
	 */
	public BaseService(GattService service, String assignedName) {
		// The delegate may be null here; only getDevice guards against that, and every other
		// forwarding method dereferences it directly.
		this.service = service;
		this.assignedName = assignedName;
	}

	/**
	 * @see com.zalnoren.mbs.services.btle.Attribute#getDevice()
	 */
	@Override
	public BluetoothLEDevice getDevice() {
		// Returns null rather than failing when no delegate was given.
		return service != null ? service.getDevice() : null;
	}

	/**
	 * Returns a copy of the characteristics of this service.
	 * 
	 * @return an array of {@link GattCharacteristic} objects, or null if there are none
	 */
	public GattCharacteristic[] getCharacteristics() {
		// A null array, not an empty one, is returned when chars has not been assigned, so callers
		// must check for null.
		GattCharacteristic[] res = null;
		if (chars != null) {
			res = new GattCharacteristic[chars.length];
			// The copy is shallow: callers can reorder or replace entries in the result without
			// touching chars, but they share the same characteristic objects.
			System.arraycopy(chars, 0, res, 0, chars.length);
		}
		return res;
	}

	/**
	 * @see com.zalnoren.mbs.services.btle.GattService#getCharacteristic(
	 * java.lang.String)
	 */
	@Override
	public GattCharacteristic getCharacteristic(String uuid) {
		// The match ignores case, so "02a65821-..." finds the same entry as the upper-case
		// constant; the first match in array order wins.
		if (chars != null) {
			for (GattCharacteristic c : chars) {
				if (c.getUuid().equalsIgnoreCase(uuid)) {
					return c;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns an array of {@link GattCharacteristic} objects.
	 * 
	 * @param uuid the UUID of the characteristics that are being searched
	 *
	 * @return an array of {@link GattCharacteristic} objects
	 */
	public GattCharacteristic[] getCharacteristicsUuid(String uuid) {
		//find a GATT characteristic using the specific uuid
		List<GattCharacteristic> cList = new LinkedList<GattCharacteristic>();
		// Unlike getCharacteristic there is no null check on chars, and each entry must return a
		// non-null UUID.
		for (GattCharacteristic c : chars) {
			if (c.getUuid().equalsIgnoreCase(uuid)) {
				cList.add(c);
			}
		}
		// No match yields null, never an empty array.
		if (cList.isEmpty())
			return null;
		GattCharacteristic[] res = new GattCharacteristic[cList.size()];
		return cList.toArray(res);
	}

	/**
	 * @see com.zalnoren.mbs.services.btle.GattService#getIncludedServices()
	 */
	@Override
	public GattService[] getIncludedServices() {
		return service.getIncludedServices();
	}

	/**
	 * @see com.zalnoren.mbs.services.btle.Attribute#getInstanceId()
	 */
	@Override
	public int getInstanceId() {
		return service.getInstanceId();
	}

	/**
	 * @see com.zalnoren.mbs.services.btle.Service#getType()
	 */
	@Override
	public int getType() {
		return service.getType();
	}

	/**
	 * @see com.zalnoren.mbs.services.btle.Service#getUuid()
	 */
	@Override
	public String getUuid() {
		return service.getUuid();
	}


	/**
	 * Method getAssignedName.
	 * @return String
	 */
	public String getAssignedName() {
		return assignedName;
	}

}
