/*
 * Builds the "TXA100" report data object from the current installation, as an OSGi
 * report-data-builder service. getData drives a fixed order: it clears per-call caches, records
 * the report language, loads products (with catalog data, locations and device-channel
 * parameters), then linkable input and output channels, then group links, then runs the matching
 * layout strategies and attaches installation, installer, software version and coupler
 * configuration. The private helpers share the language field and two caches that are filled
 * lazily during one call. Every text shown to the user goes through translate, which falls back to
 * the raw key when no translation exists.
 */
package com.welvera.easy.services.reportgenerator.data.impl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.LocalizationChannel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.Category;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.catalog.ParameterEnumValues;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.services.catalog.UserFunction;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.easy.services.reportgenerator.data.ChannelReportDO;
import com.welvera.easy.services.reportgenerator.data.FunctionReportDO;
import com.welvera.easy.services.reportgenerator.data.InstallationReportDO;
import com.welvera.easy.services.reportgenerator.data.ProductReportDO;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.data.UseReportDO;
import com.welvera.easy.services.reportgenerator.layout.LayoutStrategyFactory;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.InstallerManager;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.product.ProductManagerExposed;
import com.hg.osgi.fwk.services.platform.PlatformManager;
import com.hg.osgi.fwk.services.reportgenerator.LayoutStrategyService;
import com.hg.osgi.fwk.services.reportgenerator.ReportDataBuilder;
import com.hg.osgi.fwk.services.topology.Location;
import com.hg.osgi.fwk.services.topology.LocationsService;
import com.hg.osgi.fwk.services.topology.exception.TopologyException;
import com.hg.osgi.fwk.services.translation.TranslationManager;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component( immediate = true )
@Service( ReportDataBuilder.class )
public class ReportDataBuilderImpl implements ReportDataBuilder<TXA100ReportData>
{
    private final Logger logger = LoggerFactory.getLogger( getClass() );

    @Reference
    private ProductManagerExposed productManager;

    @Reference
    private ChannelDAO channelDao;

    @Reference
    private GroupLinkDAO linkDao;

    @Reference
    private CatalogService catalogService;

    @Reference
    private TranslationManager translationServiceManager;

    @Reference
    private LocationsService locationService;

    @Reference
    private InstallerManager installerManager;

    @Reference
    private InstallationManagerAdmin installationManager;

    @Reference
    private KnxCouplerDAO couplerDAO;

    @Reference
    private PlatformManager platformManager;

    /**
     * Per-call cache from a catalog parameter name to a map of enum integer value to translated
     * label, built by addReversedMapIfUnknown and emptied by clearCaches at the start of each
     * getData.
     */
    private Map<String, Map<Integer, String>> reversedEnumValues = new HashMap<>();
    /**
     * Per-call cache of function report objects keyed by user function name, so every channel with
     * the same user function gets the same instance.
     */
    private Map<String, FunctionReportDO> functionReportDOs = new HashMap<>();
    /**
     * Report language taken from the report description in getData; translate reads it, so no
     * translation may happen before getData sets it.
     */
    private String language;
    private LayoutStrategyFactory layoutStrategyFactory;

    /**
     * Recreates both caches and the layout strategy factory, so the factory is only available once
     * the component has been activated.
     */
    @Activate
    protected void activate()
    {
        reversedEnumValues = new HashMap<>();
        functionReportDOs = new HashMap<>();
        layoutStrategyFactory = new LayoutStrategyFactory();
    }

    /**
     * Empties the caches so no report data from the last call stays held after deactivation.
     */
    @Deactivate
    protected void deactivate()
    {
        clearCaches();
    }

    /**
     * Report type key; the same literal is passed to layout strategy matching in
     * applyLayoutStrategies.
     */
    public String getType()
    {
        return "TXA100";
    }

