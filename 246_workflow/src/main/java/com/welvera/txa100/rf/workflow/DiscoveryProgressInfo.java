/*
 * Mutable holder of discovery progress: the current step plus counters for products found,
 * products processed, and newly found RF products, inputs and outputs. Steps read and update it
 * through getters and setters, and clear() returns it to its starting values.
 */
package com.welvera.txa100.rf.workflow;

public class DiscoveryProgressInfo {

	private DiscoveryStepEnum discoveryStep;
	/**
	 * Counters start at zero, so getters return null only if a setter or the constructor was given
	 * null.
	 */
	private Integer discoveredProductsCount = 0;
	private Integer processedProductsCount = 0;
	private Integer newProductsRfDiscovered = 0;
	private Integer newInputsDiscovered = 0;
	private Integer newOutputsDiscovered = 0;

	/**
	 * Sets only the step and the discovered count; the other counters stay at zero.
	 */
	public DiscoveryProgressInfo(DiscoveryStepEnum discoveryStep, Integer discoveredProductsCount) {
		super();
		this.discoveryStep = discoveryStep;
		this.discoveredProductsCount = discoveredProductsCount;
	}

	public DiscoveryProgressInfo() {
	}

	public DiscoveryStepEnum getDiscoveryStep() {
		return discoveryStep;
	}

	public Integer getDiscoveredProductsCount() {
		return discoveredProductsCount;
	}

	public Integer getProcessedProductsCount() {
		return processedProductsCount;
	}

	public Integer getNewProductsRfDiscovered() {
		return newProductsRfDiscovered;
	}

	public Integer getNewInputsDiscovered() {
		return newInputsDiscovered;
	}

	public Integer getNewOutputsDiscovered() {
		return newOutputsDiscovered;
	}

	public void setNewProductsRfDiscovered(Integer newProductsRfDiscovered) {
		this.newProductsRfDiscovered = newProductsRfDiscovered;
	}

	public void setDiscoveryStep(DiscoveryStepEnum discoveryStep) {
		this.discoveryStep = discoveryStep;
	}

	public void setDiscoveredProductsCount(Integer discoveredProductsCount) {
		this.discoveredProductsCount = discoveredProductsCount;
	}

	public void setProcessedProductsCount(Integer processedProductsCount) {
		this.processedProductsCount = processedProductsCount;
	}

	public void setNewInputsDiscovered(Integer newInputsDiscovered) {
		this.newInputsDiscovered = newInputsDiscovered;
	}

	public void setNewOutputsDiscovered(Integer newOutputsDiscovered) {
		this.newOutputsDiscovered = newOutputsDiscovered;
	}

	public void clear() {
		// The step goes back to null, as after the no-argument constructor, not to the first enum
		// value.
		discoveryStep = null;
		discoveredProductsCount = 0;
		processedProductsCount = 0;
		newProductsRfDiscovered = 0;
		newInputsDiscovered = 0;
		newOutputsDiscovered = 0;
	}

}
