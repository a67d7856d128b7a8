/*
 * Turns a parsed installation into a MappableInstallation by running mappers from TxhMapperFactory
 * in a fixed order. The steps are: products, an optional coupler, link channels, functional
 * blocks, catalog channels missing from the file, group links, localization channels, and finally
 * parameter values taken from the bundled function mapping XML. Each step reads what earlier steps
 * stored on the installation, such as the product array and the channel array whose positions
 * follow the parsed channels. As an OSGi component it gets its services through the bind and
 * unbind methods and builds the factory in activate, so mapping works only while the component is
 * active.
 */
package com.welvera.knxng.mapping.services.impl;

import com.google.common.collect.Collections2;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.FunctionalBlock;
import com.welvera.easy.channel.model.LocalizationChannelType;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.product.model.MappableProduct;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.knxng.mapping.entity.MappableInstallation;
import com.welvera.knxng.mapping.exception.MappingException;
import com.welvera.knxng.mapping.hagerfunction.entities.FunctionMapping;
import com.welvera.knxng.mapping.hagerfunction.entities.WelveraFunction;
import com.welvera.knxng.mapping.hagerfunction.entities.ObjectFactory;
import com.welvera.knxng.mapping.hagerfunction.entities.Parameter;
import com.welvera.knxng.mapping.hagerfunction.entities.Parameters;
import com.welvera.knxng.mapping.mapper.impl.WelveraFunctionByIdPredicate;
import com.welvera.knxng.mapping.mapper.impl.TxhFunctionnalBlockMapper;
import com.welvera.knxng.mapping.mapper.impl.TxhLinkChannelMapper;
import com.welvera.knxng.mapping.mapper.impl.TxhLocChannelMapper;
import com.welvera.knxng.mapping.mapper.impl.TxhMapperFactory;
import com.welvera.knxng.mapping.mapper.impl.TxhProductMapper;
import com.welvera.knxng.mapping.services.TxhMappingService;
import com.welvera.txa100.easy.dao.utils.GroupLinkHelper;
import com.welvera.txa100.easy.knx.product.ParameterService;
import com.welvera.txa100.easy.link.DefaultLinkService;
import com.welvera.txa100.easy.link.SupervisionLinkService;
import com.hg.osgi.fwk.parsing.txh.entity.RfInputParameterValues;
import com.hg.osgi.fwk.parsing.txh.entity.TxhChannel;
import com.hg.osgi.fwk.parsing.txh.entity.TxhEntity;
import com.hg.osgi.fwk.parsing.txh.entity.TxhInstallation;
import com.hg.osgi.fwk.parsing.txh.entity.TxhLinkChannel;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class TxhMappingServiceImpl implements TxhMappingService{

    /**
     * Resource path looked up inside this component's own bundle by
     * getWelveraFunctionsInputStream.
     */
    private static final String WELVERA_FUNCTION_FILE = "FunctionMapping.xml";

    private Logger logger =LoggerFactory.getLogger(getClass());

    @Reference
    private GroupLinkHelper groupLinkHelper;

    @Reference
    private ParameterService parameterService;

    @Reference
    private CatalogService catalogService;

    @Reference
    private DefaultLinkService defaultLinkService;

    @Reference
    private SupervisionLinkService supervisionLinkService;

    /**
     * Kept only to reach the bundle's resources; null after deactivate.
     */
    private ComponentContext ctxt;

    private TxhMapperFactory txhMapperFactory;

    @Activate
    protected void activate(ComponentContext ctxt) {
        this.ctxt = ctxt;
        // The factory receives the service objects bound at this moment, so a service rebound
        // later is not seen by the factory until the next activation.
        this.txhMapperFactory = new TxhMapperFactory(parameterService, catalogService, supervisionLinkService);
    }

    @Deactivate
    protected void deactivate() {
        this.ctxt = null;
        // After this, mapTxhInputModel cannot run until the component is activated again.
        this.txhMapperFactory = null;
    }

    private InputStream getWelveraFunctionsInputStream() throws IOException{
        BundleContext bundleContext = ctxt.getBundleContext();
        URL resource = bundleContext.getBundle().getResource(WELVERA_FUNCTION_FILE);
        // following is done to check if resource exists
        if(resource == null) {
            throw new IOException(WELVERA_FUNCTION_FILE+" is not found");
        }

        // The caller receives an open stream on the bundle resource.
        return resource.openStream();
    }

    private List<WelveraFunction> getWelveraFunctionsFromFile() throws MappingException {
        try {
            // Parses the function mapping file with JAXB and returns its function list only when
            // the root element's declared type is FunctionMapping. A JAXB error is only logged;
            // like a root of another type, it then ends in the generic MappingException after the
            // try. A read error is wrapped at once instead.
            JAXBContext jc = JAXBContext.newInstance( ObjectFactory.class );
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            @SuppressWarnings("rawtypes")
            JAXBElement root = (JAXBElement) unmarshaller.unmarshal( getWelveraFunctionsInputStream());
            if (root.getDeclaredType().equals(FunctionMapping.class)) {
                FunctionMapping functionMapping = (FunctionMapping) root.getValue();
                return functionMapping.getWelveraFunction();
            }
        } catch (JAXBException e) {
            logger.error("Error while unmarshalling the xml welveraFunctions file", e);
        } catch (IOException e) {
            throw new MappingException("error while reading welvera functions file", e);
        }
        throw new MappingException("impossible to get welvera functions");
    }

    /**
     * Returns null for a null installation; otherwise returns the filled installation. A
     * MappingException from product mapping or from reading the functions file propagates as is. A
     * GroupLinkException from coupler or link mapping is wrapped into a MappingException.
     */
    public MappableInstallation mapTxhInputModel(TxhInstallation txhInstallation) throws MappingException {
        if(txhInstallation!=null){
            MappableInstallation mappableInstallation = new MappableInstallation();

            TxhProductMapper txhProductMapper = txhMapperFactory.createTxhProductMapper();
            // The product array keeps input positions, with null holes for skipped products. The
            // later mappers receive it together with the catalog-known list that this same mapper
            // filled.
            mappableInstallation.setProducts(txhProductMapper.map(txhInstallation.getProductInfo()));

            try {
                // A coupler is mapped only when the product info counts at least one RF product.
                if(txhInstallation.getProductInfo().getNbProductRf()>0) {
                    mappableInstallation.setCoupler(txhMapperFactory.createTxhCouplerMapper().map(txhInstallation));
                }

                TxhLinkChannelMapper txhLinkChannelMapper = txhMapperFactory.createTxhLinkChannelMapper(mappableInstallation.getProducts(), txhProductMapper.getCatalogKnownProducts());
                mappableInstallation.setChannels(txhLinkChannelMapper.map(txhInstallation.getChannelInfo()));

                // The functions file is read on every call. The list feeds both the functional
                // block mapper and the final parameter pass in checkoutFunctionWelvera.
                List<WelveraFunction> welveraFunctions = this.getWelveraFunctionsFromFile();
                TxhFunctionnalBlockMapper txhFunctionnalBlockMapper = txhMapperFactory.createTxhFunctionnalBlockMapper(mappableInstallation.getProducts(),
                        mappableInstallation.getChannels(), welveraFunctions);
                // The functional block mapper's result replaces the link channel array, and
                // checkProductChannels and mapGroupLinks read this replacement.
                mappableInstallation.setChannels(txhFunctionnalBlockMapper.map(txhInstallation));
                // Must run before mapGroupLinks, which adds the file-missing channels stored here
                // to the channels that get links.
                checkProductChannels(txhLinkChannelMapper, mappableInstallation);
                mappableInstallation.setGroupLinks(mapGroupLinks(mappableInstallation));

                TxhLocChannelMapper txhLocChannelMapper = txhMapperFactory.createTxhLocChannelMapper(mappableInstallation.getProducts(), txhProductMapper.getCatalogKnownProducts());
                mappableInstallation.setLocalizationChannels(txhLocChannelMapper.map(txhInstallation.getChannelInfo()));
                // Runs last so that RF function values overwrite parameters of channels that are
                // already complete. It pairs parsed channel i with mapped channel i.
                checkoutFunctionWelvera(mappableInstallation, welveraFunctions, txhInstallation.getChannelInfo().getChannels());
                return mappableInstallation;
            } catch (GroupLinkException e) {
                logger.debug("exception during link mapping or persistence of the coupler", e);
                throw new MappingException("exception during link mapping or persistence of the coupler", e);
            }

        }
        return null;
    }


    /**
     * Stores on the installation, for all products, the catalog channels the file did not provide;
     * the collection is empty when none are missing. productPos counts every array slot, null ones
     * included, so it stays the product's index in the array. Example: the catalog lists four
     * channels and mapped indices are {0, 2}; since 4 > 2, indices 1 and 3 are checked in
     * getFileMissingChannels.
     */
    private void checkProductChannels(TxhLinkChannelMapper txhLinkChannelMapper,
            MappableInstallation mappableInstallation) throws MappingException {
        short productPos = 0;
        Collection<MappableChannel> fileMissingChannels = new ArrayList<>();
        if(mappableInstallation.getProducts()!=null){
            for(MappableProduct product : mappableInstallation.getProducts()){
                if((product != null) && (product.getDD2()!=null)
                        && (product.getDD2().getProductCatalogReference()!=null)){
                    // The catalog is queried again with the reference and raw channel info held by
                    // the product's DD2.
                    ProductCatalog catalogProduct = catalogService.getProduct(product.getDD2().getProductCatalogReference().toString(), product.getDD2().getRawChannelInfo());
                    List<ChannelOfProduct> catalogchannels = catalogProduct.getChannels().getChannel();
                    Collection<Integer> mappedChannels = getProductMappedChannels(product, mappableInstallation.getChannels());
                    if(catalogchannels.size()>mappedChannels.size()){
                        fileMissingChannels.addAll(getFileMissingChannels(txhLinkChannelMapper, productPos,
                                catalogProduct, catalogchannels, mappedChannels));
                    }
                }
                productPos++;
            }
        }
        mappableInstallation.setFileMissingChannels(fileMissingChannels);
    }

    /**
     * Builds a channel for each catalog channel whose index is not among mappedChannels and which
     * is not a localization channel, then gives it the catalog's default links. The channel is
     * built with productPos so it belongs to the right product.
     */
    private Collection<MappableChannel> getFileMissingChannels(TxhLinkChannelMapper txhLinkChannelMapper,
            short productPos, ProductCatalog catalogProduct,List<ChannelOfProduct> catalogchannels,
            Collection<Integer> mappedChannels) throws MappingException {
        Collection<MappableChannel> fileMissingChannels = new ArrayList<>();
        for(ChannelOfProduct catalogChannel : catalogchannels){
            if(!mappedChannels.contains(catalogChannel.getIndex())){
                if(isNotALocalizationChannel(catalogChannel)){
                    // THIS MUST BE DONE BEFORE NEXT METHOD CALL : METHOD IS USING ITS RESULT TO CREATE LINKS
                    MappableChannel channel = txhLinkChannelMapper.map(productPos, catalogProduct, catalogChannel);
                    defaultLinkService.initializeDefaultLinks( channel, catalogChannel, catalogService.getChannelCatalog(catalogChannel.getChannelref()));
                    fileMissingChannels.add(channel);
                }
            }
        }
        return fileMissingChannels;
    }

    private boolean isNotALocalizationChannel(ChannelOfProduct catalogChannel) {
        // A channel reference counts as a localization channel when its SerialNumber string
        // matches a LocalizationChannelType; getEnum returning null means it does not.
        return LocalizationChannelType.getEnum(new SerialNumber(catalogChannel.getChannelref()).toString()) == null;
    }

    /**
     * Collects the index of every non-null channel whose product id equals the product's id, one
     * entry per matching channel; the caller compares its size with the catalog channel count.
     */
    private Collection<Integer> getProductMappedChannels(MappableProduct product, MappableChannel[] channels) {
        Collection<Integer> productChannels = new ArrayList<Integer>();
        for(MappableChannel channel : channels){
            if(channel!=null){
                if(channel.getProductId().equals(product.getId())){
                    productChannels.add(channel.getIndex());
                }

            }
        }
        return productChannels;
    }

    /**
     * Handles only channels whose parameter values are RfInputParameterValues. Index i is used in
     * both arrays, so the mapped channel array must keep the parsed channel positions; a missing
     * mapped channel is only logged.
     */
    private void checkoutFunctionWelvera(MappableInstallation mappableInstallation,
            List<WelveraFunction> welveraFunctions, TxhChannel[] txhChannels) {
        for(int i =0; i<txhChannels.length; i++){
            // The cast means every non-null parsed channel must be a TxhLinkChannel.
            TxhEntity paramValues = txhChannels[i] != null ? ((TxhLinkChannel)txhChannels[i]).getParamValues() : null;
            if(txhChannels[i] != null && paramValues instanceof RfInputParameterValues){
                MappableChannel mappableChannel = mappableInstallation.getChannels()[i];
                if(mappableChannel!=null){
                    checkoutFunctionWelveraForChannel(welveraFunctions, paramValues, mappableChannel);
                } else {
                    logger.warn("a txhChannel is not mapped to mappableChannel with position " + i + " and " +
                            ((TxhLinkChannel)txhChannels[i]).getEtiquette());
                }

            }
        }
    }

    /**
     * Applies the parameters of every function whose id matches the channel's RF function number;
     * functions without a parameter list are skipped. Collections2.filter gives a filtered view of
     * the list rather than a copy.
     */
    private void checkoutFunctionWelveraForChannel(List<WelveraFunction> welveraFunctions,
            TxhEntity paramValues, MappableChannel mappableChannel) {
        RfInputParameterValues txhChannelRf = (RfInputParameterValues)paramValues;
        int functionWelvera = txhChannelRf.getFunction();
        Collection<WelveraFunction> welveraFunctionsFilted = Collections2.filter(welveraFunctions, new WelveraFunctionByIdPredicate(functionWelvera));
        for(WelveraFunction welveraFunction: welveraFunctionsFilted){
            Parameters parametersOfWelveraFunction = welveraFunction.getUserFunction().getParameters();
            if(parametersOfWelveraFunction != null) {
                for( Parameter parameterOfWelveraFunction : parametersOfWelveraFunction.getParameter()){
                    setMatchingParameterValue(mappableChannel, parameterOfWelveraFunction);
                }
            }
        }
    }

    /**
     * Only the first functional block returned by the channel's iterator is updated, so the
     * channel needs at least one. Each block parameter with the same name gets the function's
     * value, converted by parameterService; on a ChannelException the previous value stays.
     */
    private void setMatchingParameterValue(MappableChannel mappableChannel,
            Parameter parameterOfWelveraFunction) {
        FunctionalBlock functionalBlock = mappableChannel.getFunctionalBlocks().iterator().next();
        for(com.welvera.easy.channel.model.Parameter parameter : functionalBlock.getParameters()){
            if(parameter.getName().equals(parameterOfWelveraFunction.getName())){
                try {
                    parameter.setValue(parameterService.convertParameterValueForTxaIfNecessary(parameter,
                            BigInteger.valueOf(parameterOfWelveraFunction.getValue().intValue())));
                } catch (ChannelException e) {
                    logger.error("Error while converting parameter value, keep previous value", e);
                }
            }
        }
    }

    /**
     * Returns an empty list when no channel array exists. Otherwise links are created over the
     * non-null mapped channels plus the file-missing ones. Without a coupler, translations and the
     * coupler serial number are passed to createLinks as null.
     */
    private Collection<GroupLink> mapGroupLinks( MappableInstallation mappableInstallation ) throws GroupLinkException{
        if(mappableInstallation.getChannels() == null) {
            logger.debug("no channel has been created by mapping. No group link is created");
            return new ArrayList<GroupLink>();
        }
        // filterNotNullChannels returns a new list, so adding the file-missing channels leaves the
        // installation's channel array untouched.
        Collection<MappableChannel> channels = filterNotNullChannels(mappableInstallation.getChannels());
        channels.addAll(mappableInstallation.getFileMissingChannels());

        Map<ExtendedGroupAddress, GroupAddress> translations = null;
        SerialNumber couplerSn = null;
        if((mappableInstallation.getCoupler() != null)){
            translations = mappableInstallation.getCoupler().getTranslations();
            couplerSn = mappableInstallation.getCoupler().getSerialNumber();
        }
        Collection<GroupLink> groupLinks = groupLinkHelper.createLinks(channels, translations, couplerSn);
        // User functions are checked against the same channels and the links just created.
        groupLinkHelper.checkoutUserFunctions(channels, groupLinks);
        return groupLinks;
    }

    private Collection<MappableChannel> filterNotNullChannels(
            MappableChannel[] channels) {
        Collection<MappableChannel> channelsNotNull = new ArrayList<>();
        for(MappableChannel mappableChannel : channels){
            if(mappableChannel!=null){
                channelsNotNull.add(mappableChannel);
            }
        }
        return channelsNotNull;
    }


    /*
     * ###########################################
     *                SERVICES BINDING
     * ###########################################
     */

    protected void bindGroupLinkHelper(GroupLinkHelper groupLinkHelper) {
        this.groupLinkHelper = groupLinkHelper;
    }

    /**
     * Clears the field only when the unbound service is the one held, so unbinding an older
     * instance after a newer one was bound keeps the newer; the other unbind methods follow the
     * same rule.
     */
    protected void unbindGroupLinkHelper(GroupLinkHelper helper){
        if (this.groupLinkHelper == helper){
            this.groupLinkHelper = null;
        }
    }

    protected void bindParameterService(ParameterService parameterService) {
        this.parameterService = parameterService;
    }

    protected void unbindParameterService(ParameterService service){
        if (this.parameterService == service){
            this.parameterService = null;
        }
    }

    protected void bindCatalogService(CatalogService catalogService){
        this.catalogService = catalogService;
    }

    protected void unbindCatalogService(CatalogService service){
        if (this.catalogService== service){
            this.catalogService= null;
        }
    }

    protected void bindDefaultLinkService( DefaultLinkService defaultLinkService){
        this.defaultLinkService= defaultLinkService;
    }

    protected void unbindDefaultLinkService( DefaultLinkService service){
        if (this.defaultLinkService == service){
            this.defaultLinkService = null;
        }
    }

    protected void bindSupervisionLinkService( SupervisionLinkService supervisionLinkService){
        this.supervisionLinkService= supervisionLinkService;
    }

    protected void unbindSupervisionLinkService( SupervisionLinkService service){
        if (this.supervisionLinkService == service){
            this.supervisionLinkService = null;
        }
    }
}
