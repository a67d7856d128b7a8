/*
 * Declares catalog lookups over channels, products, parameters and user functions. Channels are
 * keyed by byte-array channel codes, products by reference strings, parameters by id strings and
 * user functions by integer ids. Several methods take a ChannelCatalog that the caller has first
 * obtained, for instance through getChannelCatalog or getChannels.
 */
package com.welvera.easy.services.catalog;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface CatalogService {

    /**
     * Takes several channel codes at once and returns the matching channel entries as one
     * collection.
     */
    Collection<ChannelCatalog> getChannels(Collection<byte[]> channelCodes);

    ProductCatalog getProduct(String productRef, byte[] channelCode);

    ChannelCatalog getLocalizationChannelOfSecProduct(String productRef, byte[] channelCode);

    Collection<ParameterCatalog> getParameters();

    ParameterCatalog getParameter(String parameterId);

    /**
     * Overload of the no-argument getParameters that takes a collection of parameter ids.
     */
    Collection<ParameterCatalog> getParameters(Collection<String> parameterId);

    ChannelCatalog getChannelCatalog(byte[] channelCode);

    Collection<UserFunction> getUserFunctions(Collection<Integer> userFunctionIds);

    FunctionOfChannel getFunctionOfChannelWithUserFunctionId(ChannelCatalog channelCatalog, Integer userFunctionId);

    FunctionOfChannel getFunctionOfChannelByAjs(ChannelCatalog channelCatalog, Integer ajsId);


    UserFunctionOfChannel getUserFunction(Integer userFunctionId, ChannelCatalog channelCatalog);

    String getParameterValue(String type, String name);

    /**
     * Takes the same channel, object type and parameter list as findUserFunctionsOfChannel, plus a
     * datapoint type and the product's channel.
     */
    Collection<UserFunctionOfChannel> findUserFunctionOfChannel(ChannelCatalog channel, int objectType, Collection<ParametersOfUserFunction.Parameter> parameterList,
                                                                int dpType, ChannelOfProduct channelOfProduct);

    Collection<UserFunctionOfChannel> findUserFunctionsOfChannel(ChannelCatalog channel, int objectType, Collection<ParametersOfUserFunction.Parameter> parameterList);

    int findFunctionObjectIndex(int functionId, List<FunctionObjectIndex.ObjectIndex> functionObjectIndex);

    int findFunctionObjectIndexByAjs(ChannelOfProduct channelOfProduct, int ajsFunction, int ajsDatapoint);

    ChannelOfProduct findChannelOfProductByIndex(String productReferenceId, int cgIndex, byte[] channelCode);

    List<FunctionOfChannel> getFunctionsOfChannel(byte[] channelCode);

    List<DefaultLinks.Link> getDefaultLinks(String productReferenceId, byte[] channelCode, Integer linkableCgUserFunctionId);

    ProductCatalog getProductFromCatalog(Map<String, Object> productProperties);

    /**
     * Overload that identifies the product channel through a property map instead of a product
     * reference and channel code, like getProductFromCatalog.
     */
    ChannelOfProduct findChannelOfProductByIndex(Map<String, Object> channelProperties, Integer index);

    Integer getDefaultLinkFunction(String productReferenceId, byte[] channelCode, Integer linkableCgUserFunctionId);

    Integer getDatapointNumber(byte[] channelCode, Integer linkableCgAjs, int userFunctionId);

    Integer getSubUnit(Integer linkableCgAjs, FunctionOfChannel function);
}
