package com.welvera.txa100.easy.installation.relearning.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * Serialized both by Gson and JAXB, so each field's SerializedName and XmlElement must carry the
 * same lowercase or camel name; renaming a Java field alone does not change the wire format.
 */
public final class RelearningDTO implements Serializable {

    /**
     * the serialVersionUID
     */
    private static final long serialVersionUID = -2634837565294611444L;

    /**
     * the state
     */
    private int state;

    /**
     * the lastStartDate
     */
    @SerializedName("laststartdate")
    @XmlElement(name = "laststartdate")
    private String lastStartDate;

    /**
     * the relearningStep
     */
    @SerializedName("relearningstep")
    @XmlElement(name = "relearningstep")
    private Integer relearningStep;

    /**
     * the totalScannedProducts
     */
    @SerializedName("totalscannedproducts")
    @XmlElement(name = "totalscannedproducts")
    private Integer totalScannedProducts;

    /**
     * the scannedProductsCount
     */
    @SerializedName("scannedproductscount")
    @XmlElement(name = "scannedproductscount")
    private Integer scannedProductsCount;

    /**
     * the totalRelearnedProducts
     */
    @SerializedName("totalrelearnedproducts")
    @XmlElement(name = "totalrelearnedproducts")
    private Integer totalRelearnedProducts;

    /**
     * the relearnedProductsCount
     */
    @SerializedName("relearnedproductscount")
    @XmlElement(name = "relearnedproductscount")
    private Integer relearnedProductsCount;

    /**
     * the relearningFailedStep
     */
    @SerializedName("relearningfailedstep")
    @XmlElement(name = "relearningfailedstep")
    private Integer relearningFailedStep;

    /**
     * the newInputsRelearned - Number of new Inputs that has been relearned.
     */
    @SerializedName("newInputsRelearned")
    @XmlElement(name = "newInputsRelearned")
    private Integer newInputsRelearned;

    /**
     * the newOutputsRelearned - Number of new Outputs that has been relearned.
     */
    @SerializedName("newOutputsRelearned")
    @XmlElement(name = "newOutputsRelearned")
    private Integer newOutputsRelearned;

    /**
     * the relearnedProductsTpCount
     */
    @SerializedName("relearnedProductsTpCount")
    @XmlElement(name = "relearnedProductsTpCount")
    private Integer relearnedProductsTpCount;

    /**
     * @return the lastStartDate
     */
    public String getLastStartDate() {
        // Already formatted text as produced by the mapper, not a date object; null when no
        // relearning info was available.
        return lastStartDate;
    }

    /**
     * @param lastStartDate
     *            the lastStartDate to set
     */
    public void setLastStartDate(final String lastStartDate) {
        this.lastStartDate = lastStartDate;
    }

    /**
     * @return the state
     */
    public int getState() {
        // Always present on the wire because it is a primitive int; when the manager returns no
        // info the DTO is sent with state 0 and every other field null.
        return state;
    }

    /**
     * @param state
     *            the state to set
     */
    public void setState(final int state) {
        this.state = state;
    }

    /**
     * @return the relearningStep
     */
    public Integer getRelearningStep() {
        // Boxed so an absent progress value stays null and can be told apart from step zero.
        return relearningStep;
    }

    /**
     * @param relearningStep
     *            the relearningStep to set
     */
    public void setRelearningStep(final Integer relearningStep) {
        this.relearningStep = relearningStep;
    }

    /**
     * @return the totalScannedProducts
     */
    public Integer getTotalScannedProducts() {
        // Paired with the scanned count below: for example, total 12 and count 5 means 5 of 12
        // products scanned so far.
        return totalScannedProducts;
    }

    /**
     * @param totalScannedProducts
     *            the totalScannedProducts to set
     */
    public void setTotalScannedProducts(final Integer totalScannedProducts) {
        this.totalScannedProducts = totalScannedProducts;
    }

    /**
     * @return the scannedProductsCount
     */
    public Integer getScannedProductsCount() {
        return scannedProductsCount;
    }

    /**
     * @param scannedProductsCount the scannedProductsCount to set
     */
    public void setScannedProductsCount(final Integer scannedProductsCount) {
        this.scannedProductsCount = scannedProductsCount;
    }

    /**
     * @return the totalRelearnedProducts
     */
    public Integer getTotalRelearnedProducts() {
        // Paired with the relearned count below in the same total-versus-progress way as the
        // scanning pair.
        return totalRelearnedProducts;
    }

    /**
     * @param totalRelearnedProducts the totalRelearnedProducts to set
     */
    public void setTotalRelearnedProducts(final Integer totalRelearnedProducts) {
        this.totalRelearnedProducts = totalRelearnedProducts;
    }

    /**
     * @return the relearnedProductsCount
     */
    public Integer getRelearnedProductsCount() {
        return relearnedProductsCount;
    }

    /**
     * @param relearnedProductsCount the relearnedProductsCount to set
     */
    public void setRelearnedProductsCount(final Integer relearnedProductsCount) {
        this.relearnedProductsCount = relearnedProductsCount;
    }

    /**
     * @return the relearningFailedStep
     */
    public Integer getRelearningFailedStep() {
        // Set only when the manager reports failed info with a non-null step; otherwise null.
        return relearningFailedStep;
    }

    /**
     * @param relearningFailedStep the relearningFailedStep to set
     */
    public void setRelearningFailedStep(final Integer relearningFailedStep) {
        this.relearningFailedStep = relearningFailedStep;
    }

    /**
     * @return the newInputsRelearned
     */
    public Integer getNewInputsRelearned() {
        // Unlike the other fields, this one and the two after keep camel case on the wire, so
        // clients must match the exact spelling.
        return newInputsRelearned;
    }

    /**
     * @param newInputsRelearned the newInputsRelearned to set
     */
    public void setNewInputsRelearned(final Integer newInputsRelearned) {
        this.newInputsRelearned = newInputsRelearned;
    }

    /**
     * @return the newOutputsRelearned
     */
    public Integer getNewOutputsRelearned() {
        return newOutputsRelearned;
    }

    /**
     * @param newOutputsRelearned the newOutputsRelearned to set
     */
    public void setNewOutputsRelearned(final Integer newOutputsRelearned) {
        this.newOutputsRelearned = newOutputsRelearned;
    }

    /**
     * @return the relearnedProductsTpCount
     */
    public Integer getRelearnedProductsTpCount() {
        return relearnedProductsTpCount;
    }

    /**
     * @param relearnedProductsTpCount the relearnedProductsTpCount to set
     */
    public void setRelearnedProductsTpCount(final Integer relearnedProductsTpCount) {
        this.relearnedProductsTpCount = relearnedProductsTpCount;
    }

}