    @Override
    public TXA100ReportData getData( Map<String, String> reportDescription )
    {
        // Caches depend on the language of the previous call, so they are emptied before anything
        // is translated.
        clearCaches();

        TXA100ReportData txa100ReportData = new TXA100ReportDataImpl( reportDescription );

        // Must be set before any translate call below, since translate reads this field.
        language = txa100ReportData.getLanguage();
        txa100ReportData.setTranslations( couplerDAO.getTranslations() );

        // Products come first because buildChannelReportDO looks each channel's product up by id
        // and drops the channel when it is not found.
        List<Product> products = productManager.getProductsFromPersistence( null );
        addProductReportDOs( txa100ReportData, products );
        ChannelFilterBuilder keepOnlyLinkableChannels = new ChannelFilterBuilder();
        keepOnlyLinkableChannels.withLinkableChannel( Boolean.TRUE );
        List<Channel> channels = channelDao.getChannels( keepOnlyLinkableChannels.build() );
        addChannelReportDOs( txa100ReportData, channels );
        List<GroupLink> groupLinks = linkDao.findAll();
        for ( GroupLink groupLink : groupLinks )
        {
            // Only the first input channel id of each group link is used as the link source; all
            // output ids are passed along.
            txa100ReportData.addLink( groupLink.getInputChannelIds().iterator().next(), groupLink.getOutputChannelIds() );
        }
        // Layout strategies run after products, channels and links are in place so they can work
        // on the full data set.
        applyLayoutStrategies( txa100ReportData );
        InstallationReportDO installationReportDO = new InstallationReportDO( installationManager.getCurrentInstallation() );
        txa100ReportData.setInstallationReportDO( installationReportDO );
        txa100ReportData.setInstaller( installerManager.getDefaultInstaller() );
        txa100ReportData.setSoftwareVersion( platformManager.getSoftwareVersion() );
        txa100ReportData.setCouplerConfiguration( couplerDAO.getConfiguration() );
        return txa100ReportData;
    }

    /**
     * Empties both caches in place; activate has to have run first, since that is where the maps
     * are recreated.
     */
    private void clearCaches()
    {
        reversedEnumValues.clear();
        functionReportDOs.clear();
    }

    /**
     * Keeps only channels that are input or output and are not localization channels, and files
     * them into the input or output list. A channel that is both input and output goes into the
     * input list; only pure outputs go into the output list. Its use is also added to its product,
     * which is sure to exist here because buildChannelReportDO returns null when the product is
     * missing.
     */
    private void addChannelReportDOs( TXA100ReportData txa100ReportData, List<Channel> channels )
    {
        for ( Channel channel : channels )
        {
            if ( channel.isInput() || channel.isOutput() )
            {
                if ( !LocalizationChannel.class.isAssignableFrom( channel.getClass() ) ) // Localization channel are ignored
                {
                    ChannelReportDO channelReportDO = buildChannelReportDO( txa100ReportData, channel );
                    if ( channelReportDO != null )
                    {
                        txa100ReportData.getProductReportDOById( channel.getProductId() ).addTranslatedUse( channelReportDO.getTranslatedUse() );
                        if ( channel.isOutput() && !channel.isInput() )
                        {
                            txa100ReportData.addOutputChannelReportDO( channelReportDO );
                        }
                        else
                        {
                            txa100ReportData.addInputChannelReportDO( channelReportDO );
                        }
                    }
                }
            }
        }
    }

    /**
     * Combines the icon text, the translated category name and the displayable flag for a channel;
     * the hex string is built only for the debug log line.
     */
    private UseReportDO getUseReportDO( Channel channel )
    {
        int channelCategory = getCategory( channel );
        String s = toStringValue( channel.getAsciiCode() );
        logger.debug( "Icon - " + channel.getName() + " - Category: " + channelCategory + " - " + s );

        UseReportDO useReportDO = new UseReportDO( getUseIcon( channel ), translate( getUse( channelCategory ) ), isDisplayableUsage( channelCategory ) );

        return useReportDO;
    }

    /**
     * Starts from Category.None's value and replaces it with the category from the single user
     * function for generic channels, or from the channel catalog for the others; if neither lookup
     * finds anything the None value is returned.
     */
    private int getCategory( Channel channel )
    {
        int categoryId = Category.None.value();
        if ( channel.isGenericChannel() )
        {
            UserFunction userFunction = getUserFunction( channel );
            if ( userFunction != null )
            {
                categoryId = userFunction.getCategoryid();
            }
        }
        else
        {
            ChannelCatalog channelCatalog = getChannelCatalog( channel );
            if ( channelCatalog != null )
            {
                categoryId = channelCatalog.getCategoryid();
            }
        }
        return categoryId;
    }

