/*
 * Routes coupler requests by their type string to handlers that call the coupler service, the
 * coupler DAO and the discovery listener, and turns each outcome into a Response whose state is
 * DONE or ERROR. processRequest picks the handler with a switch; it does not call
 * preRequestCallBack, because this class extends AbstractRequestOptimizer and only passes the
 * EventAdmin up. The translation handlers first ask the DAO whether a coupler is available. When
 * none is, loadTranslations also posts a TRANSLATIONS_FAILED event through the inherited
 * eventAdmin. Checked KnxCouplerException failures are caught and logged, and each one becomes an
 * ERROR state.
 */
package com.welvera.easy.requestresponse.provider;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.dao.coupler.exception.KnxCouplerException;
import com.welvera.easy.dao.coupler.model.CouplerConfiguration;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.requestresponse.optimize.RequestCleaner;
import com.welvera.easy.services.common.PropertiesProcessor;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.knx.rf.CouplerDiscovererEventHandler;
import com.welvera.txa100.easy.requestresponse.optimize.OptimizationStep;
import com.welvera.txa100.easy.requestresponse.provider.RequestProvider;
import com.welvera.txa100.knx.communication.coupler.KnxCouplerService;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.Response;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Rf Coupler Request Provider
 *
 */
public class RfCouplerRequestProvider extends AbstractRequestOptimizer implements
        RequestProvider {

    /**
     * Instance logger bound to the runtime class, so a subclass logs under its own name.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * The Error Message
     */
    private static final String ERROR_MSG = "Error while processing the request to";

    /**
     * Subject of the error message
     */
    private static final String SUBJECT_LOAD_TRANSLATIONS = " Load Translations";

    /**
     * The coupler DAO
     */
    private KnxCouplerDAO couplerDAO;

    /**
     * The coupler Service. To discover, and change translation
     */
    private KnxCouplerService couplerService;

    /**
     * The Couple Discovery Service. Need to change listening Properties
     */
    private CouplerDiscovererEventHandler couplerDiscoverer;

    /**
     * Create A new RfCoupler Request Provider
     *
     * @param eventAdmin       The EventAdmin
     * @param couplerDAO       The Coupler DAO
     * @param couplerService   The couple serice
     * @param couplerDiscoverer The listener to register notification
     */
    public RfCouplerRequestProvider(EventAdmin eventAdmin,
                                    KnxCouplerDAO couplerDAO, KnxCouplerService couplerService,
                                    CouplerDiscovererEventHandler couplerDiscoverer) {

        // The base class keeps the EventAdmin; loadTranslations later reaches it as
        // this.eventAdmin.
        super(eventAdmin);
        // Initialization code
        this.couplerDAO = couplerDAO;
        this.couplerService = couplerService;
        this.couplerDiscoverer = couplerDiscoverer;
    }

    @Override
    protected List<OptimizationStep> getOptimizationSteps() {
        // Returns a one-element, fixed-size list holding a RequestCleaner configured with the
        // discoverCoupler type, so callers cannot add steps to it.
        return Arrays.asList(new OptimizationStep[]{new RequestCleaner(
                Arrays.asList("discoverCoupler"))});
    }

    @Override
    public List<String> getSupportedRequests() {
        // These names must match the case labels in processRequest. A type listed here without a
        // matching case falls to default and gets back an empty Response.
        return Arrays.asList("discoverCoupler", "relearnConfigurationCoupler",
                "writeCoupler", "removeTranslation", "writeTranslation",
                "rfLoadCouplerTranslations");
    }

    public Response processRequest(Request request)
            throws RequestResponseException {

        // Default result for unmatched types: it is built without the request and no state is set
        // on it.
        Response response = new Response();
        switch (request.getType()) {
            case "discoverCoupler":
                response = discoverCoupler(request);
                break;
            case "relearnConfigurationCoupler":
                response = relearnConfigurationCoupler(request);
                break;
            case "writeCoupler":
                response = writeConfigurationCoupler(request);
                break;
            // Both translation types share one handler, which switches on the type again to choose
            // between removing and writing.
            case "removeTranslation":
            case "writeTranslation":
                response = writeTranslationInCoupler(request);
                break;
            case "rfLoadCouplerTranslations":
                response = loadTranslations(request);
                break;
            default:
                break;
        }
        return response;
    }

    /**
     * Load The translations for the current Coupler
     *
     * @param request The request from which get properties
     * @return The response with error message.
     */
    private Response loadTranslations(Request request) {
        Response response = new Response(request);
        // The coupler address comes from the DAO rather than from the request, so this request
        // needs no properties.
        if (couplerDAO.isCouplerAvailable()) {
            try {
                couplerService.loadTranslations(couplerDAO.getCouplerAddress());
                response.setState(MessageState.DONE);
            } catch (KnxCouplerException e) {
                response.setState(MessageState.ERROR);
                logger.error(ERROR_MSG+SUBJECT_LOAD_TRANSLATIONS, e);
            }
        } else {
            // The null properties map is cast because OSGi Event has constructors taking either a
            // Map or a Dictionary, and a bare null would not compile as it fits both.
            this.eventAdmin.postEvent(new Event("com/welvera/knxng/services/coupler/TRANSLATIONS_FAILED", (Map<String, String>) null));
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_LOAD_TRANSLATIONS);

        }
        return response;
    }

    /**
     * Add or remove translation
     *
     * @param request The request from which get properties
     * @return The response with error message.
     */
    private Response writeTranslationInCoupler(Request request) {
        Response response = new Response(request);

        // Returns early, before the addresses are parsed, so no address construction happens when
        // there is no coupler.
        if (!couplerDAO.isCouplerAvailable()) {
            logger.error("No coupler Available to remove or add translation");
            response.setState(MessageState.ERROR);
            return response;
        }
        ExtendedGroupAddress rfGroupAddress = null;
        GroupAddress tpGroupAddress = null;
        // Both properties are cast to String. A value of another type throws a ClassCastException,
        // which the catch below does not handle because it catches only KnxCouplerException.
        if (request.getProperties().get("rfGroupAddress") != null) {
            rfGroupAddress = new ExtendedGroupAddress((String) request
                    .getProperties().get("rfGroupAddress"));
        }
        if (request.getProperties().get("tpGroupAddress") != null) {
            tpGroupAddress = new GroupAddress((String) request.getProperties()
                    .get("tpGroupAddress"));
        }

        try {
            // Both addresses are required. For example, an rfGroupAddress with no tpGroupAddress
            // gives ERROR, and the coupler service is never called.
            if (rfGroupAddress == null || tpGroupAddress == null) {
                logger.error("One of the address to add or remove on translation is null");
                response.setState(MessageState.ERROR);
            } else {
                switch (request.getType()) {
                    case "removeTranslation":
                        couplerService.removeTranslation(rfGroupAddress, tpGroupAddress);
                        break;
                    case "writeTranslation":
                        couplerService.writeTranslationInCoupler(rfGroupAddress, tpGroupAddress);
                        break;
                    // processRequest only routes removeTranslation and writeTranslation here, so
                    // this branch is reached only if the method is called some other way.
                    default:
                        logger.warn("writeTranslationInCoupler: A request with an unknown type has been received: {0}",
                                request.getType());
                        break;
                }

                // DONE is set once the chosen service call returns without throwing.
                response.setState(MessageState.DONE);
            }
        } catch (KnxCouplerException e) {
            logger.error("Error while remove or add translation in coupler", e);
            response.setState(MessageState.ERROR);
        }
        return response;
    }

    /**
     * Discover the coupler on the RfBus
     *
     * @param request The request from which get properties
     * @return The response with error message.
     */
    private Response discoverCoupler(Request request) {
        Response response = new Response(request);
        // The discoverer starts listening before the service starts discovery, so it is already
        // listening when discovery begins. DONE here means discovery was started, not that a
        // coupler was found. There is no catch, so unchecked exceptions propagate to the caller.
        couplerDiscoverer.startListening();
        couplerService.startCouplerDiscovery();
        response.setState(MessageState.DONE);
        return response;
    }

    /**
     * Make a relearn of configuration coupler
     *
     * @param request The request from which get properties
     * @return The response with error message.
     */
    private Response relearnConfigurationCoupler(Request request) {
        // Whatever the processor returns for the two properties, null included, is passed straight
        // to relearnConfiguration with no null check here.
        Response response = new Response(request);
        // Retrieve properties
        IndividualAddress ia = new PropertiesProcessor().process(
                IndividualAddress.class, request.getProperties().get("couplerAddress"));
        SerialNumber sn = new PropertiesProcessor().process(
                SerialNumber.class, request.getProperties().get("couplerSerialNumber"));
        try {
            CouplerConfiguration relearnConfiguration = couplerService
                    .relearnConfiguration(ia, sn);
            // The relearned configuration is added under couplerConfiguration only on success. An
            // ERROR response carries no configuration.
            response.setState(MessageState.DONE);
            response.getProperties().put("couplerConfiguration",
                    relearnConfiguration);
        } catch (KnxCouplerException e) {
            response.setState(MessageState.ERROR);
            logger.error("Error while getting coupler Configuration", e);

        }
        return response;
    }

    /**
     * Write the configuration coupler
     *
     * @param request The request from which get properties
     * @return The response with error message.
     */
    private Response writeConfigurationCoupler(Request request) {
        Response response = new Response(request);

        try {
            // Reads nothing from the request and writes the configuration the coupler service
            // already holds to the bus.
            couplerService.writeCouplerConfigurationToBus();
            response.setState(MessageState.DONE);
        } catch (KnxCouplerException e) {
            response.setState(MessageState.ERROR);
            logger.error("Error while getting coupler Configuration", e);
        }
        return response;
    }

}
