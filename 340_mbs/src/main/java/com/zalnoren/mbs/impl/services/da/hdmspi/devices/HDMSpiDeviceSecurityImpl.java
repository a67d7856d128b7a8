package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedActionArguments;
import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedDispatcherThrowable;
import com.zalnoren.mbs.impl.services.da.internal.SecurityImpl;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.Map;

/**
 * The <code>HDMSpiDeviceSecurityImpl</code> class is
 * a utility class for secure execution using <code>privileged</code> methods.
 * 
 */
public class HDMSpiDeviceSecurityImpl implements PrivilegedDispatcherThrowable 
{
	// modes of secure execution
	
	public static final int HDA_SPI_DEVICE_ADDED = 1;
	/**
	 * The values must stay distinct, because dispatchPrivilegedThrowable picks its action by
	 * matching the mode against them.
	 */
	public static final int HDA_SPI_DEVICE_REMOVED = 2;
	public static final int HDA_SPI_DCO_ADDED = 3;
	public static final int HDA_SPI_DCO_REMOVED = 4;
	public static final int HDA_SPI_DCO_PROPERTY_CHANGED = 5;
	public static final int HDA_SPI_DEVICE_STATUS_CHANGED = 6;
	public static final int HDA_SPI_NAME_CHANGED = 7;
	public static final int HDA_SPI_VENDOR_CHANGED = 8;
	public static final int HDA_SPI_VERSION_CHANGED = 9;
	public static final int HDA_SPI_TYPE_CHANGED = 10;
	public static final int HDA_SPI_DEVICE_PROPS_CHANGED = 11;
	public static final int HDA_SPI_DEVICE_REFRESH = 12;
	public static final int HDA_SPI_GET_PROPERTY_METADATA = 13;
	public static final int HDA_SPI_GET_OPERATION_METADATA = 14;
	public static final int HDA_SPI_INVALIDATE_DEVICE = 15;	
	//The pool manager
	private CorePoolManager poolManager;
	
	/**
	 * Creates new <code>HDMSpiDeviceSecurityImpl</code> object by specified pool manager.
	 * 
	 * @param	poolManager	the pool manager
	 */
	public HDMSpiDeviceSecurityImpl(CorePoolManager poolManager)
	{
		this.poolManager = poolManager;	
	}
	
	/**
	 * Makes secure execution with the specified arguments.
	 * 
	 * @param	mode	the mode of secure execution
	 * 
	 * @return	the result of the secure operation (object or <code>null</code>)
	 */
	public Object privileged(int mode, Object arg1, Object arg2)	
	{
		// The call passes this object and the pool manager with the mode, so the chosen mode is
		// carried out by dispatchPrivilegedThrowable of this same instance.
		return SecurityImpl.privileged(mode, this, poolManager, arg1, arg2);
	}
	
	/**
	 * Makes secure execution with the specified arguments.
	 * 
	 * @param	mode	the mode of secure execution
	 * 
	 * @return	the result of the secure operation (object or <code>null</code>)
	 */
	public Object privileged(int mode, Object arg1, Object arg2, Object arg3)	
	{
		return SecurityImpl.privileged(mode, this, poolManager, arg1, arg2, arg3);
	}
	
	/**
	 * Makes secure execution with the specified arguments.
	 * 
	 * @param	mode	the mode of secure execution
	 * 
	 * @return	the result of the secure operation (object or <code>null</code>)
	 */
	public Object privileged(int mode, Object arg1, Object arg2, Object arg3, Object arg4, 
			Object arg5, boolean arg6, boolean arg7, int arg8) 
	{
		// This overload is the only one that carries the two booleans and the int; the status
		// change mode reads its status from the int argument and a flag from the first boolean.
		return SecurityImpl.privileged(mode, this, poolManager, arg1, arg2, arg3, arg4, 
				arg5, arg6, arg7, arg8);
	}
	
