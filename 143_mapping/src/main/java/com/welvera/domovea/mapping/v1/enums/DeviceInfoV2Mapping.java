package com.welvera.domovea.mapping.v1.enums;

import com.welvera.domovea.mapping.info.impl.DeviceInfoV2Impl;
import com.welvera.domovea.mapping.info.impl.EnergyInfoV2Impl;
import com.welvera.domovea.mapping.info.impl.GenericDeviceDeadManInfoV2Impl;
import com.welvera.domovea.mapping.info.impl.GenericDeviceInfoV2Impl;
import com.welvera.domovea.mapping.info.impl.GenericDeviceOnOffInfoV2Impl;
import com.welvera.domovea.mapping.info.impl.GenericDevicePulseInfoV2Impl;
import com.welvera.domovea.mapping.info.impl.GlobalHeatingControlInfoV2Impl;
import com.welvera.domovea.mapping.info.impl.IntrusionCentralInfoV2Impl;
import com.welvera.domovea.mapping.info.impl.KnxSceneInfoV2Impl;
import com.welvera.domovea.mapping.info.impl.LightInfoV2Impl;
import com.welvera.domovea.mapping.info.impl.PriorityInfoV2Impl;
import com.welvera.domovea.mapping.info.impl.ShutterBlindsInfoV2Impl;
import com.welvera.domovea.mapping.info.impl.StrikeInfoV2Impl;
import com.welvera.domovea.mapping.info.impl.SwitchSocketInfoV2Impl;
import com.welvera.domovea.mapping.info.impl.ThermostatInfoV2Impl;
import com.welvera.domovea.mapping.info.impl.VentilationInfoV2Impl;
import com.welvera.domovea.mapping.info.impl.WeatherAutomatismInfoV2Impl;

/**
 * Maps a device type label to the Java class that holds its info. Constant names need not match
 * their labels, e.g. PULSEBUTTON carries "GENERIC_DEVICE_PULSE".
 */
public enum DeviceInfoV2Mapping {

	/**
	 * ELECTRICITY, GAS and WATER share EnergyInfoV2Impl, so the class alone cannot tell them
	 * apart.
	 */
	ELECTRICITY("ELECTRICITY",EnergyInfoV2Impl.class),
	GAS("GAS",EnergyInfoV2Impl.class),
	GENERIC_DEVICE("GENERIC_DEVICE",GenericDeviceInfoV2Impl.class),				      
	GLOBAL_HEATING_CONTROL("GLOBAL_HEATING_CONTROL",GlobalHeatingControlInfoV2Impl.class),		      
	INTRUSION_CENTRAL("INTRUSION_CENTRAL",IntrusionCentralInfoV2Impl.class),		      
	PRIORITY("PRIORITY",PriorityInfoV2Impl.class),				      
	PULSEBUTTON("GENERIC_DEVICE_PULSE",GenericDevicePulseInfoV2Impl.class),				      
	DEADMANBUTTON("GENERIC_DEVICE_DEAD_MAN",GenericDeviceDeadManInfoV2Impl.class),
	PUSHBUTTON("GENERIC_DEVICE_ON_OFF",GenericDeviceOnOffInfoV2Impl.class),						      
	LIGHT("LIGHT",LightInfoV2Impl.class),				      
	SCENE("KNX_SCENE",KnxSceneInfoV2Impl.class),				      
	SHUTTER_BLINDS("SHUTTER_BLINDS",ShutterBlindsInfoV2Impl.class),		      
	STRIKE("STRIKE",StrikeInfoV2Impl.class),				      
	SWITCHED_SOCKET("SWITCHED_SOCKET",SwitchSocketInfoV2Impl.class),		      
	THERMOSTAT("THERMOSTAT",ThermostatInfoV2Impl.class),				      
	VENTILATION("VENTILATION",VentilationInfoV2Impl.class),
	WATER("WATER", EnergyInfoV2Impl.class),
	WEATHER_AUTOMATISM("WEATHER_AUTOMATISM",WeatherAutomatismInfoV2Impl.class),
	/**
	 * DEVICE has an empty label and is also the fallback when no label matches. It must stay last
	 * so a real type is always found before it.
	 */
	DEVICE("",DeviceInfoV2Impl.class); 
	 
	private final String type;
	private final Class<?> associatedClazz;
	
	/**
	 * Create a new enum with a "type" label and a class associated to the object
	 */
	DeviceInfoV2Mapping(String type,Class<?> clazz){
		this.type = type;
		this.associatedClazz=clazz;
	}
	
	/**
	 * @return type
	 */
	public String getType(){
		return type;
	}
	
	public Class<?> getAssociatedClass(){
		return associatedClazz;
	}
	
	/**
	 * Retrieve the mapping enum from a device type (i.e the LIGHT enum for "LIGHT").
	 * @param type of device i.e "LIGHT"
	 * @return mapping enum, or DEVICE when no type matches
	 */
	private static DeviceInfoV2Mapping getEnumFromInterfaceName(String type){
		//search enum having type = type
		for(DeviceInfoV2Mapping mapping : values()){
			// Exact, case-sensitive match on the label, not on the constant name. A null type
			// throws NullPointerException here.
			if(mapping.getType().equals(type)){
				return mapping;
			}
		}
		// Unknown labels fall back to DEVICE rather than failing.
		return DeviceInfoV2Mapping.DEVICE;
	}
	
	/**
	 * Return the Java class associated with the device type
	 * By default return {@link DeviceInfoV2Impl}
	 */
	public static Class<?>getAssociatedClassFromType(String type){
		// Never returns null for a non-null type. Unknown types give DeviceInfoV2Impl.
		return getEnumFromInterfaceName(type).getAssociatedClass();
	}
}
