/*
 * Turns catalog parameter descriptions into channel Parameter objects keyed by parameter id. A
 * source list of ParameterOfChannel entries is chosen first: the first matching function of a
 * channel catalog or device channel, or a product's private parameters. createParameters then
 * looks up each entry's catalog definition, builds the Parameter, converts its default value, and
 * sets size, container size, private flag and display order. A few single parameters are built
 * directly, and filled Parameter maps can be turned into ParametersOfUserFunction entries of name
 * and integer value.
 */
package com.welvera.txa100.easy.factory.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.channel.model.ParameterImpl;
import com.welvera.easy.channel.model.RestartType;
import com.welvera.easy.channel.parameters.ParameterValuesConvertor;
import com.welvera.easy.channel.parameters.ParameterValuesConvertorFactory;
import com.welvera.easy.common.model.PID;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.DeviceChannelOfProduct;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.catalog.ParameterOfChannel;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;
import com.welvera.easy.services.catalog.PrivateParameters;
import com.welvera.easy.services.catalog.filtering.FunctionOfChannelByAJSPredicate;
import com.welvera.easy.services.channel.ParameterConversionException;
import com.welvera.txa100.easy.factory.ParameterFactory;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.validation.EnumUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParameterFactoryImpl implements ParameterFactory {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private CatalogService catalogService;

    public ParameterFactoryImpl(CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.welvera.txa100.easy.factory.ParameterFactory#createFunctionParameter
     * (int, int)
     */
    @Override
    public Parameter createFunctionParameter(int objectIndex, int propertyId) {
        // Only position and name reference are set here; size and container size are left to the
        // caller, as GenericChannelFactoryImpl does.
        ParameterImpl functionParameter = new ParameterImpl();
        functionParameter.setBitOffset(0);
        functionParameter.setObjectIndex(objectIndex);
        functionParameter.setPropertyID(propertyId);
        functionParameter.setStartIndex(1);
        functionParameter.setNameRef("PART_Adaptive_Selection");

        return functionParameter;
    }

    @Override
    public Map<Long, Parameter> create(ChannelCatalog channelCatalog,
            Integer ajs, int objectIndex, int propertyId) {

        Map<Long, Parameter> parametersMap = new HashMap<Long, Parameter>();

        Collection<ParameterOfChannel> parameters = getParametersOfChannel(
                channelCatalog, ajs);
        // Container size comes from the catalog, and parameters built here are never marked
        // private.
        int containerSize = channelCatalog.getContainerSize();
        createParameters(objectIndex, propertyId, parametersMap, parameters,
                containerSize, false);
        return parametersMap;
    }

    private void createParameters(int objectIndex, int propertyId,
            Map<Long, Parameter> parametersToComplete,
            Collection<ParameterOfChannel> parameters, int containerSize,
            boolean isPrivate) {

        // A null list leaves the map empty; this is what the lookups return when there is no
        // function or the function has no parameters.
        if (parameters != null) {
            // Display order counts only parameters that are actually added. An entry with no
            // catalog definition, or whose default fails conversion, is skipped without using a
            // number, so entries A, B and C with B unknown get orders 0 and 1.
            int displayOrder = 0;
            for (ParameterOfChannel parameterOfChannel : parameters) {
                ParameterCatalog parameterCatalog = getParameterCatalog(parameterOfChannel);
                if (parameterCatalog != null) {
                    try{
                        Parameter parameter = createParameter(
                                parameterCatalog, parameterOfChannel, objectIndex,
                                propertyId);
                        // The convertor is chosen from the catalog definition and may be null, in
                        // which case the default is taken as a plain integer.
                        ParameterValuesConvertor parameterValuesConvertor = ParameterValuesConvertorFactory.getParameterConvertor(parameterCatalog);
                        BigDecimal defaultValue = convertParameterDefaultValueIfNecessay(
                                parameterValuesConvertor, parameterOfChannel.getDefaultValue());
                        
                        parameter.setValue(defaultValue);
                        parameter.setContainerSize(containerSize);
                        parameter.setSize(parameterCatalog.getSize());

                        parameter.setPrivate(isPrivate);
                        parameter.setDisplayOrder(displayOrder++);

                        // Entries are keyed by the parameter's id, so if two entries yield the
                        // same id the later one replaces the earlier.
                        parametersToComplete.put(parameter.getId(), parameter);
                    }catch (ParameterConversionException e) {
                        logger.error("the conversion of the default value of the paramete failed ",e);
                    }

                }
            }
        }
    }
    
    /**
     * Returns null whenever the default is null. With a convertor, the value is passed as
     * BigInteger.toByteArray, which is minimal big-endian two's complement, so 255 arrives as the
     * two bytes 0x00, 0xFF; a failure is rethrown wrapped. Without a convertor, 255 simply becomes
     * the BigDecimal 255.
     */
    private BigDecimal convertParameterDefaultValueIfNecessay(ParameterValuesConvertor parameterValuesConvertor,            
            BigInteger defaultValue) throws ParameterConversionException{
        
        if(parameterValuesConvertor != null){
            if (defaultValue == null) {
                return null;
            }
            try {
                return parameterValuesConvertor
                        .convertValueForTXA(defaultValue.toByteArray());

            } catch (ParameterConversionException e) {
               throw new ParameterConversionException("convert the parameter default value failed", e);
            }   
        }else{

            if (defaultValue != null) {
                return new BigDecimal(defaultValue);
            }
        }
        
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.welvera.txa100.easy.factory.ParameterFactory#create(com.welvera.easy
     * .services.catalog.DeviceChannelOfProduct, int, int)
     */
    @Override
    public Map<Long, Parameter> create(
            DeviceChannelOfProduct deviceChannelOfProduct, int objectIndex,
            int propertyId) {

        Map<Long, Parameter> parametersMap = new HashMap<Long, Parameter>();
        Collection<ParameterOfChannel> parameters = getParametersOfChannel(deviceChannelOfProduct);

        // Here the container size comes from the device channel itself.
        int containerSize = deviceChannelOfProduct.getContainerSize();
        createParameters(objectIndex, propertyId, parametersMap, parameters,
                containerSize, false);
        return parametersMap;
    }

    private Collection<ParameterOfChannel> getParametersOfChannel(
            DeviceChannelOfProduct deviceChannelOfProduct) {
        Collection<FunctionOfChannel> functionParametersOfChannel = deviceChannelOfProduct
                .getFunctions().getFunction();
        Collection<ParameterOfChannel> parameters = null;
        // Only the first function of the device channel is used. With no functions, or a first
        // function without parameters, the result is null.
        if (!functionParametersOfChannel.isEmpty()) {
            FunctionOfChannel functionParameterOfChannel = functionParametersOfChannel
                    .iterator().next();

            if (functionParameterOfChannel.getParameters() != null) {
                parameters = functionParameterOfChannel.getParameters()
                        .getParameter();
            }
        }
        return parameters;
    }

    private Collection<ParameterOfChannel> getParametersOfChannel(
            ChannelCatalog channelCatalog, Integer ajs) {
        Collection<ParameterOfChannel> parameters = null;

        Collection<FunctionOfChannel> functionParametersOfChannel = null;
        // With a function code, only functions matching it are considered. With null ajs, the
        // catalog's first function is used whatever its code.
        if (ajs != null) {
            Predicate<FunctionOfChannel> functionParameterPredicate = new FunctionOfChannelByAJSPredicate(
                    Arrays.asList(ajs));
            // Collections2.filter returns a live view, so the isEmpty and iterator calls below
            // apply the predicate over the catalog's function list.
            functionParametersOfChannel = Collections2.filter(
                    channelCatalog.getFunctions().getFunction(),
                    functionParameterPredicate);
        } else {
            functionParametersOfChannel = channelCatalog.getFunctions()
                    .getFunction();
        }
        if (!functionParametersOfChannel.isEmpty()) {
            FunctionOfChannel functionParameterOfChannel = functionParametersOfChannel
                    .iterator().next();

            if (functionParameterOfChannel.getParameters() != null) {
                parameters = functionParameterOfChannel.getParameters()
                        .getParameter();
            }
        }
        return parameters;
    }

    private ParameterCatalog getParameterCatalog(
            ParameterOfChannel parameterFunctionalBlock) {
        ParameterCatalog parameterCatalog = null;

        // The lookup uses the entry's parameter reference. If several definitions come back only
        // the first is used, and if none comes back the result is null, which makes
        // createParameters skip the entry.
        Collection<ParameterCatalog> parametersCatalog = catalogService
                .getParameters(Arrays.asList(parameterFunctionalBlock
                        .getParameterRef()));

        if (!parametersCatalog.isEmpty()) {
            parameterCatalog = parametersCatalog.iterator().next();
        }
        return parameterCatalog;
    }

    private Parameter createParameter(ParameterCatalog parameterCatalog,
            ParameterOfChannel parameterOfChannel, int objectIndex,
            int propertyId) {

        Parameter parameter = new ParameterImpl();
        parameter.setObjectIndex(objectIndex);
        if (parameterOfChannel != null) {
            // A property id given on the entry wins over the argument, and only its first element
            // is used, narrowed to int. This also applies to private parameters, where the
            // argument is PID_PRIVATE_PARAM.
            if (parameterOfChannel.getPropertyId() != null) {
                parameter.setPropertyID((int) parameterOfChannel
                        .getPropertyId()[0]);
            } else {
                parameter.setPropertyID(propertyId);
            }
            // A missing bit offset means 0, and a missing restart type means RestartType.NONE.
            int bitOffset = 0;
            if (parameterOfChannel.getBitOffset() != null) {
                bitOffset = parameterOfChannel.getBitOffset();
            }
            parameter.setBitOffset(bitOffset);
            parameter.setStartIndex(parameterOfChannel.getStartIndex());
            parameter.setName(parameterOfChannel.getName());
            parameter.setVisibile(parameterOfChannel.isIsVisible());
            if (parameterOfChannel.getRestartType() != null) {
                parameter.setRestartType(EnumUtils.getEnum(
                        RestartType.class, parameterOfChannel.getRestartType()));
            } else {
                parameter.setRestartType(RestartType.NONE);
            }
        }

        if (parameterCatalog != null) {
            parameter.setNameRef(parameterCatalog.getName());
            // isIsMAMC yields a Boolean, so null counts as false and only an explicit true sets
            // the flag.
            if (parameterCatalog.isIsMAMC() != null
                    && parameterCatalog.isIsMAMC()) {
                parameter.setMamc(true);
            } else {
                parameter.setMamc(false);
            }
        }

        return parameter;
    }

    private ParametersOfUserFunction.Parameter fromParameter(
            Parameter parameter) {
        ParametersOfUserFunction.Parameter newParameter = new ParametersOfUserFunction.Parameter();

        newParameter.setName(parameter.getName());
        // toBigInteger drops any fraction, so a value of 2.7 is stored as 2.
        newParameter.setValue(parameter.getValue().toBigInteger());
        return newParameter;
    }

    public Map<Long, ParametersOfUserFunction.Parameter> fromMapOfParameter(
            Map<Long, Parameter> inputMap) {
        Map<Long, ParametersOfUserFunction.Parameter> outputMap = new HashMap<Long, ParametersOfUserFunction.Parameter>();
        // A null or empty input gives an empty map; otherwise each key is kept and maps to its
        // converted parameter.
        if (!CollectionUtils.isMapNullOrEmpty(inputMap)) {
            for (Map.Entry<Long, Parameter> it : inputMap.entrySet()) {
                outputMap.put(it.getKey(), fromParameter(it.getValue()));
            }
        }

        return outputMap;
    }

    public Parameter createParameterForProductAMSync() {
        // The position is fixed at object index 3, start index 1 and size 1 on the run state
        // control property, and no name or value is set.
        Integer objectIndex = 3;
        Integer startIndex = 1;
        Integer size = 1;

        Parameter parameter = new ParameterImpl();

        parameter.setPropertyID(PID.PID_RUN_STATE_CONTROL);
        parameter.setObjectIndex(objectIndex);
        parameter.setStartIndex(startIndex);
        parameter.setSize(size);

        return parameter;
    }

    @Override
    public Map<Long, Parameter> createPrivateParameters(
            ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct,
            Integer ajs, int objectIndex, int propertyId) {

        // Container size comes from the channel catalog, while objectIndex is whatever the caller
        // passes; FunctionalBlockFactoryImpl passes the channel's configuration object index.
        // Without private parameters the map stays empty.
        Map<Long, Parameter> privateParametersMap = new HashMap<Long, Parameter>();

        PrivateParameters privateParameters = channelOfProduct
                .getPrivateParameters();

        if (privateParameters!=null && privateParameters.getParameter() != null) {
            // Private parameters always use PID.PID_PRIVATE_PARAM in place of the propertyId
            // argument, and are flagged private.
            createParameters(objectIndex, PID.PID_PRIVATE_PARAM,
                    privateParametersMap, privateParameters.getParameter(),
                    channelCatalog.getContainerSize(), true);
        }
        return privateParametersMap;
    }

}
