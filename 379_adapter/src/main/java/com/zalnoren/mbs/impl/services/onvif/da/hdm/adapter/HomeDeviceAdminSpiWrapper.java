package com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter;

import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * This class is a wrapper for the {@link HomeDeviceAdminSpi} delegate
 * class. It is used by the {@link BasicHomeDeviceSpi device} interface
 * implementations to provide the data to the {@link HomeDeviceAdminSpi}
 * delegate.
 *
 */
public class HomeDeviceAdminSpiWrapper implements HomeDeviceAdminSpi {

	/**
	 * The {@link HomeDeviceAdminSpi} delegate.
	 */
	private HomeDeviceAdminSpi delegate;

	/**
	 * The {@link BasicHomeDeviceSpi device} interface used to provide the data to
	 * the {@link HomeDeviceAdminSpi} delegate.
	 */
	private BasicHomeDeviceSpi device;

	/**
	 * The ZalnoRen HDM {@link HomeDeviceSpiImpl} concrete class implementation.
	 */
	private HomeDeviceSpiImpl homeDevice;

	/**
	 * Constructor of {@link HomeDeviceAdminSpiWrapper} instance.
	 *
	 * @param delegate the delegate {@link HomeDeviceAdminSpi} object which will
	 *                 recieve the data from the generic device
	 * @param device   the generic {@link BasicHomeDeviceSpi device} interface to be
	 *                 used to provide the data
	 */
	public HomeDeviceAdminSpiWrapper(HomeDeviceAdminSpi delegate, BasicHomeDeviceSpi device) {
		this.delegate = delegate;
		this.device = device;
		// homeDevice stays null when the device is neither a HomeDeviceSpiImpl nor a child whose
		// parent is one. In that case statuses 108 and 102 are not forwarded at all.
		if (device instanceof HomeDeviceSpiImpl) {
			this.homeDevice = (HomeDeviceSpiImpl) device;
		} else if (device instanceof ChildHomeDeviceSpiImpl) {
			// For a child device, status events 108 and 102 act on the parent, which owns the
			// ignore-update flag.
			BasicHomeDeviceSpi parent = ((ChildHomeDeviceSpiImpl) device).getParent();
			if (parent instanceof HomeDeviceSpiImpl) {
				this.homeDevice = (HomeDeviceSpiImpl) parent;
			}
		}
	}

	/**
	 * Notify the {@link HomeDeviceAdminSpi} instance that a device has been added
	 * to the ZalnoRen HDM Registry.
	 *
	 * @param device The newly added {@link HomeDeviceSpi}
	 */
	@Override
	public void homeDeviceAdded(HomeDeviceSpi device) {
		delegate.homeDeviceAdded(device);
	}

	@Override
	public void homeDeviceAdded(HomeDeviceSpi device, int groupId) {
		delegate.homeDeviceAdded(device, groupId);
	}

	/**
	 * Notify the {@link HomeDeviceAdminSpi} instance that a device has been removed
	 * from the ZalnoRen HDM Registry.
	 *
	 * @param device The removed {@link HomeDeviceSpi}
	 *
	 */
	@Override
	public void homeDeviceRemoved(HomeDeviceSpi device) {
		delegate.homeDeviceRemoved(device);
	}

	/**
	 * Notify the {@link HomeDeviceAdminSpi} instance that a
	 * {@link DeviceClassObjectSpi} has been added to target {@link HomeDeviceSpi}.
	 *
	 * @param device The target {@link HomeDeviceSpi}
	 * @param dco    The added {@link DeviceClassObjectSpi}
	 */
	@Override
	public void deviceClassObjectAdded(HomeDeviceSpi device, DeviceClassObjectSpi dco) {
		delegate.deviceClassObjectAdded(device, dco);
	}

	/**
	 * Notify the {@link HomeDeviceAdminSpi} instance that a
	 * {@link DeviceClassObjectSpi} has been removed from target {@link HomeDeviceSpi}.
	 *
	 * @param device The target {@link HomeDeviceSpi}
	 * @param dco    The removed {@link DeviceClassObjectSpi}
	 */
	@Override
	public void deviceClassObjectRemoved(HomeDeviceSpi device, DeviceClassObjectSpi dco) {
		if (Activator.hdmSupport) {
			// to get correct dco
			DeviceClassObjectSpi newdco = this.device.toDco.get(dco);
			// An unmapped dco falls back to itself, so removal is still reported.
			if (newdco == null) {
				newdco = dco;
			}

			delegate.deviceClassObjectRemoved(device, newdco);
		} else {
			delegate.deviceClassObjectRemoved(device, dco);
		}
	}

