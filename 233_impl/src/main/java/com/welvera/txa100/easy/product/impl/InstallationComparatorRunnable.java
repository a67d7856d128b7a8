/*
 * Loads all TP products and the RF products not marked as mixed, then passes both lists to the
 * comparator service, which does the comparison. stop() forwards to the same service, so the
 * executor's thread can be ended from outside.
 */
package com.welvera.txa100.easy.product.impl;

import com.welvera.easy.product.filter.ProductFilterBuilder;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.product.InstallationComparatorService;

import java.util.List;

/***
 * {@link Runnable} of {@link InstallationComparatorService}
 */
public class InstallationComparatorRunnable  implements Runnable{
    private InstallationComparatorService installationComparatorService;
    private ProductDAO productDAO;
   
    
    /**
     * Keeps the references passed at construction; later rebinding elsewhere does not change them.
     */
    public InstallationComparatorRunnable(InstallationComparatorService installationComparatorService, ProductDAO productDAO) {
        this.installationComparatorService = installationComparatorService;
        this.productDAO = productDAO;
    }


    @Override
    public void run() {
        // TP products are filtered by media type alone, while the RF query also excludes products
        // with the mixed flag.
        List<Product> tpProducts = productDAO.find(new ProductFilterBuilder().withMediaType(MediaType.TP).build());
        List<Product> rfProducts = productDAO.find(new ProductFilterBuilder().withMediaType(MediaType.RF).withRfMixte(false).build());
        installationComparatorService.compareProducts(tpProducts, rfProducts);      
        
    }
    

    /**
     * Called by the manager before it shuts down the executor.
     */
    public void stop() {
        installationComparatorService.stop();
    }

   

}
