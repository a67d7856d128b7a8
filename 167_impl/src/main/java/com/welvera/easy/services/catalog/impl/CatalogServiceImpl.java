/*
 * Loads a product catalog from an XML resource packaged with the bundle and answers lookups
 * against it: channels by reference bytes, products by reference and channel info, parameters by
 * name, user functions by id, and the functions, datapoints, default links and sub-units of
 * channels. Most lookups build a Guava predicate from the key, filter a collection held by the
 * shared CatalogConfiguration with Collections2.filter, and take the first match or return null.
 * Composite lookups chain simpler ones: getChannelCatalog goes through getChannels, getParameter
 * and getParameterValue go through getParameters, and every product-based method goes through
 * getProduct. The configuration is created at activation and handed to the thread pool manager to
 * load, and it is cleared at deactivation.
 */
package com.welvera.easy.services.catalog.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.welvera.easy.channel.constants.ChannelConstants;
import com.welvera.easy.channel.model.ChannelCatalogReference;
import com.welvera.easy.channel.model.LocalizationChannelType;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.DatapointOfChannel;
import com.welvera.easy.services.catalog.DefaultLinks;
import com.welvera.easy.services.catalog.FunctionObjectIndex;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.catalog.ParameterEnumValues;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;
import com.welvera.easy.services.catalog.ParametersOfUserFunction.Parameter;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.services.catalog.UserFunction;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;
import com.welvera.easy.services.catalog.filtering.ChannelCatalogByIdPredicate;
import com.welvera.easy.services.catalog.filtering.FunctionOfChannelByAJSPredicate;
import com.welvera.easy.services.catalog.filtering.FunctionOfChannelByUserFunctionIdPredicate;
import com.welvera.easy.services.catalog.filtering.ParameterCatalogByNamePredicate;
import com.welvera.easy.services.catalog.filtering.ProductCatalogByIdPredicate;
import com.welvera.easy.services.catalog.filtering.UserFunctionByIdPredicate;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Felix SCR annotations register this class as an OSGi component that provides CatalogService.
 * The framework injects the ThreadPoolManager reference and calls activate and deactivate around
 * the component's life.
 */
@Component
@Service
public class CatalogServiceImpl implements CatalogService {

    /**
     * Uses the runtime class, so a subclass logs under its own name.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Resource name that activate looks up inside this component's own bundle.
     */
    private static final String CATALOG_FILE = "catalog_Extract.xml";
    /**
     * Supplied by the framework. The bind and unbind methods at the end of the class also set and
     * clear it.
     */
    @Reference
    private ThreadPoolManager threadPoolManager;
    /**
     * Holds the loaded catalog that every lookup reads. It is null before activation and after
     * deactivation.
     */
    private CatalogConfiguration catalogConfiguration;

    /**
     * Builds the configuration only when none exists, so a repeated activation without a
     * deactivation does not reload the file.
     */
    @Activate
    protected void activate(BundleContext bundleContext) {
        if (catalogConfiguration == null) {
            catalogConfiguration = new CatalogConfiguration(bundleContext.getBundle().getResource(CATALOG_FILE));
            // The configuration object is passed as the task to run, and the string labels that
            // task for the pool. activate does not itself wait for the load.
            threadPoolManager.execute(catalogConfiguration, "load catalog from file");
        }
    }

    @Deactivate
    protected void deactivate() {
        // Clearing the field makes the next activate build and load a fresh configuration.
        catalogConfiguration = null;
    }

    @Override
    public Collection<ParameterCatalog> getParameters() {
        return catalogConfiguration.getParameters();
    }

