/*
 * Holds a snapshot of a discovery run for the REST application: when it last started, its state
 * and step, how many products it counts and has processed, and how many new RF products, inputs
 * and outputs it found.
 */
package com.welvera.txa100.easy.installation.discovery.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * 
 * Transfer object to return the state of a discovery to the rest application.
 * 
 */
public final class DiscoveryDTO implements Serializable {

	private static final long serialVersionUID = -2634837565294611444L;

	/**
	 * Each annotated field gets one lowercase key used for both Gson JSON and JAXB XML, so the two
	 * formats match.
	 */
	@SerializedName("laststartdate")
	@XmlElement(name = "laststartdate")
	private String			lastStartDate;

	/**
	 * This is a primitive int, so an unset state reads as 0 rather than null. It and step carry no
	 * annotations, so Gson writes them under their field names, state and step.
	 */
	private int				state;

	/**
	 * This is boxed like the counters below, so null means the value was never set rather than
	 * zero.
	 */
	private Integer			step;

	@SerializedName("productscount")
	@XmlElement(name = "productscount")
	private Integer			productsCount;

	@SerializedName("processedproductscount")
	@XmlElement(name = "processedproductscount")
	private Integer			processedProductsCount;

	@SerializedName("newproductsrfdiscovered")
	@XmlElement(name = "newproductsrfdiscovered")
	private Integer			newProductsRfDiscovered;

	@SerializedName("newinputsdiscovered")
	@XmlElement(name = "newinputsdiscovered")
	private Integer			newInputsDiscovered;

	@SerializedName("newoutputsdiscovered")
	@XmlElement(name = "newoutputsdiscovered")
	private Integer			newOutputsDiscovered;

	public DiscoveryDTO() {
		super();
	}

	public String getLastStartDate() {
		return lastStartDate;
	}

	public void setLastStartDate(String lastStartDate) {
		this.lastStartDate = lastStartDate;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Integer getStep() {
		return step;
	}

	public void setStep(Integer step) {
		this.step = step;
	}

	public Integer getProductsCount() {
		return productsCount;
	}

	public void setProductsCount(Integer productsCount) {
		this.productsCount = productsCount;
	}

	public Integer getProcessedProductsCount() {
		return processedProductsCount;
	}

	public void setProcessedProductsCount(Integer processedProductsCount) {
		this.processedProductsCount = processedProductsCount;
	}

	public Integer getNewProductsRfDiscovered() {
		return newProductsRfDiscovered;
	}

	public void setNewProductsRfDiscovered(Integer newProductsRfDiscovered) {
		this.newProductsRfDiscovered = newProductsRfDiscovered;
	}

	public Integer getNewInputsDiscovered() {
		return newInputsDiscovered;
	}

	public void setNewInputsDiscovered(Integer newInputsDiscovered) {
		this.newInputsDiscovered = newInputsDiscovered;
	}

	public Integer getNewOutputsDiscovered() {
		return newOutputsDiscovered;
	}

	public void setNewOutputsDiscovered(Integer newOutputsDiscovered) {
		this.newOutputsDiscovered = newOutputsDiscovered;
	}
}
