/*
 * Holds the XML element names of the V1 mapping document, whose root is domoveaMapping, as String
 * constants. Most sections pair a wrapper element name with the name of its repeated item. The
 * datapoint, parameter, localization, property and operation sections add a third name for the
 * inner item.
 */
package com.welvera.domovea.mapping.v1.constants;

public class MappingV1Constants
{

	/**
	 * Root element name of the mapping document.
	 */
	public static final String XML_MAPPING_ELEMENT_DOMOVEA = "domoveaMapping";

	public static final String XML_MAPPING_ELEMENT_DEVICES_WRAPPER = "devicesMapping";
	public static final String XML_MAPPING_ELEMENT_DEVICES_ITEM = "device";

	public static final String XML_MAPPING_ELEMENT_DEVICES_DATAPOINTS_WRAPPER = "devicesDatapointsMapping";
	public static final String XML_MAPPING_ELEMENT_DEVICE_DATAPOINTS_ITEM = "deviceDatapoints";   
	public static final String XML_MAPPING_ELEMENT_DEVICE_DATAPOINT_ITEM = "datapoint";   
	
	public static final String XML_MAPPING_ELEMENT_DEVICES_PARAMETERS_WRAPPER = "devicesParametersMapping";
	public static final String XML_MAPPING_ELEMENT_DEVICE_PARAMETERS_ITEM = "deviceParameters";   
	public static final String XML_MAPPING_ELEMENT_DEVICE_PARAMETER_ITEM = "parameter";
	/**
	 * Default item names kept apart from the plain parameter and datapoint names; defaultDatapoint
	 * is declared here among the parameter constants.
	 */
	public static final String XML_MAPPING_ELEMENT_DEVICE_DEFAULT_PARAMETER_ITEM = "defaultParameter";
	public static final String XML_MAPPING_ELEMENT_DEVICE_DEFAULT_DATAPOINT_ITEM = "defaultDatapoint";

	public static final String XML_MAPPING_ELEMENT_DEVICES_LOCALIZATIONS_WRAPPER = "devicesLocalizationsMapping";
	public static final String XML_MAPPING_ELEMENT_DEVICE_LOCALIZATIONS_ITEM = "deviceLocalizations";   
	public static final String XML_MAPPING_ELEMENT_DEVICE_LOCALIZATION_ITEM = "localization";
	
	public static final String XML_MAPPING_ELEMENT_MEASURE_DATA_TYPE_WRAPPER = "measureDataType";
	public static final String XML_MAPPING_ELEMENT_MEASURE_DATA_TYPE_ITEM = "dataType";
	
	public static final String XML_MAPPING_ELEMENT_MEASURE_CURRENCY_CODE_WRAPPER = "currencyCode";
	/**
	 * Same value, dataType, as the measure data type item above, so an item name alone does not
	 * tell the two sections apart; only their wrappers, measureDataType and currencyCode, do.
	 */
	public static final String XML_MAPPING_ELEMENT_MEASURE_CURRENCY_CODE_ITEM = "dataType";
	
	public static final String XML_MAPPING_ELEMENT_TRANSLATION_KEYS_WRAPPER = "translationKeys";
	public static final String XML_MAPPING_ELEMENT_TRANSLATION_KEY = "translationKey";
	
	public static final String XML_MAPPING_ELEMENT_DEVICES_PROPERTIES_WRAPPER = "devicesPropertiesMapping";
	public static final String XML_MAPPING_ELEMENT_DEVICE_PROPERTIES_ITEM = "deviceProperties";   
	public static final String XML_MAPPING_ELEMENT_DEVICE_PROPERTY_ITEM = "property";
	
	public static final String XML_MAPPING_ELEMENT_DEVICES_OPERATIONS_WRAPPER = "devicesOperationsMapping";
	public static final String XML_MAPPING_ELEMENT_DEVICE_OPERATIONS_ITEM = "deviceOperations";   
	public static final String XML_MAPPING_ELEMENT_DEVICE_OPERATION_ITEM = "operation";
	 
	
	
	/**
	 * Private constructor prevents instances of this constants holder.
	 */
	private MappingV1Constants()
	{ 
		// Hide!
	}

}