	/**
	 * Notify the {@link HomeDeviceAdminSpi} instance that property, associate with
	 * this {@link DeviceClassObjectSpi} was changed.
	 *
	 * @param device       The target {@link HomeDeviceSpi} which is parent of
	 *                     ZalnoRen representation
	 * @param dco          The target {@link DeviceClassObjectSpi} which has changed
	 *                     its property value
	 * @param propertyName The changed property
	 * @param propertyVal  The new value of changed property
	 */
	public void deviceClassObjectPropertyChanged(HomeDeviceSpi device, DeviceClassObjectSpi dco, String propertyName,
			Object propertyVal) {
		// Both pending and forceChange default to false.
		deviceClassObjectPropertyChanged(device, dco, propertyName, propertyVal, false, false);
	}

	/**
	 * Notify the {@link HomeDeviceAdminSpi} instance that property, associate with
	 * this {@link DeviceClassObjectSpi} was changed.
	 *
	 * @param device       The target {@link HomeDeviceSpi} which is parent of
	 *                     ZalnoRen representation
	 * @param dco          The target {@link DeviceClassObjectSpi} which has
	 *                     changed its property value
	 * @param propertyName The changed property
	 * @param propertyVal  The new value of changed property
	 * @param forceChange  Flag to force the change event when the value of some
	 *                     attribute has changed.
	 */
	@Override
	public void deviceClassObjectPropertyChanged(HomeDeviceSpi device, DeviceClassObjectSpi dco, String propertyName,
			Object propertyVal, boolean forceChange) {
		// isPending is always false from this overload.
		deviceClassObjectPropertyChanged(device, dco, propertyName, propertyVal, false, forceChange);
	}

	/**
	 * Notify the {@link HomeDeviceAdminSpi} instance that property, associate with
	 * this {@link DeviceClassObjectSpi} was changed.
	 *
	 * @param device       The target {@link HomeDeviceSpi} which is parent of
	 *                     ZalnoRen representation
	 * @param dco          The target {@link DeviceClassObjectSpi} which has
	 *                     changed its property value
	 * @param propertyName The changed property
	 * @param propertyVal  The new value of changed property
	 * @param isPending    indication dco is in pending state or not
	 * @param forceChange  Flag to force the change event when the value of some
	 *                     attribute has changed.
	 */
	@Override
	public void deviceClassObjectPropertyChanged(HomeDeviceSpi device, DeviceClassObjectSpi dco, String propertyName,
			Object propertyVal, boolean isPending, boolean forceChange) {
		if (Activator.hdmSupport) {
			// to get correct dco
			DeviceClassObjectSpi newdco = this.device.toDco.get(dco);
			if (newdco != null) {
				dco = newdco;
				Class<?> cls = dco.getClass();
				try {
					// The name and value are converted by reflection with methods looked up by
					// name. The value conversion gets the already converted name. If either lookup
					// or call fails, the error is only logged. Whatever was already converted
					// stays, so the name can be converted while the value is not.
					Method method = cls.getMethod("getPropertyName", String.class);
					propertyName = (String) method.invoke(dco, propertyName);
					method = cls.getMethod("getPropertyValue", String.class, Object.class);
					propertyVal = method.invoke(dco, propertyName, propertyVal);
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
						| NoSuchMethodException exc) {
					Logger.debug("Error converting dco property", exc);
				}
			}
		}

		// The event is always forwarded, with or without conversion, so no change notification is
		// lost.
		delegate.deviceClassObjectPropertyChanged(device, dco, propertyName, propertyVal, isPending, forceChange);
	}

