/*
 * Static helpers that look a Product up in the catalog by its DD2 catalog reference and raw
 * channel info, copy catalog data onto it, and describe it as event parameters. Both fill methods
 * go through getProductInCatalog, so both need a non-null DD2 and a non-null catalog reference.
 * When the lookup finds nothing, fillConfigurationObjectIndex leaves the product as it is and
 * fillInfoFromCatalog only logs a warning.
 */
package com.welvera.easy.services.installation;

import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.catalog.CatalogConstants;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ProductCatalog;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DD2Utils {

    private static Logger logger = LoggerFactory.getLogger(DD2Utils.class);
    
    private DD2Utils(){
        
    }
    
    /**
     * A mask version with no index in CatalogConstants also leaves the product's current index in
     * place.
     */
    public static void fillConfigurationObjectIndex(final Product product, final CatalogService catalogService){
        
        ProductCatalog productCatalog = getProductInCatalog(product, catalogService);
        if (getProductInCatalog(product, catalogService ) != null) {
            
            Integer configurationObjectIndex = CatalogConstants.getConfigurationObjectIndexForMaskVersion(productCatalog.getMaskVersion());
            
            if (configurationObjectIndex!=null){
                product.setConfigurationObjectIndex(configurationObjectIndex);
            }

        }
        
    }
    
    public static void fillInfoFromCatalog(final Product product, final CatalogService catalogService) {

        ProductCatalog productCatalog = getProductInCatalog(product, catalogService);
        if (productCatalog != null) {
            product.setNeedsAMSync(productCatalog.isUseRunStateControl());
            product.setNeedRestartAfterDwld(productCatalog.isRestartAfterDwldRequired());
            product.setProductCatalogReference(productCatalog.getId());
            if (productCatalog.getEModeDeviceObjectIndex() != null) {
                // intValue keeps only the low 32 bits, so a value outside the int range wraps
                // instead of failing.
                product.seteModeObjectIndex(new BigInteger(productCatalog.getEModeDeviceObjectIndex()).intValue());
            }
            
            product.setRfMixte(productCatalog.isIsRfMixte());
            product.setRepeatable(productCatalog.isIsRepeater());
            product.setCommercialReference(productCatalog.getCommercialReference());
        } else {
            logger.warn("Unknown product in catalog " + product.getDD2().getProductCatalogReference().toString());
        }
    }

    /**
     * The reference is turned into a string and sent with the raw channel info; a null DD2 or null
     * reference throws NullPointerException before the service is reached.
     */
    public static ProductCatalog getProductInCatalog(final Product product, final CatalogService catalogService) {
        String catalogReference = product.getDD2().getProductCatalogReference().toString();

        return catalogService.getProduct(catalogReference, product.getDD2().getRawChannelInfo());
    }
    
    /**
     * Optional fields are stored under their keys even when null, which gives callers a fixed key
     * set; only product.channelInfo is left out, when there is no DD2. Serial number, address and
     * configuration index go in as strings.
     */
    public static Map<String, Object> createParamEvents(Product product) {
        
        Map<String, Object> params = new HashMap<>();
        params.put("product.id", product.getId());
        params.put("product.media", product.getMedia()==null?null:product.getMedia().getIntValue());
        params.put("product.profile", product.getProfile()==null?null:product.getProfile().getIntValue());
        params.put("product.serialNumber", product.getSerialNumber()==null?null:product.getSerialNumber().toString());
        params.put("product.address", product.getIndividualAddress()==null?null:product.getIndividualAddress().toString());
        params.put("product.catalogRef", product.getProductCatalogReference()==null?null:product.getProductCatalogReference());
        params.put("configurationObjectIndex", product.getConfigurationObjectIndex()==null?null:product.getConfigurationObjectIndex().toString());
        
        if(product.getDD2()!=null) {
            params.put("product.channelInfo", product.getDD2().getRawChannelInfo());
        }
        return params;
    }
    
    
}
