/*
 * Reads the device and measure mapping XML rooted at domoveaMapping through JAXB and answers
 * V1-to-V2 lookups over the unmarshalled lists. Each lookup scans a list from the start and
 * returns the first match, so the order of entries in the XML decides between duplicates. A device
 * type is joined to its datapoints and localizations by V2 id but to its parameters by V1 id.
 * Property and operation lookups first find the wrapper for the V1 device type, then the entry
 * inside it. Most lookups return null when nothing matches, while translation keys fall back to
 * the V1 id.
 */
package com.welvera.domovea.mapping.impl;

import com.welvera.domovea.mapping.exception.MappingUnmarshalException;
import com.welvera.domovea.mapping.info.DeviceOperationInfoV2;
import com.welvera.domovea.mapping.info.impl.DeviceOperationInfoV2Impl;
import com.welvera.domovea.mapping.v1.ItemLocalizationMapping;
import com.welvera.domovea.mapping.v1.device.DeviceDatapointMapping;
import com.welvera.domovea.mapping.v1.device.DeviceOperationMapping;
import com.welvera.domovea.mapping.v1.device.DevicePropertyMapping;
import com.welvera.domovea.mapping.v1.device.jaxb.DeviceDatapointsWrapperMapping;
import com.welvera.domovea.mapping.v1.device.jaxb.DeviceOperationsWrapperMapping;
import com.welvera.domovea.mapping.v1.device.jaxb.DeviceParametersWrapperMapping;
import com.welvera.domovea.mapping.v1.device.jaxb.DevicePropertiesWrapperMapping;
import com.welvera.domovea.mapping.v1.device.jaxb.DeviceTypeMapping;
import com.welvera.domovea.mapping.v1.device.jaxb.JAXBDeviceLocalizationsMapping;
import com.welvera.domovea.mapping.v1.device.jaxb.JAXBDeviceMapping;
import com.welvera.domovea.mapping.v1.measure.CurrencyCodeMapping;
import com.welvera.domovea.mapping.v1.measure.MeasureDataTypeMapping;
import com.welvera.domovea.mapping.v1.measure.TranslationKeyMapping;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Each device entry carries a V1 id, a V2 id and a usage, and the datapoint, parameter and
 * localization lists are joined to it through one of those ids.
 */
@XmlRootElement(name = "domoveaMapping")
public class JAXBDomoveaMapping {
	// Devices
	@XmlElementWrapper(name = "devicesMapping")
	@XmlElement(name = "device")
	private List<DeviceTypeMapping> deviceTypes;

	/**
	 * Datapoint wrappers are joined to device types by V2 id in getDatapoints.
	 */
	@XmlElementWrapper(name = "devicesDatapointsMapping")
	@XmlElement(name = "deviceDatapoints")
	private List<DeviceDatapointsWrapperMapping> datapoints;

	/**
	 * Parameter wrappers are joined by V1 id, unlike datapoints and localizations.
	 */
	@XmlElementWrapper(name = "devicesParametersMapping")
	@XmlElement(name = "deviceParameters")
	private List<DeviceParametersWrapperMapping> parameters;

	@XmlElementWrapper(name = "devicesLocalizationsMapping")
	@XmlElement(name = "deviceLocalizations")
	private List<JAXBDeviceLocalizationsMapping> localizations;

	// Measures
	@XmlElementWrapper(name = "measureDataType")
	@XmlElement(name = "dataType")
	private List<MeasureDataTypeMapping> measureDataTypes;
	
	/**
	 * Uses the same element name dataType as measureDataTypes; only the different wrapper names
	 * keep the two lists apart.
	 */
	@XmlElementWrapper(name = "currencyCode")
	@XmlElement(name = "dataType")
	private List<CurrencyCodeMapping> currencyCodeMapping;
	
	@XmlElementWrapper(name = "translationKeys")
	@XmlElement(name = "translationKey")
	private List<TranslationKeyMapping> translationKeys;

	// Device V1 Properties key for V2
	@XmlElementWrapper(name = "devicesPropertiesMapping")
	@XmlElement(name = "deviceProperties")
	private List<DevicePropertiesWrapperMapping> devicesPropertiesMapping;
	
	// Device commands V1 for V2 generic operations
	@XmlElementWrapper(name = "devicesOperationsMapping")
	@XmlElement(name = "deviceOperations")
	private List<DeviceOperationsWrapperMapping> devicesOperationsMapping;

	/**
	 * JAXB needs this no-argument constructor to create the object before it fills the fields.
	 */
	public JAXBDomoveaMapping() {
		super();
	}

	/**
	 * Matches only when the V1 id is equal and the usage is equal, null included: an entry with
	 * usage null matches only a null txa100Usage, and a call with usage "u" skips it. Returns null
	 * when no type matches.
	 */
	public JAXBDeviceMapping getDeviceMappingByIdV1(String id, String txa100Usage) {
		
		for (DeviceTypeMapping type : this.deviceTypes) {
			String usage = type.getUsage();
			if (type.getV1() != null && type.getV1().equals(id) && Objects.equals(usage, txa100Usage)) {
				// Datapoints and localizations default to empty lists when no wrapper matches, but
				// parameters default to null.
				return new JAXBDeviceMapping(type.getV1(), type.getV2(), usage, 
						getDatapoints(type), getParametersWrapper(type), getLocalizations(type));
			}
		}

		return null;
	}

