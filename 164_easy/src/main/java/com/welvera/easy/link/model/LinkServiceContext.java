/*
 * Carries the parameters a link service needs for one device: product profile, individual address,
 * object index, base offset and a transmit flag, all fixed at creation. startIndex and dptNumber
 * can still be changed. Instances come only from the three static factories, which call the
 * private constructor. The read factory leaves dptNumber null, and the two add/delete factories
 * pass it through. No factory sets startIndex, so it stays null until setStartIndex is called.
 */
package com.welvera.easy.link.model;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.ProductProfile;

public class LinkServiceContext {
  private final IndividualAddress individualAddress;
  private final ProductProfile productProfile;
  private final Integer objectIndex;
  private final Integer baseOffset;
  private final boolean transmit;
  /**
   * Null after construction in every factory path; only setStartIndex assigns it.
   */
  private Integer startIndex;
  private Integer dptNumber;

  /**
   * The profile comes first here, while the fields are assigned in a different order; the
   * factories pass their arguments in this constructor's order.
   */
  private LinkServiceContext(ProductProfile productProfile, IndividualAddress individualAddress, Integer objectIndex, Integer baseOffset, Integer dpNumber, boolean transmit) {
    this.individualAddress = individualAddress;
    this.objectIndex = objectIndex;
    this.baseOffset = baseOffset;
    this.productProfile = productProfile;
    this.dptNumber = dpNumber;
    this.transmit = transmit;
  }

  /**
   * @return the objectIndex
   */
  public Integer getObjectIndex() {
    return objectIndex;
  }

  public Integer getDptNumber() {
    return dptNumber;
  }

  public void setDptNumber(Integer dptNumber) {
    this.dptNumber = dptNumber;
  }

  /**
   * @return the baseOffset
   */
  public Integer getBaseOffset() {
    return baseOffset;
  }

  /**
   * @return the startIndex
   */
  public Integer getStartIndex() {
    return startIndex;
  }

  /**
   * @param startIndex the startIndex to set
   */
  public void setStartIndex(Integer startIndex) {
    this.startIndex = startIndex;
  }

  /**
   * @return the individualAddress
   */
  public IndividualAddress getIndividualAddress() {
    return individualAddress;
  }

  /**
   * @return the productProfile
   */
  public ProductProfile getProductProfile() {
    return productProfile;
  }

  public static LinkServiceContext newLinkServiceContextForReadGroupAddress(ProductProfile productProfile, IndividualAddress individualAddress, Integer objectIndex,
      Integer baseOffset, boolean transmit) {
    // Passes null for the datapoint type number, which a caller may later supply through
    // setDptNumber.
    return new LinkServiceContext(productProfile, individualAddress, objectIndex, baseOffset, null, transmit);
  }

  public static LinkServiceContext newLinkServiceContextForAddOrDeleteGroupAddressService(ProductProfile productProfile, IndividualAddress individualAddress,
      Integer objectIndex, Integer baseOffset, Integer dpNumber, boolean transmit) {
    return new LinkServiceContext(productProfile, individualAddress, objectIndex, baseOffset, dpNumber, transmit);
  }

  public static LinkServiceContext newLinkServiceContextForAddOrDeleteGroupAddressLocalizationPerso(ProductProfile productProfile,
      IndividualAddress individualAddress, Integer objectIndex, Integer baseOffset, Integer dpNumber, boolean transmit) {
    // Passes its arguments exactly as the AddOrDeleteGroupAddressService factory does, so the two
    // produce equivalent contexts.
    return new LinkServiceContext(productProfile, individualAddress, objectIndex, baseOffset, dpNumber, transmit);
  }

  public boolean isTransmit() {
    return transmit;
  }

}