	/**
	 * Notify the {@link HomeDeviceAdminSpi} instance that status of target
	 * {@link HomeDeviceSpi} was changed. The statuses 108 and 102 are reported
	 * on behalf of the owning {@link HomeDeviceSpiImpl} as 8 and 2.
	 *
	 * @param device      The target {@link HomeDeviceSpi}
	 * @param status      The new device status
	 * @param deviceError The device error
	 */
	@Override
	public void homeDeviceStatusChanged(HomeDeviceSpi device, int status, HomeDeviceError deviceError, boolean updFlag) {
		// Status 108 is not forwarded as given: it is reported as 8 against the owning
		// HomeDeviceSpiImpl, then further device-updated events on it are suppressed. If
		// homeDevice is null, 108 is dropped and nothing is sent.
		if (status == 108) {
			if (this.homeDevice != null) {
				// The event names this.homeDevice, not the device argument, so a child device's
				// status shows on its parent.
				delegate.homeDeviceStatusChanged(this.homeDevice, 8, deviceError, updFlag);
				this.homeDevice.setIgnoreDeviceUpdated(true);
			}
		} else if (status == 102) {
			// Status 102 is reported as 2 for the owning device, its own status is set to 2, and
			// the suppression started by 108 is lifted. If homeDevice is null, 102 is dropped
			// silently.
			if (this.homeDevice != null) {
				delegate.homeDeviceStatusChanged(this.homeDevice, 2, deviceError, updFlag);
				// setStatus runs after the delegate is told and before suppression is lifted, so
				// this update happens while updates are still ignored.
				this.homeDevice.setStatus(2, deviceError, updFlag);
				this.homeDevice.setIgnoreDeviceUpdated(false);
			}
		} else {
			delegate.homeDeviceStatusChanged(device, status, deviceError, updFlag);
		}
	}

	/**
	 * Notify the {@link HomeDeviceAdminSpi} instance that name of target
	 * {@link HomeDeviceSpi} was changed.
	 *
	 * @param device The target {@link HomeDeviceSpi}
	 * @param name   The new name of changed device
	 */
	@Override
	public void homeDeviceNameChanged(HomeDeviceSpi device, String name) {
		delegate.homeDeviceNameChanged(device, name);
	}

	/**
	 * Notify the {@link HomeDeviceAdminSpi} instance that vendor of target
	 * {@link HomeDeviceSpi} was changed.
	 *
	 * @param device The target {@link HomeDeviceSpi}
	 * @param vendor The new vendor of changed device
	 */
	@Override
	public void homeDeviceVendorChanged(HomeDeviceSpi device, String vendor) {
		delegate.homeDeviceVendorChanged(device, vendor);
	}

	/**
	 * Notify the {@link HomeDeviceAdminSpi} instance that version of target
	 * {@link HomeDeviceSpi} was changed.
	 *
	 * @param device  The target {@link HomeDeviceSpi}
	 * @param version The new version of changed device
	 */
	@Override
	public void homeDeviceVersionChanged(HomeDeviceSpi device, String version) {
		delegate.homeDeviceVersionChanged(device, version);
	}

	/**
	 * Notify the {@link HomeDeviceAdminSpi} instance that type of target
	 * {@link HomeDeviceSpi} was changed.
	 *
	 * @param device The target {@link HomeDeviceSpi}
	 * @param type   The new type of changed device
	 */
	@Override
	public void homeDeviceTypeChanged(HomeDeviceSpi device, String type) {
		delegate.homeDeviceTypeChanged(device, type);
	}

	/**
	 * Notify the {@link HomeDeviceAdminSpi} instance that properties of target
	 * {@link HomeDeviceSpi} were changed.
	 *
	 * @param device     The target {@link HomeDeviceSpi}
	 * @param properties The new properties of changed device
	 */
	@Override
	public void homeDevicePropertiesChanged(HomeDeviceSpi device, Map<String, String> properties) {
		delegate.homeDevicePropertiesChanged(device, properties);
	}

	@Override
	public void homeDeviceRefresh(HomeDeviceSpi device, DeviceClassObjectSpi dco, String propertyName) {
		delegate.homeDeviceRefresh(device, dco, propertyName);
	}

