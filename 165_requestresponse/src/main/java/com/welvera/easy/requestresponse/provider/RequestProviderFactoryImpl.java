/*
 * An OSGi declarative-services component that builds a fixed, ordered list of request providers
 * from its injected KNX, RF, DAO and event services, and hands them out by request type. On
 * activation it creates the localization provider first, because a restart provider and the
 * run-state controller both depend on it. That controller sits behind one configuration mode
 * service, which is shared by the channel, link and most RF providers. Later configuration updates
 * go only to that configuration mode service. A lookup by type scans the list in insertion order,
 * and each bind/unbind pair sets or clears one reference field.
 */
package com.welvera.easy.requestresponse.provider;

import com.welvera.easy.requestresponse.service.ConfigurationModeServiceImpl;
import com.welvera.easy.requestresponse.service.RunStateControllerServiceImpl;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.LocalizationDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.factory.EasyFactory;
import com.welvera.txa100.easy.knx.link.LinkServiceFactory;
import com.welvera.txa100.easy.knx.localization.LocalizationServiceFactory;
import com.welvera.txa100.easy.knx.product.LabelService;
import com.welvera.txa100.easy.knx.product.MasterResetServiceFactory;
import com.welvera.txa100.easy.knx.product.ParameterService;
import com.welvera.txa100.easy.knx.product.ProductReadVersionNumberService;
import com.welvera.txa100.easy.knx.rf.CouplerDiscovererEventHandler;
import com.welvera.txa100.easy.knx.rf.ProductRfService;
import com.welvera.txa100.easy.knx.rf.RfAddressingService;
import com.welvera.txa100.easy.knx.rf.RfDiscoveryService;
import com.welvera.txa100.easy.requestresponse.provider.LocalizationRequestProvider;
import com.welvera.txa100.easy.requestresponse.provider.RequestProvider;
import com.welvera.txa100.easy.requestresponse.provider.RequestProviderFactory;
import com.welvera.txa100.easy.requestresponse.service.ConfigurationModeService;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.coupler.CouplerFiltersControllerService;
import com.welvera.txa100.knx.communication.coupler.KnxCouplerService;
import com.welvera.txa100.knx.communication.service.DD2ReaderService;
import com.welvera.txa100.knx.communication.service.IndividualAddressService;
import com.welvera.txa100.knx.communication.service.ProductSNReaderService;
import com.welvera.txa100.knx.system.KnxMediaService;
import com.welvera.txa100.rf.workflow.RfWorkflowService;
import com.zalnoren.util.timer.Timer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With metatype enabled, the two properties below can be configured. This class never reads them
 * itself: it passes the whole properties map to the configuration mode service on activation and
 * on every modification.
 */
@Component(metatype = true)
@Service
@Properties({
        // The first default is declared as a String and the second as a long, so code reading this
        // map receives those two types.
        @Property(label = "product AMSync timer", description = "the refresh time for the products AM/BAU", name = "productAMTimerRefreshTime", value="3000"),
        @Property(label = "product Localization timer", description = "the refresh time to nest localization", name = "productLocalizationTimerRefreshTime", longValue = 3000)
})
public class RequestProviderFactoryImpl implements RequestProviderFactory {


