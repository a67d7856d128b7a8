package com.welvera.domovea.automation.commons.constants;

/**
 * Contains all constants using in automation modules.
 * 
 */
public class AutomationConstants {

	/**
	 * Attribute key AUTOMATION_TYPE.
	 */
	public static final String ATTRIBUTE_AUTOMATION_TYPE_KEY = "automationType";

	/**
	 * Attribute value for SEQUENCE AUTOMATION Type.
	 */
	public static final String ATTRIBUTE_AUTOMATION_TYPE_SEQUENCE = "SEQUENCE";

	/**
	 * Attribute value for DOMOGRAM AUTOMATION Type.
	 */
	public static final String ATTRIBUTE_AUTOMATION_TYPE_DOMOGRAM = "DOMOGRAM";

	/**
	 * Attribute value for TARIFF_SCHEDULED AUTOMATION Type.
	 */
	public static final String ATTRIBUTE_AUTOMATION_TYPE_TARIFF_SCHEDULED = "TARIFF_SCHEDULED";

	/**
	 * Attribute value for HOME_STATUS AUTOMATION Type.
	 */
	public static final String ATTRIBUTE_AUTOMATION_TYPE_HOME_STATUS = "HOME_STATUS";

	/**
	 * Attribute value for VARIABLE AUTOMATION Type.
	 */
	public static final String ATTRIBUTE_AUTOMATION_TYPE_VARIABLE = "VARIABLE";

}