    @Override
    public Collection<ChannelCatalog> getChannels(Collection<byte[]> channelTypes) {
        // A null input yields a new empty list and is never passed to the predicate. A collection
        // that contains null entries still reaches the filter.
        if (channelTypes == null) {
            logger.debug("channelTypes are null can't be found in catalog");
            return new ArrayList<ChannelCatalog>();
        }

        Predicate<ChannelCatalog> predicate =
                (Predicate<ChannelCatalog>) new ChannelCatalogByIdPredicate(channelTypes);
        // Collections2.filter returns a live view, not a copy. Each iteration re-applies the
        // predicate to the catalog's current channel collection.
        return Collections2.filter(catalogConfiguration.getChannels(), predicate);
    }

    @Override
    public ChannelCatalog getChannelCatalog(byte[] channelType) {
        // Arrays.asList on a byte[] gives a one-element List<byte[]>. A null channelType therefore
        // becomes a list holding null, which passes the null guard in getChannels.
        Collection<ChannelCatalog> channelsCatalog = getChannels(Arrays.asList(channelType));
        if (!CollectionUtils.isNullOrEmpty(channelsCatalog)) {
            // Takes the first match in catalog order. The method returns null when no channel
            // matches.
            return channelsCatalog.iterator().next();
        }
        return null;
    }

    @Override
    public FunctionOfChannel getFunctionOfChannelByAjs(ChannelCatalog channelCatalog, Integer ajs) {
        // No null checks are made here, so channelCatalog and its functions object must be
        // non-null. The ajs value is wrapped as a one-element list for the predicate.
        Predicate<FunctionOfChannel> functionParameterPredicate =
                (Predicate<FunctionOfChannel>) new FunctionOfChannelByAJSPredicate(Arrays.asList(ajs));
        Collection<FunctionOfChannel> functionParametersOfChannel =
                Collections2.filter(channelCatalog.getFunctions().getFunction(), functionParameterPredicate);
        if (!CollectionUtils.isNullOrEmpty(functionParametersOfChannel)) {
            return functionParametersOfChannel.iterator().next();
        }
        return null;
    }

    @Override
    public FunctionOfChannel getFunctionOfChannelWithUserFunctionId(ChannelCatalog channelCatalog,
                                                                    Integer userFunctionId) {

        // A null catalog or id gives null. The catalog's functions object is still assumed to be
        // non-null.
        if (channelCatalog != null && userFunctionId != null) {

            List<FunctionOfChannel> functionParametersOfChannel = channelCatalog.getFunctions().getFunction();
            Predicate<FunctionOfChannel> predicate =
                    (Predicate<FunctionOfChannel>) new FunctionOfChannelByUserFunctionIdPredicate(
                            Arrays.asList(userFunctionId));

            Collection<FunctionOfChannel> filteredFunctionParametersOfChannel = Collections2.filter(
                    functionParametersOfChannel, predicate);

            if (!CollectionUtils.isNullOrEmpty(filteredFunctionParametersOfChannel)) {
                return filteredFunctionParametersOfChannel.iterator().next();
            }
        }
        return null;
    }


    @Override
    public UserFunctionOfChannel getUserFunction(Integer newFunctionId, ChannelCatalog channelCatalog) {
        // Scans every function of the channel and then that function's user functions. The first
        // user function whose id equals newFunctionId wins. The comparison uses equals, so Integer
        // ids are compared by value.
        if (newFunctionId != null && channelCatalog != null && channelCatalog.getFunctions() != null) {
            for (FunctionOfChannel functionOfChannel : channelCatalog.getFunctions().getFunction()) {
                // A function without user functions is skipped rather than ending the search.
                if (functionOfChannel.getUserFunctions() == null) {
                    continue;
                }
                for (UserFunctionOfChannel userFunction : functionOfChannel.getUserFunctions().getUserFunction()) {
                    if (newFunctionId.equals(userFunction.getId())) {
                        return userFunction;
                    }
                }
            }
            return null;
        }
        return null;
    }