    // Obtained from the runtime class, so a subclass logs under its own name.
    private final Logger logger = LoggerFactory.getLogger(getClass());
    // Passed to twelve of the fourteen providers built in init; only the localization and serial
    // number providers are built without it.
    @Reference
    protected EventAdmin eventAdmin;
    // Passed to eight providers: localization, channel, link, and the RF addressing, discovery,
    // product, reset and workflow providers.
    @Reference
    protected ProductDAO productDAO;
    // Passed to the channel and link providers and to the five RF providers that also take
    // productDAO.
    @Reference
    private LinkServiceFactory linkServiceFactory;
    // A dynamic, mandatory multiple reference: the runtime calls bind and unbind as parameter
    // services come and go. The channel provider receives this Set object itself, and bind and
    // unbind add to or remove from that same object rather than replacing the field.
    @Reference(
            cardinality = ReferenceCardinality.MANDATORY_MULTIPLE,
            bind = "bind",
            unbind = "unbind",
            referenceInterface = ParameterService.class,
            policy = ReferencePolicy.DYNAMIC)
    private Set<ParameterService> parameterServices;
    // Used by both the channel provider and the product provider.
    @Reference
    private LabelService labelService;
    @Reference
    private ChannelDAO channelDao;
    // Used by both the RF coupler provider and the RF reset provider, together with
    // couplerService.
    @Reference
    private KnxCouplerDAO couplerDAO;
    @Reference
    private KnxCouplerService couplerService;
    @Reference
    private CouplerDiscovererEventHandler couplerDiscoverer;
    // Shared by the master reset provider and the individual address provider.
    @Reference
    private IndividualAddressService individualAddressService;
    @Reference
    private LocalizationDAO localizationDAO;
    @Reference
    private LocalizationServiceFactory localizationServiceFactory;
    // Shared by the product restart, master reset and RF reset providers.
    @Reference
    private MasterResetServiceFactory masterResetServiceFactory;
    @Reference
    private DD2ReaderService dd2ReaderService;
    @Reference
    private ProductSNReaderService productSerialNumberReaderService;
    @Reference
    private ProductReadVersionNumberService versionNumberService;
    // Given to both the product provider and the RF product provider.
    @Reference
    private ProductRfService productRfService;
    @Reference
    private RfDiscoveryService rfDiscoveryService;
    @Reference
    private RfAddressingService rfAddressingService;
    @Reference
    private CouplerFiltersControllerService couplFiltersControllerService;
    @Reference
    private RfWorkflowService rfWorkflowService;
    @Reference
    private KnxMediaService knxMediaService;
    // timer, communicator and easyFactory are read only in getConfigurationModeService, where they
    // build the run-state controller.
    @Reference
    private Timer timer;
    @Reference
    private KnxCommunicator communicator;
    @Reference
    private EasyFactory easyFactory;

    // Null before activation and again after deactivation. In those states getRequestProviders
    // returns null, and getRequestProvider throws a NullPointerException for any non-null type
    // because it iterates this field.
    private List<RequestProvider> requestProviders;

    // Built once in init and shared by reference with every provider that takes it. Deactivate
    // leaves it set, but the next activation replaces it.
    private ConfigurationModeService configurationModeService;


    // Everything is built here rather than in a constructor, because the injected references are
    // only in place by the time of activation.
    @Activate
    protected void activate(Map<String, Object> properties) {
        init(properties);
    }

    // Runs when the component's configuration changes while it is active. The providers themselves
    // are not rebuilt; only the configuration mode service sees the new values.
    @Modified
    protected void modified(Map<String,Object> properties){
        // Guards against a call that arrives when no configuration mode service has been created.
        if(configurationModeService != null){
            configurationModeService.modified(properties);
        }
    }

    @Deactivate
    protected void deactivate() {
        // Clearing the list makes init's null check pass again, so a later activation rebuilds
        // every provider with the references current at that time.
        requestProviders = null;
    }

    // The field has no initializer and may be bound before activation, so the set is created
    // lazily on the first bind. Binding the same service twice leaves one entry, because HashSet
    // ignores duplicates.
    protected void bind(ParameterService parameterService) {
        logger.debug("A new parameter service has been bound for product of media {} ",parameterService == null ? null : parameterService.getMediaProperty());
        if (parameterServices == null) {
            parameterServices = new HashSet<ParameterService>();
        }
        parameterServices.add(parameterService);
    }

    protected void unbind(ParameterService parameterService) {
        // The debug text says "new" although this logs an unbind; the message wording does not
        // affect behavior.
        logger.debug("A new Parameter service has been unbound for product of media {}",parameterService == null ? null : parameterService.getMediaProperty());
        parameterServices.remove(parameterService);
    }

