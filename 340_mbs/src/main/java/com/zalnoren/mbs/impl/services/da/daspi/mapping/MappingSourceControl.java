package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.daspi.DASpiLog;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternalException;
import com.zalnoren.mbs.impl.services.da.internal.devices.InternalException;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingSourceControlInternal;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingControl;

/**
 * Implementation for MappingControl SPI interface that is used by HomeDevice
 * protocol adapter. The backing object is the device spi class object that is
 * source for the mapping.
 */
public class MappingSourceControl implements MappingControl, MappingSourceControlInternal {
	// is mapping control initialized
	private boolean isInit;
	// is mapping control disposed
	private boolean isDisposed;
	// the spi device
	private String deviceSpiUID;
	// the adapter that create the home device
	private String adapterName;
	// the source class object spi
	private DeviceClassObjectSpiInternal sourceDCOSpiInternal;
	// the global security for the spi
	private DASpiMappingSecurityImpl secImpl;

	/**
	 * Constructor.
	 * 
	 * @param secImpl
	 *            the global security for spi
	 * @param deviceSpiUID
	 *            the device spi uid if for debug
	 * @param adapterName
	 *            the adapter name for debug
	 */
	public MappingSourceControl(DASpiMappingSecurityImpl secImpl, String deviceSpiUID, String adapterName) {
		// Only kept for the debug messages when a call is skipped; these values never affect
		// whether a call goes through.
		this.deviceSpiUID = deviceSpiUID;
		this.adapterName = adapterName;
		this.secImpl = secImpl;
	}

	/**
	 * Initialization method.
	 * 
	 * @param sourceDCOSpiInternal
	 *            - the source dco spi
	 */
	public void init(DeviceClassObjectSpiInternal sourceDCOSpiInternal) {
		// The flag is set before the object is stored, so if another thread sees isInit before the
		// field is written it would read a null source object. Callers should finish init before
		// handing this control out.
		isInit = true;
		this.sourceDCOSpiInternal = sourceDCOSpiInternal;
	}

	/**
	 * Dispose method.
	 */
	public void dispose() {
		// Dispose only flips the flag; the source object is left in place. Calls then return
		// early, with no value, as if it had never been initialized.
		isDisposed = true; // do not use the sourceDCOSpiInternal - it may be null
	}

	/**
	 * Get method.
	 * 
	 * @return the source dco spi
	 */
	public DeviceClassObjectSpiInternal getDCOSpiImpl() {
		return sourceDCOSpiInternal;
	}

	/**
	 * Get method.
	 * 
	 * @return the global mapping security
	 */
	public DASpiMappingSecurityImpl getDASpiMappingSecurity() {
		return secImpl;
	}

	/**
	 * The setProperty method is invoked by Device Access to set a property on the
	 * backing object for the mapping (source device class object spi).
	 * 
	 * @param name
	 *            the name of the property, must not be null
	 * @param value
	 *            the value of the property, may be null
	 * 
	 * @throws Throwable
	 *             if an error occurs during setting of the property value.
	 *             Exceptions thrown during setting property value indicates that
	 *             value can not be set in remote device. Proper exception should be
	 *             thrown to indicate failure so this information could be sent to
	 *             clients.
	 * @see MappingControl#setProperty(String, Object)
	 */
	public void setProperty(String name, Object value) throws Throwable {
		if (BaseSecurity.hasSecurity()) {
			// Under a security manager the call is routed through the shared security object with
			// code 101, which is expected to call back setPropertySecure. The codes 101, 102 and
			// 103 must stay matched with what that object dispatches on.
			secImpl.privileged(DASpiMappingSecurityImpl.MSC_SET_PROPERTY, this, name, value);
		} else {
			setPropertySecure(name, value);
		}
	}

