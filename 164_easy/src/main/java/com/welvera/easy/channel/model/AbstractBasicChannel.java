/*
 * Serves as the abstract base for plain channel objects, holding catalog-side attributes such as
 * category, indexes, ASCII code, connection codes and init frames on top of MappableChannelImpl.
 * The parameter map, data point lookup and persistence merge are all derived from the inherited
 * functionalBlocks collection rather than from stored copies. The collection setters keep their
 * own map and list instances and refill them in place. The ASCII code setter stores a copy of the
 * array it is given.
 */
package com.welvera.easy.channel.model;

import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a channel (as POJO) that is not able to be fed on demand.
 *
 */
public abstract class AbstractBasicChannel extends MappableChannelImpl implements Channel {

    private static final long serialVersionUID = 865698459297519437L;

    /**
     * slf4j logger used to log debug information.
     */
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Channel category.
     */
    protected ChannelCategoryEnum category;

    /**
     * container size of the channel.
     */
    protected Integer containerSize;

    /**
     * Says if the channel is also an input channel
     */
    protected Boolean isInput;

    /**
     * Says if the channel is also an output channel
     */
    protected Boolean isOutput;

    /**
     * Index of the channel in the product representation.
     */
    private Integer displayIndex;

    /**
     * Index used in the .mil file.
     */
    protected Integer localizationIndex;

    /**
     * ASCII code of the channel.
     */
    protected byte[] asciiCode;

    /**
     * Connection Codes associated to the channel
     */
    private final Map<Integer, ConnectionCodesLists> connectionCodesLists = new HashMap<Integer, ConnectionCodesLists>();

    /**
     * List of all the initialization parameter frames of the channel
     */
    private final List<ChannelOfProduct.InitParameterFrames.InitParameterFrame> initParameterFrames = new ArrayList<ChannelOfProduct.InitParameterFrames.InitParameterFrame>();

    /**
     * The name of the product's commercial reference.
     */
    private String productCommercialReference;

    /**
     * The product module index.
     */
    private int productIndex;

    public AbstractBasicChannel() {
        // Nothing to do.
    }

    public AbstractBasicChannel(final Long id) {
        super(id);
    }

    /**
     * @return the category
     */
    @Override
    public ChannelCategoryEnum getCategory() {
        return category;
    }

    /**
     * @param category
     *            the category to set
     */
    @Override
    public void setCategory(final ChannelCategoryEnum category) {
        this.category = category;
    }

    @Override
    public void setContainerSize(final Integer containerSize) {
        this.containerSize = containerSize;
    }

    @Override
    public Integer getContainerSize() {
        return containerSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Long, BigDecimal> getParameters() {
        // A new map is built on each call. If two blocks hold a parameter with the same id, the
        // block visited later overwrites the earlier value.
        final Map<Long, BigDecimal> result = new HashMap<>();
        for (final FunctionalBlock block : functionalBlocks) {
            for (final Parameter param : block.getParameters()) {
                result.put(param.getId(), param.getValue());
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataPoint getDataPoint(final Long dataPointId) {
        // Iterates over a snapshot list of the blocks and returns the first data point whose id
        // equals the argument, checking block by block. It returns null when nothing matches.
        final List<FunctionalBlock> functionList = new ArrayList<FunctionalBlock>(getFunctionalBlocks());
        for (final FunctionalBlock functionalBlock : functionList) {
            final Collection<DataPoint> dataPoints = functionalBlock.getDataPoints();
            for (final DataPoint dataPoint : dataPoints) {
                if (dataPoint.getId().equals(dataPointId)) {
                    return dataPoint;
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isGenericChannel() {
        // This base class reports false for every channel.
        return false;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mergePersistenceToCatalog(final Map<String, Object> functionsMap) throws PersistenceException {
        // A null subunit is passed through to the two-argument overload.
        mergePersistenceToCatalog(functionsMap, null);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mergePersistenceToCatalog(final Map<String, Object> functionsMap, final Integer subUnit) throws PersistenceException {
        // Each key must parse as a Long block id, otherwise Long.valueOf throws
        // NumberFormatException. Each value must be a map that fromMap can read.
        for (final Map.Entry<String, Object> functionEntry : functionsMap.entrySet()) {
            logger.debug(" the map of functions is " + (functionEntry.getValue()));

            // Conversion of the map into a FunctionalBlock persistence object.
            final FunctionalBlock persistenceFunctionalBlock = new FunctionalBlockImpl();
            persistenceFunctionalBlock.setId(Long.valueOf(functionEntry.getKey()));
            persistenceFunctionalBlock.fromMap((Map<String, Object>) functionEntry.getValue());

            // Merge the loaded functional block into each functional block of the channel.
            for (final FunctionalBlock channelFunctionalBlock : new ArrayList<FunctionalBlock>(functionalBlocks)) {
                channelFunctionalBlock.mergePersistenceToCatalog(persistenceFunctionalBlock, subUnit);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDevice() {
        // device is an inherited field.
        return device;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDevice(final boolean device) {
        this.device = device;
    }

    @Override
    public Boolean isInput() {
        return this.isInput;
    }

    @Override
    public void setInput(final Boolean isInput) {
        this.isInput = isInput;
    }

    @Override
    public Boolean isOutput() {
        return this.isOutput;
    }

    @Override
    public void setOutput(final Boolean isOutput) {
        this.isOutput = isOutput;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getDisplayIndex() {
        return displayIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDisplayIndex(final Integer displayIndex) {
        this.displayIndex = displayIndex;
    }

    @Override
    public Integer getLocalizationIndex() {
        return localizationIndex;
    }

    @Override
    public void setLocalizationIndex(final Integer localizationIndex) {
        this.localizationIndex = localizationIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Integer, ConnectionCodesLists> getConnectionCodesLists() {
        // Returns the live internal map, so callers' changes go straight into the channel.
        return connectionCodesLists;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setConnectionCodesLists(final Map<Integer, ConnectionCodesLists> connectionCodesLists) {
        // The field instance is kept, so a map obtained earlier from the getter sees the new
        // contents. Clearing happens first, so if putAll then throws, for example on a null
        // argument, the map is left empty.
        this.connectionCodesLists.clear();
        this.connectionCodesLists.putAll(connectionCodesLists);
    }

    @Override
    public void setInitParameterFrames(final List<ChannelOfProduct.InitParameterFrames.InitParameterFrame> initParameterFrames) {
        // Same in-place refill as the connection codes, and a failure partway through leaves the
        // list empty.
        this.initParameterFrames.clear();
        this.initParameterFrames.addAll(initParameterFrames);
    }

    @Override
    public List<ChannelOfProduct.InitParameterFrames.InitParameterFrame> getInitParameterFrames() {
        return initParameterFrames;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProductCommercialReference() {
        return productCommercialReference;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProductCommercialReference(final String productReadOnlyName) {
        this.productCommercialReference = productReadOnlyName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getProductIndex() {
        return productIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProductIndex(final int productIndex) {
        this.productIndex = productIndex;
    }

    @Override
    public void setAsciiCode(final byte[] asciiCode) {
        // Stores a copy so later changes to the caller's array do not reach the channel, and null
        // is kept as null.
        if (asciiCode != null) {
            this.asciiCode = Arrays.copyOf(asciiCode, asciiCode.length);
        } else {
            this.asciiCode = null;
        }
    }

    @Override
    public byte[] getAsciiCode() {
        // Returns the internal array itself, not a copy.
        return asciiCode;
    }

    @Override
    public String toString() {
        // Only the id is printed, even for subclasses.
        return "AbstractBasicChannel [id=" + id + "]";
    }

}
