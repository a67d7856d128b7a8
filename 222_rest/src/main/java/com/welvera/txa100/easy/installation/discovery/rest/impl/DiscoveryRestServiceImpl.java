/*
 * Serves the installation discovery state and controls as JSON under /v1/easy/discovery. GET
 * handlers read from DiscoveryManager and CyclicDiscoveryManager and copy the values into fresh
 * DTOs, with dates turned into strings by DateTimeMapper. POST handlers hand each command straight
 * to the matching manager, and PUT changes the cyclic discovery settings only where the request
 * differs from the current ones. The declarative services runtime fills in the manager references
 * through the bind and unbind methods at the end.
 */
package com.welvera.txa100.easy.installation.discovery.rest.impl;

import com.welvera.easy.product.exception.ProductException;
import com.welvera.txa100.easy.installation.discovery.CyclicDiscoveryManager;
import com.welvera.txa100.easy.installation.discovery.DiscoveryManager;
import com.welvera.txa100.easy.installation.discovery.rest.DiscoveryRestService;
import com.welvera.txa100.easy.installation.discovery.rest.dto.CyclicDiscoveryDTO;
import com.welvera.txa100.easy.installation.discovery.rest.dto.DiscoveryDTO;
import com.welvera.txa100.easy.product.ProductManagerExposed;
import com.welvera.txa100.rf.workflow.DiscoveryProgressInfo;
import com.hg.osgi.fwk.jaxrsconnector.header.ETagCache;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.utils.date.DateTimeMapper;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The javax.ws.rs property flags this registered service for JAX-RS publishing, and the front
 * alias repeats the class path.
 */
@Path("/v1/easy/discovery")
@Component(immediate = true)
@Properties({@Property(name = "javax.ws.rs", boolValue = true),
        @Property(name = "WebAppConfig.Category", value = "REST"),
        @Property(name = "WebAppConfig.FrontAlias", value = "/v1/easy/discovery"),
        @Property(name = "WebAppConfig.Name", value = "REST locations")})