	/**
	 * The setProperty method is invoked by Device Access to set a property on the
	 * backing object for the mapping (source device class object spi).
	 * 
	 * @param name
	 *            the name of the property, must not be null
	 * @param value
	 *            the value of the property, may be null
	 * 
	 * @throws Throwable
	 *             if an error occurs during setting of the property value.
	 *             Exceptions thrown during setting property value indicates that
	 *             value can not be set in remote device. Proper exception should be
	 *             thrown to indicate failure so this information could be sent to
	 *             clients.
	 * @see MappingControl#setProperty(String, Object)
	 */
	public void setPropertySecure(String name, Object value) throws Throwable {
		// A null name is rejected before the state checks, so it fails even on an uninitialized or
		// disposed control.
		if (name == null) {
			Utility.throwIllegalArgumentException("Property name is 'null'. " //$NON-NLS-1$
					+ "Can not set value '" + value + "' on the source device class object", DASpiLog.MAPPING); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// in case the MappingSourceControl is not initialized
		if (!isInit) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Set property for '" + name + "' and value '" + value + "' on mapping source control '" + this + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' will not be invoked. Mapping source is not initialized"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
			return;
		}
		// in case the MappingSourceControl is disposed
		if (isDisposed) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Set property for '" + name + "' and value '" + value + "' on mapping source control '" + this + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' will not be invoked. Mapping source is disposed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			return;
		}