    // The null check makes init a no-op when providers already exist. Because the list and the
    // configuration mode service are rebuilt together, the two always come from the same
    // activation.
    private void init(Map<String, Object> properties) {
        if (requestProviders == null) {
            requestProviders = new ArrayList<RequestProvider>();
            // Created first because the product restart provider and the run-state controller both
            // take this exact instance.
            LocalizationRequestProvider localizationRequestProvider = new LocalizationRequestProviderImpl(
                    productDAO, channelDao, localizationDAO, localizationServiceFactory);
            requestProviders.add(localizationRequestProvider);
            // The configuration mode service must exist and have its properties before the
            // channel, link and RF providers are constructed with it. Otherwise they would be
            // handed a null reference.
            configurationModeService = getConfigurationModeService(localizationRequestProvider);
            configurationModeService.modified(properties);
            // The insertion order below is the priority order for getRequestProvider. If two
            // providers both support a type, the one added earlier is returned.
            requestProviders.add(new ProductRestartRequestProvider(eventAdmin,masterResetServiceFactory,localizationRequestProvider));
            requestProviders.add(new MasterResetRequestProvider(eventAdmin, masterResetServiceFactory, individualAddressService));
            requestProviders.add(new ChannelRequestProvider(eventAdmin, productDAO,
                    configurationModeService, linkServiceFactory,
                    parameterServices, labelService, channelDao));
            requestProviders.add(new RfCouplerRequestProvider(eventAdmin,
                    couplerDAO, couplerService, couplerDiscoverer));
            requestProviders.add(new IndividualAddressRequestProvider(
                    eventAdmin, individualAddressService));
            requestProviders.add(new LinkRequestProvider(eventAdmin, productDAO,
                    configurationModeService, linkServiceFactory));
            requestProviders.add(new ProductRequestProvider(eventAdmin,
                    dd2ReaderService, productSerialNumberReaderService, versionNumberService,labelService,
                    productRfService));
            requestProviders.add(new RfAddressingRequestProvider(eventAdmin,
                    productDAO, configurationModeService, linkServiceFactory,
                    rfAddressingService));
            requestProviders.add(new RfDiscoveryRequestProvider(eventAdmin,
                    productDAO, configurationModeService, linkServiceFactory,
                    rfDiscoveryService));
            requestProviders.add(new RfProductRequestProvider(eventAdmin,
                    productDAO, configurationModeService, linkServiceFactory,
                    productRfService));
            requestProviders.add(new RfResetRequestProvider(eventAdmin,
                    productDAO, configurationModeService, linkServiceFactory,
                    couplerDAO, couplerService,
                    masterResetServiceFactory));
            requestProviders.add(new RfWorkflowRequestProvider(eventAdmin,
                    productDAO, configurationModeService, linkServiceFactory,
                    rfWorkflowService));
            // The only provider built from a single dependency.
            requestProviders.add(new SerialNumberRequestProvider(knxMediaService));
        }
    }

    // Wraps a new run-state controller, built from the communicator, the given localization
    // provider, the timer and easyFactory, in a new configuration mode service. Each call
    // therefore yields independent instances, and init calls it once per rebuild.
    private ConfigurationModeService getConfigurationModeService(LocalizationRequestProvider localizationRequestProvider) {
        RunStateControllerServiceImpl runStateControllerService = new RunStateControllerServiceImpl(communicator,
                localizationRequestProvider,timer,easyFactory);
        return new ConfigurationModeServiceImpl(runStateControllerService);
    }

    // Returns the field itself rather than a copy, so callers see the same list that
    // getRequestProvider scans.
    public List<RequestProvider> getRequestProviders() {
        return requestProviders;
    }

    // Returns the first provider, in insertion order, whose supported requests contain the type,
    // or null if the type is null or no provider matches. For example, a type listed only by the
    // link provider is found after the seven providers ahead of it are checked.
    public RequestProvider getRequestProvider(String type) {
        if (type != null) {
            for (RequestProvider requestProvider : requestProviders) {
                if (requestProvider.getSupportedRequests().contains(type)) {
                    return requestProvider;
                }
            }
        }
        return null;
    }

    // Each setter below replaces its field. Providers already built by init keep the instances
    // they were constructed with, because nothing here passes the new reference on to them.
    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    // Clears the field only if the departing instance is the current one. If a replacement B is
    // bound before the old A is unbound, unbinding A leaves B in place.
    protected void unbindEventAdmin(EventAdmin eventAdmin) {
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }

    // Same replace-on-bind, clear-only-if-current pattern as eventAdmin; the eight providers
    // holding productDAO are not updated.
    protected void bindProductDAO(ProductDAO productDAO) {
        this.productDAO = productDAO;
    }