@Service
public class DiscoveryRestServiceImpl implements DiscoveryRestService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    // Each @Reference field is set and cleared by the SCR runtime through the bind and unbind
    // methods below.
    @Reference
    ProductManagerExposed productManager;

    @Reference
    CyclicDiscoveryManager cyclicDiscoveryManager;


    @Reference
    DiscoveryManager discoveryManager;
    @Reference
    private PersistenceService persistenceService;

    @GET
    @Override
    @Produces(MediaType.APPLICATION_JSON)
    public DiscoveryDTO getDiscovery() {
        // The last start date and state come from the manager on each call, so every response
        // reflects the current state with no caching here.
        DateTime lastStartDate = discoveryManager.getLastDiscoveryDate();
        String date = DateTimeMapper.asString(lastStartDate);
        DiscoveryDTO discoveryDTO = new DiscoveryDTO();
        discoveryDTO.setState(discoveryManager.getDiscoveryState().getIntValue());
        discoveryDTO.setLastStartDate(date);

        // When no progress info exists, the step and count fields are left at whatever the new DTO
        // holds by default.
        DiscoveryProgressInfo discoveryProgressInfo = discoveryManager.getDiscoveryProgressInfo();
        if (discoveryProgressInfo != null) {
            // A progress record with no current step still fills the counts but sends a null step.
            if (discoveryProgressInfo.getDiscoveryStep() != null) {
                discoveryDTO.setStep(discoveryProgressInfo.getDiscoveryStep().getIntValue());
            } else {
                discoveryDTO.setStep(null);
            }
            // The counts are copied exactly as reported, and no totals or differences are worked
            // out here.
            discoveryDTO.setProductsCount(discoveryProgressInfo.getDiscoveredProductsCount());
            discoveryDTO.setProcessedProductsCount(discoveryProgressInfo.getProcessedProductsCount());
            discoveryDTO.setNewProductsRfDiscovered(discoveryProgressInfo.getNewProductsRfDiscovered());
            discoveryDTO.setNewInputsDiscovered(discoveryProgressInfo.getNewInputsDiscovered());
            discoveryDTO.setNewOutputsDiscovered(discoveryProgressInfo.getNewOutputsDiscovered());
        }
        return discoveryDTO;

    }

    @POST
    @Override
    @Path("/startfactoryproducts")
    public void startDiscoveryFactory() {
        // Starting a discovery is left entirely to the manager, so any check for a run already in
        // progress happens there.
        this.discoveryManager.startDiscovery();
    }

    @POST
    @Override
    @Path("/startexistingproducts")
    public void startDiscoveryExisting() {
        logger.error("Not implemented");
    }

    @POST
    @Path("/cancel")
    @Override
    public void stopDiscovery() {
        // The cancel path maps to stopDiscovery, while finishDiscovery has its own /finish
        // endpoint.
        discoveryManager.stopDiscovery();
    }

    @POST
    @Path("/activateorextendcyclicdiscovery")
    @Override
    public void activateOrExtendAutomaticCyclicDiscoveryPeriod() {
        // A single call both activates and extends the automatic period, and the manager decides
        // which of the two applies.
        cyclicDiscoveryManager.activateOrExtendAutomaticCyclicDiscoveryPeriod();
    }


    @GET
    @ETagCache
    @Path("/cyclicdiscovery")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public CyclicDiscoveryDTO getCyclicDiscovery() {
        DateTime lastStartDate = cyclicDiscoveryManager.getLastCyclicDiscoveryDate();
        String date = DateTimeMapper.asString(lastStartDate);
        // The period and enabled flag are read live from the manager next to the formatted last
        // start date.
        CyclicDiscoveryDTO cyclicDiscoveryDTO = new CyclicDiscoveryDTO();
        cyclicDiscoveryDTO.setPeriod(cyclicDiscoveryManager.getCyclicDiscoveryPeriod());
        cyclicDiscoveryDTO.setLastStartDate(date);
        cyclicDiscoveryDTO.setEnabled(cyclicDiscoveryManager.isCyclicDiscoveryEnabled());
        return cyclicDiscoveryDTO;
    }

    @PUT
    @Path("/cyclicdiscovery")
    @Consumes(MediaType.APPLICATION_JSON)
    @Override
    public void updateCyclicDiscovery(CyclicDiscoveryDTO cyclicDiscoveryDTO) throws ProductException {
        // A null body is ignored, and each field is optional: a null period or flag leaves that
        // setting unchanged. A field is applied only when it differs from the current value, so if
        // the period is 10 and enabled is true, the body {period: 10, enabled: false} calls only
        // disableCyclicDiscovery.
        if (cyclicDiscoveryDTO != null) {
            if (cyclicDiscoveryDTO.getPeriod() != null
                    && !cyclicDiscoveryDTO.getPeriod().equals(cyclicDiscoveryManager.getCyclicDiscoveryPeriod())) {
                cyclicDiscoveryManager.setCyclicDiscoveryPeriod(cyclicDiscoveryDTO.getPeriod());
            }
            if (cyclicDiscoveryDTO.isEnabled() != null
                    && !cyclicDiscoveryDTO.isEnabled().equals(cyclicDiscoveryManager.isCyclicDiscoveryEnabled())) {
                // Unboxing here cannot fail because the null check above has already passed.
                if (cyclicDiscoveryDTO.isEnabled()) {
                    cyclicDiscoveryManager.enableCyclicDiscovery();
                } else {
                    cyclicDiscoveryManager.disableCyclicDiscovery();
                }
            }
        }
    }

    @POST
    @Path("/finish")
    @Override
    public void finishDiscovery() {
        discoveryManager.finishDiscovery();
    }

    // Binding always replaces the held reference with the newly supplied service.
    protected void bindProductManager(final ProductManagerExposed productManager) {
        this.productManager = productManager;
    }

    protected void unbindProductManager(final ProductManagerExposed productManager) {
        // The field is cleared only if it still holds the service being unbound, so a late unbind
        // of a replaced service does not wipe out its successor.
        if (this.productManager == productManager) {
            this.productManager = null;
        }
    }

    protected void bindCyclicDiscoveryManager(final CyclicDiscoveryManager cyclicDiscoveryManager) {
        this.cyclicDiscoveryManager = cyclicDiscoveryManager;
    }

    protected void unbindCyclicDiscoveryManager(final CyclicDiscoveryManager cyclicDiscoveryManager) {
        if (this.cyclicDiscoveryManager == cyclicDiscoveryManager) {
            this.cyclicDiscoveryManager = null;
        }
    }

    protected void bindDiscoveryManager(final DiscoveryManager discoveryManager) {
        this.discoveryManager = discoveryManager;
    }

    protected void unbindDiscoveryManager(final DiscoveryManager discoveryManager) {
        if (this.discoveryManager == discoveryManager) {
            this.discoveryManager = null;
        }
    }

    protected void bindPersistenceService(final PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    protected void unbindPersistenceService(final PersistenceService persistenceService) {
        if (this.persistenceService == persistenceService) {
            this.persistenceService = null;
        }
    }
}
