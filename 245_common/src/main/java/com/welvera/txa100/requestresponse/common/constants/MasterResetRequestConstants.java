package com.welvera.txa100.requestresponse.common.constants;

/**
 * Request names for factory reset, product restart and checks after a reset.
 */
public class MasterResetRequestConstants {

	private MasterResetRequestConstants() {}
	
	/*
	 * factoryResetMasterConsoleTB request key.
	 */
	public static final String REQUEST_FACTORY_RESET = "factoryReset";

	/**
	 * Has no comment like its neighbours. It names the reset of RF products that are unknown.
	 */
	public static final String REQUEST_FACTORY_RESET_RF_UNKNOWN_PRODUCTS = "factoryResetRFUnknownProducts";
	
	/*
	 * Factory restart ApduProductRestart request key.
	 */
	public static final String REQUEST_FACTORY_RESTART = "productRestart";

	/*
	 * tpResetBySn
	 */
	public static final String TP_FACTORY_RESET_BY_SN = "tpResetBySn";

	/*
	 * RF request key.
	 */
	public static final String RF_READ_IA_BY_SN = "rfReadIaBySn";

	/*
	 * checkfactoryResetTP request key.
	 */
	public static final String REQUEST_CHECK_FACTORY_RESET_TP = "checkfactoryResetTP";
	
	/*
	 * Check product after reset property
	 */
	public static final String CHECK_RESET_PROPERTY = "checkReset";

	/*
	 * Check coupler after reset property
	 */
	public static final String CHECK_RESET_COUPLER_PROPERTY = "checkResetCoupler";

}