    // Identity comparison (==), not equals, decides whether the field is cleared.
    protected void unbindProductDAO(ProductDAO productDAO) {
        if (this.productDAO == productDAO) {
            this.productDAO = null;
        }
    }

    // A new factory reaches no existing provider; only a rebuild after reactivation passes it to
    // the seven that use it.
    protected void bindLinkServiceFactory(LinkServiceFactory linkServiceFactory) {
        this.linkServiceFactory = linkServiceFactory;
    }

    protected void unbindLinkServiceFactory(LinkServiceFactory linkServiceFactory) {
        if (this.linkServiceFactory == linkServiceFactory) {
            this.linkServiceFactory = null;
        }
    }

    protected void bindLabelService(LabelService labelService) {
        this.labelService = labelService;
    }

    protected void unbindLabelService(LabelService labelService) {
        if (this.labelService == labelService) {
            this.labelService = null;
        }
    }

    // Changes here affect the localization and channel providers only through a rebuild.
    protected void bindChannelDao(ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }

    protected void unbindChannelDao(ChannelDAO channelDao) {
        if (this.channelDao == channelDao) {
            this.channelDao = null;
        }
    }

    // couplerDAO and couplerService are bound separately, but both are needed by the same two RF
    // providers.
    protected void bindCouplerDAO(KnxCouplerDAO couplerDAO) {
        this.couplerDAO = couplerDAO;
    }

    protected void unbindCouplerDAO(KnxCouplerDAO couplerDAO) {
        if (this.couplerDAO == couplerDAO) {
            this.couplerDAO = null;
        }
    }

    protected void bindCouplerService(KnxCouplerService couplerService) {
        this.couplerService = couplerService;
    }

    protected void unbindCouplerService(KnxCouplerService couplerService) {
        if (this.couplerService == couplerService) {
            this.couplerService = null;
        }
    }

    protected void bindCouplerDiscoverer(
            CouplerDiscovererEventHandler couplerDiscoverer) {
        this.couplerDiscoverer = couplerDiscoverer;
    }

    protected void unbindCouplerDiscoverer(
            CouplerDiscovererEventHandler couplerDiscoverer) {
        if (this.couplerDiscoverer == couplerDiscoverer) {
            this.couplerDiscoverer = null;
        }
    }

    protected void bindIndividualAddressService(
            IndividualAddressService individualAddressService) {
        this.individualAddressService = individualAddressService;
    }

    protected void unbindIndividualAddressService(
            IndividualAddressService individualAddressService) {
        if (this.individualAddressService == individualAddressService) {
            this.individualAddressService = null;
        }
    }

    // The localization DAO and factory only reach the localization provider when init constructs
    // it.
    protected void bindLocalizationDAO(LocalizationDAO localizationDAO) {
        this.localizationDAO = localizationDAO;
    }

    protected void unbindLocalizationDAO(LocalizationDAO localizationDAO) {
        if (this.localizationDAO == localizationDAO) {
            this.localizationDAO = null;
        }
    }

    protected void bindLocalizationServiceFactory(
            LocalizationServiceFactory localizationServiceFactory) {
        this.localizationServiceFactory = localizationServiceFactory;
    }

    protected void unbindLocalizationServiceFactory(
            LocalizationServiceFactory localizationServiceFactory) {
        if (this.localizationServiceFactory == localizationServiceFactory) {
            this.localizationServiceFactory = null;
        }
    }

    // Rebinding does not affect the three providers that already hold the previous factory.
    protected void bindMasterResetServiceFactory(
            MasterResetServiceFactory masterResetServiceFactory) {
        this.masterResetServiceFactory = masterResetServiceFactory;
    }

    protected void unbindMasterResetServiceFactory(
            MasterResetServiceFactory masterResetServiceFactory) {
        if (this.masterResetServiceFactory == masterResetServiceFactory) {
            this.masterResetServiceFactory = null;
        }
    }

    protected void bindDd2ReaderService(DD2ReaderService dd2ReaderService) {
        this.dd2ReaderService = dd2ReaderService;
    }

