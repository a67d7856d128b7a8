/*
 * Keeps products in step with topology changes, for the topology nodes whose ids arrive as a list.
 * Both operations first load the products whose "product.location" matches the list. update writes
 * the location label to the bus, and only for FEC-profile products. remove moves every matching
 * product to the topology root through the product manager. The component is immediate and
 * registered as a TopologyUpdateService, and it gets its collaborators through @Reference fields
 * and bind/unbind pairs.
 */
package com.welvera.txa100.easy.product.impl;

import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.txa100.easy.channel.ProductKnxService;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.product.ProductManagerExposed;
import com.hg.osgi.fwk.services.topology.TopologyConstants;
import com.hg.osgi.fwk.services.topology.TopologyUpdateService;
import com.hg.osgi.fwk.services.topology.exception.TopologyException;
import com.hg.osgi.fwk.services.topology.exception.TopologyExceptionCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service
public class ProductsTopologyServiceImpl implements TopologyUpdateService {

    @Reference
    private ProductDAO productDAO;

    @Reference
    private ProductKnxService productKnxService;

    @Reference
    ProductManagerExposed productManager;

    private List<Product> filterProducts(List<String> listId) {
        Map<String, Object> productFilter = new HashMap<String, Object>();

        // The whole id list goes in under one "product.location" key, and the DAO decides how
        // products are matched against it.
        productFilter.put("product.location", listId);
        return productDAO.find(productFilter);
    }

    @Override
    public void update(List<String> listId) throws TopologyException {
        List<Product> products = filterProducts(listId);
        for (Product p : products) {
            // Products with any other profile, or a null profile, are skipped, because equals is
            // called on the FEC constant.
            if (ProductProfile.FEC.equals(p.getProfile())) {
                // The product's current location is written under the "product.location" label,
                // together with its e-mode object index.
                productKnxService.updateProductLabelOnBus(p, "product.location",
                        p.getLocation(), p.geteModeObjectIndex());
            }
        }
    }

    @Override
    public void remove(List<String> listId) throws TopologyException {
        List<Product> products = filterProducts(listId);
        for (Product p : products) {
            // Each product gets a fresh map holding only the location, so no other property is
            // passed to updateProductLight.
            Map<String, Object> productProperties = new HashMap<String, Object>();
            // The root id is stored as a String, the same form the location filter queries with.
            productProperties.put("product.location", TopologyConstants.ROOT_ID.toString());
            try {
                // The first ProductException ends the loop as a PERSISTENCE_ERROR
                // TopologyException. Products handled before it keep their new root location.
                productManager.updateProductLight(p.getId(), productProperties, false);
            } catch (ProductException e) {
                throw new TopologyException("Impossible to update a product", e,
                        TopologyExceptionCode.PERSISTENCE_ERROR);
            }
        }
    }

    /**
     * @param productDAO the productDAO to bind
     */
    protected void bindProductDAO(ProductDAO productDAO) {
        this.productDAO = productDAO;
    }

    /**
     * @param dao the productDAO to unbind
     */
    protected void unbindProductDAO(ProductDAO dao) {
        // The field is cleared only if the departing service is the one currently bound. The other
        // unbind methods here follow the same rule.
        if (this.productDAO == dao) {
            this.productDAO = null;
        }
    }

    /**
     * @param productKnxService the productKnxService to bind
     */
    protected void bindProductKnxService(ProductKnxService productKnxService) {
        this.productKnxService = productKnxService;
    }

    /**
     * @param service the productKnxService to unbind
     */
    protected void unbindProductKnxService(ProductKnxService service) {
        if (this.productKnxService == service) {
            this.productKnxService = null;
        }
    }

    /**
     * @param productManager the productManager to bind
     */
    protected void bindProductManager(ProductManagerExposed productManager) {
        this.productManager = productManager;
    }

    /**
     * @param exposed the productManager to unbind
     */
    protected void unbindProductManager(ProductManagerExposed exposed) {
        if (this.productManager == exposed) {
            this.productManager = null;
        }
    }
}