	/**
	 * Returns an empty list rather than null when no wrapper has the type's V2 id, so callers can
	 * iterate without a check.
	 */
	List<DeviceDatapointMapping> getDatapoints(DeviceTypeMapping type) {
		for (DeviceDatapointsWrapperMapping datapointsMapping : datapoints) {
			if (datapointsMapping.getV2() != null && datapointsMapping.getV2().equals(type.getV2())) {
				return datapointsMapping.getDeviceDatapointsMapping();
			}
		}

		return Collections.emptyList();
	}

	/**
	 * Returns null rather than an empty wrapper when no wrapper has the type's V1 id.
	 */
	DeviceParametersWrapperMapping getParametersWrapper(DeviceTypeMapping type) {
		for (DeviceParametersWrapperMapping parametersMapping : parameters) {
			if (parametersMapping.getV1() != null && parametersMapping.getV1().equals(type.getV1())) {
				return parametersMapping;
			}
		}

		return null;
	}

	List<ItemLocalizationMapping> getLocalizations(DeviceTypeMapping type) {
		for (JAXBDeviceLocalizationsMapping deviceLocalizations : localizations) {
			if (deviceLocalizations.getV2() != null && deviceLocalizations.getV2().equals(type.getV2())) {
				return deviceLocalizations.getDeviceLocalizationsMapping();
			}
		}

		return Collections.emptyList();
	}

	/**
	 * The int is compared as its decimal text, so type 7 matches an entry with V1 "7" but not one
	 * with "07".
	 */
	public String getMeasureDataTypeByTypeV1(int type){
		for (MeasureDataTypeMapping m: measureDataTypes) {
			if (m.getV1() != null && m.getV1().equals(String.valueOf(type))){
				return  m.getV2();
			}
		}
		return null;
	}
	
	/**
	 * Falls back to idV1 itself when no entry matches, so a non-null id always yields a key.
	 */
	public String getTranslationKeysV2(String idV1){
		for (TranslationKeyMapping tk: translationKeys) {
			if (tk.getV1() != null && tk.getV1().equals(String.valueOf(idV1))){
				return  tk.getV2();
			}
		}
		//in case no translationKey in v2, use v1 as is (probably no translation)
		return  idV1;
	}
   
	public String getCurrencyCodeV2(String idV1){

		for (CurrencyCodeMapping cc: currencyCodeMapping) {
			if (cc.getV1() != null && cc.getV1().equals(String.valueOf(idV1))){
				return  cc.getV2();
			}
		}
		return null;
	}

	/**
	 * Gives null when either argument is null, when typeV1 has no property wrapper, or when that
	 * wrapper has no property with that V1 name; otherwise gives the V2 name of the first match.
	 */
	public String getPropertyV2(String typeV1, String propertyV1) throws MappingUnmarshalException {
		String propertyV2 = null;
		if (typeV1 != null && propertyV1 != null) {
			DevicePropertiesWrapperMapping deviceV1 = getDevicePropertiesWrapperMapping(typeV1);
			if (deviceV1 != null) {
				Optional<DevicePropertyMapping> property = deviceV1.getDevicePropertiesMapping()
						.stream()
						.filter(p -> propertyV1.equals(p.getV1()))
						.findFirst();
				propertyV2 = property.isPresent() ? property.get().getV2() : null;
			}
		}
		return propertyV2;
	}

	/**
	 * typeV1 must be non-null because equals is called on it; getPropertyV2 checks this before
	 * calling.
	 */
	private DevicePropertiesWrapperMapping getDevicePropertiesWrapperMapping(String typeV1) {
		Optional<DevicePropertiesWrapperMapping> result = devicesPropertiesMapping.stream()
				.filter(type -> typeV1.equals(type.getV1()))
				.findFirst();
		return result.isPresent() ? result.get() : null;
	}
	
	
	/**
	 * An entry matches when its V1 operation equals operationV1 and at least one of these holds:
	 * parameterV1 is empty, parameterV1 equals the entry's V1 parameter, or the entry is flagged
	 * useSameParameterValue. So an empty parameterV1 takes the first entry for the operation
	 * whatever its parameter, and a null parameterV1 matches only flagged entries. Example: for
	 * "ON" with parameter "1", the result is whichever comes first of an entry with V1 parameter
	 * "1" and a flagged "ON" entry.
	 */
	public DeviceOperationInfoV2 getOperationV2(String typeV1, String operationV1, String parameterV1) throws MappingUnmarshalException {
		if (typeV1 != null && operationV1 != null) {
			DeviceOperationsWrapperMapping deviceV1 = getDeviceOperationsWrapperMapping(typeV1);
			if (deviceV1 != null) {
				Optional<DeviceOperationMapping> operation = deviceV1.getDeviceOperationsMapping()
						.stream()
						.filter(p -> operationV1.equals(p.getV1()) && ( (parameterV1 != null && (parameterV1.equals(p.getParameterV1()) || parameterV1.isEmpty())) || p.useSameParameterValue()))
						.findFirst();
				return operation.isPresent() ?  convertTo(operation.get()) : null;
			}
		}
		return null;
	}
	/**
	 * Copies the V2 operation, the V2 parameter and the reuse flag into the result.
	 */
	private DeviceOperationInfoV2 convertTo(DeviceOperationMapping mapping) {
		return new DeviceOperationInfoV2Impl(mapping.getV2(),  mapping.getParameterV2(), mapping.useSameParameterValue());
	}
	
	/**
	 * Returns the first wrapper whose V1 id equals typeV1, or null.
	 */
	private DeviceOperationsWrapperMapping getDeviceOperationsWrapperMapping(String typeV1) {
		Optional<DeviceOperationsWrapperMapping> result =  devicesOperationsMapping.stream()
				.filter(type -> typeV1.equals(type.getV1()))
				.findFirst();
		return result.isPresent() ? result.get() : null;
	}
}