	/**
	 * The initial metadata defining the device property attributes as produced be
	 * the HDM adapter.
	 *
	 * @param deviceClass  the property device class
	 * @param propertyName the property name
	 * @return the attributes map
	 */
	public Map<String, Object> getDefaultPropertyMetaData(String deviceClass, String propertyName) {
		// A null version asks the delegate for its version-independent metadata.
		return getDefaultPropertyMetaData(deviceClass, null, propertyName);
	}

	/**
	 * This method returns the initial metadata describing the device class property
	 * in the provided specified.
	 *
	 * @param deviceClass  the property device class
	 * @param version      the device class type
	 * @param propertyName the property name
	 * @return the attributes map
	 */
	@Override
	public Map<String, Object> getDefaultPropertyMetaData(String deviceClass, String version, String propertyName) {
		if (Activator.hdmSupport) {
			BiFunction<DeviceClassObjectSpi, DeviceClassObjectSpi, Map<String, Object>> convert = (dco, newdco) -> {
				// Entries are matched on the key's device class. The lookup then uses the mapped
				// object's own device class and property name, since the delegate knows the mapped
				// form.
				if (dco.getDeviceClass().equals(deviceClass)) {
					String dc = newdco.getDeviceClass();
					try {
						Method method = newdco.getClass().getMethod("getPropertyName", String.class);
						String prop = (String) method.invoke(newdco, propertyName);
						return delegate.getDefaultPropertyMetaData(dc, version, prop);
					} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
							| NoSuchMethodException | SecurityException e) {
						Logger.debug("Error converting dco property", e);
					}
				}

				// Returning null makes search go on to the next entry. If no entry matches, the
				// method falls through to the unconverted lookup below.
				return null;
			};

			// toDco.search with parallelism threshold 1L may visit entries on several threads and
			// in no fixed order. It returns the first non-null result found, so when more than one
			// entry matches deviceClass, which one answers is not fixed.
			Map<String, Object> map = device.toDco.search(1L, convert);
			if (map != null) {
				return map;
			}
		}

		return delegate.getDefaultPropertyMetaData(deviceClass, version, propertyName);
	}

	/**
	 * This method returns the initial operation argument metadata describing for
	 * the device class operation in the parameters specified in the input arguments
	 * map.
	 *
	 * @param deviceClass   the input device classes
	 * @param operationName the operation name
	 *
	 * @return the metadata
	 */
	public Map<String, String> getDefaultOperationMetaData(String deviceClass, String operationName) {
		// A null version asks the delegate for its version-independent metadata.
		return getDefaultOperationMetaData(deviceClass, null, operationName);
	}

	/**
	 * This method returns the initial operation argument metadata describing for
	 * the device class operation in the parameters specified in the input arguments
	 * map.
	 *
	 * @param deviceClass   the input device classes
	 * @param deviceVersion the device class type
	 * @param operationName the operation name
	 *
	 * @return the metadata
	 */
	@Override
	public Map<String, String> getDefaultOperationMetaData(String deviceClass, String deviceVersion,
			String operationName) {
		if (Activator.hdmSupport) {
			BiFunction<DeviceClassObjectSpi, DeviceClassObjectSpi, Map<String, String>> convert = (dco, newdco) -> {
				// The operation name is translated by the mapped object's own getOperationName. It
				// is looked up by reflection, so a mapped class without that method is logged and
				// skipped instead of failing.
				if (dco.getDeviceClass().equals(deviceClass)) {
					String dc = newdco.getDeviceClass();
					try {
						Method method = newdco.getClass().getMethod("getOperationName", String.class);
						String op = (String) method.invoke(newdco, operationName);
						return delegate.getDefaultOperationMetaData(dc, deviceVersion, op);
					} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
							| NoSuchMethodException | SecurityException e) {
						Logger.debug("Error converting dco operation", e);
					}
				}

				return null;
			};

			// Same search as for property metadata: any matching entry may answer, and null from
			// all entries falls through to the unconverted lookup.
			Map<String, String> map = device.toDco.search(1L, convert);
			if (map != null) {
				return map;
			}
		}

		return delegate.getDefaultOperationMetaData(deviceClass, deviceVersion, operationName);
	}

	/**
	 * Passes the invalidation of the home device on to the delegate.
	 */
	@Override
	public void invalidateHomeDevice(HomeDeviceSpi device) {
		delegate.invalidateHomeDevice(device);
	}
}