    @Override
    public ProductCatalog getProduct(String productReference, byte[] rawChannelInfo) {
        ProductCatalog productCatalog = null;
        if (productReference == null) {
            logger.debug("ProductReference is null can't be found in catalog");
            return null;
        }
        // The product predicate takes a map from reference to raw channel info. A single entry
        // restricts the match to this reference with this channel info.
        Map<String, byte[]> productsWithChannelInfo = new HashMap<>();
        productsWithChannelInfo.put(productReference, rawChannelInfo);
        Predicate<ProductCatalog> predicate =
                (Predicate<ProductCatalog>) new ProductCatalogByIdPredicate(productsWithChannelInfo);
        Collection<ProductCatalog> productsOfCatalog = Collections2.filter(catalogConfiguration.getProducts(), predicate);
        if (!CollectionUtils.isNullOrEmpty(productsOfCatalog)) {
            // The first matching product in catalog order is used. Later matches are ignored.
            productCatalog = productsOfCatalog.iterator().next();
        }
        return productCatalog;
    }

    @Override
    public Collection<ParameterCatalog> getParameters(Collection<String> names) {
        // A null name collection gives an empty list instead of a filtered view.
        if (names == null) {
            logger.debug("names are null can't be found in catalog");
            return new ArrayList<ParameterCatalog>();
        }

        Predicate<ParameterCatalog> predicate =
                (Predicate<ParameterCatalog>) new ParameterCatalogByNamePredicate(names);
        return Collections2.filter(catalogConfiguration.getParameters(), predicate);
    }

    @Override
    public ParameterCatalog getParameter(String parameterType) {
        // A null parameterType becomes a list holding null and is not caught by the null guard.
        Collection<ParameterCatalog> parameterTypes =
                getParameters(Arrays.asList(parameterType));
        // Both iterator calls re-run the filter over the view from the start, so the second call
        // returns the same first match that the first call found.
        if (parameterTypes.iterator().hasNext()) {
            return parameterTypes.iterator().next();
        }
        return null;
    }

    @Override
    public Collection<UserFunction> getUserFunctions(Collection<Integer> userFunctionIds) {
        // With no ids, the whole user function collection from the configuration is returned
        // unfiltered, not a view.
        if (userFunctionIds == null) {
            return catalogConfiguration.getUserFunctions();
        }
        Predicate<UserFunction> predicate =
                (Predicate<UserFunction>) new UserFunctionByIdPredicate(userFunctionIds);
        return Collections2.filter(catalogConfiguration.getUserFunctions(), predicate);
    }

    @Override
    public String getParameterValue(String nameRef, String label) {
        // Resolves a label against a named parameter's enum. A parameter without enum values
        // returns the label unchanged, for example label "42" gives "42". A parameter with enum
        // values returns the matching value as a string, or null when nothing matches. The
        // parameter's enum list must be non-null.
        if (nameRef == null || label == null) {
            return null;
        }
        Collection<ParameterCatalog> parametersCatalog = getParameters(Arrays.asList(nameRef));
        if (CollectionUtils.isNullOrEmpty(parametersCatalog)) {
            return null;
        }

        ParameterCatalog paramCatalog = parametersCatalog.iterator().next();
        if (!paramCatalog.getEnumValue().isEmpty()) {
            return searchLabelInParamCatalog(label, paramCatalog);
        }
        return label;
    }

    @Override
    public ChannelOfProduct findChannelOfProductByIndex(Map<String, Object> context, Integer index) {
        // Reads the product reference and raw channel info from the fixed context keys. The casts
        // fail with ClassCastException if the stored values have other types. A null index throws
        // when it is unboxed.
        return findChannelOfProductByIndex((String) context.get("product.catalogRef"),
                index.intValue(), (byte[]) context.get("product.channelInfo"));
    }

