/*
 * Runs RF relearning as a graph of workflow steps linked by result conditions. It starts a search
 * with the temporary pin code, reads the results and runs a pin-code step. It then searches again
 * with the installation pin code and passes those results through serial-number reading, two
 * pin-code steps, channel creation and translation loading. Every step except the last and the
 * error step sends ONERROR to one shared error step. Several steps share one product set that
 * getNewProducts filters, and stopping the run launches a separate cancel workflow.
 */
package com.welvera.txa100.rf.workflow.impl;

import com.welvera.easy.dao.coupler.constants.KnxCommunicationConstants;
import com.welvera.easy.installation.model.RelearningProgressInfo;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.utils.ProductChannelsCreator;
import com.welvera.txa100.easy.dao.utils.ProductMemoryService;
import com.welvera.txa100.rf.workflow.RfRelearningConditions;
import com.welvera.txa100.rf.workflow.impl.step.relearning.RfRelearningCreateChannelsStep;
import com.welvera.txa100.rf.workflow.impl.step.relearning.RfRelearningDiscoveryErrorStep;
import com.welvera.txa100.rf.workflow.impl.step.relearning.RfRelearningLoadTranslationsStep;
import com.welvera.txa100.rf.workflow.impl.step.relearning.RfRelearningReadResultsStep;
import com.welvera.txa100.rf.workflow.impl.step.relearning.RfRelearningReadSerialNumberStep;
import com.welvera.txa100.rf.workflow.impl.step.relearning.RfRelearningSetPinCodeStep;
import com.welvera.txa100.rf.workflow.impl.step.relearning.RfRelearningSetPinCodeToTempStep;
import com.welvera.txa100.rf.workflow.impl.step.relearning.RfRelearningSetTemporaryPinCodeStep;
import com.welvera.txa100.rf.workflow.impl.step.relearning.RfRelearningStartSearchStep;
import com.hg.osgi.fwk.utils.workflow.AbstractWorkflowStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RfRelearningWorkflow extends AbstractRequestWorkflowManager {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Entry step returned by getFirstStep; setActualPinCodeToTemp can also loop back to it.
     */
    private AbstractWorkflowStep start;
    private BundleContext bc;

    private KnxCouplerDAO couplerDAO;
    /**
     * Filled by the steps that receive it: serial-number reading, both pin-code steps and channel
     * creation. getNewProducts filters this same set, and as a HashSet it holds a product equal to
     * one already present only once.
     */
    private Collection<Product> relearnedRfProducts;
    private ProductMemoryService productService;

    public RfRelearningWorkflow(Collection<Product> relearnedProducts, BundleContext bc, KnxCouplerDAO couplerDAO,
                                EventAdmin eventAdmin, ProductMemoryService productService,
                                CatalogService catalogService, ProductChannelsCreator acc,
                                RelearningProgressInfo relearningProgressInfo) {
        super(bc);
        this.bc = bc;
        this.couplerDAO = couplerDAO;
        // This is a new empty set, not the relearnedProducts argument, which goes only to the
        // translation and error steps, so the two collections are separate.
        this.relearnedRfProducts = new HashSet<Product>();
        this.productService = productService;

        start = new RfRelearningStartSearchStep("set Filters and start Rf Relearning", bc, couplerDAO,
                consumerManager, KnxCommunicationConstants.TEMPORARY_PINCODE);

        AbstractWorkflowStep readResultsTemporary = new RfRelearningReadResultsStep("read Relearning RF results", bc,
                consumerManager);
        AbstractWorkflowStep setActualPinCodeToTemp = new RfRelearningSetPinCodeToTempStep("set pincode to products",
                bc, couplerDAO, consumerManager);
        // The installation pin code is read from the coupler DAO once, when the workflow is built,
        // so a later change to it does not reach this step.
        AbstractWorkflowStep searchProducts = new RfRelearningStartSearchStep("set Filters and start Rf Relearning",
                bc, couplerDAO, consumerManager, couplerDAO.getInstallPinCode());
        AbstractWorkflowStep readResults = new RfRelearningReadResultsStep("read Relearning RF results", bc,
                consumerManager);
        AbstractWorkflowStep readSerialNumber = new RfRelearningReadSerialNumberStep("read SerialNumber", bc,
                relearnedRfProducts, eventAdmin, consumerManager);
        AbstractWorkflowStep setTemporaryPinCode = new RfRelearningSetTemporaryPinCodeStep(
                "set temporary pincode to products", bc, relearnedRfProducts, consumerManager);
        AbstractWorkflowStep setActualPinCode = new RfRelearningSetPinCodeStep("set pincode to products", bc,
                relearnedRfProducts, couplerDAO, consumerManager);
        AbstractWorkflowStep createChanelsStep = new RfRelearningCreateChannelsStep("createChannels of products", bc,
                relearnedRfProducts, catalogService, consumerManager, acc, productService, relearningProgressInfo);
        // Last step of the success path; no transitions are registered on it or on errorStep here.
        AbstractWorkflowStep end = new RfRelearningLoadTranslationsStep("load translations from coupler", bc,
                eventAdmin, relearnedProducts, consumerManager);

        AbstractWorkflowStep errorStep = new RfRelearningDiscoveryErrorStep("error on discovery", bc, consumerManager,
                relearnedProducts);

        start.on(RfRelearningConditions.ONSUCCESS, readResultsTemporary);
        start.on(RfRelearningConditions.ONERROR, errorStep);

        readResultsTemporary.on(RfRelearningConditions.ONSUCCESS, setActualPinCodeToTemp);
        readResultsTemporary.on(RfRelearningConditions.ONERROR, errorStep);

        // STARTDISCOVERYAGAIN sends the run back to the temporary-pin search, so the first three
        // steps can repeat before the installation-pin search begins.
        setActualPinCodeToTemp.on(RfRelearningConditions.STARTDISCOVERYAGAIN, start);
        setActualPinCodeToTemp.on(RfRelearningConditions.ONSUCCESS, searchProducts);
        setActualPinCodeToTemp.on(RfRelearningConditions.ONERROR, errorStep);

        searchProducts.on(RfRelearningConditions.ONSUCCESS, readResults);
        searchProducts.on(RfRelearningConditions.ONERROR, errorStep);

        readResults.on(RfRelearningConditions.ONSUCCESS, readSerialNumber);
        readResults.on(RfRelearningConditions.ONERROR, errorStep);

        readSerialNumber.on(RfRelearningConditions.ONSUCCESS, setTemporaryPinCode);
        readSerialNumber.on(RfRelearningConditions.ONERROR, errorStep);

        // Here STARTDISCOVERYAGAIN loops back only to the installation-pin search, so the
        // temporary-pin phase is not repeated.
        setTemporaryPinCode.on(RfRelearningConditions.STARTDISCOVERYAGAIN, searchProducts);
        setTemporaryPinCode.on(RfRelearningConditions.ONSUCCESS, setActualPinCode);
        setTemporaryPinCode.on(RfRelearningConditions.ONERROR, errorStep);

        setActualPinCode.on(RfRelearningConditions.ONSUCCESS, createChanelsStep);
        setActualPinCode.on(RfRelearningConditions.ONERROR, errorStep);

        createChanelsStep.on(RfRelearningConditions.ONSUCCESS, end);
        createChanelsStep.on(RfRelearningConditions.ONERROR, errorStep);
    }

    /**
     * Returns a fresh list on each call, holding the relearned products whose individual address
     * the product memory service does not report as already found. For example, with three
     * relearned products and one address already known, two are returned; with nothing relearned
     * the list is empty.
     */
    public Collection<Product> getNewProducts() {
        Collection<Product> newRelearnedProducts = new ArrayList<Product>();
        for (Product product : relearnedRfProducts) {
            if (!productService.isProductAlreadyFound(product.getIndividualAddress())) {
                newRelearnedProducts.add(product);
            }
        }
        return newRelearnedProducts;
    }

    @Override
    public AbstractWorkflowStep getFirstStep() {
        return start;
    }

    @Override
    protected void afterStop() {
        // Cleanup runs as its own workflow with the same bundle context and coupler DAO; a failed
        // result is only logged, not thrown.
        RfCancelRelearningWorkflow cancelWorkflow = new RfCancelRelearningWorkflow(bc, couplerDAO);
        if (!cancelWorkflow.launch().isSuccess()) {
            logger.error("error while canceling RF relearning");
        }
    }

}
