package com.welvera.txa100.easy.knx.product.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.channel.parameters.ParameterStartIndexComparator;
import com.welvera.easy.channel.parameters.ParameterValuesConvertor;
import com.welvera.easy.channel.parameters.ParameterValuesConvertorFactory;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.channel.ParameterConversionException;
import com.welvera.txa100.easy.knx.product.ParameterService;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.scr.PropertiesUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the ParameterService.
 */
@Component
@Service(ParameterService.class)
@Properties({ @Property(name = "propertyMedia", value = "TP") })
public class ParameterServiceImpl implements ParameterService {

    /**
     * The logger.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Maximum data bytes written in one batch.
     */
    private static final int DATA_BYTE_LIMIT = 10;

    /**
     * The max value of one byte.
     */
    private static final int MAX_INT_1_BYTE = 256;

    /**
     * The Knx communication service.
     */
    @Reference
    KnxCommunicator communicator;

    /**
     * The catalog service.
     */
    @Reference
    CatalogService catalogService;

    /**
     * The component context.
     */
    protected ComponentContext componentContext;

    /**
     * Called after the service is been activated.
     * @param ctxt component context
     */
    @Activate
    protected void activate(final ComponentContext ctxt) {
        componentContext = ctxt;
    }

    @Override
    public Parameter readParameter(final IndividualAddress address, final Parameter parameter)
            throws ChannelException {
        // check if the parameter is null
        if (parameter == null) {
            // throw exception
            throw new ChannelException("Parameter is null", ChannelExceptionCode.PARAMETER_ERROR);
        }
        int objectIndex = parameter.getObjectIndex();
        List<Parameter> batch = new ArrayList<Parameter>();
        batch.add(parameter);
        // The single-parameter batch gives the number of cells the parameter spans from its start
        // index, e.g. start 2, container 1 byte, offset 4, size 8 gives ((16+4+8-1)/8)-2+1 = 2.
        int count = getCount(batch);
        int startIndex = parameter.getStartIndex();
        int propertyId = parameter.getPropertyID();

        byte[] result = null;
        try {
            result = communicator.propertyRead(address, objectIndex, propertyId, count, startIndex);
        } catch (KnxCommunicatorException e) {
            throw new ChannelException("Error while reading Parameter value", e, ChannelExceptionCode.PARAMETER_ERROR);
        }
        // The first 4 bytes of the reply are a header; only the bytes after them are decoded as
        // the value. A reply shorter than 4 bytes makes copyOfRange throw.
        result = Arrays.copyOfRange(result, 4, result.length);
        parameter.setValue(getParameterValueFromData(result, parameter));
        return parameter;
    }

    @Override
    public List<Parameter> readParameters(final byte[] bytes, final List<Parameter> parameters)
            throws ChannelException {
        if ((bytes != null) && (bytes.length > 0)) {
            // Sorts the caller's list in place; the first parameter with a start index sets the
            // base for private parameters.
            Collections.sort(parameters, new ParameterStartIndexComparator());
            Parameter firstParameter = null;
            // for each parameter of the batch of parameters, calculate the value of the parameter if it's
            // indexed by start index
            for (Parameter parameter : parameters) {
                if (parameter.getStartIndex() != null) {
                    if (firstParameter == null) {
                        firstParameter = parameter;
                    }
                    BigDecimal result = getParameterValueFromAllTheParamValues(bytes, firstParameter.getStartIndex(),
                            parameter);
                    parameter.setValue(result);
                }
            }
        }
        return parameters;
    }

    @Override
    public void writeParameter(final IndividualAddress address, final Parameter parameter) throws ChannelException {
        // check if the parameter is null
        if (parameter == null) {
            // throw exception
            throw new ChannelException("Parameter is null", ChannelExceptionCode.PARAMETER_ERROR);
        }
        // get the parameters that are important for the length of data
        int objectIndex = parameter.getObjectIndex();
        // A single parameter is written over every cell it spans from its start index.
        List<Parameter> batch = new ArrayList<Parameter>();
        batch.add(parameter);
        int count = getCount(batch);
        int startIndex = parameter.getStartIndex();
        int propertyId = parameter.getPropertyID();
        // get the data from the parameter
        byte[] data = count == 1 ? getDataFromParameter(parameter) : getDataFromParameters(batch, new byte[0], count);
        // send the data
        try {
            communicator.propertyWrite(address, objectIndex, propertyId, count, startIndex, data);
        } catch (KnxCommunicatorException e) {
            throw createWritingParameterChannelException(e);
        }
    }

