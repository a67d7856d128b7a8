package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.daspi.DASpiLog;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingSourceInternal;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingSource;

import java.util.Map;

/**
 * Implementation for Mapping interface that is used by HomeDevice protocol
 * adapter. The backing object is the device spi class object that is target for
 * the mapping.
 */
public class MappingSourceImpl implements MappingSource, MappingSourceInternal {
	// the source device class object spi class name
	private String sourceClass;
	// the spi device uid
	private String deviceSpiUID;
	// the adapter that created the device spi
	private String adapterName;
	// the mapping uid
	private String mappingUID;
	//mapping's configuration
	private Map<String, String> mappingConfiguration;
	// the mapping source control object
	private MappingSourceControl mappingSourceControl;
	// the mapping target impl object
	private MappingTargetImpl mappingTargetImpl;

	/**
	 * Constructor.
	 * 
	 * @param mappingUID
	 *            the uid of the mapping
	 * @param mappingConfiguration
	 *            the mapping configuration
	 * @param mappingSourceControl
	 *            the mapping source control object
	 * @param sourceClass
	 *            the class of the source device class object spi, for debug
	 * @param deviceSpiUID
	 *            the uid of the target device spi, for debug
	 * @param adapterName
	 *            the adapter name, for debug
	 */
	public MappingSourceImpl(String mappingUID, Map<String, String> mappingConfiguration,
			MappingSourceControl mappingSourceControl, String sourceClass, String deviceSpiUID, String adapterName) {
		// sourceClass, deviceSpiUID and adapterName are only used in debug text.
		this.sourceClass = sourceClass;
		this.deviceSpiUID = deviceSpiUID;
		this.adapterName = adapterName;

		this.mappingUID = mappingUID;
		this.mappingConfiguration = mappingConfiguration;
		this.mappingSourceControl = mappingSourceControl;
	}

	/**
	 * init method
	 * 
	 * @param mappingTargetImpl
	 *            the target mapping impl MUST NOT BE NULL
	 */
	public void init(MappingTargetImpl mappingTargetImpl) {
		// Until this runs, target notifications are dropped. It is not guarded against being
		// called twice, so a later call replaces the target.
		this.mappingTargetImpl = mappingTargetImpl;
	}

	/**
	 * The getMappingConfiguration method is invoked by HomeDevice protocol adapter
	 * to get the mapping configuration.
	 * 
	 * @return The configuration
	 * @see MappingSource#getMappingConfiguration()
	 */
	public Map<String, String> getMappingConfiguration() {
		return mappingConfiguration;
	}

	/**
	 * The getMappingControl method is invoked by HomeDevice protocol adapter to get
	 * the mapping control object.
	 * 
	 * @return the mapping control object.
	 * @see MappingSource#getMappingControl()
	 */
	public MappingSourceControl getMappingControl() {
		return mappingSourceControl;
	}

	/**
	 * The getMappingUID method is used to get the mapping uid.
	 * 
	 * @return the mapping uid
	 */
	public String getMappingUID() {
		return mappingUID;
	}

	/**
	 * targetPropertyChanged method is used by HomeDevice protocol adapter to notify
	 * Device Access that the value for target device item property changed.
	 * 
	 * @param propertyName
	 *            - the property name
	 * @param value
	 *            - the new value
	 * @see MappingSource#targetPropertyChanged(String, Object)
	 */
	public void targetPropertyChanged(String propertyName, Object value) {
		if (BaseSecurity.hasSecurity()) {
			// The two actions select the secure variants in the shared security object. It is taken
			// from the control, so the control must not be null when security is on.
			mappingSourceControl.getDASpiMappingSecurity().privileged(DASpiMappingSecurityImpl.MS_TARGET_PROPERTY_CHANGED,
					this, propertyName, value);
		} else {
			targetPropertyChangedSecure(propertyName, value);
		}
	}

	/**
	 * targetPropertyChanged method is used by HomeDevice protocol adapter to notify
	 * Device Access that the value for target device item property changed.
	 * 
	 * @param propertyName
	 *            - the property name
	 * @param value
	 *            - the new value
	 * @see MappingSource#targetPropertyChanged(String, Object)
	 */
	public void targetPropertyChangedSecure(String propertyName, Object value) {
		// A null name always throws, even before init.
		if (propertyName == null) {
			Utility.throwIllegalArgumentException(
					"Null property name. " //$NON-NLS-1$
							+ "Can not notify the Device Access for the change of target device item property with value '" + value + "' for mapping source with mapping uid '" + mappingUID + '\'', DASpiLog.MAPPING); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// The field is copied to a local, so the null check and the call use the same reference
		// even if init runs at the same time.
		MappingTargetImpl mappingTargetImpl = this.mappingTargetImpl;
		if ((mappingTargetImpl == null)) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Can not change target property '" + propertyName + "' with value '" + value + "'. Mapping source for source device item with class name '" + sourceClass + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' is not initialized"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			}

			// Before init, changes are dropped and only logged when mapping debug is on.
			return;
		}

		mappingTargetImpl.targetPropertyChanged(propertyName, value);
	}

	/**
	 * targetPropertyExceptionOccurred method is used by HomeDevice protocol adapter
	 * to notify Device Access that Throwable for target device item property is
	 * occured.
	 * 
	 * @param propertyName
	 *            - the property name
	 * @param t
	 *            the Throwable for the property
	 * @see MappingSource#targetPropertyExceptionOccurred(String, Throwable)
	 */
	public void targetPropertyExceptionOccurred(String propertyName, Throwable t) {
		if (BaseSecurity.hasSecurity()) {
			mappingSourceControl.getDASpiMappingSecurity().privileged(DASpiMappingSecurityImpl.MS_TARGET_PROPERTY_EXCEPTION_OCCURRED,
					this, propertyName, t);
		} else {
			targetPropertyExceptionOccurredSecure(propertyName, t);
		}
	}

	/**
	 * targetPropertyExceptionOccurred method is used by HomeDevice protocol adapter
	 * to notify Device Access that Throwable for target device item property is
	 * occured.
	 * 
	 * @param propertyName
	 *            - the property name
	 * @param t
	 *            the Throwable for the property
	 * @see MappingSource#targetPropertyExceptionOccurred(String, Throwable)
	 */
	public void targetPropertyExceptionOccurredSecure(String propertyName, Throwable t) {
		if (propertyName == null) {
			Utility.throwIllegalArgumentException(
					"Null property name. " //$NON-NLS-1$
							+ "Can not notify the Device Access that an exception occurred for the target device item property for mapping source with mapping uid '" + mappingUID + '\'', DASpiLog.MAPPING); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Unlike the target side, which accepts a null throwable, this entry point rejects it.
		if (t == null) {
			Utility.throwIllegalArgumentException(
					"Null Throwable. " //$NON-NLS-1$
							+ "Can not notify the Device Access that an exception occurred for the target device item property '" + propertyName + "' for mapping source with mapping uid '" + mappingUID + '\'', DASpiLog.MAPPING); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		MappingTargetImpl mappingTargetImpl = this.mappingTargetImpl;
		if ((mappingTargetImpl == null)) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Can not set Throwable for target device item property '" + propertyName + "'. Mapping source for source device item with class name '" + sourceClass + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + "' is not initialized"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			}

			return;
		}

		// The call is delegated to the target, which applies its own init, dispose and removed
		// checks.
		mappingTargetImpl.targetPropertyExceptionOccurred(propertyName, t);
	}

}
