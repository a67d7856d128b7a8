/*
 * Turns an installation's parsed product list into MappableProduct objects by combining each
 * entry's own fields with its catalog record. The public map walks the list and hands each
 * eligible entry to the private map. That method runs a fixed sequence: catalog lookup (which
 * attaches the DD2 and records the product in catalogKnownProducts), catalog fields, parsed-entry
 * fields, then the index. Skipped entries and entries whose lookup fails leave a null slot, so
 * output positions match input positions.
 */
package com.welvera.knxng.mapping.mapper.impl;

import com.welvera.easy.address.model.DD2;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.model.ChannelInfo;
import com.welvera.easy.product.model.MappableProduct;
import com.welvera.easy.product.model.MappableProductImpl;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.ProductCatalogReference;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.catalog.CatalogConstants;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.knxng.mapping.exception.MappingException;
import com.welvera.knxng.mapping.mapper.TxhMapper;
import com.welvera.txa100.easy.dao.utils.ProductIndexService;
import com.welvera.txa100.easy.dao.utils.ProductIndexServiceImpl;
import com.hg.osgi.fwk.parsing.txh.entity.TxhDd2ChannelInfo;
import com.hg.osgi.fwk.parsing.txh.entity.TxhProduct;
import com.hg.osgi.fwk.parsing.txh.entity.TxhProductInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TxhProductMapper implements TxhMapper<TxhProductInfo, MappableProduct> {

	private final Logger logger;

	/**
	 * Turns a catalog commercial reference into the product index; it is created here rather than
	 * bound from outside.
	 */
	private ProductIndexService productIndexService;
	private CatalogService catalogService;

	/**
	 * Filled during map with every product whose catalog lookup succeeded, in input order. Nothing
	 * here clears it, so repeated map calls on one instance keep adding to it. The same objects
	 * also sit in the array that map returns.
	 */
	private List<MappableProduct> catalogKnownProducts;

	public TxhProductMapper(CatalogService catalogService) {
		this.logger = LoggerFactory.getLogger(getClass());
		this.catalogService = catalogService;
		this.productIndexService = new ProductIndexServiceImpl();
		this.catalogKnownProducts = new ArrayList<>();
	}

	/**
	 * Returns an array as long as the input list: slot i holds the product mapped from entry i, or
	 * null when hasToBeMapped rejected the entry or its mapping threw. With three entries where
	 * the second is all-zero, the result is [p0, null, p2]. A null info or null product list
	 * throws instead.
	 */
	public MappableProduct[] map(TxhProductInfo productInfo) throws MappingException {
		if(productInfo == null || productInfo.getProducts() == null) {
			throw new MappingException("no product to map");
		}
		MappableProduct[] products = new MappableProduct[productInfo.getProducts().length];
		int productPosition = 0;
		for(TxhProduct txhProduct : productInfo.getProducts()) {

			if(hasToBeMapped(txhProduct)) {
				try {
					products[productPosition] = map(txhProduct);
				} catch (MappingException mappingException) {
					// A failing product is only logged with its zero-based position, so one
					// unknown product does not stop the rest of the list.
					logger.error("mapping of product number '" + productPosition + "' failed", mappingException);
				}
			} else {
				logger.debug("product at pos " + productPosition + " is not mapped");
			}
			productPosition++;
		}
		return products;
	}

	/**
	 * get all mapped products which are found in the catalog
	 * @return catalogKnownProducts
	 */
	public List<MappableProduct> getCatalogKnownProducts() {
		return this.catalogKnownProducts;
	}

	/**
	 * Rejects null entries, entries whose manufacturer, device type and version are all zero, and
	 * entries whose flag is free; every other entry is mapped.
	 */
	private boolean hasToBeMapped(TxhProduct txhProduct) {
		boolean hasToBeMapped = true;
		if(txhProduct == null) {
			// should never happen but just to secure mapping
			hasToBeMapped = false;
		} else if((txhProduct.getManufacturer() == 0) && (txhProduct.getDeviceType() == 0) && (txhProduct.getVersion() == 0)) {
			hasToBeMapped = false;
		} else if((txhProduct.getFlag() != null) && txhProduct.getFlag().isFree()) {
			hasToBeMapped = false;
		}
		return hasToBeMapped;
	}

	/**
	 * The order matters. getProductInCatalog sets the DD2 that mapCatalogEntity gives a profile
	 * and mapTxhEntity fills with channel infos. mapCatalogEntity sets the repeatable flag that
	 * mapTxhEntity tests. A catalog miss throws before anything beyond the DD2 is set.
	 */
	private MappableProduct map(TxhProduct txhProduct) throws MappingException {
		MappableProduct mappableProduct = new MappableProductImpl();
		ProductCatalog catalogProduct = getProductInCatalog(txhProduct, mappableProduct);
		mapCatalogEntity(catalogProduct, mappableProduct);
		mapTxhEntity(txhProduct, mappableProduct);
		generateIndex(mappableProduct, catalogProduct.getCommercialReference());
		return mappableProduct;
	}

	private void generateIndex(MappableProduct mappableProduct, String commercialReference) {
		int index = productIndexService.generateIndex(commercialReference);
		mappableProduct.setIndex(index);
	}

	private ProductCatalog getProductInCatalog(TxhProduct txhProduct, MappableProduct mappableProduct)
			throws MappingException {
		// Catalog key built from manufacturer and device type; its string form is the reference
		// passed to the catalog lookup.
		ProductCatalogReference productCatalogRef = new ProductCatalogReference(txhProduct.getManufacturer(),
				txhProduct.getDeviceType(), 16);
		// Packs two bytes per DD2 channel-info entry at offset 2*i, so entry 0 fills bytes 0-1 and
		// entry 3 fills bytes 6-7. The buffer holds at most four entries, and bytes of absent
		// entries stay zero.
		byte[] channelInfo = new byte[8];
		for (int i = 0; i < txhProduct.getDd2ChannelInfo().length; i++) {
			System.arraycopy(txhProduct.getDd2ChannelInfo()[i].getChannelInfo(), 0, channelInfo, i*2, 2);
		}
		ProductCatalog catalogProduct = catalogService.getProduct(productCatalogRef.toString(), channelInfo);
		// dd2 is necessary for any product whose reference can be interpret, even if it is not found in catalog
		DD2 dd2 = new DD2(productCatalogRef, null);
		mappableProduct.setDD2(dd2);
		if (catalogProduct == null) {
			throw new MappingException("Product with reference '" + productCatalogRef.toString() + "' is not found in catalog");
		}
		// Added before mapCatalogEntity and mapTxhEntity run, so the list holds the very object
		// those steps complete afterwards.
		this.catalogKnownProducts.add(mappableProduct);
		return catalogProduct;
	}

	private void mapCatalogEntity(ProductCatalog catalogProduct, MappableProduct mappableProduct) {
		if (catalogProduct.getProfile() != null) {
			// Profile and media are converted from the catalog's values through value() into the
			// product's own enums; when either is absent the product keeps whatever it had.
			ProductProfile productProfile = ProductProfile.getEnum(catalogProduct.getProfile().value());
			mappableProduct.setProfile(productProfile);
			mappableProduct.getDD2().setProfile(productProfile);
		}
		if (catalogProduct.getMediatype() != null) {
			mappableProduct.setMedia(MediaType.getEnum(catalogProduct.getMediatype().value()));
		}
		mappableProduct.setNeedsAMSync(catalogProduct.isUseRunStateControl());
		mappableProduct.setNeedRestartAfterDwld(catalogProduct.isRestartAfterDwldRequired());
		mappableProduct.setConfigurationObjectIndex(CatalogConstants.getConfigurationObjectIndexForMaskVersion(catalogProduct.getMaskVersion()));
		mappableProduct.setProductCatalogReference(catalogProduct.getId());
		mappableProduct.setRepeatable(catalogProduct.isIsRepeater());
		if(catalogProduct.getMaskVersion() != null) {
			// rfUnidir is true only when the mask version equals 0x2110; with no mask version it
			// is left unset.
			mappableProduct.setRfUnidir(0x2110 == catalogProduct.getMaskVersion().intValue());
		}
	}

	private void mapTxhEntity(TxhProduct txhProduct, MappableProduct mappableProduct) {
		mappableProduct.setIndividualAddress(new IndividualAddress(txhProduct.getIndivAddr()));
		if (txhProduct.getSerialNumber() != null) {
			mappableProduct.setSerialNumber(new SerialNumber(txhProduct.getSerialNumber()));
		}
		// The creation date is the moment of mapping, not a value from the parsed entry.
		mappableProduct.setCreateDate(DateTime.now());

		for (TxhDd2ChannelInfo txhDd2ChannelInfo : txhProduct.getDd2ChannelInfo()) {
			// need to do a conversion from bytes to short
			ByteBuffer wrapped = ByteBuffer.wrap(txhDd2ChannelInfo.getChannelInfo());
			// ByteBuffer reads big-endian by default, so the bytes 0x12 0x34 become the short
			// 0x1234; only the first two bytes of each entry are read.
			ChannelInfo channelInfo = new ChannelInfo(wrapped.getShort());
			// Channel infos are appended in entry order to the DD2 created during the catalog
			// lookup.
			mappableProduct.getDD2().getChannelInfo().add(channelInfo);
		}
		// The flag is read only for repeatable products that carry one.
		if(mappableProduct.isRepeatable() && (txhProduct.getFlag() != null)) {
			mappableProduct.setRepeater(txhProduct.getFlag().isRepeteur());
		}
	}

}
