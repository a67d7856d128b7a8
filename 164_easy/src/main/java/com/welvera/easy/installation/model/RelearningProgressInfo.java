package com.welvera.easy.installation.model;

/**
 * Info for the relearning progress. Contains the current step and numbers for
 * the progress in each step.
 */
public class RelearningProgressInfo {
	
	/**
	 * The defaults are a NONE step and zero counters, so a fresh instance reads as no progress.
	 * The setters do accept null for all of these.
	 */
	private RelearningStepEnum relearningStep = RelearningStepEnum.NONE;
	
	/**
	 * The counters are boxed Integers and are persisted as Integer values. A caller that unboxes a
	 * counter after it was set to null gets a NullPointerException.
	 */
	private Integer totalScannedProducts = 0;
	private Integer scannedProductsCount = 0;
	private Integer totalRelearnedProducts = 0;
	private Integer relearnedProductsCount = 0;
	private Integer relearnedProductsTpCount = 0;
	private Integer newInputsRelearned = 0;
	private Integer newOutputsRelearned = 0;

	/**
	 * Returns the current relearning step.
	 * @return enum
	 */
	public RelearningStepEnum getRelearningStep() {
		return relearningStep;
	}

	/**
	 * Returns the total scanned products during relearning.
	 * 
	 * @return count
	 */
	public Integer getTotalScannedProducts() {
		return totalScannedProducts;
	}

	/**
	 * Returns the count of scanned products during relearning.
	 * @return count
	 */
	public Integer getScannedProductsCount() {
		return scannedProductsCount;
	}

	/**
	 * Returns the total relearned products during relearning.
	 * 
	 * @return count
	 */
	public Integer getTotalRelearnedProducts() {
		return totalRelearnedProducts;
	}

	/**
	 * Returns the count of relearned products during relearning.
	 * @return count
	 */
	public Integer getRelearnedProductsCount() {
		return relearnedProductsCount;
	}

	
	/**
	 * Returns the number of relearned products for TP during relearning.
	 * 
	 * @return number
	 */
	public Integer getRelearnedProductsTpCount() {
		return relearnedProductsTpCount;
	}

	
	/**
	 * Sets the number of relearned products for TP
	 * @param relearnedProductsTpCount
	 */
	public void setRelearnedProductsTpCount(Integer relearnedProductsTpCount) {
		this.relearnedProductsTpCount = relearnedProductsTpCount;
	}

	/**
	 * Returns the number of relearned inputs during relearning.
	 * 
	 * @return number
	 */
	public Integer getNewInputsRelearned() {
		return newInputsRelearned;
	}
	
	/**
	 * Sets the number of relearned inputs
	 */
	public void setNewInputsRelearned(Integer newInputsRelearned) {
		this.newInputsRelearned = newInputsRelearned;
	}

	/**
	 * Returns the number of relearned outputs during relearning.
	 * 
	 * @return number
	 */
	public Integer getNewOutputsRelearned() {
		return newOutputsRelearned;
	}
	
	/**
	 * Sets the number of relearned outputs
	 */
	public void setNewOutputsRelearned(Integer newOutputsRelearned) {
		this.newOutputsRelearned = newOutputsRelearned;
	}

	/**
	 * Sets the relearning step.
	 * @param relearningStep
	 */
	public void setRelearningStep(final RelearningStepEnum relearningStep) {
		this.relearningStep = relearningStep;
	}

	/**
	 * set the total scanned products during relearning.
	 * 
	 * @param totalScannedProducts
	 */
	public void setTotalScannedProducts(final Integer totalScannedProducts) {
		this.totalScannedProducts = totalScannedProducts;
	}

	/**
	 * Set the count of scanned products during relearning.
	 * 
	 * @param scannedProductsCount
	 */
	public void setScannedProductsCount(final Integer scannedProductsCount) {
		this.scannedProductsCount = scannedProductsCount;
	}

	/**
	 * Set the total relearned products during relearning.
	 * 
	 * @param totalRelearnedProducts
	 */
	public void setTotalRelearnedProducts(final Integer totalRelearnedProducts) {
		this.totalRelearnedProducts = totalRelearnedProducts;
	}

	/**
	 * Set the count of relearned products during relearning.
	 * @param relearnedProductsCount
	 */
	public void setRelearnedProductsCount(final Integer relearnedProductsCount) {
		this.relearnedProductsCount = relearnedProductsCount;
	}
}