    @Override
    public void writeParameter(final IndividualAddress individualAddress, final int objectIndex, final int propertyId,
            final int count, final int startIndex, final byte[] data) throws ChannelException {
        try {
            communicator.propertyWrite(individualAddress, objectIndex, propertyId, count, startIndex, data);
        } catch (KnxCommunicatorException e) {
            throw createWritingParameterChannelException(e);
        }
    }

    /**
     * Creates a new channel exception that represent a generic error while writing parameters.
     *
     * @param e the cause
     * @return a channel exception
     */
    private ChannelException createWritingParameterChannelException(final KnxCommunicatorException e) {
        return new ChannelException("Error while writing Parameter value", e, ChannelExceptionCode.PARAMETER_ERROR);
    }

    @Override
    public void writeParameters(final IndividualAddress address, final List<Parameter> parameters)
            throws ChannelException {
        if (CollectionUtils.isNullOrEmpty(parameters)) {
            throw new ChannelException("Parameters is null", ChannelExceptionCode.PARAMETER_ERROR);
        }
        // Sorting first matters: splitting and the contiguity checks compare each parameter only
        // with its predecessor.
        Collections.sort(parameters, new ParameterStartIndexComparator());
        List<List<Parameter>> parameterBatches = splitParameterList(parameters);
        for (List<Parameter> batch : parameterBatches) {
            // Each batch must have non-null start indexes, no gaps, and one property id and object
            // index, since it goes out as a single propertyWrite addressed by its first parameter.
            checkParametersConsistency(batch);

            Parameter firstParameter = batch.get(0);
            int objectIndex = firstParameter.getObjectIndex();
            int startIndex = firstParameter.getStartIndex();
            int propertyId = firstParameter.getPropertyID();
            int count = getCount(batch);
            byte[] data = getDataFromParameters(batch, new byte[0], count);
            try {
                communicator.propertyWrite(address, objectIndex, propertyId, count, startIndex, data);
            } catch (KnxCommunicatorException e) {
                throw createWritingParameterChannelException(e);
            }
        }
    }

    /**
     * Gets the number of cells in the data table that will correspond to this parameter.
     *
     * @param batch the batch containing the parameters that need to be written
     * the parameter.
     * @return the number of cells, 0 for a null or empty batch
     */
    private int getCount(final List<Parameter> batch) {
        int count = 0;
        if (!CollectionUtils.isNullOrEmpty(batch)) {
            Parameter firstParameter = batch.get(0);
            Parameter lastParameter = batch.get(batch.size() - 1);
            // "((num - 1) / mod) + 1" is the ceil without rounding
            count = ((lastParameter.getStartIndex() * lastParameter.getContainerSize() * 8 + lastParameter
                    .getBitOffset() + lastParameter.getSize() - 1) / (8 * lastParameter.getContainerSize()))
                    - firstParameter.getStartIndex() + 1;
        }
        return count;
    }

    /**
     * group the parameters in consistent batches of parameters so each batch can be writen at once by the communicator.
     *
     * @param parameters the parameters ordered by startIndex and bitOffset
     * @return a list containing the consistent lists of parameters
     */
    private List<List<Parameter>> splitParameterList(final List<Parameter> parameters) {
        Parameter parameter = null;
        List<List<Parameter>> batchList = new ArrayList<List<Parameter>>();
        // The byte budget uses the first parameter's container size for every batch; parameters
        // are assumed to share it.
        int containerSize = parameters.get(0).getContainerSize();
        List<Parameter> currentList = new ArrayList<Parameter>();
        ListIterator<Parameter> it = parameters.listIterator();
        while (it.hasNext()) {
            Parameter previousParameter = null;
            // previousIndex is -1 only before the first next(), so the first parameter has no
            // predecessor.
            if (it.previousIndex() >= 0) {
                previousParameter = parameter;
            }
            parameter = it.next();
            if (haveNonContiguousStartIndexes(parameter, previousParameter)
                    || DATA_BYTE_LIMIT - containerSize * getCount(currentList) < containerSize) {
                batchList.add(currentList);
                currentList = new ArrayList<Parameter>();
            }
            currentList.add(parameter);
        }
        batchList.add(currentList);
        return batchList;
    }

