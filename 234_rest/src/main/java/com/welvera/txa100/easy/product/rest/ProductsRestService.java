/*
 * Declares the product operations of the REST layer: listing products by a key and a list of field
 * ids, reading one by id, editing one through a ProductDTO, resetting, removing and restarting it,
 * duplicating or replacing through a ProductsDuplicateDTO, and downloads. Most methods may throw
 * ProductException; relearn and both download methods declare no checked exception.
 */
package com.welvera.txa100.easy.product.rest;

import com.welvera.easy.dto.ParameterChannelDTO;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.txa100.easy.product.rest.dto.ProductDTO;
import com.welvera.txa100.easy.product.rest.dto.ProductsDuplicateDTO;

import java.util.List;

public interface ProductsRestService {

    public List<ProductDTO> getProducts(final String key, final List<Long> fields) throws ProductException;

    /**
     * Overloads the list variant above only by the type of its second argument, so passing a bare
     * null literal there does not compile without a cast.
     */
    public ProductDTO getProducts(final String key, final Long id) throws ProductException;

    public void updateProduct(final Long id, ProductDTO product) throws ProductException;

    public void resetProduct(final Long id) throws ProductException;

    public void removeProduct(final Long id) throws ProductException;

    public void restartProduct(final Long id) throws ProductException;

    public void relearn();

    public void duplicate(final ProductsDuplicateDTO duplicate) throws ProductException;
    
    public void replace(final ProductsDuplicateDTO duplicate) throws ProductException;

    public void downloadInstallation();

    public void downloadProduct(final Long id);

    public void duplicateParameter(final Long id, ParameterChannelDTO parameter) throws ProductException;

}
