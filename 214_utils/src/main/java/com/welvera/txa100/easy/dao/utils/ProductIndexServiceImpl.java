/*
 * Keeps one ProductCatalogReferenceRepository per commercial reference and sends index requests to
 * the matching one. initializeWithProducts first resets everything. It then resolves each
 * product's commercial reference through the catalog and marks the product's current index as used
 * in that reference's repository. Finally it has every repository fill its free indexes.
 * generateIndex creates a repository the first time a reference is seen, while removeIndex ignores
 * references it does not know.
 */
package com.welvera.txa100.easy.dao.utils;

import com.welvera.easy.product.model.MappableProduct;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.services.product.ProductCatalogReferenceRepository;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ProductIndexServiceImpl implements ProductIndexService {

    /**
     * The map is keyed by commercial reference. HashMap accepts a null key, and during
     * initialization that key collects every product whose reference could not be resolved.
     */
    private Map<String, ProductCatalogReferenceRepository> productCatalogReferenceRepositories = new HashMap<String, ProductCatalogReferenceRepository>();

    /**
     * Informs an index is free again in its specific {@link ProductCatalogReferenceRepository}
     *
     * @param index
     * @param commercialReference
     */
    @Override
    public void removeIndex(final Integer index, final String commercialReference) {
        ProductCatalogReferenceRepository productCatalogReferenceRepository = getRepository(commercialReference);
        // Releasing an index for a reference that has never been seen does nothing and creates no
        // repository.
        if (productCatalogReferenceRepository != null) {
            productCatalogReferenceRepository.removeIndex(index);
        }
    }

    /**
     * Gets a new index from this {@link ProductIndexService}
     *
     * @param commercialReference {@link Product}'s commercialReference
     * @return a new index
     */
    @Override
    public Integer generateIndex(final String commercialReference) {

        ProductCatalogReferenceRepository productCatalogReferenceRepository = getRepository(commercialReference);
        // A repository is created on the first request for a reference, so generating an index
        // does not depend on an earlier initializeWithProducts call.
        if(productCatalogReferenceRepository == null) {
            productCatalogReferenceRepository = addRepository(commercialReference);
        }
        return productCatalogReferenceRepository.generateNewIndex();
    }

    @Override
    public void clear() {
        // Each repository's own state is cleared before the map is emptied, so later lookups find
        // no entry and build fresh repositories.
        clearRepositories();
        productCatalogReferenceRepositories.clear();
    }

    @Override
    public void initializeWithProducts(final Collection<Product> products, CatalogService catalogService) {
        // Starting from an empty map stops indexes from an earlier initialization from being
        // counted as used.
        clear();
        for (Product product : products) {
            // This stays null when the product lacks a catalog reference or DD2 data, or when the
            // catalog returns no match. In that case the product's commercial reference is left
            // unchanged.
            String commercialReference = null;
            if(product.getProductCatalogReference() != null && product.getDD2() != null) {
                ProductCatalog productCatalog = catalogService.getProduct(product.getProductCatalogReference(), product.getDD2().getRawChannelInfo());
                if(productCatalog != null) {
                    commercialReference = productCatalog.getCommercialReference();
                    // The resolved reference is written back onto the product, so the input
                    // products are changed as a side effect.
                    product.setCommercialReference(commercialReference);
                }
            }

            ProductCatalogReferenceRepository productCatalogReferenceRepository = getRepository(commercialReference);
            if(productCatalogReferenceRepository == null) {
                productCatalogReferenceRepository = addRepository(commercialReference);
            }
            // Only the product's existing index is recorded as used, and a product with a null
            // index adds nothing. For example, products of reference X with indexes 1 and 3 leave
            // X's used indexes as {1, 3}.
            fillRepositoryWithIndexes(product, productCatalogReferenceRepository);
        }
        // This runs once, after every product has been recorded, so each repository works from its
        // complete set of used indexes.
        fillFreeIndexes();
    }

    private ProductCatalogReferenceRepository getRepository(final String commercialReference) {
        return productCatalogReferenceRepositories.get(commercialReference);
    }

    private void clearRepositories() {
        for(Map.Entry<String, ProductCatalogReferenceRepository> i : productCatalogReferenceRepositories.entrySet()) {
            i.getValue().clear();
        }
    }

    private void fillRepositoryWithIndexes(final MappableProduct product, final ProductCatalogReferenceRepository productCatalogReferenceRepository) {
        if(productCatalogReferenceRepository != null) {
            if(product.getIndex() != null) {
                // The index is added to the collection returned by getUsedIndexes, so the
                // repository is updated in place.
                productCatalogReferenceRepository.getUsedIndexes().add(product.getIndex());
            }
        }
    }

    private void fillFreeIndexes() {
        for(Map.Entry<String, ProductCatalogReferenceRepository> i : productCatalogReferenceRepositories.entrySet()) {
            i.getValue().fillFreeIndexes();
        }
    }

    private ProductCatalogReferenceRepository addRepository(final String commercialReference) {
        ProductCatalogReferenceRepository productCatalogReferenceRepository = new ProductCatalogReferenceRepository(commercialReference);
        // The repository is registered before it is returned, so the next getRepository call for
        // the same reference finds it. Callers check getRepository first, so an existing entry is
        // never overwritten here.
        productCatalogReferenceRepositories.put(commercialReference, productCatalogReferenceRepository);
        return productCatalogReferenceRepository;
    }
}