    /**
     * Converts the catalog reference string to bytes with the platform default charset before the
     * catalog lookup.
     */
    private ChannelCatalog getChannelCatalog( Channel channel )
    {
        return catalogService.getChannelCatalog( channel.getChannelCatalogReference().getBytes() );
    }

    /**
     * Returns null, and logs, when the channel's product was not loaded, so the caller skips that
     * channel. Otherwise it fills parameters, product names and commercial reference, location,
     * location path joined with " > ", and use; the function part is only set for generic
     * channels.
     */
    private ChannelReportDO buildChannelReportDO( TXA100ReportData txa100ReportData, Channel channel )
    {
        ProductReportDO product = txa100ReportData.getProductReportDOById( channel.getProductId() );
        if ( product == null )
        {
            logger.error( "product of id {} does not exist in configuration, channel of id {} is not exported", channel.getProductId(), channel.getId() );
            return null;
        }
        ChannelReportDO channelReportDO = new ChannelReportDO( channel );
        addTranslatedParameters( channelReportDO );
        channelReportDO.setProductDefaultName( product.getShortReadOnlyName() );
        channelReportDO.setProductName( product.getName() );
        channelReportDO.setTranslatedLocation( getTranslatedLocation( channel.getLocation() ) );
        channelReportDO.setCompleteTranslatedLocationsPath( Joiner.on( " > " ).join( getTranslatedLocationPath( channel.getLocation() ) ) );
        channelReportDO.setTranslatedUse( getUseReportDO( channel ) );
        if ( channel.isGenericChannel() )
        {
            channelReportDO.setTranslatedFunction( getTranslatedFunctionDO( channel ) );
        }
        channelReportDO.setProductCommercialReference( product.getCommercialReference() );
        return channelReportDO;
    }

    /**
     * Returns null when the channel has no single user function. Otherwise it reuses the cached
     * object for that function name or creates one with its icon and translated name, so each name
     * is translated once per getData call.
     */
    private FunctionReportDO getTranslatedFunctionDO( Channel channel )
    {
        FunctionReportDO functionDO = null;
        UserFunction userFunction = getUserFunction( channel );
        if ( userFunction != null )
        {
            String s = toStringValue( userFunction.getAsciiCode() );
            logger.debug( "Icon - " + channel.getName() + " - userFunction :" + userFunction.getName() + " - " + s );
            functionDO = functionReportDOs.get( userFunction.getName() );
            if ( functionDO == null )
            {
                functionDO = new FunctionReportDO( getUserFunctionIcon( userFunction ), translate( userFunction.getName() ) );
                functionReportDOs.put( userFunction.getName(), functionDO );
            }
        }
        return functionDO;
    }

    /**
     * Resolves a user function only when the catalog returns exactly one for the channel's ids; a
     * null id list, an empty result or more than one match all give null.
     */
    private UserFunction getUserFunction( Channel channel )
    {
        UserFunction userFunction = null;
        List<Integer> userFunctionIds = channel.getUserFunctionIds();
        if ( userFunctionIds != null )
        {
            Collection<UserFunction> userFunctions = catalogService.getUserFunctions( userFunctionIds );
            if ( !CollectionUtils.isNullOrEmpty( userFunctions ) )
            {
                if ( userFunctions.size() == 1 )
                {
                    userFunction = userFunctions.iterator().next();
                }
            }
        }
        return userFunction;
    }

    /**
     * Builds the translation key from the category's enum name, e.g. a category named Common gives
     * "catalog.categories.name.Common"; unknown ids turn into the None key.
     */
    private String getUse( int categoryId )
    {
        Category category = getCategoryById( categoryId );
        String use = "catalog.categories.name." + category.name();
        return use;
    }

    /**
     * Maps an id that has no Category to Category.None with a warning instead of letting the
     * IllegalArgumentException escape, so callers always get a non-null category.
     */
    private Category getCategoryById( int categoryId )
    {
        Category category;
        try
        {
            category = Category.fromValue( categoryId );
        }
        catch ( IllegalArgumentException e )
        {
            logger.warn( "No Category found for category id " + categoryId, e );
            category = Category.None;
        }
        return category;
    }