    /**
     * Checks if two parameters have non-contigous start indexes.
     *
     * @param parameter the current parameter
     * @param previousParameter the previous parameter
     * @return true, if the two parameters has non-contigous start indexes, false otherwise
     */
    private boolean haveNonContiguousStartIndexes(final Parameter parameter, final Parameter previousParameter) {
        boolean isContiguous = previousParameter != null && parameter != null
                && parameter.getStartIndex() != null && previousParameter.getStartIndex() != null;
        if (isContiguous) {
            // Cell index of the previous parameter's last bit, computed as in getCount.
            int index1 = (previousParameter.getStartIndex() * previousParameter.getContainerSize()
                    * 8 + previousParameter.getBitOffset() + previousParameter.getSize() - 1)
                    / (8 * previousParameter.getContainerSize());
            int index2 = parameter.getStartIndex();
            // Despite the variable name, true means a gap: the current start index lies more than
            // one cell past the previous parameter's last cell. Adjacent or overlapping cells
            // count as contiguous, and a null parameter or start index always gives false.
            isContiguous &= index2 > index1 + 1;
        }
        return isContiguous;
    }

    /**
     * Checks the consistency among the parameters data.
     *
     * @param parameters the parameters ordered by startIndex and bitOffset
     * @throws ChannelException when an inconsistency among the parameters data occurs
     */
    private void checkParametersConsistency(final List<Parameter> parameters) throws ChannelException {
        Parameter parameter = null;
        ListIterator<Parameter> it = parameters.listIterator();
        while (it.hasNext()) {
            Parameter previousParameter = null;
            if (it.previousIndex() >= 0) {
                previousParameter = parameter;
            }
            parameter = it.next();
            if (parameter == null || parameter.getStartIndex() == null) {
                throw new ChannelException("The property start index must not be null",
                        ChannelExceptionCode.PARAMETER_ERROR);
            }
            checkParameter(parameter, previousParameter);
        }
    }

    /**
     * Checks if the parameters data are consistent in order to make possible to write the data to properties data
     * blocks.
     *
     * @param parameter the current parameter
     * @param previousParameter the previous parameter
     * @throws ChannelException when an inconsistency among the two parameters data occurs
     */
    private void checkParameter(final Parameter parameter, final Parameter previousParameter) throws ChannelException {
        if (haveNonContiguousStartIndexes(parameter, previousParameter)) {
            throw new ChannelException("The start indexes of the parameters are not contiguous",
                    ChannelExceptionCode.PARAMETER_ERROR);
        }
        if (previousParameter != null && !parameter.getPropertyID().equals(previousParameter.getPropertyID())) {
            throw new ChannelException("The property ids of the parameters should all be equal",
                    ChannelExceptionCode.PARAMETER_ERROR);
        }
        if (previousParameter != null && !parameter.getObjectIndex().equals(previousParameter.getObjectIndex())) {
            throw new ChannelException("The object indexes of the parameters should all be equal",
                    ChannelExceptionCode.PARAMETER_ERROR);
        }
    }