    /**
     * For each enum entry in order, first compares the label text, then compares the label parsed
     * as an int against the entry's value. For entries [("Off",0),("On",1)], label "1" fails both
     * checks on Off and matches the value 1 on On, giving "1". Label "On" fails on Off, logs a
     * parse warning, then matches the label on On, also giving "1".
     */
    private String searchLabelInParamCatalog(String label, ParameterCatalog paramCatalog) {
        List<ParameterEnumValues> enumValues = paramCatalog.getEnumValue();
        for (ParameterEnumValues parameterEnumValue : enumValues) {
            if (parameterEnumValue.getLabel().equals(label)) {
                return String.valueOf(parameterEnumValue.getValue());
            } else {
                // Fall back to matching the label as a numeric enum value
                try {
                    // Parsing is retried for every entry, so a non-numeric label that matches no
                    // entry logs one warning per entry before the method returns null.
                    Integer labelAsInt = Integer.parseInt(label);
                    if (labelAsInt.intValue() == parameterEnumValue.getValue()) {
                        return String.valueOf(parameterEnumValue.getValue());
                    }
                } catch (NumberFormatException ex) {
                    logger.warn("Impossible to convert the label into int: ignore this exception", ex);
                }
            }
        }
        return null;
    }

    protected Collection<UserFunctionOfChannel> findUserFunctionsOfChannel(ChannelCatalog channelCatalog, int ajs,
                                                                           Collection<Parameter> parameters, int channelSubUnit) {
        // Selects the channel function for the ajs, then keeps its user functions in their
        // original order. Each kept user function either has no parameters or has all of its
        // parameters matched by the given ones. The result is an empty list when nothing matches.
        // channelCatalog must be non-null, because both the lookup and the debug message
        // dereference it.
        FunctionOfChannel functionOfChannel = getFunctionOfChannelByAjs(channelCatalog, ajs);
        Collection<UserFunctionOfChannel> userFunctionOfChannelFound = new ArrayList<>();
        if (functionOfChannel != null
                && functionOfChannel.getUserFunctions() != null
                && functionOfChannel.getUserFunctions().getUserFunction() != null
                ) {
            for (UserFunctionOfChannel userFunctionOfChannel : functionOfChannel.getUserFunctions().getUserFunction()) {
                // A user function without parameters places no condition and is always kept.
                if (userFunctionOfChannel.getParameters() == null
                        || userFunctionOfChannel.getParameters().getParameter().isEmpty()) {
                    userFunctionOfChannelFound.add(userFunctionOfChannel);
                } else {
                    if (isSameParametersValues(userFunctionOfChannel, parameters, channelSubUnit)) {
                        userFunctionOfChannelFound.add(userFunctionOfChannel);
                    }
                }
            }
        } else {
            logger.debug("no user function for channel of name  " + channelCatalog.getName() + " and ajs " + ajs);
        }
        return userFunctionOfChannelFound;
    }

    @Override
    public Collection<UserFunctionOfChannel> findUserFunctionOfChannel(ChannelCatalog channelCatalog, int ajs,
                                                                       Collection<Parameter> parameters, int channelSubUnit, ChannelOfProduct channelOfProduct) {
        // Narrows the parameter-matched user functions to the ids listed as available on the
        // product channel. For example, found ids [10,11,12] with available ids [11,12] give
        // [11,12]. When no available list is given, all found user functions are returned.
        Collection<UserFunctionOfChannel> userFunctionsFound =
                findUserFunctionsOfChannel(channelCatalog, ajs, parameters, channelSubUnit);
        Collection<UserFunctionOfChannel> userFunctionsToReturn = new ArrayList<>();
//         User function filtering when the channel of product have availableFunctionIds which is mean that only some
//          method of the function are available
        if (CollectionUtils.isNullOrEmpty(userFunctionsFound)) {
            // This return comes before channelOfProduct is read, so a null channelOfProduct is
            // tolerated only when nothing was found.
            return userFunctionsToReturn;
        }
        if (channelOfProduct.getAvailableFunctionsIds() != null &&
                !CollectionUtils.isNullOrEmpty(channelOfProduct.getAvailableFunctionsIds().getFunctionId())) {
            List<Integer> availableFunctionIds = channelOfProduct.getAvailableFunctionsIds().getFunctionId();
            for (UserFunctionOfChannel userFunctionOfChannel : userFunctionsFound) {
                if (availableFunctionIds.contains(userFunctionOfChannel.getId())) {
                    userFunctionsToReturn.add(userFunctionOfChannel);
                }
            }
        } else {
            userFunctionsToReturn.addAll(userFunctionsFound);
        }
        return userFunctionsToReturn;
    }

