package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import com.zalnoren.mbs.services.hdm.deviceclasses.BinarySensor;

import org.osgi.annotation.versioning.ProviderType;

/**
 * MBS IAS binary sensor extension defines additional operations and properties to deal with IAS binary
 * sensor devices. The MBS IAS binary sensor extension operations are
 * invoked when the system needs to perform a specific action on the device
 * or when it needs to retrieve the associated with this extension device properties.
 * <p>
 * State diagram:
 * <p>
 * \image html MbsIASBinarySensor.jpg
 * <p>
 *
 * Code example:
 *
 * <pre>
 * &hellip;
 * 	IASBinarySensor ias = (IASBinarySensor) device.getExtension(IASBinarySensor.NAME);
 * 	ias.setType("panic");
 * &hellip;
 * </pre>
 * 
 * @see BinarySensor
 */

@Deprecated
@ProviderType
public interface IASBinarySensor extends BinarySensor {

	/**
	 * Since the class already defines property type, we are adding additional types of binary sensor.
	 */

	/** 
	 * The detection type is with panic. 
	 */
	String TYPE_PANIC = "panic";
	
	/** 
	 * The detection type is unknown.
	 */
	String TYPE_UNKNOWN = "unknown";
}