    /**
     * Constructs the data from the values of the parameters.
     *
     * @param parameters the parameters
     * @param defaultValueArray initial bytes to be added at parameters value
     * @param count the number of cells
     * @return the data constructed from the parameters values
     */
    private byte[] getDataFromParameters(final List<Parameter> parameters,
            final byte[] defaultValueArray, final int count) throws ChannelException {
        int sizeMaxChannel = parameters.get(0).getContainerSize();
        int resultByteLength = sizeMaxChannel * count;
        // The result is a big-endian bit field of count cells; bit positions are counted from the
        // most significant end.
        BigInteger result = new BigInteger(new byte[resultByteLength]);
        if (defaultValueArray.length != 0) {
            // Given initial bytes are the unsigned base the parameter bits are merged into, so
            // bits outside any parameter keep their old values.
            result = new BigInteger(1, defaultValueArray);
        }
        for (Parameter parameter : parameters) {
            int size = parameter.getSize();
            int bitOffset = parameter.getBitOffset();
            BigInteger value = convertParameterValueForProductIfNecessary(parameter);

            // mask --> 0...01...1
            byte[] maskArray = new byte[sizeMaxChannel * count];
            Arrays.fill(maskArray, (byte) 0xFF);      // set all bits to one
            BigInteger mask = new BigInteger(1, maskArray);

            int relativeStartIndex = parameter.getStartIndex() - parameters.get(0).getStartIndex();
            // Shift that puts the parameter's lowest bit at its place. Example: 2 one-byte cells,
            // parameter in cell 1 at offset 2 with size 3 gives 16-(8+2+3)=3.
            int leftOffset = resultByteLength * 8 - (parameter.getContainerSize() * relativeStartIndex * 8 + bitOffset
                    + size);
            // Mask of size ones at the parameter's bits; a value wider than size bits is not
            // masked and may spill into neighbouring bits when OR-ed in.
            mask = mask.and(new BigDecimal(Math.pow(2d, size) - 1d).toBigInteger().shiftLeft(leftOffset));
            // clear the bits of the parameter in result
            result = result.and(mask.not());

            // value = 0...0X...X0...0
            value = value.shiftLeft(leftOffset);
            // set the bits of the parameter in result
            result = result.or(value);
        }
        // Adding 256^n adds a leading 0x01 byte, so toByteArray always returns n+1 bytes; dropping
        // the first byte leaves exactly n bytes, including leading zeros.
        BigInteger bigMax = new BigDecimal(Math.pow(MAX_INT_1_BYTE, resultByteLength)).toBigInteger();
        byte[] byteResult = bigMax.add(result).toByteArray();
        byteResult = Arrays.copyOfRange(byteResult, 1, byteResult.length);
        return byteResult;
    }

    /**
     * Constructs the data from the value of the parameter.
     *
     * @param parameter the parameter
     * @return the data constructed from the parameter value
     */
    private byte[] getDataFromParameter(final Parameter parameter) throws ChannelException {
        int size = parameter.getSize();
        int bitOffset = parameter.getBitOffset();
        BigInteger value = convertParameterValueForProductIfNecessary(parameter);
        int sizeMaxChannel = parameter.getContainerSize();
        BigInteger bigMax = new BigDecimal(Math.pow(MAX_INT_1_BYTE, sizeMaxChannel)).toBigInteger();
        // Places the value so its bits start bitOffset bits from the top of the container.
        BigInteger bigResult = value.shiftLeft(sizeMaxChannel * 8 - bitOffset - size);
        byte[] result = bigMax.add(bigResult).toByteArray();
        result = Arrays.copyOfRange(result, 1, result.length);
        return result;
    }

    /**
     * Convert parameter value if a ParameterValuesConvertor is found for the parameter in the Catalog.
     *
     * @param parameter the parameter
     * @return the big integer
     * @throws ChannelException when convert value fails
     */
    private BigInteger convertParameterValueForProductIfNecessary(final Parameter parameter)
            throws ChannelException {
        ParameterCatalog parameterCatalog = catalogService.getParameter(parameter.getNameRef());
        ParameterValuesConvertor parameterValuesConvertor = null;
        try {
            parameterValuesConvertor = ParameterValuesConvertorFactory
                    .getParameterConvertor(parameterCatalog);
        } catch (ParameterConversionException e1) {
            // A missing convertor strategy is only logged; the raw value is used instead.
            logger.warn("parameter converstion strategy not matched", e1);
        }
        if (parameterValuesConvertor != null) {
            // The convertor's bytes are read as an unsigned number.
            return new BigInteger(1, parameterValuesConvertor.convertValueForProduct(parameter.getValue()));
        }
        // Without a convertor the value is truncated to an integer; a null value throws here.
        return parameter.getValue().toBigInteger();
    }

    /**
     * Convert txa parameter value if a ParameterValuesConvertor is found for the parameter in the Catalog.
     *
     * @param parameter the parameter
     * @param data the data
     * @return the big decimal
     * @throws ChannelException when convert value fails
     */
    public BigDecimal convertParameterValueForTxaIfNecessary(final Parameter parameter, final BigInteger data)
            throws ChannelException {
        ParameterCatalog parameterCatalog = catalogService.getParameter(parameter.getNameRef());
        ParameterValuesConvertor parameterValuesConvertor = null;
        try {
            parameterValuesConvertor = ParameterValuesConvertorFactory
                    .getParameterConvertor(parameterCatalog);
        } catch (ParameterConversionException e1) {
            logger.warn("parameter converstion strategy not matched", e1);
        }
        if (parameterValuesConvertor != null) {
            try {
                return parameterValuesConvertor.convertValueForTXA(data.toByteArray());
            } catch (ParameterConversionException e) {
                throw new ChannelException("failed to convert the parameter", e, ChannelExceptionCode.PARAMETER_ERROR);
            }
        }
        return new BigDecimal(data);
    }