    @Override
    public Collection<UserFunctionOfChannel> findUserFunctionsOfChannel(ChannelCatalog channelCatalog, int ajs,
                                                                        Collection<Parameter> parameters) {
        // Uses sub-unit 1 when the caller gives none.
        return findUserFunctionsOfChannel(channelCatalog, ajs, parameters, 1);
    }

    private boolean isSameParametersValues(UserFunctionOfChannel candidate, Collection<Parameter> parameters, int channelSubUnit) {
        // AND over the candidate's own parameters, stopping at the first mismatch. Given
        // parameters that the candidate does not list are ignored.
        boolean candidateIsTheGoodOne = true;
        List<Parameter> userFunctionCandidateParameters = candidate.getParameters().getParameter();
        for (Parameter userFunctionCandidateParameter : userFunctionCandidateParameters) {
            candidateIsTheGoodOne &= isSameParameterValue(parameters, userFunctionCandidateParameter, channelSubUnit);
            if (!candidateIsTheGoodOne) {
                break;
            }
        }

        return candidateIsTheGoodOne;
    }

    /*
     * The SubUnit parameter is compared against the channel sub-unit instead of the given parameters.
     * */
    private boolean isSameParameterValue(Collection<Parameter> parameters, Parameter expectedParameter, int channelSubUnit) {

        // Apart from the sub-unit case, the method needs some given parameter with the same name
        // and a value equal by equals. Any one match is enough. Empty given parameters therefore
        // fail every non-sub-unit check.
        boolean isSameParameterValue = false;
        if (expectedParameter.getName().equals("catalog.parameter.SubUnit")) {
            return expectedParameter.getValue().intValue() == channelSubUnit;
        } else {
            for (Parameter parameter : parameters) {
                if (parameter.getName().equals(expectedParameter.getName()) &&
                        parameter.getValue().equals(expectedParameter.getValue())) {
                    isSameParameterValue = true;
                    break;
                }
            }
        }

        return isSameParameterValue;
    }

    @Override
    public int findFunctionObjectIndex(int ajs, List<FunctionObjectIndex.ObjectIndex> objectIndexes) {
        // Returns the first element of the value array of the first entry whose ajs matches, and 0
        // when none matches. For entries (ajs 3 → [5,6]) and (ajs 4 → [7]), ajs 4 gives 7 and ajs
        // 9 gives 0. A matching entry's array must be non-empty.
        int functionObjectIndex = 0;
        for (FunctionObjectIndex.ObjectIndex objectIndex : objectIndexes) {
            if (objectIndex.getAjs().intValue() == ajs) {
                functionObjectIndex = objectIndex.getValue()[0];
                break;
            }
        }

        return functionObjectIndex;
    }

    @Override
    public int findFunctionObjectIndexByAjs(ChannelOfProduct channelOfProduct, int ajs, int currentObjectIndex) {

        int channelObjectIndex = currentObjectIndex;
        // currentObjectIndex survives only when the product channel has no index table. If a table
        // exists but lacks this ajs, the result is 0.
        if (channelOfProduct.getFunctionObjectIndexes() != null) {
            channelObjectIndex = findFunctionObjectIndex(ajs,
                    channelOfProduct.getFunctionObjectIndexes().getObjectIndex());
        }
        return channelObjectIndex;
    }

