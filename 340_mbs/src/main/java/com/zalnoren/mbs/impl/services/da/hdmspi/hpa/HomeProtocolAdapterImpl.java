package com.zalnoren.mbs.impl.services.da.hdmspi.hpa;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.hdmspi.devices.AdapterSpiInternal;
import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HDMSpiDeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterOperationInfoInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterOperationInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationRemove;
import com.zalnoren.mbs.impl.services.da.internal.devices.SpiDeviceManager;
import com.zalnoren.mbs.services.hdm.OperationInfo;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfoExt;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapterExt;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapterRemover;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of AdapterSpiInternal based on home protocol adapter.
 *
 */
public class HomeProtocolAdapterImpl implements AdapterSpiInternal {

	private HDMSpiDeviceManager spiDeviceManager;
	private HomeProtocolAdapter  adapter;	
	private ProtocolAdapterInfo  protocolAdapterInfo;
	
	/**
	 * If the adapter implements HomeProtocolAdapterRemover.
	 */
	private boolean isHomeProtocolAdapterRemover;
	
	public HomeProtocolAdapterImpl(final HDMSpiDeviceManager spiDeviceManager,
			final HomeProtocolAdapter adapter,
			final ProtocolAdapterInfo protocolAdapterInfo) {
		this.spiDeviceManager = spiDeviceManager;
		this.adapter = adapter;		
		this.protocolAdapterInfo = protocolAdapterInfo;
		// This is checked once at construction; removeHomeDevice(String) relies on it by casting
		// without a check.
		this.isHomeProtocolAdapterRemover = adapter instanceof HomeProtocolAdapterRemover;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public
	String getAdapterName() {
		return protocolAdapterInfo.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override	
	public
	String getAdapterVersion() {
		return protocolAdapterInfo.getVersion();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override	
	public
	String[] getDeviceClasses() {
		return protocolAdapterInfo.getDeviceClasses();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override	
	public
	Map<String, Object> getProperties(final String dc) {
		return protocolAdapterInfo.getProperties(dc);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override	
	public
	Set<AdapterOperationInternal> getOperationInternals() {

		final int operations = protocolAdapterInfo.getOperations();
		if (operations == 0) {
			// An adapter with no operations gets a shared empty set, so callers must not add to
			// the returned set.
			return CommonUtility.emptySet();
		}

		// There are at most three entries (create, remove and cancel remove), so the capacity is 3
		// with load factor 1, which avoids a rehash.
		final Set<AdapterOperationInternal> operationInternals = new HashSet<AdapterOperationInternal>(3, 1);

		// OPERATION_CREATE
		if ((operations & 1) == 1) {
			operationInternals.add(AdapterOperationInternal.OPERATION_CREATE);
		}

		// OPERATION_REMOVE
		if ((operations & 4) == 4) {
			operationInternals.add(AdapterOperationInternal.OPERATION_REMOVE);
		}
		
		// OPERATION_CANCEL_REMOVE
		if ((operations & 0x20) == 0x20) {
		    operationInternals.add(AdapterOperationInternal.OPERATION_CANCEL_REMOVE);
		}

		return operationInternals;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override	
	public
	AdapterOperationInfoInternal getOperationInfoInternal(
																	final AdapterOperationInternal adapterOperationInternal) {

		final int operations = protocolAdapterInfo.getOperations();
		// Extended operation info exists only when the adapter info implements
		// ProtocolAdapterInfoExt; otherwise each operation falls back to the bits of the operation
		// mask.
		final ProtocolAdapterInfoExt adapterInfoExt = (protocolAdapterInfo instanceof ProtocolAdapterInfoExt)
				? (ProtocolAdapterInfoExt) protocolAdapterInfo
				: null;

		OperationInfo operationInfo = null;
		switch (adapterOperationInternal) {
		case OPERATION_CREATE:
			// An operation whose bit is missing from the mask yields null rather than an info
			// object, so callers must handle null.
			if ((operations & 1) != 1) {
				return null;
			}
			operationInfo = adapterInfoExt == null
					? null
					: adapterInfoExt.getOperationInfo(1);
			return new HDMSpiAdapterOperationInfoImpl(
					AdapterOperationInternal.OPERATION_CREATE,
					operations, operationInfo
			);
		case OPERATION_REMOVE:
			if ((operations & 4) != 4) {
				return null;
			}
			operationInfo = adapterInfoExt == null
					? null
					: adapterInfoExt.getOperationInfo(4);
			return new HDMSpiAdapterOperationInfoImpl(
					AdapterOperationInternal.OPERATION_REMOVE,
					operations,
					operationInfo
			);
		case OPERATION_CANCEL_REMOVE:
            if ((operations & 0x20) != 0x20) {
                return null;
            }
            
            // Cancel remove never queries extended info, so its info object always reports zero
            // arguments and zero restrictions.
            return new HDMSpiAdapterOperationInfoImpl(
                    AdapterOperationInternal.OPERATION_CANCEL_REMOVE, operations, null);
		default:
			return null;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public
	void checkMandatoryProperties(final String dc, final HashMap<String, ?> spiProperties) {

		// Nothing has to be performed if the adapter has not defined properties for the dc.
		final Map<String, Object> adapterProperties = protocolAdapterInfo.getProperties(dc);
		if (adapterProperties == null) {
			return;
		}

		// For each property check if it is mandatory.
		for (final String property : adapterProperties.keySet()) {

			// If the property is not mandatory then it is a valid case.
			final Map metadata = protocolAdapterInfo.getPropertyMetaData(property);
			// Only metadata whose "resolution" is exactly "mandatory" makes a property required;
			// missing metadata means the property is optional.
			if ((metadata == null) || (! "mandatory".equals(metadata.get("resolution")))) {
				continue;
			}

			// If the property is present then it is a valid case.
			if (spiProperties.containsKey(property)) {
				continue;
			}

			// The property is mandatory for the adapter but it is missed then.
			if (dc == null) {
				// A null dc denotes the general properties, which is why the error message
				// differs.
				Utility.throwIllegalArgumentException("The protocol adapter '"+getAdapterName() +"' has mandatory general property '"+property+'\'', HDMSpiLog.DEVICES);
			} else {
				Utility.throwIllegalArgumentException("The protocol adapter '"+getAdapterName() +"' has mandatory property '"+property+"' for device class '"+dc+ '\'', HDMSpiLog.DEVICES);
			}
		}
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public
	void checkAdapterProvidedDCType(final String type, final String dc, final String adapterName, final boolean isManualAdding) {
		// The literal type "general" is rejected outright; a device class object must return null
		// instead and let it map to "general".
		if ("general".equals(type)) {
			Utility.throwIllegalArgumentException("The adapter '"+adapterName+"' uses type '"+type+"' for device class object '"+dc+"' but this type is not allowed. The method DeviceClassObjectSpi.getType() should return 'null' instead of '"+type+ '\'', HDMSpiLog.DEVICES);
		}

		final String[] dcTypes = protocolAdapterInfo.getDeviceClassTypes(dc);
		if (dcTypes == null) {
			// If the adapter declares no types for the dc, only a null type is accepted.
			if (type == null) {
				return;}
		} else {
			if (type == null) {
				// A null type is accepted only when the declared types include "general".
				if (Utility.containsString(dcTypes, "general")) {
					return;
				}
			} else {
				if (Utility.containsStringNoNullArray(dcTypes, type)) {
					return;}
			}
		}

		// Use a different error message if an application adds the device manually.
		if (isManualAdding) {
			Utility.throwIllegalArgumentException("An application adds home device with type '"+type+"' for device class object '"+dc+ "' that is not supported by the protocol adapter '"+adapterName+ '\'', HDMSpiLog.DEVICES);
		} else {
			Utility.throwIllegalArgumentException("The adapter '"+adapterName+"' uses type '"+type+"' for device class object '"+dc+"' but this type is not supported by the protocol adapter", HDMSpiLog.DEVICES);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public
	String getAdapterProvidedDCType(final String type, final String dc, final String adapterName, final boolean isManualAdding) {

		final String[] dcTypes = protocolAdapterInfo.getDeviceClassTypes(dc);
		if (dcTypes == null) {
			if ((type == null) || ("general".equals(type))) {
				return null;
			}
			// else the type is specific but the adapter defines no types for the device class.
		} else {
			if (type == null) {
				// The adapter defines a single type for the device class.
				if (dcTypes.length == 1) {
					// When exactly one type is declared, a null type resolves to that type, even
					// if that type is not "general".
					return dcTypes[0];
				}
				// else the adapter defines several types for the device class.
				if (Utility.containsString(dcTypes, "general")) {
					// With several declared types, a null type resolves to "general" only when
					// "general" is declared; otherwise it falls through to the error.
					return "general";
				}
			} else {
				// type != null
				if (Utility.containsStringNoNullArray(dcTypes, type)) {
					return type;
				}

				// If you reach here then the type is not one of the types defined by the adapter for the device class.
			}
		}

		// Use a different error message if an application adds the device manually.
		if (isManualAdding) {
			Utility.throwIllegalArgumentException("An application adds home device but the type '"+type+"' for device class '"+dc+"' that is not supported by the protocol adapter '"+adapterName+ '\'', HDMSpiLog.DEVICES);
		} else {
			Utility.throwIllegalArgumentException("The adapter '"+adapterName+"' uses type '"+type+"' for device class '"+dc+"' but this type is not supported by the protocol adapter", HDMSpiLog.DEVICES);
		}

		// This is reached only if the throw helper returns normally.
		return null;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override	
	public
	String[] getProtocolAdapterReadableProperties() {
		final ArrayList<String> result = new ArrayList<String>(8);

		// First get the general properties.
		getProtocolAdapterReadableProperties(null, result);

		// Now get the properties for each dc.
		// Get the device classes defined by the protocol adapter.
		final String[] dc = protocolAdapterInfo.getDeviceClasses();
		if (dc != null) {
			for (int i=0; i < dc.length; i++) {
				getProtocolAdapterReadableProperties(dc[i], result);
			}
		}

		final int size = result.size();
		if (size == 0) {
			// An empty result is returned as null, not as an empty array.
			return null;}

		final String[] adapterProperties = new String[size];
		result.toArray(adapterProperties);
		return adapterProperties;
	}
	
	/**
	 * Returns the readable properties from the protocol adapter for a particular device class.
	 *
	 * @param deviceClass The device class of the protocol adapter for which is to be returned the properties which are with metadata access 'R', or 'r'.
	 * NOTE: null value indicate device class general.
	 * @param result If the device class has properties then the result is put in this ArrayList.
	 */
	private void getProtocolAdapterReadableProperties(final String deviceClass, final ArrayList<String> result) {
		// Get the properties defined for the device class.
		final Map<String, Object> properties = protocolAdapterInfo.getProperties(deviceClass);
		if ((properties == null) || (properties.size() == 0)) {
			return;}

		for (String property : properties.keySet()) {

			// It is possible properties general and dc to be duplicated.
			if (result.contains(property)) {
				// The contains check is linear, which stays cheap for the small lists expected
				// here.
				continue;
			}

			// Check the metadata for each property.
			final Map metadata = protocolAdapterInfo.getPropertyMetaData(property);
			final String access = (metadata == null)
					? null
					: (String)metadata.get("access");

			// Check the value of the property.
			if ((access != null) &&
					((access.indexOf('r') != -1) ||
					 (access.indexOf('R') != -1))) {
				result.add(property);
			}
		}

	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public
	boolean hasRemove() {
		return (protocolAdapterInfo.getOperations() & 4) == 4;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override	
	public
	boolean hasRemoveParent() {
		// Both remove (0x04) and remove parent (0x10) operations have to be supported.
		return (protocolAdapterInfo.getOperations() & 0x14) == 0x14;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override	
	public
	boolean isRemoveByUIDSupported() {
		return isHomeProtocolAdapterRemover;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override	
	public
	boolean hasCancelRemove() {
		return (protocolAdapterInfo.getOperations() & 0x20) == 0x20;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override	
	public
	ProtocolAdapterInfo getRawAdapterInfo() {
		return protocolAdapterInfo;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override	
	public
	void setHomeDeviceAdminSpi(final HomeDeviceAdminSpi adminSpi) {
		adapter.setHomeDeviceAdminSpi(adminSpi);
	}
	
	/**
	 * Adds new home device with specified properties to the SPS.
	 *
	 * @param deviceSpiProperties The properties of the new home device.
	 * @return the home device added by the adapter.
	 */
	@Override	
	public
	HomeDeviceSpi addHomeDevice(final HashMap<String, ?> deviceSpiProperties) {		
		return adapter.addHomeDevice(deviceSpiProperties);
	}
	
	/**
	 * Validates if the home protocol adapter supports operation remove with the specified arguments.
	 */
	@Override
	public
	void validateRemove(OperationRemove operationRemove, final String uid, boolean hasRemoveArguments, int removeArguments) {		
		// Only extended adapters are checked here; for plain adapters any arguments pass
		// validation.
		if (adapter instanceof HomeProtocolAdapterExt) {
			// This cast assumes that an extended adapter always has ProtocolAdapterInfoExt info.
			ProtocolAdapterInfoExt adapterExt = (ProtocolAdapterInfoExt) protocolAdapterInfo;
			OperationInfo removeInfo = adapterExt.getOperationInfo(4);
			if (hasRemoveArguments) {
				if (removeInfo == null) {
					// Without remove info, only zero arguments are allowed.
					if (removeArguments != 0) {
						String message = "The home protocol adapter '" + this.getAdapterName() + "' doesn't support operation remove with arguments '" + removeArguments + "' and the home device '" + uid + "' is not removed";
						operationRemove.setErrorMessage(message);
						// A failure is reported through the operation object rather than thrown,
						// so the caller decides whether to stop the removal.
						operationRemove.setSpiCode((byte) 1);
					}
				} else if ((removeInfo.getArguments() & removeArguments) != removeArguments) {
					String message = "The home protocol adapter '" + this.getAdapterName() + "' doesn't support operation remove with arguments '" + removeArguments + "' and the home device '" + uid + "' is not removed";
					operationRemove.setErrorMessage(message);
					operationRemove.setSpiCode((byte) 1);
				}
			}
		}		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override	
	public
	void removeHomeDevice(final HomeDeviceSpi deviceSpi) {
		adapter.removeHomeDevice(deviceSpi);		
	}	
	
	/**
	 * Removes the home device. The arguments are passed to the adapter only if it implements HomeProtocolAdapterExt.
	 * 
	 * @param deviceSpi - home device spi.
	 * @param removeArguments - the remove arguments.
	 */	
	@Override	
	public
	void removeHomeDevice(final HomeDeviceSpi deviceSpi, final int removeArguments) {
		if (adapter instanceof HomeProtocolAdapterExt) {			
			((HomeProtocolAdapterExt)adapter).removeHomeDevice(deviceSpi, removeArguments);
		} else {
			// The given argument is ignored.
			adapter.removeHomeDevice(deviceSpi);
		}		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override	
	public
	void removeHomeDevice(final String spiDeviceUID) {
		((HomeProtocolAdapterRemover)adapter).removeHomeDevice(spiDeviceUID);		
	}	

	/**
	 * Validates if the home protocol adapter supports operation search with specified parameters.
	 * 
	 * @return the error message or null
	 */
	@Override
	public
	String validateSearch(boolean hasSearchArguments, int searchArguments) {
		String errorMessage = null;
		
		// Bit 8 of the operation mask means search; without it, every other check is skipped.
		if ((protocolAdapterInfo.getOperations() & 8) == 0) {
			errorMessage = "The operation search of home protocol adapter '" + protocolAdapterInfo.getName() + "' is not supported";
		} else if (adapter instanceof HomeProtocolAdapterExt) {
			ProtocolAdapterInfoExt adapterExt = (ProtocolAdapterInfoExt) protocolAdapterInfo;
			OperationInfo operationInfo = adapterExt.getOperationInfo(8);
			if (hasSearchArguments) {
				if (operationInfo == null) {
					if (searchArguments != 0) {
						errorMessage = "The home protocol adapter '" + protocolAdapterInfo.getName() + "' doesn't support search operation with arguments '" + searchArguments + '\'';
					}
				} else if ((operationInfo.getArguments() & searchArguments) != searchArguments) {
					errorMessage = "The home protocol adapter '" + protocolAdapterInfo.getName() + "' doesn't support search operation with arguments '" + searchArguments + '\'';
				}
			}
		} else if (hasSearchArguments) {
			// Plain adapters support only search without arguments.
			errorMessage = "The home protocol adapter '" + protocolAdapterInfo.getName() + "' doesn't support search operation with additional arguments";
		}

		return errorMessage;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public
	void searchHomeDevices(Map<String, String> searchProperties) {
		adapter.searchHomeDevices(searchProperties);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public
	void searchHomeDevices(Map<String, String> searchProperties, int operationArguments) {
		((HomeProtocolAdapterExt) adapter).searchHomeDevices(searchProperties, operationArguments);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public
	void cancelRemoveHomeDevice(final HomeDeviceSpi deviceSpi, final String uid) {		
		if (adapter instanceof HomeProtocolAdapterExt) {
			((HomeProtocolAdapterExt) adapter).cancelRemoveHomeDevice(deviceSpi);
		} else {
			String message = "The home protocol adapter '" + this.getAdapterName() + "' doesn't support operation to cancel remove and removing of the home device '" + uid + "' is not cancelled";
			Utility.throwUnsupportedOperationException(message, HDMSpiLog.DEVICES);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public
	boolean hasAccessToSetDeviceSpiProperty(final String uid, final DAPropertyArray<String> spiProperties, final String property, final String value, final ArrayList<Object> errorProperties) {
		// If the property is with metadata access 'RW', or 'rW', for home device that has this property with different value then set.
		final Map metadata = protocolAdapterInfo.getPropertyMetaData(property);
		final String access = metadata == null ? null : (String) metadata.get("access");
		if ((access != null) && ((access.indexOf('R') != -1) || (access.indexOf('r') != -1))) {
			// The lookup passes the property's hash code as the key hash that DAPropertyArray
			// expects.
			final String oldValue = (spiProperties != null) ? spiProperties.get(property, property.hashCode()) : null;
			// A readable property that is absent from the device cannot be added through a set.
			if (oldValue == null) {
				String message = "The protocol adapter '" + this.getAdapterName() + "' has property '" + property + "' with metadata access R. It doesn't exist in home device '" + uid + "'. The property will not be added to the device.";
				// With no error list the call throws; with a list the property is recorded and
				// skipped so that a batch can continue.
				if (errorProperties == null) {
					Utility.throwUnsupportedOperationException(message, HDMSpiLog.DEVICES);return false;
				} else {
					if (HDMSpiLog.getDebugDevices()) {
						HDMSpiLog.debugDevices(message);}
					errorProperties.add(property);return false;
				}
			} else if (oldValue == value) {
				return false;
			} else if (oldValue.equals(value)) {
				return false;}

			// If oldValue != value
		}

		// If the property is with metadata access 'W' or 'RW'(or 'RWrw')
		if ((access != null) && ((access.indexOf('W') != -1) || (access.indexOf('w') != -1))) {
			// A writable property can never be set to null; this is logged at debug level and
			// skipped without an error.
			if (value != null) {
				return true;
			} else {
				if (HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices("The protocol adapter '" + this.getAdapterName()+"' has property '"+property+"'"+" and for home device '"+uid+"' it's not possible to set the property with value null");}
				return false;
			}
		} else {
			// A null value on a non-writable property is ignored silently instead of being
			// reported.
			if (value == null) {
				return false;}
			String message = "The protocol adapter '" + this.getAdapterName()+"' has property '"+property+"'" +
					" without metadata access W";
			if (errorProperties == null) {
				Utility.throwUnsupportedOperationException(message, HDMSpiLog.DEVICES);return false;
			} else {
				if (HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices(message);}
				errorProperties.add(property);return false;
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override	
	public
	long getMinimalPollingInterval() {	
		return protocolAdapterInfo.getMinimalPollingInterval();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public
	SpiDeviceManager getSpiDeviceManager() {
		return spiDeviceManager;
	}
	
}
