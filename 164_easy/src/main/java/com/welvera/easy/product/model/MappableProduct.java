package com.welvera.easy.product.model;

import com.welvera.easy.address.model.DD2;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.model.RelearningState;
import com.welvera.txa100.requestresponse.common.entity.ProductState;
import com.hg.osgi.fwk.persistence.entity.MappableEntity;

import org.joda.time.DateTime;

/**
 * Interface entity mappable product
 */
public interface MappableProduct extends MappableEntity {

    /**
     * @return media
     */
    MediaType getMedia();

    /**
     * @param media
     */
    void setMedia(MediaType media);

    /**
     * @return profile
     */
    ProductProfile getProfile();

    /**
     * @param profile
     */
    void setProfile(ProductProfile profile);

    /**
     * @return serialNumber
     */
    SerialNumber getSerialNumber();

    /**
     * @param serialNumber
     */
    void setSerialNumber(SerialNumber serialNumber);

    /**
     * @return id
     */
    long getId();

    /**
     * @param id
     */
    void setId(long id);

    /**
     * @return individualAddress
     */
    IndividualAddress getIndividualAddress();

    /**
     * @param individualAddress
     */
    void setIndividualAddress(IndividualAddress individualAddress);

    /**
     * @return DD2/PCL
     */
    DD2 getDD2();

    /**
     * @param productCatalogReference
     */
    void setDD2(DD2 productCatalogReference);

    /**
     * @param createDate
     */
    void setCreateDate(DateTime createDate);

    /**
     * @return createDate
     */
    DateTime getCreateDate();

    /**
     * @return name
     */
    String getName();

    /**
     * @param name
     */
    void setName(String name);

    /**
     * @return usage
     */
    String getUsage();

    /**
     * @param usage
     */
    void setUsage(String usage);

    /**
     * @return landmark
     */
    String getLandmark();

    /**
     * @param landmark
     */
    void setLandmark(String landmark);

    /**
     * @return location
     */
    String getLocation();

    /**
     * @param location
     */
    void setLocation(String location);

    /**
     * @return state
     */
    ProductState getState();

    /**
     * @param state
     */
    void setState(ProductState state);

    /**
     * @return index
     */
    Integer getIndex();

    /**
     * @param index
     */
    void setIndex(Integer index);

    /**
     * @return needsAMSync
     */
    boolean isNeedsAMSync();

    /**
     * @param needsAMSync
     */
    void setNeedsAMSync(boolean needsAMSync);

    /**
     * @return productCatalogReference
     */
    String getProductCatalogReference();

    /**
     * @param productCatalogReference
     */
    void setProductCatalogReference(String productCatalogReference);

    /**
     * @return version the product version
     */
    Integer getVersion();

    /**
     * @param version the product version to set
     */
    void setVersion(Integer version);

    /**
     * @param isNew
     */
    void setNew(boolean isNew);

    /**
     * @return isNew
     */
    boolean isNew();

    /**
     * getter of configurationObjectIndex
     * 
     * @return the configurationObjectIndex
     */
    Integer getConfigurationObjectIndex();

    /**
     * setter for configurationObjectIndex
     * 
     * @param configurationObjectIndex the configurationObjectIndex to set
     */
    void setConfigurationObjectIndex(Integer configurationObjectIndex);

    /**
     * return the objectIndex of eMode object
     * 
     * @return eModeObjectIndex
     */
    Integer geteModeObjectIndex();

    /**
     * set the eMode objectIndex
     * 
     * @param eModeObjectIndex
     */
    void seteModeObjectIndex(Integer eModeObjectIndex);

    /**
     * @return the isRepeatable
     */
    boolean isRepeatable();

    /**
     * @param isRepeatable the isRepeatable to set
     */
    void setRepeatable(boolean isRepeatable);

    /**
     * @return the isRepeater
     */
    boolean isRepeater();

    /**
     * @param isRepeater the isRepeater to set
     */
    void setRepeater(boolean isRepeater);

    /**
     * @return the canBeReplaced
     */
    boolean isCanBeReplaced();

    /**
     * @param canBeReplaced the canBeReplaced to set
     */
    void setCanBeReplaced(boolean canBeReplaced);

    /**
     * @return the canDuplicate
     */
    boolean isCanDuplicate();

    /**
     * @param canDuplicate the canDuplicate to set
     */
    void setCanDuplicate(boolean canDuplicate);

    /**
     * @return the isRfMixte
     */
    boolean isRfMixte();

    /**
     * @param isRfMixte the isRfMixte to set
     */
    void setRfMixte(boolean isRfMixte);

    /**
     * @return the isRfUnidir
     */
    boolean isRfUnidir();

    /**
     * @param isRfUnidir the isRfUnidir to set
     */
    void setRfUnidir(boolean isRfUnidir);

    /**
     * @param relearningState
     */
    void setRelearningState(RelearningState relearningState);

    /**
     * @return the relearningState
     */
    RelearningState getRelearningState();

    /**
     * @return the occupationLinkMax
     */
    int getOccupationLinkMax();

    /**
     * @param occupationLinkMax the occupationLinkMax to set
     */
    void setOccupationLinkMax(int occupationLinkMax);

    /**
     * @return the needRestartAfterDwld
     */
    boolean isNeedRestartAfterDwld();

    /**
     * @param needRestartAfterDwld the needRestartAfterDwld to set
     */
    void setNeedRestartAfterDwld(boolean needRestartAfterDwld);

}