    @Override
    public ChannelCatalog getLocalizationChannelOfSecProduct(String productReference, byte[] channelInfo) {
        ProductCatalog productCatalog = getProduct(productReference, channelInfo);
        if (productCatalog == null || productCatalog.getChannels() == null) {
            return null;
        } else {
            // Walks the product's channels in order and skips null entries. It converts each
            // channel reference to text and uses the first one that LocalizationChannelType
            // recognizes.
            for (ChannelOfProduct channelOfProduct : productCatalog.getChannels().getChannel()) {
                if (channelOfProduct != null) {
                    byte[] channelRefBytes = channelOfProduct.getChannelref();
                    String channelRefString = new ChannelCatalogReference(channelRefBytes).toString();
                    LocalizationChannelType locChannelType = LocalizationChannelType.getEnum(channelRefString);
                    // localization channel is founded and return
                    if (locChannelType != null) {
                        // Returns the catalog lookup for that first recognized channel even if the
                        // lookup is null. Later channels are not tried.
                        return getChannelCatalog(channelRefBytes);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public ChannelOfProduct findChannelOfProductByIndex(String productCatalogReference, int indexOfChannel, byte[] channelInfo) {

        ProductCatalog productCatalog = getProduct(productCatalogReference, channelInfo);

        if (productCatalog == null) {
            logger.error("No products in the catalog.");
            return null;
        }

        // Matches on the channel's declared index value, not its position in the list. The
        // product's channels object is assumed to be non-null.
        for (ChannelOfProduct channelOfProduct : productCatalog.getChannels().getChannel()) {
            if (channelOfProduct.getIndex() == indexOfChannel) {
                return channelOfProduct;
            }
        }

        return null;
    }


    @Override
    public List<FunctionOfChannel> getFunctionsOfChannel(byte[] channelCatalogReferenceAsByte) {
        List<FunctionOfChannel> functionsOfChannel = new ArrayList<FunctionOfChannel>();

        // A null reference or an unknown channel gives a new empty list, never null. Otherwise the
        // list from the catalog's functions object is returned.
        if (channelCatalogReferenceAsByte == null) {
            return functionsOfChannel;
        }

        ChannelCatalog channelCatalog = getChannelCatalog(channelCatalogReferenceAsByte);
        if (channelCatalog != null && channelCatalog.getFunctions() != null && channelCatalog.getFunctions().getFunction() != null) {
            return channelCatalog.getFunctions().getFunction();
        }

        return functionsOfChannel;
    }

    @Override
    public List<DefaultLinks.Link> getDefaultLinks(String productCatalogReference, byte[] rawChannelInfo, Integer channelIndex) {
        // The result is null, not an empty list, when the channel has no default links or its link
        // list is empty.
        List<DefaultLinks.Link> defaultLinks = null;
        // The Integer channelIndex is unboxed to the int parameter, so a null index throws
        // NullPointerException.
        DefaultLinks defaultLink = getDefaultLink(productCatalogReference, rawChannelInfo, channelIndex);
        if (defaultLink != null && !CollectionUtils.isNullOrEmpty(defaultLink.getLink())) {
            defaultLinks = defaultLink.getLink();
        }
        return defaultLinks;
    }

    /**
     * channelIndex is a 1-based position in the product's channel list. With 3 channels, index 3
     * reads get(2), and index 4 fails the check 3 > 3 and yields null. Callers must pass an index
     * of at least 1, because smaller values produce a negative list index that the size check does
     * not catch.
     */
    private DefaultLinks getDefaultLink(String productCatalogReference, byte[] rawChannelInfo, int channelIndex) {
        ProductCatalog catalogProduct = getProduct(productCatalogReference, rawChannelInfo);
        if (catalogProduct != null && catalogProduct.getChannels() != null &&
                catalogProduct.getChannels().getChannel() != null &&
                catalogProduct.getChannels().getChannel().size() > channelIndex - 1) {
            //The index of first channel is 1 a in catalogProduct his index is 0
            ChannelOfProduct channelOfProduct = catalogProduct.getChannels().getChannel().get(channelIndex - 1);
            return channelOfProduct.getDefaultLinks();
        }
        return null;
    }

    @Override
    public Integer getDefaultLinkFunction(String productCatalogReference, byte[] rawChannelInfo, Integer channelIndex) {
        Integer function = null;
        // As in getDefaultLinks, a null channelIndex throws during unboxing.
        DefaultLinks defaultLink = getDefaultLink(productCatalogReference, rawChannelInfo, channelIndex);
        if (defaultLink != null) {
            function = defaultLink.getFunction();
        }
        return function;
    }

    @Override
    public ProductCatalog getProductFromCatalog(Map<String, Object> context) {
        // Uses the same context keys and casts as the context-based findChannelOfProductByIndex.
        return getProduct((String) context.get("product.catalogRef"),
                (byte[]) context.get("product.channelInfo"));
    }

    @Override
    public Integer getDatapointNumber(byte[] channelReference, Integer functionId, final int dptCatalogId) {
        FunctionOfChannel function = null;
        // The channel must exist in the catalog, because its input and output flags are read
        // without a null check.
        ChannelCatalog channelCatalog = getChannelCatalog(channelReference);
        // An input channel selects its function through the user function id. An output channel,
        // or an input channel with a null id that is also an output, takes its first function. If
        // no function is selected, the result is null.
        if (channelCatalog.isIsInput() && functionId != null) {
            function = getFunctionOfChannelWithUserFunctionId(channelCatalog, functionId);
        } else if (channelCatalog.isIsOutput()) {
            function = channelCatalog.getFunctions().getFunction().get(0);
        }

        if (function != null) {
            // Returns the DPT number of the first datapoint whose catalog id matches, and null
            // when none matches.
            for (DatapointOfChannel datapointOfChannel : function.getDatapoints().getDatapoint()) {
                if (datapointOfChannel.getId() == dptCatalogId) {
                    return datapointOfChannel.getDPTNumber();
                }
            }
        }
        return null;
    }

    @Override
    public Integer getSubUnit(Integer functionId, FunctionOfChannel functionOfChannel) {

        // Starts from the default sub-unit, which is kept when the function has no user functions
        // or none has this id. functionId must be non-null, because equals is called on it.
        Integer newSubunit = ChannelConstants.CHANNEL_DEFAULT_SUBUNIT;
        if (functionOfChannel.getUserFunctions() != null) {
            for (UserFunctionOfChannel userFunction : functionOfChannel.getUserFunctions().getUserFunction()) {
                // The loop does not break, so if several user functions share the id, the last one
                // sets the sub-unit.
                if (functionId.equals(userFunction.getId())) {
                    newSubunit = getSubunit(userFunction.getParameters());
                }
            }
        }

        return newSubunit;
    }

    private Integer getSubunit(ParametersOfUserFunction parametersOfUserFunction) {
        // Takes the value of the first SubUnit parameter, and the default when the parameters are
        // null or contain none.
        Integer subunit = ChannelConstants.CHANNEL_DEFAULT_SUBUNIT;
        if (parametersOfUserFunction != null) {
            for (Parameter parameter : parametersOfUserFunction.getParameter()) {
                if ("catalog.parameter.SubUnit".equals(parameter.getName())) {
                    subunit = parameter.getValue().intValue();
                    break;
                }
            }
        }
        return subunit;
    }

    protected void bindThreadPoolManager(ThreadPoolManager threadPoolManager) {
        this.threadPoolManager = threadPoolManager;
    }

    protected void unbindThreadPoolManager(ThreadPoolManager manager) {
        // Clears the field only when the manager being unbound is the current one, so unbinding a
        // manager that was already replaced keeps the newer one.
        if (threadPoolManager == manager) {
            this.threadPoolManager = null;
        }
    }


}
