package com.welvera.txa100.easy.dao.utils;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.requestresponse.common.entity.ProductState;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interface describing functionalities of the service responsible of managing the products memory.
 */
public interface ProductMemoryService {

    /**
     * Get the products stored in persistence.
     *
     * @return the products stored in persistence.
     */
    List<Product> getProductsFromPersistence(Map<String, Object> sqlOperation);

    /**
     * Adds a product to all the product data structures.
     *
     * @param newProduct product to add.
     * @throws ProductException if the product cannot be added.
     */
    void addProduct(final Product newProduct) throws ProductException;

    /**
     * Replace existing products of the memory (and persistence).
     *
     * @param discoveredProducts Set containing all the newly discovered products.
     */
    void updateDiscoveredProducts(final Collection<Product> discoveredProducts);

    /**
     * Replace the existing discovered product of the memory (and persistence).
     *
     * @param discoveredProduct The newly discovered product.
     */
    void updateDiscoveredProduct(Product discoveredProduct);

    /**
     * Replace the existing product of the memory (and persistence).
     *
     * @param product The updated product.
     * @throws ProductException if the product cannot be updated.
     */
    void updateProduct(Product product) throws ProductException;

    /**
     * Update the state of a product in memory and persistence.
     *
     * @param productId the product's identifier.
     * @param newState  the new product state.
     * @throws ProductException if the state cannot be updated.
     */
    void updateProductState(Long productId, ProductState newState) throws ProductException;

    /**
     * Sets the detected product's state to OK.
     */
    void updateProductStateToOk(Product detectedProduct);

    void removeProduct(Product product) throws ProductException;

    /**
     * Loads the products stored in persistence into memory.
     */
    void loadFromPersistence();

    void removeAllProducts() throws ProductException;

    /**
     * Clears the in-memory product data.
     */
    void clean();

    /**
     * Checks whether a product with this individual address has already been found.
     */
    boolean isProductAlreadyFound(IndividualAddress individualAddress);

    /**
     * Stores the occupation link value on the product.
     */
    void updateOccupationLink(Product product, Integer occupationLink);
}
