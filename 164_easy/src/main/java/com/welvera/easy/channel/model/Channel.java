package com.welvera.easy.channel.model;

import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Interface which defines a channel. The interface mainly provides accessors, getter, setters, but also persistence
 * methods (fromMap, toMap ...)
 *
 */
public interface Channel extends MappableChannel {

    /**
     * Get the parameters of the channel.
     *
     * @return the parameters of the channel.
     */
    Map<Long, BigDecimal> getParameters();

    /**
     * Update the channel functionality with informations from a persistence map
     *
     * @param persistenceFunctionMap
     *            Functions extracted from persistence
     * @throws PersistenceException
     *             error during update
     */
    void mergePersistenceToCatalog(final Map<String, Object> persistenceFunctionMap) throws PersistenceException;

    /**
     * Update the channel functionality with informations from a persistence map
     *
     * @param persistenceFunctionMap
     *            Functions extracted from persistence
     * @param subunit
     *            The subunit number
     * @throws PersistenceException
     *             error during update
     */
    void mergePersistenceToCatalog(final Map<String, Object> persistenceFunctionMap, Integer subunit)
            throws PersistenceException;

    /**
     * Get the function parameter of the channel.
     *
     * @return the function parameter of the channel.
     */
    Parameter getFunctionParameter();

    /**
     * Get a datapoint by its id
     *
     * @param dpId
     *            the requested datapoint ID
     * @return the requested datapoint.
     */
    DataPoint getDataPoint(Long dpId);

    /**
     * Returns true if its a generic channel
     */
    boolean isGenericChannel();

    /**
     * @return the category
     */
    ChannelCategoryEnum getCategory();

    /**
     * @param category
     *            the category to set
     */
    void setCategory(ChannelCategoryEnum category);

    /**
     * @return the localization index
     */
    Integer getLocalizationIndex();

    /**
     * @param localizationIndex
     *            the localization index to set
     */
    void setLocalizationIndex(Integer localizationIndex);

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getContext();

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContext(Map<String, Object> context);

    /**
     * @param containerSize
     *            the container size to set
     */
    public void setContainerSize(Integer containerSize);

    /**
     * @return the container size
     */
    public Integer getContainerSize();

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCreateDate(DateTime createDate);

    /**
     * {@inheritDoc}
     */
    @Override
    public DateTime getCreateDate();

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSubunit(Integer subunit);

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getSubunit();

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateProperties(Map<String, Object> properties);

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getUserFunctionId();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDevice();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFpl();

    /**
     * @return the isInput
     */
    public Boolean isInput();

    /**
     * @param isInput
     *            the isInput to set
     */
    public void setInput(Boolean isInput);

    /**
     * @return the isOutput
     */
    public Boolean isOutput();

    /**
     * @param isOutput
     *            the isOutput to set
     */
    public void setOutput(Boolean isOutput);

    /**
     * Returns the index of the channel in the product representation.
     *
     * @return the index of the channel in the product representation.
     */
    public Integer getDisplayIndex();

    /**
     * Sets the index of the channel in the product representation.
     *
     * @param displayIndex
     *            The index of the channel in the product representation.
     */
    public void setDisplayIndex(final Integer displayIndex);

    /**
     * Returns the connection codes lists uploaded for the channel.
     *
     * @return the connection codes lists uploaded for the channel.
     */
    public Map<Integer, ConnectionCodesLists> getConnectionCodesLists();

    /**
     * Sets the connectionCodesLists uploaded for the channel.
     *
     * @param connectionCodesLists
     *            the connectionCodesLists to set.
     */
    public void setConnectionCodesLists(final Map<Integer, ConnectionCodesLists> connectionCodesLists);

    /**
     * Set the initialization parameter frames uploaded for this channel
     *
     * @param initParameterFrames
     *            the list of the init parameters
     */
    public void setInitParameterFrames(List<ChannelOfProduct.InitParameterFrames.InitParameterFrame> initParameterFrames);

    /**
     * Returns the initialization parameter frames uploaded for this channel
     *
     * @return the initialization parameter frames uploaded for this channel
     */
    public List<ChannelOfProduct.InitParameterFrames.InitParameterFrame> getInitParameterFrames();

    /**
     * Returns the ascii code of the channel
     *
     * @return the ascii code of the channel
     */
    public byte[] getAsciiCode();

    /**
     * Set the ascii code of the channel
     *
     * @param asciiCode
     *            the ascii code of the channel
     */
    public void setAsciiCode(final byte[] asciiCode);

    public String getProductCommercialReference();

    public void setProductCommercialReference(String productCommercialReference);

    public int getProductIndex();

    public void setProductIndex(int moduleIndex);

    /**
     * Says if there is or not a function at the paramerter number 0. (not jut a param zero, the function itself)
     *
     * @return true if there is a function.
     */
    boolean hasAFunction();

    /**
     * Returns an independent channel; BasicChannel builds it from a toMap/fromMap round trip.
     */
    Channel copy();
}