	/**
	 * Makes secure execution with the specified arguments.
	 * 
	 * @param	mode	the mode of secure execution
	 * 
	 * @return	the result of the secure operation (object or <code>null</code>)
	 */
	public Object privileged(int mode, Object arg1, Object arg2, Object arg3, Object arg4)
	{
		return SecurityImpl.privileged(mode, this, poolManager, arg1, arg2, arg3, arg4);
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.impl.services.da.common.security.PrivilegedDispatcherThrowable#dispatchPrivilegedThrowable(int, com.zalnoren.mbs.impl.services.da.common.security.PrivilegedActionArguments)
	 */
	public Object dispatchPrivilegedThrowable(int mode,
              PrivilegedActionArguments args) throws Throwable
    {
		// The mode is matched against the constants above; an unknown mode falls through the
		// switch and yields null without calling anything.
		switch(mode) 
		{
			// In every mode the first argument must be an AdminSpiImpl and the next ones must
			// match the casts below; a wrong type throws ClassCastException out of this method.
			case HDA_SPI_DEVICE_ADDED:
				((AdminSpiImpl) args.getArgument1()).homeDeviceAddedSecure((HomeDeviceSpi) 
						args.getArgument2(), (Integer) args.getArgument3());
				return null;
				
			case HDA_SPI_DEVICE_REMOVED:
				((AdminSpiImpl) args.getArgument1()).homeDeviceRemovedSecure((HomeDeviceSpi) 
						args.getArgument2());
				return null;
				
			case HDA_SPI_DCO_ADDED:
				((AdminSpiImpl) args.getArgument1()).deviceClassObjectAddedSecure((HomeDeviceSpi) 
						args.getArgument2(), (DeviceClassObjectSpi) args.getArgument3());
				return null;
				
			case HDA_SPI_DCO_REMOVED:
				((AdminSpiImpl) args.getArgument1()).deviceClassObjectRemovedSecure((HomeDeviceSpi) 
						args.getArgument2(), (DeviceClassObjectSpi) args.getArgument3());
				return null;
				
			case HDA_SPI_DCO_PROPERTY_CHANGED:
				((AdminSpiImpl) args.getArgument1()).deviceClassObjectPropertyChangedSecure(
						(HomeDeviceSpi) args.getArgument2(), (DeviceClassObjectSpi) args.getArgument3(),
						(String) args.getArgument4(), args.getArgument5(), args.getArgument6(), args.getArgument7());
				return null;
				
			// The status comes from the int argument and the error from the third argument, so
			// callers must use the overload that carries the int.
			case HDA_SPI_DEVICE_STATUS_CHANGED:
				((AdminSpiImpl) args.getArgument1()).homeDeviceStatusChangedSecure((HomeDeviceSpi) args.getArgument2(), 
						args.getArgument8(), (HomeDeviceError) args.getArgument3(), args.getArgument6());
				// The break leads to the final return of null, so the result is the same as for
				// the other modes.
				break;
				
			case HDA_SPI_NAME_CHANGED:
				((AdminSpiImpl) args.getArgument1()).homeDeviceNameChangedSecure(
						(HomeDeviceSpi) args.getArgument2(), (String) args.getArgument3());
				return null;
				
			case HDA_SPI_VENDOR_CHANGED:
				((AdminSpiImpl) args.getArgument1()).homeDeviceVendorChangedSecure(
						(HomeDeviceSpi) args.getArgument2(), (String) args.getArgument3());
				return null;
				
			case HDA_SPI_VERSION_CHANGED:
				((AdminSpiImpl) args.getArgument1()).homeDeviceVersionChangedSecure(
						(HomeDeviceSpi) args.getArgument2(), (String) args.getArgument3());
				return null;
				
			case HDA_SPI_TYPE_CHANGED:
				((AdminSpiImpl) args.getArgument1()).homeDeviceTypeChangedSecure(
						(HomeDeviceSpi) args.getArgument2(), (String) args.getArgument3());
				return null;
				
			case HDA_SPI_DEVICE_PROPS_CHANGED:
				((AdminSpiImpl) args.getArgument1()).homeDevicePropertiesChangedSecure(
						(HomeDeviceSpi) args.getArgument2(), (Map) args.getArgument3());
				return null;
				
			case HDA_SPI_DEVICE_REFRESH:
				((AdminSpiImpl) args.getArgument1()).homeDeviceRefreshSecure((HomeDeviceSpi) 
						args.getArgument2(), (DeviceClassObjectSpi) args.getArgument3(), 
						(String) args.getArgument4());
				return null;
				
			// Only the two metadata modes return a value from the call; all other modes return
			// null.
			case HDA_SPI_GET_PROPERTY_METADATA:
				return ((AdminSpiImpl) args.getArgument1()).getDefaultPropertyMetaDataSecure((String) 
						args.getArgument2(), (String) args.getArgument3(), (String) args.getArgument4());
				
			case HDA_SPI_GET_OPERATION_METADATA:			
				return ((AdminSpiImpl) args.getArgument1()).getDefaultOperationMetaDataSecure((String) 
						args.getArgument2(), (String) args.getArgument3(), (String) args.getArgument4());
				
			case HDA_SPI_INVALIDATE_DEVICE:
				((AdminSpiImpl) args.getArgument1()).invalidateHomeDeviceSecure((HomeDeviceSpi) 
						args.getArgument2());
				return null;	
				
		}
		
		// This return is reached by the status change mode and by any mode with no matching case.
		return null;
    }
}
