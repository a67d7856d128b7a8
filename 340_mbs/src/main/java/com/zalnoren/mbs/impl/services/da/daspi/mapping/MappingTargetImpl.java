package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.mbs.impl.services.da.daspi.DASpiLog;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingTargetInternal;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingControl;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingTarget;

/**
 * Implementation for Mapping interface that is used by Device Access. The
 * backing object is the hd object that is source for the mapping.
 */
public class MappingTargetImpl implements MappingTargetInternal {
	// is mapping control initialized
	private boolean isInit;
	// is mapping control disposed
	private boolean isDisposed;
	// the mapping target
	private MappingTarget mappingTarget;
	// the target class
	private String targetClass;
	// the spi device
	private String deviceSpiUID;
	// the adapter that create the home device
	private String adapterName;
	// the target class object spi
	private DeviceClassObjectSpiInternal targetDCOSpiInternal;

	// the device manager
	private DeviceManager deviceManager;

	/**
	 * the constructor
	 * 
	 * @param mappingTarget
	 *            the mapping control
	 * @param deviceManager
	 *            the device manager
	 * @param targetClass
	 *            the target class of the mapping target
	 * @param deviceSpiUID
	 *            the spi uid of the device for target class
	 * @param adapterName
	 *            the adapter name
	 */
	public MappingTargetImpl(MappingTarget mappingTarget, DeviceManager deviceManager, String targetClass,
			String deviceSpiUID, String adapterName) {
		// targetClass, deviceSpiUID and adapterName are only used in debug text.
		this.targetClass = targetClass;
		this.deviceSpiUID = deviceSpiUID;
		this.adapterName = adapterName;

		this.mappingTarget = mappingTarget;
		this.deviceManager = deviceManager;
	}

	/**
	 * init - initialization
	 * 
	 * @param targetDCOSpiImpl
	 *            - the target dco spi
	 */
	public void init(DeviceClassObjectSpiInternal targetDCOSpiImpl) {
		// The flag is written before the object; a thread that sees isInit true could still read a
		// null target object.
		isInit = true;
		this.targetDCOSpiInternal = targetDCOSpiImpl;
	}

