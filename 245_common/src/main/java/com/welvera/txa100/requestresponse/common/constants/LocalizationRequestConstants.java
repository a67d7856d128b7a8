package com.welvera.txa100.requestresponse.common.constants;

/**
 * Request names and parameter keys for localization mode.
 */
public class LocalizationRequestConstants {

	private LocalizationRequestConstants() {}

	/**
	 * startLocalizationMode request key.
	 */
	public static final String LOCALIZATION_MODE_START = "startLocalizationMode";

	/**
	 * stopLocalizationMode request key.
	 */
	public static final String LOCALIZATION_MODE_STOP = "stopLocalizationMode";
	
	/**
	 * startProductLocalizationMode request key.
	 */
	public static final String PRODUCT_LOCALIZATION_MODE_START = "startProductLocalizationMode";

	/**
	 * stopProductLocalizationMode request key.
	 */
	public static final String PRODUCT_LOCALIZATION_MODE_STOP = "stopProductLocalizationMode";

	/**
	 * refreshLocalizationMode request key.
	 */
	public static final String LOCALIZATION_MODE_REFRESH = "refreshLocalizationMode";

	/**
	 * addLocalizationItem request key.
	 */
	public static final String LOCALIZATION_ADD_ITEM = "addLocalizationItem";

	/**
	 * removeLocalizationItem request key.
	 */
	public static final String LOCALIZATION_REMOVE_ITEM = "removeLocalizationItem";

	/**
	 * removeLocalizationItems request key.
	 */
	public static final String LOCALIZATION_REMOVE_ITEMS = "removeLocalizationItems";

	/**
	 * removePhysicalEffectFromItems request key.
	 */
	public static final String LOCALIZATION_CHANGE_EFFECT_OF_ITEM = "removePhysicalEffectFromItems";

	/**
	 * Write Function Information (General) LoD.
	 */
	public static final String WRITE_LOCALIZATION_MODE_GROUP_ADDRESS = "writeLocalizationGroupAddresses";

	/**
	 * Write PersoGroupAddress in ChannelActivation localization channels LoD.
	 */
	public static final String WRITE_CHANNEL_ACTIVATION_PERSO_GROUP_ADDRESS = "writeChannelActivationPersoGroupAddress";
	
	/**
	 * Write PersoGroupAddress in Localization Mode LoD.
	 */
	public static final String WRITE_LOCALIZATION_MODE_PERSO_GROUP_ADDRESS = "writeLocalizationModePersoGroupAddress";

	/**
	 * Write GroupAddress in ChannelActivation localization channels LoD.
	 */
	public static final String WRITE_CHANNEL_ACTIVATION_GROUP_ADDRESS = "writeChannelActivationGroupAddress";


	/**
	 * Item key in request.
	 */
	public static final String ITEM = "item";

	/**
	 * Action key in request.
	 */
	public static final String ACTION = "action";

	/**
	 * Effect key in request.
	 */
	public static final String EFFECT = "effect";

	/**
	 * ManualLoc key in request.
	 */
	public static final String MANUAL_LOC = "manualLoc";

	/**
	 * Localization client key.
	 */
	public static final String LOCALIZATION_CLIENT_KEY = "clientKey";
	
	/**
	 * Product key in request.
	 */
	public static final String PRODUCT = "product";

}