    /**
     * Gets the parameter value from the byte-array data.
     *
     * @param bytes the bytes
     * @param parameter the parameter
     * @return parameter value
     * @throws ChannelException when converting the value fails
     */
    private BigDecimal getParameterValueFromData(final byte[] bytes, final Parameter parameter)
            throws ChannelException {
        if (parameter == null) {
            return null;
        }
        BigInteger data = new BigInteger(1, Arrays.copyOfRange(bytes, 0, bytes.length));
        ParameterCatalog parameterCatalog = catalogService.getParameter(parameter.getNameRef());
        // Shift uses the catalog size while the mask below uses the parameter size; the two are
        // taken to match.
        data = data.shiftRight(bytes.length * 8 - parameterCatalog.getSize() - parameter.getBitOffset());
        data = data.and(new BigDecimal(Math.pow(2d, parameter.getSize()) - 1d).toBigInteger());
        return convertParameterValueForTxaIfNecessary(parameter, data);
    }

    /**
     * Gets the parameter value from all the parameter values bytes.
     *
     * @param bytes the bytes
     * @param firstParameterStartIndex start index of the first parameter in the batch
     * @param parameter the parameter
     * @return parameter value
     * @throws ChannelException when converting the value fails
     */
    private BigDecimal getParameterValueFromAllTheParamValues(final byte[] bytes, final int firstParameterStartIndex,
            final Parameter parameter)
            throws ChannelException {
        if (parameter == null) {
            return null;
        }
        BigInteger data = new BigInteger(1, Arrays.copyOfRange(bytes, 0, bytes.length));
        int relativePosition = 0;
        // Private parameters are located relative to the batch's first start index; others
        // relative to start index 1, so bytes must then begin at cell 1.
        if (parameter.isPrivate()) {
            relativePosition = parameter.getStartIndex() - firstParameterStartIndex;
        } else {
            relativePosition = parameter.getStartIndex() - 1;
        }
        // Moves the parameter's bits to the low end. Example: 2 bytes, 1-byte cell, relative
        // position 1, size 4, offset 0 gives shift 16-8-4-0=4.
        data = data.shiftRight(bytes.length * 8 - 8 * relativePosition * parameter.getContainerSize()
                - parameter.getSize() - parameter.getBitOffset());
        data = data.and(new BigDecimal(Math.pow(2d, parameter.getSize()) - 1d).toBigInteger());
        return convertParameterValueForTxaIfNecessary(parameter, data);
    }

    /**
     * Gets the media property.
     */
    @Override
    public String getMediaProperty() {
        // Reads the component property declared on the class, "TP" by default, or null if absent.
        return PropertiesUtils.toString(componentContext.getProperties().get("propertyMedia"), null);
    }

    @Override
    public void writePrivateParameters(final IndividualAddress address, final byte[] defaultValueArray,
            final int count, final List<Parameter> parameters) throws ChannelException {
        Collections.sort(parameters, new ParameterStartIndexComparator());

        // Object index, property id and start index of the whole write come from the lowest start
        // index after sorting; count is taken from the caller, not computed.
        Parameter firstParameter = parameters.get(0);
        byte[] byteResult = getDataFromParameters(parameters, defaultValueArray, count);

        try {
            communicator.propertyWrite(address, firstParameter.getObjectIndex(), firstParameter.getPropertyID(), count,
                    firstParameter.getStartIndex(), byteResult);
        } catch (KnxCommunicatorException e) {
            throw createWritingParameterChannelException(e);
        }

    }

    protected void bindCommunicator(final KnxCommunicator communicator) {
        this.communicator = communicator;
    }

    protected void unbindCommunicator(final KnxCommunicator communicator) {
        // Clears the reference only if it is the instance being unbound, so a replacement bound
        // earlier is kept.
        if (this.communicator == communicator) {
            this.communicator = null;
        }
    }

    protected void bindCatalogService(final CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    protected void unbindCatalogService(final CatalogService service) {
        if (catalogService == service) {
            catalogService = null;
        }
    }
}