	/**
	 * Dispose method.
	 */
	public void dispose() {
		if (DASpiLog.getDebugMapping()) {
			DASpiLog.debugMapping("Mapping target for device item with class name '" + targetClass + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' will be disposed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		// The flag is set before the mapping target is disposed, so calls that arrive during the
		// dispose are already refused.
		isDisposed = true;
		mappingTarget.dispose();
	}

	/**
	 * The sourcePropertyChanged method is invoked by Device Access when a property
	 * value has changed or has become available on the backing object for the
	 * mapping (target device class object spi).
	 * 
	 * @param propertyName
	 *            the name of the property that has changed or has become available
	 * @param value
	 *            the new value of the property that has changed or has become
	 *            available, may be null
	 * @see MappingTarget#sourcePropertyChanged(String, Object)
	 */
	public void sourcePropertyChanged(String propertyName, Object value) {
		if (DASpiLog.getDebugMapping()) {
			DASpiLog.debugMapping("Source property changed will be invoked on mapping target '" + mappingTarget + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' for property '" + propertyName + "' and value '" + value + '\''); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		}
		// No init or dispose check here, so changes still reach the mapping target after dispose.
		mappingTarget.sourcePropertyChanged(propertyName, value);
	}

	/**
	 * The sourcePropertyException method is invoked by Device Access when a get or
	 * set property operation on the backing object for the mapping (target device
	 * class object spi) has thrown an exception.
	 * 
	 * @param propertyName
	 *            the name of the property that caused the exception
	 * @param t
	 *            the exception that was thrown by the get or set property operation
	 *            defined by the backing object, may be null
	 * @see MappingTarget#sourcePropertyExceptionOccurred(String, Throwable)
	 */
	public void sourcePropertyExceptionOccurred(String propertyName, Throwable t) {
		if (DASpiLog.getDebugMapping()) {
			DASpiLog.debugMapping("Source property exception occured will be invoked on mapping target '" + mappingTarget + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' for property '" + propertyName + '\''); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		mappingTarget.sourcePropertyExceptionOccurred(propertyName, t);
	}

	/**
	 * The setProperty method is invoked by HomeDevice protocol adapter to set a
	 * property on the backing object for the mapping.
	 * 
	 * @param name
	 *            the name of the property, must not be null
	 * @param value
	 *            the value of the property, may be null
	 * 
	 * @throws Throwable
	 *             if an error occurs during setting of the property value.
	 *             Exceptions thrown during setting property value indicates that
	 *             value can not be set. Proper exception should be thrown to
	 *             indicate failure so this information could be sent to clients.
	 */
	public void setProperty(String name, Object value) throws Throwable {
		// in case the mappingTarget is not initialized
		if (!isInit) {
			// Not yet initialized: the call is quietly ignored. Once disposed, it throws instead,
			// so a caller can tell the two apart.
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Set property on mapping target '" + mappingTarget + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' for property '" + name + "' and value '" + value + "' will not be invoked. Mapping target is not initialized"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			}
			return;
		}
		if (isDisposed) {
			String logMsg = "Set property on mapping target '" + mappingTarget + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' for property '" + name + "' and value '" + value + "' will not be invoked. Mapping target is disposed"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			Utility.throwRuntimeException(logMsg, DASpiLog.MAPPING);

		}
		// If the mapping target has no control, the set is a silent no-op.
		MappingControl control = mappingTarget.getMappingControl();
		if (control == null) {
			return;
		}
		control.setProperty(name, value);
	}

	/**
	 * The invokeOperation method is invoked by HomeDevice protocol adapter to invoke
	 * an operation on the backing object for the mapping.
	 * 
	 * @param name
	 *            the name of the operation, must not be null
	 * @param argument
	 *            the single argument for the operation; if not null, it is used
	 *            instead of arguments
	 * @param arguments
	 *            the arguments for the operation, may be null
	 * 
	 * @return the result of the operation. May be null if the operation does not
	 *         return a value
	 * @throws Throwable
	 *             if an error occurs during the invocation of the operation.
	 *             Exceptions thrown during the invocation of the operation
	 *             indicates that the operation can not be invoked. Proper exception
	 *             should be thrown to indicate failure so this information could be
	 *             sent to clients.
	 */
	public Object invokeOperation(String name, Object argument, Object[] arguments) throws Throwable {
		// in case the mappingTarget is not initialized
		if (!isInit) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Invoke operation on mapping target '" + mappingTarget + "' for operation '" + name + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' will not be invoked. Mapping target is not initialized"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			}
			return null;
		}
		if (isDisposed) {
			String logMsg = "Invoke operation on mapping target '" + mappingTarget + "' for operation '" + name + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' will not be invoked. Mapping target is disposed"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			Utility.throwRuntimeException(logMsg, DASpiLog.MAPPING);
		}

		MappingControl control = mappingTarget.getMappingControl();
		if (control == null) {
			return null;
		}
		// A non-null single argument wins and arguments is ignored. For example, argument 5 with
		// arguments {1, 2} sends {5}. Passing argument null sends arguments as given, which may
		// itself be null.
		Object[] attributes = (argument == null) ? arguments : new Object[] { argument };
		return control.invokeOperation(name, attributes);
	}

	/**
	 * The getProperty method is invoked by HomeDevice protocol adapter to get the
	 * value of the specified property on the backing object for the mapping.
	 * 
	 * @param name
	 *            the name of the property, must not be null
	 * @return the value of the property. May be null if the property value is null
	 * @throws Throwable
	 *             if an error occurs during the retrieval of the property value.
	 *             Exceptions thrown during getting property value indicates that
	 *             value can not be get. Proper exception should be thrown to
	 *             indicate failure so this information could be sent to clients.
	 */
	public Object getProperty(String name) throws Throwable {
		// in case the mappingTarget is not initialized
		if (!isInit) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Get property on mapping target '" + mappingTarget + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' for property '" + name + "' will not be invoked. Mapping target is not initialized"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			}
			return null;
		}
		if (isDisposed) {
			String logMsg = "Get property on mapping target '" + mappingTarget + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' for property '" + name + "' will not be invoked. Mapping target is disposed"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			Utility.throwRuntimeException(logMsg, DASpiLog.MAPPING);
		}

		MappingControl control = mappingTarget.getMappingControl();
		// No control yields null, the same as a null property value.
		return control == null ? null : control.getProperty(name);
	}

	/**
	 * The targetPropertyChanged method is used to notify Device Access that the
	 * value for target device item property changed.
	 * 
	 * @param name
	 *            the name of the property that has changed
	 * @param value
	 *            the new value of the property that has changed, may be null
	 */
	public void targetPropertyChanged(final String name, Object value) {
		// in case the MappingTargetImpl is not initialized
		if (!isInit) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Target property '" + name + "' from device item with class name '" + targetClass + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' will not be changed with value '" + value + "'. Mapping target is not initialized"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			}
			return;
		}
		// in case the MappingTargetImpl is disposed
		if (isDisposed) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Target property '" + name + "' from device item with class name '" + targetClass + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' will not be changed with value '" + value + "'. Mapping target is disposed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			}
			return;
		}
		// in case the target device class object spi is removed
		if (targetDCOSpiInternal.isRemoved()) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Target property '" + name + "' from device item with class name '" + targetClass + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' will not be changed with value '" + value + "'. The device class object spi is removed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			}
			return;
		}

		// The target object's cache is updated first. A true result means the property is not
		// cached, so listeners must be told directly.
		final boolean hasNoCacheProperty = targetDCOSpiInternal.propertyChanged(name, value, false, false);
		if (hasNoCacheProperty) {
			DeviceClassObjectInternal targetDCOInternal = targetDCOSpiInternal.getDeviceClassObjectInternal();
			// With no device class object attached there is nobody to notify, and the change is
			// dropped.
			if (targetDCOInternal != null) {
				// The hook may replace the value, and the replaced value is the one that gets
				// published.
				value = deviceManager.modifyPropertyHook(targetDCOInternal, name, value);
				deviceManager.dcoPropertyChanged(targetDCOInternal, name, value, null, false, false);
			}
		}
	}

	/**
	 * The targetPropertyException method is used when a get or set property
	 * operation on the target side for that mapping has thrown an exception.
	 * 
	 * @param name
	 *            the name of the property that caused the exception
	 * @param t
	 *            the exception that was thrown by the get or set property operation
	 *            defined by the backing object, may be null
	 */
	public void targetPropertyExceptionOccurred(String name, Throwable t) {
		if (!isInit) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Throwable for target property '" + name + "' from device item with class name '" + targetClass + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' will not be cached. Mapping target is not initialized"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			}
			return;
		}
		if (isDisposed) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Throwable for target property '" + name + "' from device item with class name '" + targetClass + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' will not be cached. Mapping target is disposed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
			return;
		}
		if (targetDCOSpiInternal.isRemoved()) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Throwable for target property '" + name + "' from device item with class name '" + targetClass + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' will not be cached. The device class object spi is removed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			}
			return;
		}

		// The throwable is passed on even when null.
		targetDCOSpiInternal.propertyExceptionOccurred(name, t);
	}

	/**
	 * Get method.
	 * 
	 * @return the target dco spi
	 */
	public DeviceClassObjectSpiInternal getDeviceClassObjectSpiInternal() {
		return targetDCOSpiInternal;
	}

}