    /**
     * Common and None, including unknown ids mapped to None, are not displayed; every other
     * category is.
     */
    private boolean isDisplayableUsage( int categoryId )
    {
        boolean isDisplayableUse;
        Category category = getCategoryById( categoryId );
        switch ( category )
        {
            case Common:
            case None:
                isDisplayableUse = false;
                break;
            default:
                isDisplayableUse = true;
                break;
        }
        return isDisplayableUse;
    }

    /**
     * Copies the translated parameters into the report object in map order, which is display
     * order.
     */
    private void addTranslatedParameters( ChannelReportDO channelReportDO )
    {
        Map<String, String> translatedParametersMap = translateParameters( channelReportDO.getChannel() );
        for ( Map.Entry<String, String> translatedParameter : translatedParametersMap.entrySet() )
        {
            channelReportDO.addParameter( translatedParameter.getKey(), translatedParameter.getValue() );
        }
    }

    private Map<String, String> translateParameters( Channel channel )
    {
        // A LinkedHashMap keeps the sorted display order; when two parameters translate to the
        // same name, the later one replaces the value but keeps the first one's position.
        Map<String, String> translatedParametersMap = new LinkedHashMap<>();     // Keep the same order as the list
        if ( channel == null )
        {
            return translatedParametersMap;
        }

        // Sorts the list returned by getParameterList in place by ascending display order before
        // it is walked.
        List<Parameter> sortedParameters = channel.getParameterList();
        Collections.sort( sortedParameters, new Comparator<Parameter>()
        {
            @Override
            public int compare( Parameter o1, Parameter o2 )
            {
                return Integer.compare( o1.getDisplayOrder(), o2.getDisplayOrder() );
            }
        } );

        for ( Parameter parameter : sortedParameters )
        {
            if ( isVisible( channel, parameter ) )
            {
                String translatedKey = translate( parameter.getName() );

                String translatedValue = translateParameterValue( parameter, translatedKey );

                // A parameter with no translated value, for example one not in the catalog or an
                // enum value with no label, is left out of the result.
                if ( translatedValue != null && translatedKey != null )
                {
                    translatedParametersMap.put( translatedKey, translatedValue );
                }
            }
        }
        return translatedParametersMap;
    }

    /**
     * Non-generic channels and parameters already hidden use the parameter's own flag. For a
     * visible parameter on a generic channel with a user function id above zero, the catalog
     * decides; with an id of zero or less the own flag is used again.
     */
    private boolean isVisible( Channel channel, Parameter parameter )
    {
        // Try to catch hidden parameters due to hidden function (only for main generic channel)
        if ( !channel.isGenericChannel() || !parameter.isVisibile() )
        {
            return parameter.isVisibile();
        }
        else
        {
            Integer userFunctionId = channel.getUserFunctionId();
            if ( userFunctionId > 0 )
            {
                return isParameterVisibleForUserFunctionId( channel, parameter, userFunctionId );
            }
            else
            {
                return parameter.isVisibile();
            }
        }
    }

