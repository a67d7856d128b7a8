package com.welvera.txa100.easy.product.rest.mapper;

import com.welvera.easy.product.model.ConfigurationVersion;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.product.rest.dto.ProductDTO;
import com.hg.osgi.fwk.services.translation.TranslationManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Mapper between product and DTO.
 */
public class ProductMapper {

    /**
     * Map from {@code Product} to {@code ProductDTO}.
     *
     * @param translationManager , the translation manager used to fetch description
     * @param language the language to fetch description on
     * @param product product entity
     * @return the ProductDTO product DTO
     */
    public ProductDTO productToProductDTO(final TranslationManager translationManager, final String language, final Product product) {
        // A null product maps to null, so a list mapping can contain null entries.
        if(product == null) {
            return null;
        }

        final ProductDTO productDto = new ProductDTO();
        productDto.setId(String.valueOf(product.getId()));
        // The serial number, media and creation date are dereferenced without null checks, unlike
        // profile, state and address.
        productDto.setSerialNumber(product.getSerialNumber().toString());
        productDto.setMediaType(product.getMedia().getIntValue());

        if(product.getProfile() != null) {
            productDto.setProductProfile(product.getProfile().getIntValue());
        }

        if(product.getProductCatalogReference() != null) {
            productDto.setCatalogId(product.getProductCatalogReference());
        }

        productDto.setName(product.getName());
        productDto.setUse(product.getUsage());
        productDto.setLocationId(product.getLocation());
        productDto.setLandmark(product.getLandmark());
        productDto.setCreationDate(product.getCreateDate().toString());

        // configuration version is equal by default
        productDto.setConfigurationVersion(ConfigurationVersion.EQUAL);

        if(product.getState() != null) {
            productDto.setState(product.getState().getIntValue());
        }

        productDto.setIndex(product.getIndex());
        productDto.setVersion(formatVersionNumber(product.getVersion()));
        productDto.setNew(product.isNew());
        productDto.setCanBeReplaced(product.isCanBeReplaced());
        productDto.setCanDuplicate(product.isCanDuplicate());
        productDto.setShortReadonlyname(product.getShortReadonlyName());
        // The display name is the short name followed by the translated catalog description,
        // looked up by a key built from the commercial reference.
        productDto.setReadonlyname(product.getShortReadonlyName() + " - " +
                        translationManager.translate(language,
                                        "catalog.product.productdescription." + product.getCommercialReference()));
        productDto.setRepeatable(product.isRepeatable());
        productDto.setRepeater(product.isRepeater());
        productDto.setRfUnidir(product.isRfUnidir());
        productDto.setRfMixte(product.isRfMixte());
        if(product.getIndividualAddress() != null) {
            productDto.setIndividualAddress(product.getIndividualAddress().toString());
        }

        // The occupation maximum is shown as a percentage string, for example 75 becomes "75%".
        productDto.setLinkOccupationRatio(product.getOccupationLinkMax() + "%");

        return productDto;
    }

	private String formatVersionNumber(final Integer version) {
		if (version != null) {
			// The version int is split into four big-endian bytes; the top byte is dropped and the
			// other three are shown unsigned, for example 0x00010203 gives "1.2.3".
			final byte[] bytes = ByteBuffer.allocate(Integer.SIZE / 8).putInt(version).array();
			return (bytes[1] & 0xFF) + "." + (bytes[2] & 0xFF) + "." + (bytes[3] & 0xFF);
		} else {
			return null;
		}
	}

    /**
     * Map from {@code Product} to {@code ProductDTO}.
     *
     * @param language the language to translate
     * @param translationManager the transaltion manager to get process translation
     * @param products list of entity product
     * @return List of product DTO
     */
    public List<ProductDTO> productsToProductDTOs(final String language, final TranslationManager translationManager,
            final List<Product> products) {
        // The output keeps the input order and its size; an empty input gives an empty list.
        final List<ProductDTO> productDTOs = new ArrayList<>();
        for (final Product product : products) {
            productDTOs.add(productToProductDTO(translationManager, language, product));
        }
        return productDTOs;
    }

}
