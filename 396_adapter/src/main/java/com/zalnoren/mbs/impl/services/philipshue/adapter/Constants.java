/*
 * Holds adapter-wide constants and two enums that drive how devices are built. DeviceType lists
 * the device kinds, and a kind's sub-types are recognised by a name prefix. DeviceItemsMapping
 * ties each kind to the DCO classes that DeviceSpiImpl creates by reflection.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter;

import com.zalnoren.mbs.impl.services.philipshue.adapter.items.BridgeManagementImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.items.BrightnessActuatorImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.items.ColorActuatorImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.items.GroupManagementImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.items.LightAlertImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.items.LightEffectImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.items.LightManagementImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.items.SwitchImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.items.TemperatureActuatorImpl;

import java.util.Set;
import java.util.TreeSet;

public class Constants {
	public static String UID = "PHILIPS.HUE.MANAGER";
	/**
	 * Presumably milliseconds, as the name suggests.
	 */
	public static final int OPERATION_TIMEOUT = 5000;
	
	/**
	 * different type of devices that can be present at the bridge
	 *
	 */
	public enum DeviceType {
		CONTROLLER, BRIDGE, LIGHT,LIGHT_CT,LIGHT_BRIGHTNESS,LIGHT_COLOR;
	
		/**
		 * A type counts as a sub-type when its name starts with the parent's name plus an
		 * underscore. For example, LIGHT yields LIGHT_CT, LIGHT_BRIGHTNESS and LIGHT_COLOR, while
		 * BRIDGE or LIGHT_CT yield an empty set. The TreeSet orders the result by enum declaration
		 * order.
		 */
		public static Set<DeviceType> getSubTypes(DeviceType parentType) {
			Set<DeviceType> result = new TreeSet<DeviceType>();
			for (DeviceType type : DeviceType.values()) {
				if (0 == type.name().indexOf(parentType.name() + "_")) {
					result.add(type);
				}
			}
			return result;
		}
	}
	
	/**
	 * a hard mapping between a type of device and its DCOs.
	 *
	 */
	public enum DeviceItemsMapping {
		CONTROLLER(DeviceType.CONTROLLER,new Class[]{BridgeManagementImpl.class}),
		BRIDGE(DeviceType.BRIDGE, new Class[]{LightManagementImpl.class,GroupManagementImpl.class}), 
		LIGHT(DeviceType.LIGHT, new Class[]{SwitchImpl.class,LightEffectImpl.class,LightAlertImpl.class}), 		
		LIGHT_CT(DeviceType.LIGHT_CT, new Class[]{TemperatureActuatorImpl.class}), 
		LIGHT_BRIGHTNESS(DeviceType.LIGHT_BRIGHTNESS, new Class[]{BrightnessActuatorImpl.class}), 
		LIGHT_COLOR(DeviceType.LIGHT_COLOR, new Class[]{ColorActuatorImpl.class});

		private DeviceType type;

		/**
		 * Every listed class needs a public constructor taking (AdapterInternalFacade,
		 * DeviceSpiImpl), because DeviceSpiImpl.init looks up exactly that signature.
		 */
		private Class<? extends HueDCOSpi>[] items;

		DeviceItemsMapping(DeviceType type, Class[] items) {
			this.type = type;
			this.items = items;
		}

		/**
		 * Matches by enum name and returns the mapped array, or null when no entry matches;
		 * callers check for null.
		 */
		public static Class<? extends HueDCOSpi>[] getItemClasses(DeviceType type) {
			for (DeviceItemsMapping mapping : DeviceItemsMapping.values()) {
				if (mapping.type.name().equals(type.name())) {
					return mapping.items;
				}
			}
			return null;
		}
	}
}