    /**
     * Hides the parameter when its name equals a name in the parameter list of the channel's user
     * function in the catalog; if the catalog has no such function or no parameter list, the
     * parameter stays visible.
     */
    private boolean isParameterVisibleForUserFunctionId( Channel channel, Parameter parameter, Integer userFunctionId )
    {
        ChannelCatalog channelCatalog = catalogService.getChannelCatalog( channel.getChannelCatalogReference().getBytes() );
        UserFunctionOfChannel userFunction = catalogService.getUserFunction( userFunctionId, channelCatalog );
        if ( userFunction != null && userFunction.getParameters() != null )
        {
            for ( ParametersOfUserFunction.Parameter pouf : userFunction.getParameters().getParameter() )
            {
                if ( pouf.getName() != null && pouf.getName().equals( parameter.getName() ) )
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns null, with an error log, when the translated key is null or empty or the parameter
     * is not in the catalog. Parameters with no enum values give their string value; enum
     * parameters give the translated label for their integer value from the cached reversed map,
     * or null when that value has no label.
     */
    private String translateParameterValue( Parameter parameter, String translatedKey )
    {
        String value = null;
        if ( !Strings.isNullOrEmpty( translatedKey ) )
        {
            ParameterCatalog parameterCatalog = catalogService.getParameter( parameter.getNameRef() );
            if ( parameterCatalog != null )
            {
                if ( CollectionUtils.isNullOrEmpty( parameterCatalog.getEnumValue() ) ) // if parameter has no enum value
                {
                    value = parameter.getStringValue();
                }
                else
                {
                    addReversedMapIfUnknown( parameterCatalog );

                    value = reversedEnumValues.get( parameterCatalog.getName() ).get( parameter.getValue().intValue() );
                }
            }
            else
            {
                logger.error( "Parameter is not in the catalog " + parameter.getNameRef() );
            }
        }
        else
        {
            logger.error( "Translated key not present for " + parameter.getName() );
        }
        return value;
    }

    /**
     * Stores the product report objects on the report, then adds the visible translated parameters
     * of every device channel to the product with the same id; parameters of device channels whose
     * product is not in the report are dropped.
     */
    private void addProductReportDOs( TXA100ReportData txa100ReportData, List<Product> products )
    {
        List<ProductReportDO> loadedProductReportDOs = loadProductReportDOs( products );
        txa100ReportData.setProductReportDO( loadedProductReportDOs );
        ChannelFilterBuilder onlyDeviceChannels = new ChannelFilterBuilder();
        onlyDeviceChannels.withIsDevice( true );
        List<Channel> channels = channelDao.getChannels( onlyDeviceChannels.build() );
        // Ask for device channel in order to register valuable device information
        for ( Channel c : channels )
        {
            Map<String, String> translatedParamteres = translateParameters( c );
            for ( Map.Entry<String, String> translatedParameter : translatedParamteres.entrySet() )
            {
                ProductReportDO product = txa100ReportData.getProductReportDOById( c.getProductId() );
                if ( product != null )
                {
                    product.addParameter( translatedParameter.getKey(), translatedParameter.getValue() );
                }
            }
        }
    }

    /**
     * Builds one report object per product, keeping the order of the product list.
     */
    private List<ProductReportDO> loadProductReportDOs( List<Product> products )
    {
        List<ProductReportDO> productsDO = new ArrayList<ProductReportDO>( products.size() );
        for ( Product product : products )
        {
            productsDO.add( buildProductReportDO( product ) );
        }
        return productsDO;
    }

    /**
     * Fills catalog data, translated location, full location path and the input flag; the location
     * lookups go through locationService once per call.
     */
    private ProductReportDO buildProductReportDO( Product product )
    {
        ProductReportDO productReportDO = new ProductReportDO( product );
        fillProductReportDOFromCatalog( productReportDO );
        productReportDO.setTranslatedLocation( getTranslatedLocation( product.getLocation() ) );
        productReportDO.setCompleteTranslatedLocationsPath( Joiner.on( " > " ).join( getTranslatedLocationPath( product.getLocation() ) ) );
        productReportDO.setInput( isInputProduct( product ) );
        return productReportDO;
    }

    /**
     * A product counts as input when at least one of its non-device channels is an input; with no
     * such channels it is false.
     */
    private boolean isInputProduct( Product product )
    {
        List<Channel> channels = channelDao.getChannels( new ChannelFilterBuilder().withIsDevice( false ).withProductIds( Arrays.asList( product.getId() ) ).build() );
        for ( Channel c : channels )
        {
            if ( c.isInput() )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * When the catalog has no entry for the product, commercial reference and description are left
     * unset on the report object.
     */
    private void fillProductReportDOFromCatalog( ProductReportDO productReportDO )
    {
        ProductCatalog productCatalog = catalogService.getProduct( productReportDO.getProduct().getProductCatalogReference(), null );
        if ( productCatalog != null )
        {
            productReportDO.setCommercialReference( productCatalog.getCommercialReference() );
            // The description key is made from the commercial reference, e.g. a reference "R1"
            // gives the key "catalog.product.productdescription.R1".
            productReportDO.setTranslatedProductDescription( translate( buildCatalogDescriptionTranslationKey( productReportDO.getCommercialReference() ) ) );
        }
    }

    /**
     * Looks up location id 1; a TopologyException is logged and gives null.
     */
    private Location getDefaultLocation()
    {
        try
        {
            return locationService.getLocation( 1L );
        }
        catch ( TopologyException e )
        {
            logger.error( "Error getting default location with id {0}", 1L, e );
        }
        return null;
    }

    /**
     * A null or empty location string, one that is not a number, or a failing lookup all fall back
     * to the location with id 1; if no location is found in the end, the result is null.
     */
    private String getTranslatedLocation( String locationAsString )
    {
        Location location = null;
        if ( Strings.isNullOrEmpty( locationAsString ) )
        {
            location = getDefaultLocation();
        }
        else
        {
            try
            {
                location = locationService.getLocation( Long.parseLong( locationAsString ) );
            }
            catch ( NumberFormatException | TopologyException e )
            {
                logger.error( "Error getting location with id {0}", locationAsString, e );
                location = getDefaultLocation();
            }
        }

        String translatedLocation = null;
        if ( location != null )
        {
            translatedLocation = translate( location.getName() );
        }
        return translatedLocation;
    }

    /**
     * Returns the translated names of the locations along the path from the location service; a
     * null, empty or non-numeric string or a lookup failure gives an empty list, with no fallback
     * to the default location.
     */
    private List<String> getTranslatedLocationPath( String locationAsString )
    {
        List<String> translatedLocationPath = new ArrayList<String>();

        List<Location> locationsPath = null;
        try
        {
            locationsPath = locationService.getLocationPath( Long.parseLong( locationAsString ) );
            for ( Location location : locationsPath )
            {
                translatedLocationPath.add( translate( location.getName() ) );
            }
        }
        catch ( NumberFormatException | TopologyException e )
        {
            logger.error( "Error getting location with id {0}", locationAsString, e );
        }
        return translatedLocationPath;
    }

    private String buildCatalogDescriptionTranslationKey( String productCommercialReference )
    {
        return MessageFormat.format( "catalog.product.productdescription.{0}", productCommercialReference );
    }

    /**
     * Builds the reversed map only the first time a parameter name is seen in the current getData
     * call; if two enum entries share a value, the later label wins.
     */
    private void addReversedMapIfUnknown( ParameterCatalog parameterCatalog )
    {
        String key = parameterCatalog.getName();
        if ( !reversedEnumValues.containsKey( key ) )
        {
            Map<Integer, String> reversedMap = new HashMap<Integer, String>();
            for ( ParameterEnumValues value : parameterCatalog.getEnumValue() )
            {
                reversedMap.put( value.getValue(), translate( value.getLabel() ) );
            }
            reversedEnumValues.put( key, reversedMap );
        }
    }

    /**
     * Returns the translation for the current language, or the key itself when the key is null or
     * empty or the translation comes back null or empty. A null key therefore yields null, which
     * translateParameters uses to skip parameters.
     */
    private String translate( String key )
    {
        String translatedString = "";
        if ( !Strings.isNullOrEmpty( key ) )
        {
            translatedString = translationServiceManager.translate( language, key );
        }
        if ( Strings.isNullOrEmpty( translatedString ) )
        {
            translatedString = key;
        }
        return translatedString;
    }

    /**
     * Decodes the channel's icon bytes with the named charset; if that charset is not supported
     * the error is logged and null is returned.
     */
    private String getUseIcon( Channel c )
    {
        String iconCode = null;
        try
        {
            iconCode = new String( c.getAsciiCode(), "UNICODE" );
        }
        catch ( UnsupportedEncodingException e )
        {
            logger.error( "An error occurs when trying to get channel iconCode", e );
        }
        return iconCode;
    }

    /**
     * Writes each byte as unpadded lowercase hex, e.g. bytes 0x0A and 0xFF give "aff"; a null or
     * empty array gives "". Only used for debug logging.
     */
    private String toStringValue( byte[] input )
    {
        StringBuilder sb = new StringBuilder();
        if ( input != null )
        {
            if ( input.length > 0 )
            {
                for ( byte b : input )
                {
                    sb.append( Integer.toHexString( b & 0xff ) );
                }
            }
        }
        return sb.toString();
    }

    /**
     * Same decoding as getUseIcon but for the user function's icon bytes; null when the charset is
     * not supported.
     */
    private String getUserFunctionIcon( UserFunction userFunction )
    {
        String iconCode = null;
        try
        {
            iconCode = new String( userFunction.getAsciiCode(), "UNICODE" );
        }
        catch ( UnsupportedEncodingException e )
        {
            logger.error( "An error occurs when trying to get userFunction iconCode", e );
        }
        return iconCode;
    }

    /**
     * Returns the first service from the factory whose doMatch accepts the report type and
     * strategy key, or null when none does.
     */
    private LayoutStrategyService<TXA100ReportData> getLayoutStrategyService( String reportType, String layoutStrategy )
    {
        LayoutStrategyService<TXA100ReportData> layoutService = null;
        for ( LayoutStrategyService<TXA100ReportData> service : layoutStrategyFactory.getLayoutStrategyServices() )
        {
            if ( service.doMatch( reportType, layoutStrategy ) )
            {
                layoutService = service;
                break;
            }
        }
        return layoutService;
    }

    /**
     * Runs one matching service per layout strategy key of the report; keys with no matching
     * service are only logged and skipped.
     */
    private void applyLayoutStrategies( TXA100ReportData reportData )
    {
        for ( String layoutStrategy : reportData.getAvailableLayoutStrategiesKeys() )
        {
            LayoutStrategyService<TXA100ReportData> layoutStrategyService = getLayoutStrategyService( "TXA100", layoutStrategy );
            if ( layoutStrategyService != null )
            {
                layoutStrategyService.renderData( reportData );
            }
            else
            {
                logger.warn( "No Layout Strategy Service found for parameters ({0},{1},{2})", "TXA100", layoutStrategy, reportData.getReportDescription().get( layoutStrategy ) );
            }
        }
    }

    /**
     * Bind and unbind pairs for the references: each unbind clears the field only when the
     * instance being removed is the one held, so a replacement bound before the old one leaves is
     * kept.
     */
    protected void bindProductManager( ProductManagerExposed productManager )
    {
        this.productManager = productManager;
    }

    protected void unbindProductManager( ProductManagerExposed productManager )
    {
        if ( this.productManager == productManager )
        {
            this.productManager = null;
        }
    }

    protected void bindChannelDao( ChannelDAO channelDao )
    {
        this.channelDao = channelDao;
    }

    protected void unbindChannelDao( ChannelDAO channelDao )
    {
        if ( this.channelDao == channelDao )
        {
            this.channelDao = null;
        }
    }

    protected void bindLinkDao( GroupLinkDAO linkDao )
    {
        this.linkDao = linkDao;
    }

    protected void unbindLinkDao( GroupLinkDAO linkDao )
    {
        if ( this.linkDao == linkDao )
        {
            this.linkDao = null;
        }
    }

    protected void bindCatalogService( CatalogService catalogService )
    {
        this.catalogService = catalogService;
    }

    protected void unbindCatalogService( CatalogService catalogService )
    {
        if ( this.catalogService == catalogService )
        {
            this.catalogService = null;
        }
    }

    protected void bindTranslationServiceManager( TranslationManager translationServiceManager )
    {
        this.translationServiceManager = translationServiceManager;
    }

    protected void unbindTranslationServiceManager( TranslationManager translationServiceManager )
    {
        if ( this.translationServiceManager == translationServiceManager )
        {
            this.translationServiceManager = null;
        }
    }

    protected void bindLocationService( LocationsService locationService )
    {
        this.locationService = locationService;
    }

    protected void unbindLocationService( LocationsService locationService )
    {
        if ( this.locationService == locationService )
        {
            this.locationService = null;
        }
    }

    protected void bindInstallerManager( InstallerManager installerManager )
    {
        this.installerManager = installerManager;
    }

    protected void unbindInstallerManager( InstallerManager installerManager )
    {
        if ( this.installerManager == installerManager )
        {
            this.installerManager = null;
        }
    }

    protected void bindInstallationManager( InstallationManagerAdmin installationManager )
    {
        this.installationManager = installationManager;
    }

    protected void unbindInstallationManager( InstallationManagerAdmin installationManager )
    {
        if ( this.installationManager == installationManager )
        {
            this.installationManager = null;
        }
    }

    protected void bindCouplerDAO( KnxCouplerDAO couplerDAO )
    {
        this.couplerDAO = couplerDAO;
    }

    protected void unbindCouplerDAO( KnxCouplerDAO couplerDAO )
    {
        if ( this.couplerDAO == couplerDAO )
        {
            this.couplerDAO = null;
        }
    }

    protected void bindPlatformManager( PlatformManager platformManager )
    {
        this.platformManager = platformManager;
    }

    protected void unbindPlatformManager( PlatformManager platformManager )
    {
        if ( this.platformManager == platformManager )
        {
            this.platformManager = null;
        }
    }

}
