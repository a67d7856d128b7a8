/*
 * String names for the product relearning worker factory and its step factories: one for the
 * worker itself, then step factories for RF product, TP and RF product channel, group link,
 * consolidation, validation and initialization.
 */
package com.welvera.easy.installation.constants;

/**
 * Constants used by worker factory
 */
public class ProductRelearningWorkerFactoryConstants {

	public static final String RELEARNING_WORKER_FACTORY = "productRelearningWorker";
	public static final String RF_PRODUCT_RELEARNING_STEP_FACTORY = "RfProductRelearningStepFactory";

	public static final String TP_PRODUCT_CHANNEL_RELEARNING_STEP_FACTORY = "TpProductChannelRelearningStepFactory";
	public static final String RF_PRODUCT_CHANNEL_RELEARNING_STEP_FACTORY = "RfProductChannelRelearningStepFactory";
	public static final String GROUP_LINK_RELEARNING_STEP_FACTORY = "GroupLinkRelearningStepFactory";

	public static final String CONSOLIDATION_RELEARNING_STEP_FACTORY = "ConsolidationRelearningStepFactory";
	public static final String VALIDATION_RELEARNING_STEP_FACTORY = "ValidationRelearningStepFactory";

	public static final String INITIALIZER_RELEARNING_STEP_FACTORY = "InitializerRelearningStepFactory";

	/**
	 * Only static names are held, so instances are blocked.
	 */
	private ProductRelearningWorkerFactoryConstants() {}
}
