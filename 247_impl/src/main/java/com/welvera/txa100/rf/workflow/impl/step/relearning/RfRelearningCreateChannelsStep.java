/*
 * Turns relearned RF products into stored products with channels. Products whose individual
 * address is already known are skipped. Every other one is completed from the catalog, given its
 * channels and saved, and only those are returned as the step result. Progress is reported through
 * the optional progress info after each saved product.
 */
package com.welvera.txa100.rf.workflow.impl.step.relearning;

import com.welvera.easy.installation.model.RelearningProgressInfo;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.installation.DD2Utils;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.easy.dao.utils.ProductChannelsCreator;
import com.welvera.txa100.easy.dao.utils.ProductMemoryService;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;

public class RfRelearningCreateChannelsStep extends AbstractRequestRelearnRfWorkflowStep {
    
    private Collection<Product> relearnedRfProducts;
    private CatalogService catalogService;
    private ProductMemoryService productService;
    private ProductChannelsCreator productChannelsCreator;
    private RelearningProgressInfo relearningProgressInfo;

    public RfRelearningCreateChannelsStep(String name, BundleContext bc, Collection<Product> relearnedRfProducts,
            CatalogService catalogService, ConsumerManager consumerManager,
            ProductChannelsCreator productChannelsCreator, ProductMemoryService productService,
            RelearningProgressInfo relearningProgressInfo) {
        super(name, bc, consumerManager); 
        this.relearnedRfProducts = relearnedRfProducts;
        this.catalogService = catalogService;
        this.productChannelsCreator = productChannelsCreator;
        this.productService = productService;
        this.relearningProgressInfo = relearningProgressInfo;
    }

    @Override
    public Object process(Object param) {
        setState(WorkflowStepState.PROCESSING);

        // Without products given at construction, the step input is used.
        if (relearnedRfProducts == null) {
            // The field is assigned here, so on any later call the list from the first call is
            // reused and the new input is ignored.
            relearnedRfProducts = (List<Product>) param;
        }
        Collection<Product> newRelearnedProducts = new ArrayList<>();
        if (!CollectionUtils.isNullOrEmpty(relearnedRfProducts)) {

            for (Product product : relearnedRfProducts) {
                // The known-address check comes first, so an already found product gets no catalog
                // lookup, no channels and no update, and is left out of the result.
                if (productService.isProductAlreadyFound(product.getIndividualAddress())) {
                    continue;
                }
                DD2Utils.fillInfoFromCatalog(product, catalogService);
                DD2Utils.fillConfigurationObjectIndex(product, catalogService);
                // Runs after both catalog fills on the same product object and before the update,
                // so updateDiscoveredProduct receives the product already completed by them.
                productChannelsCreator.createChannelsSynchronously(product, relearningProgressInfo);
                productService.updateDiscoveredProduct(product);

                newRelearnedProducts.add(product);
                // The total is the count of new products so far. With three inputs of which the
                // second is already known, it is set to 1, then to 2.
                if (relearningProgressInfo != null) {
                    relearningProgressInfo.setTotalRelearnedProducts(newRelearnedProducts.size());
                }
            }
        }

        setState(WorkflowStepState.SUCCESS);
        return newRelearnedProducts;
    }

}