    protected void unbindDd2ReaderService(DD2ReaderService dd2ReaderService) {
        if (this.dd2ReaderService == dd2ReaderService) {
            this.dd2ReaderService = null;
        }
    }

    // Serial number reading here feeds the product provider, not the SerialNumberRequestProvider,
    // which is built from knxMediaService.
    protected void bindProductSerialNumberReaderService(ProductSNReaderService productSerialNumberReaderService) {
        this.productSerialNumberReaderService = productSerialNumberReaderService;
    }

    protected void unbindProductSerialNumberReaderService(ProductSNReaderService productSerialNumberReaderService) {
        if (this.productSerialNumberReaderService == productSerialNumberReaderService) {
            this.productSerialNumberReaderService = null;
        }
    }

    protected void bindVersionNumberService(
            ProductReadVersionNumberService versionNumberService) {
        this.versionNumberService = versionNumberService;
    }

    protected void unbindVersionNumberService(
            ProductReadVersionNumberService versionNumberService) {
        if (this.versionNumberService == versionNumberService) {
            this.versionNumberService = null;
        }
    }

    protected void bindProductRfService(ProductRfService productRfService) {
        this.productRfService = productRfService;
    }

    protected void unbindProductRfService(ProductRfService productRfService) {
        if (this.productRfService == productRfService) {
            this.productRfService = null;
        }
    }

    protected void bindRfDiscoveryService(RfDiscoveryService rfDiscoveryService) {
        this.rfDiscoveryService = rfDiscoveryService;
    }

    protected void unbindRfDiscoveryService(
            RfDiscoveryService rfDiscoveryService) {
        if (this.rfDiscoveryService == rfDiscoveryService) {
            this.rfDiscoveryService = null;
        }
    }

    protected void bindRfAddressingService(
            RfAddressingService rfAddressingService) {
        this.rfAddressingService = rfAddressingService;
    }

    protected void unbindRfAddressingService(
            RfAddressingService rfAddressingService) {
        if (this.rfAddressingService == rfAddressingService) {
            this.rfAddressingService = null;
        }
    }

    // This reference follows the same bind and clear-if-current pattern as the others.
    protected void bindCouplFiltersControllerService(
            CouplerFiltersControllerService couplFiltersControllerService) {
        this.couplFiltersControllerService = couplFiltersControllerService;
    }

    protected void unbindCouplFiltersControllerService(
            CouplerFiltersControllerService couplFiltersControllerService) {
        if (this.couplFiltersControllerService == couplFiltersControllerService) {
            this.couplFiltersControllerService = null;
        }
    }

    protected void bindRfWorkflowService(RfWorkflowService rfWorkflowService) {
        this.rfWorkflowService = rfWorkflowService;
    }

    protected void unbindRfWorkflowService(RfWorkflowService rfWorkflowService) {
        if (this.rfWorkflowService == rfWorkflowService) {
            this.rfWorkflowService = null;
        }
    }

    // knxMediaService is the sole input of the serial number provider.
    protected void bindKnxMediaService(KnxMediaService knxMediaService) {
        this.knxMediaService = knxMediaService;
    }

    protected void unbindKnxMediaService(KnxMediaService knxMediaService) {
        if (this.knxMediaService == knxMediaService) {
            this.knxMediaService = null;
        }
    }

    // timer, communicator and easyFactory only take effect through the run-state controller, which
    // is created during init.
    protected void bindTimer(Timer timer) {
        this.timer = timer;
    }

    protected void unbindTimer(Timer timer) {
        if (this.timer == timer) {
            this.timer = null;
        }
    }

    protected void bindCommunicator(KnxCommunicator communicator) {
        this.communicator = communicator;
    }

    protected void unbindCommunicator(KnxCommunicator communicator) {
        if (this.communicator == communicator) {
            this.communicator = null;
        }
    }

    // Like the other unbind methods, unbindEasyFactory clears the field only when the instance
    // being removed is the one currently held.
    protected void bindEasyFactory(EasyFactory easyFactory) {
        this.easyFactory = easyFactory;
    }

    protected void unbindEasyFactory(EasyFactory easyFactory) {
        if (this.easyFactory == easyFactory) {
            this.easyFactory = null;
        }
    }
}