		// Resolved before the try block, so a failure here is not turned into a RuntimeException
		// like the errors below.
		DeviceManager deviceManager = sourceDCOSpiInternal.getDeviceSpiInternal().getDeviceManager();
		// The access check must run before the write; if it throws, the value is never passed to
		// the device manager.
		try {
			// check the access
			sourceDCOSpiInternal.checkAccessSet(name);
			// set the property
			deviceManager.setDCOSpiValue(sourceDCOSpiInternal, name, value);
		} catch (InternalException e) { // check exception
			// Only the message is kept and the cause is dropped, so callers see a plain
			// RuntimeException without the original stack.
			String message = e.getMessage();
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping(message);
			}
			throw new RuntimeException(message);
		} catch (HomeDeviceInternalException hdie) {
			// The internal exception type is not let out to the adapter; only its message crosses
			// the boundary.
			throw new RuntimeException(hdie.getMessage()); // do not throw hdie here
		}
	}

	/**
	 * The invokeOperation method is invoked by Device Access to invoke the specified
	 * operation on the backing object for the mapping (source device class object
	 * spi).
	 * 
	 * @param name
	 *            the name of the operation, must not be null
	 * @param args
	 *            the arguments for the operation, may be null
	 * 
	 * @return the result of the operation. May be null if the operation does not
	 *         return a value
	 * @throws Throwable
	 *             if an error occurs during the invocation of the operation.
	 *             Exceptions thrown during the invocation of the operation
	 *             indicates that operation can not be invoked in remote device.
	 *             Proper exception should be thrown to indicate failure so this
	 *             information could be sent to clients.
	 * @see MappingControl#invokeOperation(String, Object[])
	 */
	public Object invokeOperation(String name, Object[] args) throws Throwable {
		if (BaseSecurity.hasSecurity()) {
			// Code 103 selects invokeOperationSecure in the security object. The result it returns
			// is passed straight back.
			return secImpl.privileged(DASpiMappingSecurityImpl.MSC_INVOKE_OPERATION, this, name, args);
		}
		return invokeOperationSecure(name, args);
	}

	/**
	 * The invokeOperation method is invoked by Device Access to invoke the specified
	 * operation on the backing object for the mapping (source device class object
	 * spi).
	 * 
	 * @param name
	 *            the name of the operation, must not be null
	 * @param args
	 *            the arguments for the operation, may be null
	 * 
	 * @return the result of the operation. May be null if the operation does not
	 *         return a value
	 * @throws Throwable
	 *             if an error occurs during the invocation of the operation.
	 *             Exceptions thrown during the invocation of the operation
	 *             indicates that operation can not be invoked in remote device.
	 *             Proper exception should be thrown to indicate failure so this
	 *             information could be sent to clients.
	 * @see MappingControl#invokeOperation(String, Object[])
	 */
	public Object invokeOperationSecure(String name, Object[] args) throws Throwable {
		if (name == null) {
			Utility.throwIllegalArgumentException("Operation name is 'null'. " //$NON-NLS-1$
					+ "Can not invoke the operation with arguments '" + args + "' on the source device class object", DASpiLog.MAPPING); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// in case the MappingSourceControl is not initialized
		if (!isInit) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Invoke operation '" + name + "' on mapping source control '" + this + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' will not be invoked. Mapping source is not initialized"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
			return null;
		}
		// in case the MappingSourceControl is disposed
		if (isDisposed) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Invoke operation '" + name + "' on mapping source control '" + this + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' will not be invoked. Mapping source is disposed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			return null;
		}

		// Same order as setPropertySecure: check access first, then invoke through the device
		// manager.
		DeviceManager deviceManager = sourceDCOSpiInternal.getDeviceSpiInternal().getDeviceManager();
		try {
			// check the access
			sourceDCOSpiInternal.checkAccessOperation(name);
			// invoke the operation
			return deviceManager.invokeDCOSpiOperation(sourceDCOSpiInternal, name, args);
		} catch (InternalException e) { // check exception
			String message = e.getMessage();
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping(message);
			}
			throw new RuntimeException(message);
		} catch (HomeDeviceInternalException hdie) {
			throw new RuntimeException(hdie.getMessage()); // do not throw hdie here
		}
	}

	/**
	 * The getProperty method is invoked by Device Access to get the value of the
	 * specified property on the backing object for the mapping.
	 * 
	 * @param name
	 *            the name of the property, must not be null
	 * @return the value of the property. May be null if the property value is null
	 * @throws Throwable
	 *             if an error occurs during the retrieval of the property value.
	 *             Exceptions thrown during getting property value indicates that
	 *             value can not be get from remote device. Proper exception should
	 *             be thrown to indicate failure so this information could be sent
	 *             to clients.
	 * @see MappingControl#getProperty(String)
	 */
	public Object getProperty(String name) throws Throwable {
		if (BaseSecurity.hasSecurity()) {
			// Code 102 selects getPropertySecure in the security object.
			return secImpl.privileged(DASpiMappingSecurityImpl.MSC_GET_PROPERTY, this, name);
		}
		return getPropertySecure(name);
	}

	/**
	 * The getProperty method is invoked by Device Access to get the value of the
	 * specified property on the backing object for the mapping.
	 * 
	 * @param name
	 *            the name of the property, must not be null
	 * @return the value of the property. May be null if the property value is null
	 * @throws Throwable
	 *             if an error occurs during the retrieval of the property value.
	 *             Exceptions thrown during getting property value indicates that
	 *             value can not be get from remote device. Proper exception should
	 *             be thrown to indicate failure so this information could be sent
	 *             to clients.
	 * @see MappingControl#getProperty(String)
	 */
	public Object getPropertySecure(String name) throws Throwable {
		if (name == null) {
			Utility.throwIllegalArgumentException("Property name is 'null'. " //$NON-NLS-1$
					+ "Can not get the value for the property from the source device class object", DASpiLog.MAPPING); //$NON-NLS-1$
		}

		// in case the MappingSourceControl is not initialized
		if (!isInit) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Get property '" + name + "' on mapping source control '" + this + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' will not be invoked. Mapping source is not initialized"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
			// A null here cannot be told apart from a property whose value is null.
			return null;
		}
		// in case the MappingSourceControl is disposed
		if (isDisposed) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Get property '" + name + "' on mapping source control '" + this + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' will not be invoked. Mapping source is disposed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			return null;
		}

		// Reads straight from the source object and does not go through the device manager. There
		// is also no access check here, unlike set and invoke.
		try {
			// get the value form the device class object spi
			Object value = sourceDCOSpiInternal.getPropertyInternal(name);
			// return the value
			return value;
		} catch (HomeDeviceInternalException hdie) {
			throw new RuntimeException(hdie.getMessage()); // do not throw hdie here
		}
	}

}
